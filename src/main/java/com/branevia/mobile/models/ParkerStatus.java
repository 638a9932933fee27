/*
 * Holds the account status returned in JSON: a minimum version string, profile and email flags,
 * the user's name and email, payment methods and the current transit sessions. Every member is a
 * plain getter over a Gson-filled field. The boolean flags read false whenever their keys are
 * absent.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;

public class ParkerStatus {

    public class PaymentMethods {
        ZoneCashAccount[] zonecash;
        PaymentCard[] cards;

        public PaymentCard[] getCards() { return cards; }

        public ZoneCashAccount[] getZonecash() { return  zonecash; }
    }

    @SerializedName("minversion")
    private String minVersion;

    @SerializedName("hasemailaddress")
    private boolean hasEmailAddress;

    @SerializedName("sendreminder")
    private boolean sendReminder;

    @SerializedName("enablereceipt")
    private boolean enableReceipt;

    @SerializedName("hasprofileinfo")
    private boolean hasProfileInfo;

    @SerializedName("firstname")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("emailaddress")
    private String emailAddress;

    @SerializedName("paymentmethods")
    private PaymentMethods paymentMethods;

    @SerializedName("paypalapproved")
    private boolean paypalApproved;

    /**
     * A single card held apart from the cards array in paymentMethods; both are returned as held.
     */
    @SerializedName("paymentcard")
    private PaymentCard paymentCard;

    /**
     * Sessions come from the "transit" key and may be null when it is absent.
     */
    @SerializedName("transit")
    private TransitSession[] transitSessions;

    public String getMinVersion() {
        return minVersion;
    }

    public boolean hasEmailAddress() {
        return hasEmailAddress;
    }

    public boolean shallSendReminder() {
        return sendReminder;
    }

    public boolean shallEmailReceipt() {
        return enableReceipt;
    }

    public boolean hasProfileInfo() {
        return hasProfileInfo;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public PaymentMethods getPaymentMethods() { return paymentMethods; }

    public boolean isPaypalApproved() { return paypalApproved; }

    public PaymentCard getPaymentCard() {
        return paymentCard;
    }

    public TransitSession[] getTransitSessions() {
        return transitSessions;
    }
}
