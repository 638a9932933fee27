/*
 * Describes one purchasable fare as Gson reads it from JSON, with its tickets, usage window and
 * zone cash offers. postDeserialize fills defaults for the two count fields. getUsageFrame
 * compares the UTC window bounds with the device clock and classifies the fare with Ticket's State
 * enum. toString turns the object back into JSON with a plain Gson instance.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.ZoneCashOffer;

import java.util.Date;
import java.util.TimeZone;

public class Fare implements GsonPostDeserializer.PostDeserializer {
    /**
     * Either "id" or "fare_id" in the JSON fills this field.
     */
    @SerializedName(value = "id", alternate = {"fare_id"})
    String id;

    @SerializedName("farename")
    String fareName;

    @SerializedName("name")
    String name;

    @SerializedName("label")
    String label;

    /**
     * Kept as an Integer flag: isDistanceBased treats only 1 as true, and null or any other value
     * as false.
     */
    @SerializedName("is_distance")
    Integer isDistance;

    @SerializedName(value = "multiticket", alternate = {"multiTicket"})
    Integer multiTicket;

    @SerializedName("number")
    Integer number;

    @SerializedName("tickets")
    Ticket[] tickets;

    /**
     * These local-form strings are only returned by getters; getUsageFrame reads the _utc pair
     * below.
     */
    @SerializedName("usagesince")
    String usageSince;
    @SerializedName("usageuntil")
    String usageUntil;

    @SerializedName("usagesince_utc")
    String usageSinceUTC;
    @SerializedName("usageuntil_utc")
    String usageUntilUTC;

    @SerializedName("zonecashoffers")
    ZoneCashOffer[] zonecashoffers;

    @Override
    public void postDeserialize() {
        // A missing multiticket becomes 0 and a missing number becomes 1, so both getters return
        // non-null once this hook has run.
        if (multiTicket == null) multiTicket = 0;
        if (number == null) number = 1;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, Fare.class);
    }

    public Ticket.State getUsageFrame() {
        Ticket.State state;
        long currentTimeStamp = System.currentTimeMillis();

        Date startDate = IFToolBox.getDate(usageSinceUTC, TimeZone.getTimeZone("UTC"));
        Date endDate = IFToolBox.getDate(usageUntilUTC, TimeZone.getTimeZone("UTC"));
        // A bound that getDate does not turn into a Date counts as 0, so an absent window can be
        // recognised below.
        long startTimeStamp = startDate == null ? 0 : startDate.getTime();
        long endTimeStamp = endDate == null ? 0 : endDate.getTime();

        // With both bounds at 0 the fare is usable at any time. With since 1000 and until 5000
        // (ms), a clock of 3000 gives WITHIN, 500 gives BEFORE and 6000 gives AFTER.
        if ( startTimeStamp == 0 && endTimeStamp == 0) {
            state = Ticket.State.WITHIN_USAGE_FRAME;
        } else if ( startTimeStamp < currentTimeStamp && currentTimeStamp < endTimeStamp ) {
            state = Ticket.State.WITHIN_USAGE_FRAME;
        } else if ( currentTimeStamp < startTimeStamp ) {
            state = Ticket.State.BEFORE_USAGE_FRAME;
        } else {
            state = Ticket.State.AFTER_USAGE_FRAME;
        }

        return state;
    }
    public String getId() { return id; }
    public String getFareName() { return fareName; }
    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean isDistanceBased() { return isDistance != null && isDistance == 1; }
    public Integer getMultiTicket() { return multiTicket; }
    public Integer getNumber() { return number; }
    public Ticket[] getTickets() { return tickets; }

    public String getUsageSince() { return usageSince; }
    public String getUsageUntil() { return usageUntil; }

    public String getUsageSinceUTC() { return usageSinceUTC; }
    public String getUsageUntilUTC() { return usageUntilUTC; }

    public ZoneCashOffer[] getZonecashoffers() { return zonecashoffers; }
}
