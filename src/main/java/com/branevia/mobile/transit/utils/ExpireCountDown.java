package com.branevia.mobile.transit.utils;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

/**
 * Class that acts as a count down started on creation, reporting
 * ticks and expiration to a {@link Handler}.
 */
public class ExpireCountDown extends CountDownTimer {
    /**
     * Flag used in message handler to track if time has expired.
     */
    public static final String COUNTDOWN_EXPIRED = "timeExpired";

    /**
     * Interval of milliseconds in which the countdown timer
     * will update counting values.
     */
    public static final long COUNTDOWN_INTERVAL = 1000;

    /**
     * Milliseconds left until the timer expires.
     */
    public static final String COUNTDOWN_MILLI_LEFT = "timeLeft";

    /**
     * Ticket number associated with timer.
     */
    public static final String COUNTDOWN_TICKET_NO = "ticketNo";

    // Class handler provided by main activity
    private Handler mHandler;
    //Keep track if timer has expired or not.
    private boolean mExpired;
    //Keep track of update value.
    private boolean mUpdate;
    // Number associated with given ticket time for update.
    private int mTicketNo;

    /**
     * Constructor class with default handler and expiration milliseconds.
     *
     * @param handler         {@link #mHandler}
     * @param ticketNo        {@link #mTicketNo}
     * @param expireMilliSecs milliseconds in which this countdown will be running
     */
    public ExpireCountDown(Handler handler, int ticketNo, long expireMilliSecs) {
        // expireMilliSecs is the length of time before expiration,
        // COUNTDOWN_INTERVAL is the length of time between ticks
        super(expireMilliSecs, COUNTDOWN_INTERVAL);
        // handler must be non-null. It is used on every tick while updates are on, and on finish.
        mHandler = handler;
        mTicketNo = ticketNo;
        mUpdate = false;
        mExpired = false;

        // Counting starts on construction, so users of this class make no separate start call.
        start();
    }

    /**
     * Overrides {@link CountDownTimer#onTick(long)} in order to run the updating
     * process that will update the main app UI.
     */
    @Override
    public void onTick(long millisLeft) {
        // Ticks that arrive while updates are paused are dropped, not queued. After startUpdate
        // the UI sees only later ticks.
        if (mUpdate) {
            Bundle countdown = new Bundle();
            countdown.putInt(COUNTDOWN_TICKET_NO, mTicketNo);
            countdown.putLong(COUNTDOWN_MILLI_LEFT, millisLeft);
            // Messages carry no what code. Receivers tell them apart by the ticket number and the
            // COUNTDOWN_EXPIRED key, which only the final message sets.
            Message tick = new Message();
            tick.setData(countdown);
            mHandler.sendMessage(tick);

        }
    }


    /**
     * Overrides {@link CountDownTimer#onFinish()} in order to send an
     * expiration message to caller which will handle main UI updates.
     */
    @Override
    public void onFinish() {
        // The expiry message is sent whether or not updates are enabled.
        Bundle countdown = new Bundle();
        countdown.putInt(COUNTDOWN_TICKET_NO, mTicketNo);
        countdown.putLong(COUNTDOWN_MILLI_LEFT, 0L);
        countdown.putBoolean(COUNTDOWN_EXPIRED, true);

        Message tick = new Message();
        tick.setData(countdown);
        mHandler.sendMessage(tick);
        // Set after sending. A Handler on the same thread handles the message only after this
        // returns, so hasExpired already reports true by then.
        mExpired = true;
    }

    /**
     * Start timeUpdate events from within {@link #onTick(long)}
     */
    public void startUpdate() {
        mUpdate = true;
    }

    /**
     * Stop timeUpdate events from within {@link #onTick(long)}
     */
    public void pauseUpdate() {
        mUpdate = false;
    }

    /**
     * Check if the timer has expired
     */
    public boolean hasExpired() {
        return mExpired;
    }
}
