/*
 * Holds one partner eligibility record as read from JSON. It carries partner and verification-type
 * display data, a validity range, sign-up instructions, claim details and a list of
 * DiscountDetails rows. Dates and rates stay as the raw strings sent, and nothing here parses
 * them. isDefault is the only value derived rather than returned as held.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class PTEligibility {
    /**
     * One discount row attached to the record; add_date and rate stay as the strings sent.
     */
    public class DiscountDetails {
        @SerializedName("add_date")
        String dateAdded;

        @SerializedName("identifier")
        String identifier;

        @SerializedName("rate")
        String rate;

        @SerializedName("type_name")
        String typeName;

        public String getIdentifier() {
            return identifier;
        }

        public String getRate() {
            return rate;
        }

        public String getDateAdded() {
            return  dateAdded;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    @SerializedName("partner_name")
    String partnerName;

    @SerializedName("partner_logo")
    String partnerLogo;

    @SerializedName("vt_logo") // verification type logo
    String verificationTypeLogo;

    @SerializedName("verification_type_name")
    String verificationTypeName;

    @SerializedName("verification_id")
    String verificationId;

    @SerializedName("verification_description")
    String verificationDescription;

    @SerializedName("valid_from")
    String validFrom;

    @SerializedName("valid_to")
    String validTo;

    /**
     * The JSON key is "default", a Java keyword, so the field has another name and is read only
     * through isDefault.
     */
    @SerializedName("default")
    String defaultValue;

    @SerializedName("signup_instruction")
    String signUpInstructions;

    @SerializedName("identifier")
    String identifier;

    @SerializedName("date_claimed")
    String dateClaimed;

    @SerializedName("discount_details")
    DiscountDetails[] discountDetails;

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerLogo() {
        return partnerLogo;
    }

    public String getVerificationTypeLogo() {
        return verificationTypeLogo;
    }

    public String getVerificationTypeName() {
        return verificationTypeName;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public String getVerificationDescription() {
        return verificationDescription;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public String getSignUpInstructions() {
        return signUpInstructions;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDateClaimed() {
        return dateClaimed;
    }

    public boolean isDefault() {
        // String.matches needs the whole string to match, so only exactly "1" gives true. "01",
        // "true" and " 1" give false, and null gives false without calling matches.
        return defaultValue != null && defaultValue.matches("1");
    }

    public DiscountDetails[] getDiscountDetails() {
        return discountDetails;
    }
}
