/*
 * Holds one cash-balance transaction that Gson parses from the JSON keys named in the
 * SerializedName annotations, with charged, credited and resulting-balance amounts kept as whole
 * cents. The getters return the fields unchanged, toString turns the object back into JSON, and
 * isDebited sorts the entry by its type string.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ZoneCashHistory {

    @SerializedName("transaction_number")
    private String transactionNumber;
    @SerializedName("tail")
    private String cardTail;
    @SerializedName("type")
    private String transactionType;
    @SerializedName("cardtype")
    private String cardType;
    @SerializedName("chargeamountincents")
    private int chargedAmtInCents;
    @SerializedName("creditamountincents")
    private int creditedAmtInCents;
    @SerializedName("newbalance")
    private int newBalanceInCents;

    @SerializedName("transactiondate")
    private String transactionDate;

    @Override
    public String toString() {
        // Builds a new Gson on each call; the output uses the annotated JSON keys, so it matches
        // the parsed form.
        return (new Gson()).toJson(this, ZoneCashHistory.class);
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public int getChargedAmtInCents() {
        return chargedAmtInCents;
    }

    public int getCreditedAmtInCents() {
        return creditedAmtInCents;
    }

    public int getNewBalanceInCents() {
        return newBalanceInCents;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardTail() {
        return cardTail;
    }

    public boolean isDebited() {
        // Only the exact, case-sensitive type "usage" counts as a debit; a null type or any other
        // text, including a differently cased "Usage", returns false.
        return "usage".equals(getTransactionType());
    }
}
