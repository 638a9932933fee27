/*
 * Models one ticket type as Gson reads it: pricing, display colours, quantity limits, a usage
 * window and an optional route. postDeserialize turns the embedded route JSON string into a
 * GMRoute. canBeUsedNow checks the UTC window against the device clock and records the result in a
 * transient state field. getState reads that field and runs canBeUsedNow on first use. The colour
 * getters normalise their stored values in place.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.PLog;

import java.util.Date;
import java.util.TimeZone;

public class Ticket implements GsonPostDeserializer.PostDeserializer {

    public enum State {
        BEFORE_USAGE_FRAME,
        WITHIN_USAGE_FRAME,
        AFTER_USAGE_FRAME
    }

    @SerializedName(value = "id", alternate = {"ticket_id"})
    String id;

    @SerializedName(value = "name", alternate = {"ticket_name"})
    String name;

    @SerializedName("fare_id")
    String fareId;

    @SerializedName("fare_name")
    String fareName;

    @SerializedName("price")
    String price;

    /**
     * Rate and fee are whole cents, while price is kept as the string sent.
     */
    @SerializedName("rateincents")
    Integer rateInCents;

    @SerializedName("conveniencefeeincents")
    Integer convenienceFeeInCents;

    @SerializedName("letter")
    String abbreviation;

    /**
     * Holds the raw route element; postDeserialize parses its string content into route.
     */
    @SerializedName("route_json")
    JsonElement route_json;
    GMRoute route;

    @SerializedName("backgroundcolor")
    String backgroundColor;

    @SerializedName("textcolor")
    String textColor;

    // dates in UTC
    @SerializedName("usagesince")
    String usageSinceUTC;

    @SerializedName("usageuntil")
    String usageUntilUTC;

    // dates in local timezone
    @SerializedName("usagesince_timezone")
    String usageSince;

    @SerializedName("usageuntil_timezone")
    String usageUntil;

    @SerializedName("min_quantity")
    Integer minQuantity;

    @SerializedName("max_quantity")
    Integer maxQuantity;

    /**
     * Transient, so Gson neither reads nor writes it; it is set only by canBeUsedNow and is null
     * until that runs.
     */
    private transient State state;

    @Override
    public String toString() {
        // state is transient and left out, while both route_json and the parsed route are written.
        return new Gson().toJson(this, Ticket.class);
    }

    @Override
    public void postDeserialize() {
        if ( route_json != null ) {
            try {
                // route_json must be a JSON primitive holding JSON text; getAsString throws on an
                // object or array, and the catch below takes that case.
                route = IFToolBox.newGson().fromJson(route_json.getAsString(), GMRoute.class);

            } catch (Exception e) {
                // A parse failure is logged and swallowed, leaving route null, so getRoute callers
                // must handle null.
                PLog.e("Ticket Model", "Error while parsing route in ticket :: " + e.getMessage());
            }
        }
    }

    public boolean canBeUsedNow() {
        boolean canBeUsedNow;

        long currentTimeStamp = System.currentTimeMillis();

        Date startDate = IFToolBox.getDate(usageSinceUTC, TimeZone.getTimeZone("UTC"));
        Date endDate = IFToolBox.getDate(usageUntilUTC, TimeZone.getTimeZone("UTC"));
        // A bound that getDate does not turn into a Date counts as 0, marking that side of the
        // window as absent.
        long startTimeStamp = startDate == null ? 0 : startDate.getTime();
        long endTimeStamp = endDate == null ? 0 : endDate.getTime();

        // This is the same classification as Fare.getUsageFrame, but the result is also stored in
        // state. With since 1000 and until 5000, a clock of 3000 gives WITHIN and true, and 6000
        // gives AFTER and false.
        if ( startTimeStamp == 0 && endTimeStamp == 0) {
            state = State.WITHIN_USAGE_FRAME;
            canBeUsedNow = true;

        } else if ( startTimeStamp < currentTimeStamp && currentTimeStamp < endTimeStamp ) {
            state = State.WITHIN_USAGE_FRAME;
            canBeUsedNow = true;

        } else if ( currentTimeStamp < startTimeStamp ) {
            state = State.BEFORE_USAGE_FRAME;
            canBeUsedNow = false;

        } else {
            state = State.AFTER_USAGE_FRAME;
            canBeUsedNow = false;
        }

        return canBeUsedNow;
    }

    public State getState() {
        // state is computed lazily by canBeUsedNow()
        if ( state == null ) {
            // Once state is set, it is not refreshed here, so it reflects the clock at the last
            // canBeUsedNow call rather than the current time.
            canBeUsedNow();
        }
        return state;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFareId() {
        return  fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public String getPrice() {
        return price;
    }

    public Integer getRateInCents() {
        return rateInCents;
    }

    public Integer getConvenienceFeeInCents() {
        return convenienceFeeInCents;
    }

    public GMRoute getRoute() {
        return route;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getBackgroundColor() {
        // Adds a leading # and writes it back, so "FF0000" becomes "#FF0000" and later calls
        // return it unchanged; null stays null.
        if (backgroundColor != null && !backgroundColor.startsWith("#")) {
            backgroundColor = "#" + backgroundColor;
        }

        return backgroundColor;
    }

    public String getTextColor() {
        // Same in-place # prefixing as getBackgroundColor.
        if (textColor != null && !textColor.startsWith("#")) {
            textColor = "#" + textColor;
        }

        return textColor;
    }

    public String getUsageSinceUTC() {
        return usageSinceUTC;
    }

    public String getUsageUntilUTC() {
        return usageUntilUTC;
    }

    public String getUsageSince() {
        return usageSince;
    }

    public String getUsageUntil() {
        return usageUntil;
    }

    public Integer getMinQuantity() {
        return minQuantity;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }
}
