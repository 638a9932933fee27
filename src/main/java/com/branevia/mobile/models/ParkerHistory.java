/*
 * Models one purchase history entry from JSON: a zone, a fare, a card tail, entry and purchase
 * times, a formatted fee, detail rows and sub-items. Besides plain getters, it builds a zone label
 * and tests the record type for transit. It also carries a mutable expanded flag.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class ParkerHistory {

    private static final String RECORD_TYPE_TRANSIT = "transit";

    @SerializedName("parkerentryid")
    private String id;

    @SerializedName("zonename")
    private String zoneName;

    @SerializedName("zonenumber")
    private String zoneNumber;

    @SerializedName("farename")
    private String fareName;

    @SerializedName("cardtail")
    private String card;

    @SerializedName("formatted_entrytime")
    private String formattedEntryTime;

    @SerializedName("purchase_date")
    private String purchaseTime;

    @SerializedName("formatted_totalfeeincents")
    private String formattedTotalFeeInCents;

    @SerializedName("record_type")
    private String recordType;

    /**
     * An int, so an absent key leaves it at 0.
     */
    @SerializedName("ticket_fee_in_cents")
    private int ticketFeeInCents;

    @SerializedName("historydetailitems")
    private ConfirmationItem[] confirmationItems;

    @SerializedName("historysubitems")
    private SubItem[] subItems;

    /**
     * Not marked transient, so Gson would also read and write it under the key "isExpanded";
     * otherwise it starts false and changes through setExpanded.
     */
    protected boolean isExpanded = false;

    public String getId() {
        return id;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getFareName() {
        return fareName;
    }

    public String getZone() {
        // Joins name and number, so "Central" and "4" give "Central (4)"; a null part appears as
        // the text null.
        return zoneName + " (" + zoneNumber + ")";
    }

    public String getCard() {
        return card;
    }

    public String getFormattedEntryTime() {
        return formattedEntryTime;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getFormattedTotalFeeInCents() {
        return formattedTotalFeeInCents;
    }

    public boolean isTransit() {
        // True only when record_type is exactly "transit"; a different case or null gives false.
        return recordType == null ? false : RECORD_TYPE_TRANSIT.equals(recordType);
    }

    public int getTicketFeeInCents() {
        return ticketFeeInCents;
    }

    public ConfirmationItem[] getConfirmationItems() {
        return confirmationItems;
    }

    public SubItem[] getSubItems() {
        return subItems;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
