/*
 * Models one transit ticket session read from JSON: purchase identifiers, start and end times, QR
 * content, durations, confirmation rows and tickets. postDeserialize converts the UTC start and
 * end strings to epoch milliseconds for the timestamp getters. getStatus derives INACTIVE, ACTIVE
 * or EXPIRED on each call. It uses the start time and the remaining seconds, offset by
 * Parker.getCachedDuration().
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.Parker;

import java.util.Date;
import java.util.TimeZone;

public class TransitSession implements GsonPostDeserializer.PostDeserializer {
    public enum Status {
        INACTIVE,
        ACTIVE,
        EXPIRED
    }

    @SerializedName("ticketsusage_id")
    private String ticketUsageId;

    @SerializedName("ticketspurchase_id")
    private String ticketPurchaseId;

    @SerializedName("ticketspurchase_ptticket_id")
    private String ticketPurchasePTTicketId;

    @SerializedName("fare_id")
    private String fareId;

    @SerializedName("farename")
    private String fareName;

    @SerializedName("endtime_utc")
    private String endTimeUTC;

    @SerializedName("starttime_utc")
    private String startTimeUTC;

    /**
     * Transient and filled by postDeserialize; each stays null when its UTC string does not yield
     * a Date.
     */
    private transient Long startTimeStamp;
    private transient Long endTimeStamp;

    @SerializedName("sessioncontent")
    private String sessionContent;

    @SerializedName("qrcontent")
    private String qrContent;

    @SerializedName("changes")
    private String changes;

    @SerializedName("ticketdurationinsecs")
    private long ticketDurationInSeconds;

    /**
     * Remaining time in seconds as sent; getStatus turns it into milliseconds before comparing.
     */
    @SerializedName("timetologoffinsecs")
    private long remainingDurationInSeconds;

    @SerializedName("confirmationitems")
    private ConfirmationItem[] confirmationItems;

    @SerializedName("tickets")
    private Ticket[] tickets;

    @Override
    public String toString() {
        return new Gson().toJson(this, TransitSession.class);
    }

    @Override
    public void postDeserialize() {
        Date startDate = IFToolBox.getDate(getStartTimeUTC(), TimeZone.getTimeZone("UTC"));
        if ( startDate != null ) {
            startTimeStamp = startDate.getTime();
        }
        Date endDate = IFToolBox.getDate(getEndTimeUTC(), TimeZone.getTimeZone("UTC"));
        if ( endDate != null ) {
            endTimeStamp = endDate.getTime();
        }

        // getStatus stores nothing, so the status is recomputed on every later call.
        getStatus();
    }

    public Status getStatus() {

        // A missing start time, or the literal text "null", means the session has not started.
        if ( getStartTimeUTC() == null || "null".equals(getStartTimeUTC()) ) {
            return Status.INACTIVE;
        }

        // remainingDurationInSeconds is a long, so the product stays in long arithmetic. With 120
        // s, 120000 ms less 30000 leaves 90000, which gives ACTIVE; less 120000 leaves 0, which
        // gives EXPIRED.
        long timeLeftMillis = getRemainingDurationInSeconds() * 1000 - Parker.getCachedDuration();
        return  timeLeftMillis > 0 ? Status.ACTIVE : Status.EXPIRED;
    }

    public String getTicketUsageId() {
        return ticketUsageId;
    }

    public String getTicketPurchaseId() {
        return  ticketPurchaseId;
    }

    public String getTicketPurchasePTTicketId() {
        return ticketPurchasePTTicketId;
    }

    public String getFareId() {
        return fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public String getEndTimeUTC() {
        return endTimeUTC;
    }

    public String getStartTimeUTC() {
        return startTimeUTC;
    }

    public Long getStartTimeStamp() {
        return startTimeStamp;
    }

    public Long getEndTimeStamp() {
        return endTimeStamp;
    }

    public String getSessionContent() {
        return sessionContent;
    }

    public String getQrContent() {
        return qrContent;
    }

    public long getTicketDurationInSeconds() {
        return ticketDurationInSeconds;
    }

    public long getRemainingDurationInSeconds() {
        return remainingDurationInSeconds;
    }

    public String getChanges() {
        return changes;
    }

    public Ticket[] getTickets() {
        return tickets;
    }

    public ConfirmationItem[] getConfirmationItems() {
        return confirmationItems;
    }
}
