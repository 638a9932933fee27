/*
 * Models one zone cash account as Gson maps it from server JSON, with @SerializedName tying each
 * field to a lowercase server key and every amount held as int cents. It nests the chosen offer
 * and payment card and exposes getters only. Only the balance can change afterward, through
 * updateBalance. Keys absent from the JSON leave ints at 0, booleans false and objects null.
 */
package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ZoneCashAccount {
    @SerializedName("id")
    private String zonecashId;
    @SerializedName("lastdate")
    private String lastUsedDate;
    @SerializedName("balanceincents")
    private int balanceInCents;
    @SerializedName("buyamountincents")
    private int buyAmountInCents;
    @SerializedName("valueincents")
    private int valueIncents;
    @SerializedName("refillamountincents")
    private int refillAmtInCents;
    @SerializedName("zonecash_autorefill")
    private boolean autoRefill;
    @SerializedName("offer_description")
    private String description;
    @SerializedName("offer")
    private ZoneCashOffer offer;
    @SerializedName("card")
    private PaymentCard offerCard;
    @SerializedName("max_buyable")
    private int maxBuyable;

    @Override
    public String toString() {
        // A fresh Gson writes the fields under the same server key names and nests the offer and
        // card, so the output parses back into this class.
        return new Gson().toJson(this, ZoneCashAccount.class);
    }

    public String getZonecashId() {
        return zonecashId;
    }

    public String getLastUsedDate() {
        return lastUsedDate;
    }

    public int getBalanceInCents() {
        return balanceInCents;
    }

    public int getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public int getValueIncents() {
        return valueIncents;
    }

    public boolean isAutoRefill() {
        return autoRefill;
    }

    public int getRefillAmtInCents() {
        return refillAmtInCents;
    }

    public String getDescription() {
        return description;
    }

    public ZoneCashOffer getOffer() {
        return offer;
    }

    public PaymentCard getOfferCard() {
        return offerCard;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }

    /**
     * Replaces the balance in memory only, taking the value as given with no range check.
     */
    public void updateBalance(int balanceInCents) {
        this.balanceInCents = balanceInCents;
    }

}
