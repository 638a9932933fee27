/*
 * Shows the user's active transit tickets and keeps their countdowns, a QR code and an optional
 * route map up to date. enquireSessions fetches sessions from Parker on a background thread.
 * loadTickets keeps only the ACTIVE ones, then starts the wall clock timer, builds the ViewPager
 * of TicketFragments with one navigation dot per ticket, and starts a one-second counter timer.
 * The counter posts remaining and elapsed seconds to a main-looper Handler, which rewrites the
 * current ticket's expiry and active-since text and calls markExpired when time runs out. Tapping
 * a ticket flips the pager to a QR image whose content gets its location and time placeholders
 * filled on every flip and every tick. activeTicketNo, activeTicketList, isActive, qrActive and
 * routeActive are shared by the timers, the handler and the UI callbacks. refreshSessions must
 * cancel both timers and clear the list and dots before fetching again.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.PolyUtil;
import com.google.zxing.BarcodeFormat;
import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.fragments.RouteStepsFragment;
import com.branevia.mobile.fragments.TicketFragment;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ConfirmationItem;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.models.Operator;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.zxing.QRCodeEncoder;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.RoundedCornerTransformation;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IFTransitSessionActivity extends IFActivity implements IFActivity.Navigation, InfoFirstMapFragment.InfoFirstMapCallback {

    /**
     * Delay in milliseconds before scrollToCurrentDot runs after a page change;
     * navigateToCurrentDot removes any pending run first, so a burst of swipes produces a single
     * scroll.
     */
    private static final int NAVBAR_SCROLL_THRESHOLD = 200;
    /**
     * Passed to flipViews, whose AnimatorSet.setDuration gives this length to each of the two
     * rotation halves, so a full flip takes about 300 ms.
     */
    private static final int QR_FLIP_DURATION = 150;
    /**
     * getQrData looks up the location again when the cached fix is older than these 10 seconds.
     */
    private static final long QR_LOCATION_VALID_TIMEOUT = 10000L;
    /**
     * refreshOnExpire is posted with this delay after a ticket expires or the session is
     * invalidated, so sessions reload 5 seconds later.
     */
    private static final long REFRESH_ON_EXPIRE_DELAY = 5000L;
    /**
     * Intent extra key; when the extra is true, the menu, toolbar icons and buy button are hidden,
     * onResume always reloads, and a toast tells the user there is no connection.
     */
    public static final String NO_NETWORK = "noInternet";
    /**
     * Bundle key for the ticket index; the counter sends it, the handler compares it with
     * activeTicketNo, and onSaveInstanceState stores it under the same key.
     */
    private static final String SESSION_NUMBER = "sno";
    /**
     * Bundle key for the remaining seconds computed by the counter; a value of zero or less makes
     * the handler treat the ticket as expired.
     */
    private static final String SESSION_REMAINING_SEC = "srs";
    /**
     * Bundle key for the seconds since activation that the handler passes to approximateDuration.
     */
    private static final String SESSION_ACTIVE_SINCE = "sas";
    private static final String TAG = "IFTransitSessionActivity";
    private static final String QR_TIME_UTC_PLACEHOLDER_STRING = "[TimeUTC]";
    /**
     * Same placeholder including its surrounding quotes; when the integer-timestamp setting is 1,
     * the quotes are replaced too, leaving an unquoted number in the QR content.
     */
    private static final String QR_TIME_UTC_PLACEHOLDER_INT = "\"[TimeUTC]\"";
    private static final CharSequence QR_TIME_PLACEHOLDER = "[time]";
    /**
     * Replaced by "latitude,longitude" with six decimals, or by an empty string when no location
     * is known.
     */
    private static final CharSequence QR_LOCATION_PLACEHOLDER = "[Location]";

    TicketPagerAdapter pagerAdapter;
    View activeTicketView;
    TextView date;
    TextView time;
    TextView noTicket;
    TextView hint;
    ViewPager pager;
    ImageView qr;
    HorizontalScrollView navBar;
    Handler handler;
    View dateTimeWrap;
    /**
     * Only sessions whose status was ACTIVE at load time, in server order; an index into this list
     * is also the pager position, the dot index and the value of activeTicketNo.
     */
    ArrayList<TransitSession> activeTicketList;
    /**
     * The counter computes elapsed time as now minus sessionloadtime plus cachedDuration, in
     * milliseconds; both are written on the fetch thread before the UI is built.
     */
    long cachedDuration, sessionloadtime;
    /**
     * counter drives the per-second ticket countdown and QR refresh; timer drives the wall clock;
     * cancelCounters stops both.
     */
    Timer counter, timer;
    IFDialogue dialogue;
    Typeface defaultFont, defaultHeavyFont, defaultBoldFont;
    /**
     * Localized unit words with a leading space, appended directly to numbers such as "05" by
     * getReadableTime and approximateDuration.
     */
    String _days, _hours, _minutes, _seconds;
    String expTextToFormat, actTextToFormat;
    /**
     * pWidth and pHeight come from the laid-out ts_wrap view; the nav bar values are measured in
     * storeNavBarDimenssion and used by scrollToCurrentDot.
     */
    int activeTicketNo, pWidth, pHeight, fullNavBarWidth, halfNavBarWidth, marginCorrection, fullNavBarScrollWidth;
    RelativeLayout qrWrap;
    LinearLayout navigationInternalWrapper;
    RelativeLayout navigationContainer;
    QRCodeEncoder qrEncoder;
    Bitmap qrBitmap;
    /**
     * Set to true after every fetch so that navigateToCurrentDot measures the new nav bar once,
     * after layout, before showing it.
     */
    boolean justLayed;
    /**
     * One flag per entry in activeTicketList, all true after loading; markExpired clears an entry,
     * which stops the counter from posting updates for that ticket.
     */
    boolean[] isActive;
    BackgroundShape activeDot, inactiveDot;
    boolean qrActive, isAnimating = false;
    /**
     * Count of positional placeholders in expTextToFormat; 0 selects getCounterTime appended after
     * the text, while 1 or 2 selects getReadableTime with that many arguments.
     */
    int numOfVariables;
    boolean routeActive;
    private InfoFirstMapFragment mapFragment;
    boolean isRequesting;
    /**
     * Pager position to open once tickets load; 0 means none was chosen, which is the only case in
     * which loadTickets searches for requestedSessionID.
     */
    int requestedSessionNo;
    String requestedSessionID;
    boolean noNetwork;
    OperatorSettings operatorSettings;
    TimeZone operatorTimeZone;
    TimeZone utc;
    SimpleDateFormat qrSdf;
    /**
     * Time in milliseconds when qrRevealLocation was stored, or 0 when the lookup returned null.
     */
    long qrLocationLastRecorded;
    Location qrRevealLocation;
    /**
     * Skipped while the activity is finishing or while a fetch is already running, because that
     * fetch will rebuild the list anyway.
     */
    private Runnable refreshOnExpire = new Runnable() {
        @Override
        public void run() {
            if (IFTransitSessionActivity.this.isFinishing() || isRequesting) return;
            refreshSessions();
        }
    };
    /**
     * Keeps the current dot near the horizontal middle of the nav bar. nextScrollOffset is the
     * dot's left edge relative to the visible start. Example with halfNavBarWidth 300 and scrollX
     * 100: a dot at left 550 gives offset 450, so the bar scrolls to 100+150+margin; a dot at 250
     * gives offset 150 and correction 150, and since 100-150 is not positive it scrolls to 0. A
     * dot already scrolled off the left (offset 0 or less) is left alone.
     */
    private Runnable scrollToCurrentDot = new Runnable() {
        @Override
        public void run() {
            View currentActiveDot = navigationInternalWrapper.getChildAt(activeTicketNo);
            if (currentActiveDot == null) return;
            if (activeTicketView != null) { // move accessibility focus to the ticket details
                activeTicketView.findViewById(R.id.ticket_details).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
            }
            int nextScrollOffset = currentActiveDot.getLeft() - navBar.getScrollX();
            int scrollPos = navBar.getScrollX();
            if (nextScrollOffset > 0) {
                if (nextScrollOffset > halfNavBarWidth) {
                    // The rightward scroll happens only while the dot lies inside the content
                    // width, so the bar never scrolls past its content.
                    if (scrollPos + nextScrollOffset < fullNavBarScrollWidth)
                        navBar.smoothScrollTo(scrollPos + (nextScrollOffset - halfNavBarWidth) + marginCorrection, 0);
                } else {
                    int correction = halfNavBarWidth - nextScrollOffset;
                    if (scrollPos - correction > 0) {
                        navBar.smoothScrollTo(scrollPos - correction + marginCorrection, 0);
                    } else if (scrollPos != 0) {
                        navBar.smoothScrollTo(0, 0);
                    }
                }
            }
        }
    };
    private MarkerManager.Collection markerCollection;
    private RouteStepsFragment routeStepsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_session);
        // Sets up the title-bar-only toolbar and registers this activity as its navigation
        // callback.
        initUI(STYLE_TITLEBAR_ONLY,
                IFToolBox.getString(this, R.string.info_first_session_activity_title),
                null, true, this);
        setAppearance(isLandingPage() ? "defaultAnimation" : "slideAnimation");
        readIntentDataIfAny();
        // After recreation, the saved page becomes both the current index and the requested page;
        // because that value is then usually nonzero, loadTickets skips the ID lookup.
        if (savedInstanceState != null)
            requestedSessionNo = activeTicketNo = savedInstanceState.getInt(SESSION_NUMBER);
        // Unit words are loaded once here; getReadableTime and approximateDuration reuse them on
        // every tick.
        _days = " " + StringUtil.getString(R.string.days);
        _hours = " " + StringUtil.getString(R.string.hours);
        _minutes = " " + StringUtil.getString(R.string.minutes);
        _seconds = " " + StringUtil.getString(R.string.seconds);
        operatorSettings = IFToolBox.getOperatorSettings(this);
        // The operator's zone drives the clock display and the QR time fields; utc is kept
        // separately.
        operatorTimeZone = TimeZone.getTimeZone(operatorSettings.getTimeZone());
        utc = TimeZone.getTimeZone("UTC");
        qrSdf = new SimpleDateFormat("D:H:m:s", Locale.US);
        initComponents();
        adjustBrightness();
    }

    /**
     * Reads the offline flag and the ticket id to open first; a missing id leaves
     * requestedSessionID null, so no lookup happens.
     */
    private void readIntentDataIfAny() {
        Intent launchIntent = getIntent();
        noNetwork = launchIntent.getBooleanExtra(NO_NETWORK, false);
        requestedSessionID = launchIntent.getStringExtra("id");
    }

    /**
     * Looks up the views, hides everything that is shown only once tickets arrive, prepares the
     * formats and creates the main-thread handler that renders counter ticks.
     */
    private void initComponents() {
        View action = findViewById(R.id.info_first_bottom_bar_menu);
        // The menu button is wired only when online; offline it stays INVISIBLE, so it still takes
        // up its layout space.
        if (!noNetwork) {
            bindMenuControl(action);
            action.setContentDescription(StringUtil.getString(R.string.menu));
            action.setVisibility(View.VISIBLE);
        } else
            action.setVisibility(View.INVISIBLE);
        dateTimeWrap = findViewById(R.id.ts_datetime_wrap);
        date = (TextView) dateTimeWrap.findViewById(R.id.ts_date);
        time = (TextView) dateTimeWrap.findViewById(R.id.ts_time);
        noTicket = (TextView) findViewById(R.id.ts_noTicket);
        hint = (TextView) findViewById(R.id.ts_hint);
        pager = (ViewPager) findViewById(R.id.ts_pager);
        qrWrap = (RelativeLayout) findViewById(R.id.ts_qr_wrap);
        qr = (ImageView) findViewById(R.id.ts_qr);
        RoundedCornerTransformation roundedCornerTransformation;

        // The operator logo is loaded only when an operator is selected and its icon URL is not
        // empty, with 4dp rounded corners.
        Operator operator = ApplicationSettings.getSelectedOperator(this);
        if (operator != null) {
            String companyLogoUrl = operator.icon;
            if (!TextUtils.isEmpty(companyLogoUrl)) {
                roundedCornerTransformation = new RoundedCornerTransformation(IFToolBox.getPX(this, 4));
                Picasso.get().load(companyLogoUrl).transform(roundedCornerTransformation).into((ImageView) findViewById(R.id.company_logo));
            }
        }
        routeActive = false;
        isRequesting = false;
        /*
         * Completely hide the clock view because it will be shown
         * only when the tickets are available.
         * */
        noTicket.setText(IFToolBox.getString(this, R.string.info_first_session_no_tickets_message));
        dateTimeWrap.setVisibility(View.GONE);
        noTicket.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        qrWrap.setVisibility(View.GONE);
        activeTicketList = new ArrayList<>();
        defaultFont = ViewUtils.getDefaultTypeFace(this);
        defaultBoldFont = ViewUtils.getDefaultBoldTypeFace(this);
        defaultHeavyFont = ViewUtils.getDefaultHeavyTypeFace(this);
        dialogue = getDefaultIFDialogue();
        expTextToFormat = StringUtil.getString(R.string.info_first_session_expires_in_ddhhmmss);
        actTextToFormat = StringUtil.getString(R.string.info_first_session_active_since);
        String tmp = expTextToFormat; // %2$s days %2$s hours...
        // Matches single-digit positional specifiers such as %1$s; for "Expires in %1$s %2$s" the
        // loop below counts 2.
        Pattern p = Pattern.compile("%\\d\\$[a-z]");
        Matcher m = p.matcher(tmp);
        numOfVariables = 0;
        while (m.find()) numOfVariables++; // count the format placeholders
        navigationContainer = (RelativeLayout) findViewById(R.id.ts_bottomBar);
        // Runs on the main looper because it changes views. Messages for a ticket other than the
        // current one are dropped, since the user may have swiped after the counter posted them.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                if (b != null && b.getInt(SESSION_NUMBER, -1) == activeTicketNo) {
                    long srs = b.getLong(SESSION_REMAINING_SEC, 0);
                    long sas = b.getLong(SESSION_ACTIVE_SINCE, 0);
                    // A positive remaining time updates the text; a zero or negative value expires
                    // the ticket once, because markExpired clears its isActive entry and no
                    // further messages are sent for it.
                    if (srs > 0) {
                        if (qrActive) {
                            // Shows the bitmap the counter thread just rebuilt, so the visible QR
                            // changes every second.
                            qr.setImageBitmap(qrBitmap);
                        }
                        if (activeTicketView != null) {
                            TextView expireText = (TextView) activeTicketView.findViewWithTag("ticketExpireTextView" + activeTicketNo);
                            if (expireText != null)
                                if (numOfVariables == 0) {
                                    expireText.setText(expTextToFormat + " " + getCounterTime(srs));
                                    // The raw remaining seconds are stored on the view only in
                                    // this numeric format; the readable format below clears the
                                    // tag.
                                    expireText.setTag(R.id.ticket_expiration, srs);
                                } else {
                                    String[] txt = getReadableTime(srs);
                                    // With one placeholder only the largest unit is shown; with
                                    // two, the second-largest unit fills the second slot.
                                    expireText.setText(numOfVariables == 1 ? StringUtil.getString(expTextToFormat, txt[0]) : StringUtil.getString(expTextToFormat, txt[0], txt[1]));
                                    expireText.setTag(R.id.ticket_expiration, null);
                                }
                        } else {
                            // The first tick after a page change may find no cached view; it is
                            // looked up here and the expiry text catches up on the next tick.
                            activeTicketView = pager.findViewWithTag("index" + activeTicketNo);
                        }
                        TextView activatedText = (TextView) pager.findViewWithTag("ticketActivatedTextView" + activeTicketNo);
                        if (activatedText != null)
                            activatedText.setText(StringUtil.getString(actTextToFormat, approximateDuration(sas)));
                    } else if (isActive[activeTicketNo]) {
                        markExpired(activeTicketNo);
                    }
                }
            }
        };
        View buyNowButton = navigationContainer.findViewById(R.id.buyTicketsNowButton);
        // The buy-now bar is initialized only when online; offline the button is made invisible
        // and the toolbar icons are hidden instead.
        if (!noNetwork)
            initBuyNowBottomBar(buyNowButton);
        if (noNetwork) {
            hideLeftIcon();
            hideRightIcon();
            buyNowButton.setVisibility(View.INVISIBLE);
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(),
                    StringUtil.getString(R.string.info_first_session_activity_no_internet),
                    PToaster.ToastType.SUCCESS);
        }
    }

    /**
     * Starts the wall clock in the operator's time zone and shows the zone label only when the
     * device's current offset differs.
     */
    private void initiateClock() {
        date.setTypeface(defaultFont);
        time.setTypeface(defaultBoldFont);
        // With milliseconds enabled the clock ticks every 10 ms instead of every second.
        final boolean showMillis = operatorSettings.getTransitTicketHasMs() == 1;
        // The quoted %1$s passes through SimpleDateFormat unchanged and is filled by String.format
        // below, giving for example "03:07:45.12" or "03:07:45".
        final SimpleDateFormat currentTime = new SimpleDateFormat("hh:mm:ss'%1$s'", Locale.US);
        final SimpleDateFormat currentMill = new SimpleDateFormat("SSS", Locale.US);
        final SimpleDateFormat currentDate = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);
        currentTime.setTimeZone(operatorTimeZone);
        currentDate.setTimeZone(operatorTimeZone);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Date d = new Date();
                // Keeps the first two digits of the milliseconds, i.e. hundredths of a second.
                String mill = showMillis ? "." + currentMill.format(d).substring(0, 2) : "";
                final String updatedTime = String.format(Locale.US, currentTime.format(d), mill);
                // The Timer thread cannot touch views, so both text updates are posted to the UI
                // thread.
                runOnUiThread(() -> {
                    IFTransitSessionActivity.this.date.setText(currentDate.format(d));
                    IFTransitSessionActivity.this.time.setText(updatedTime);
                });
            }
        }, 0, showMillis ? 10 : 1000);
        dateTimeWrap.setVisibility(View.VISIBLE);
        TimeZone defaultTimeZone = TimeZone.getDefault();
        //if the time offset between default time zone and our alternate one is the same at this particular moment, simply ignore it
        long time = System.currentTimeMillis();
        // Offsets are compared at this instant only, so two zones with the same current offset
        // hide the label even if their rules differ.
        int userOffset = defaultTimeZone.getOffset(time);
        int operatorOffset = operatorTimeZone.getOffset(time);
        if (operatorOffset == userOffset) {
            dateTimeWrap.findViewById(R.id.ts_time_zone).setVisibility(View.GONE);
        } else {
            dateTimeWrap.findViewById(R.id.ts_time_zone).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches sessions off the main thread; isRequesting stays true until loadTickets has run on
     * the UI thread, which keeps onResume and refreshOnExpire from starting a second fetch.
     */
    private void enquireSessions() {
        showLoader(IFToolBox.getString(this, R.string.info_first_session_loading) + "...");
        isRequesting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TransitSession[] sessions = Parker.getSessions();
                cachedDuration = Parker.getCachedDuration();
                sessionloadtime = System.currentTimeMillis();
                // Marks the nav bar for measurement because setUpNavigation will rebuild it for
                // the new list.
                justLayed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadTickets(sessions);
                        cancelLoader();
                        isRequesting = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds activeTicketList from the fetched sessions and starts the clock, pager and counter,
     * or shows the no-ticket message when the result is null, empty of active sessions or throws.
     */
    private void loadTickets(final TransitSession[] sessions) {
        activeTicketList.clear();
        if (sessions == null) {
            onNoTicket();
            PLog.e("No transit Session found");
            return;
        }
        try {
            int i = 0;
            boolean specificTicketRequestProcessed = false;
            for (int sessionCount = sessions.length; i < sessionCount; i++) {
                TransitSession s = sessions[i];
                switch (s.getStatus()) {
                    case ACTIVE:
                        PLog.i(TAG, "Started at " + s.getStartTimeUTC());
                        // Activate this ticket
                        activeTicketList.add(s);
                        // Only the first active session whose first ticket id matches is
                        // remembered, and only when no page was requested already.
                        if (!specificTicketRequestProcessed && requestedSessionNo == 0 && requestedSessionID != null) {
                            if (requestedSessionID.equals(s.getTickets()[0].getId())) {
                                // Remember the position of the requested ticket
                                requestedSessionNo = activeTicketList.size() - 1;
                                specificTicketRequestProcessed = true;
                            }
                        }
                        break;
                    case EXPIRED:
                        PLog.e(TAG, "Expired at " + s.getEndTimeUTC());
                        break;
                    case INACTIVE:
                        PLog.i(TAG, "Inactive!");
                        break;
                }
            }
            // Every loaded ticket starts as active; expiry is detected later from the counter's
            // remaining time.
            isActive = new boolean[activeTicketList.size()];
            Arrays.fill(isActive, true);
            PLog.i(TAG, "Total Active = " + activeTicketList.size());
            if (activeTicketList.size() > 0) {
                // A saved page beyond the new list, for example 3 when only 2 tickets remain,
                // falls back to the first ticket.
                if (activeTicketNo >= activeTicketList.size())
                    activeTicketNo = 0;
                // Order matters: initiatePager reads the layout sizes that the QR size depends on,
                // and the counter indexes isActive, which must exist first.
                initiateClock();
                initiatePager();
                initiateCounter();
            } else
                onNoTicket();
        } catch (Exception ex) {
            PLog.e("Error while loading tickets " + ex.getMessage());
            onNoTicket();
        }
    }

    private void onNoTicket() {
        dateTimeWrap.setVisibility(View.GONE);
        noTicket.setVisibility(View.VISIBLE);
    }

    /**
     * pos is the ticket index as text; a bad number or an out-of-range index is caught and only
     * logged.
     */
    public void showTicketOptions(String pos) {
        try {
            int ticketNo = Integer.parseInt(pos);
            TransitSession transitTicket = activeTicketList.get(ticketNo);
            // Tickets whose first ticket has a route get a two-button chooser; the others open
            // their details directly.
            if (transitTicket.getTickets()[0].getRoute() != null) {
                RelativeLayout options = getTicketOptionView(transitTicket);
                dialogue.newDialogue(IFToolBox.getString(this, R.string.info_first_session_ticket_options), options, 0);
            } else
                showTicketDetails(transitTicket);
        } catch (Exception ex) {
            PLog.e("Error while requested for ticket options!");
        }
    }

    /**
     * Builds the chooser with a Route button and a Details button; the Route button shows the
     * route of the current page's ticket, not of requestedTicket.
     */
    public RelativeLayout getTicketOptionView(TransitSession requestedTicket) {
        RelativeLayout rl = new RelativeLayout(this);
        int edge = IFToolBox.getPX(this, 8);
        int padding = IFToolBox.getPX(this, 10);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, edge, 0, edge);
        linearLayout.addView(buildButton(this, BUTTON_THEMED, R.drawable.info_first_map_marker_light, IFToolBox.getString(this, R.string.info_first_session_route), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteForTicket();
                dialogue.dismiss();
            }
        }), params);
        linearLayout.addView(buildButton(this, BUTTON_THEMED, R.drawable.info_first_details, IFToolBox.getString(this, R.string.info_first_session_details), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTicketDetails(requestedTicket);
            }
        }), params);
        rl.addView(linearLayout, params);
        return rl;
    }

    /**
     * Shows the confirmation label and value pairs in a dialog, or a technical-difficulties alert
     * when the session has no confirmation items.
     */
    public void showTicketDetails(TransitSession requestedTicket) {
        if (requestedTicket.getConfirmationItems() != null) {
            String title = IFToolBox.getString(this, R.string.transit_tda_title);
            RelativeLayout confirmOption = new RelativeLayout(this);
            int edge = IFToolBox.getPX(this, 8);
            int padding = IFToolBox.getPX(this, 10);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(0, padding, 0, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, edge, 0, edge);
            linearLayout.addView(buildConfirmationView(requestedTicket.getConfirmationItems()), params);
            confirmOption.addView(linearLayout, params);
            dialogue.newDialogue(title, confirmOption, 0);
        } else {
            String title = IFToolBox.getString(this, R.string.technical_difficulties_title);
            String alertText = IFToolBox.getString(this, R.string.technical_difficulties);
            RelativeLayout confirmOption = IFDialogue.getAlertBox(dialogue, alertText, null, null);
            dialogue.newDialogue(title, confirmOption, 0);
        }
    }

    /**
     * Adds one bold label and one regular value per item; each label gets a 5dp top margin, which
     * separates the pairs. An empty array gives an empty layout.
     */
    public View buildConfirmationView(ConfirmationItem[] items) {
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params0.setMargins(0, IFToolBox.getPX(this, 5), 0, 0);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (ConfirmationItem item : items) {
            PPTextView label = new PPTextView(IFTransitSessionActivity.this);
            TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
            label.setText(item.getNameLabel());
            label.setTypeface(defaultBoldFont);
            PPTextView value = new PPTextView(IFTransitSessionActivity.this);
            TextViewCompat.setTextAppearance(value, R.style.info_first_dialogue_labels);
            value.setText(item.getNameValue());
            value.setTypeface(defaultFont);
            linearLayout.addView(label, params0);
            linearLayout.addView(value, params1);
        }
        return linearLayout;
    }

    /**
     * The first call creates the map fragment and leaves drawing to onMapLoaded, because
     * markerCollection does not exist until the map is ready; later calls redraw on the existing
     * map.
     */
    private void showRouteForTicket() {
        if (mapFragment == null) {
            mapFragment = new InfoFirstMapFragment();
            mapFragment.requestMapAsync(IFTransitSessionActivity.this);
            getFragmentManager().beginTransaction()
                    .replace(R.id.routeMapFragment, mapFragment)
                    .addToBackStack("ticketRouteFragment").commit();
        } else {
            renderRoute(activeTicketList.get(activeTicketNo).getTickets()[0].getRoute());
            displayRouteOverview();
        }
    }

    @Override
    public void onMapLoaded() {
        // Creates the marker collection that renderRoute clears and fills; renderRoute must not
        // run before this.
        markerCollection = new MarkerManager(mapFragment.getGoogleMap()).newCollection("routeDetails");
        renderRoute(activeTicketList.get(activeTicketNo).getTickets()[0].getRoute());
        displayRouteOverview();
    }

    /**
     * Passes the current ticket's route to the steps fragment as Gson JSON, shows the overlay, and
     * slides the steps list and map up from pHeight to 0.
     */
    public void displayRouteOverview() {
        routeStepsFragment = new RouteStepsFragment();
        Bundle extras = new Bundle();
        extras.putString("route_json", new Gson().toJson(activeTicketList
                .get(activeTicketNo).getTickets()[0].getRoute(), GMRoute.class));
        routeStepsFragment.setArguments(extras);
        getFragmentManager().beginTransaction()
                .replace(R.id.ticketRouteStepsFragment, routeStepsFragment)
                .addToBackStack("stepsFragment").commit();
        final RelativeLayout tmpRouteOverviewContainer = (RelativeLayout) findViewById(R.id.routeOverviewContainer);
        final LinearLayout tmpStepsContainer = (LinearLayout) findViewById(R.id.ticketRouteStepsContainer);
        final RelativeLayout tmpMapContainer = (RelativeLayout) findViewById(R.id.routeMapFragment);
        tmpRouteOverviewContainer.setVisibility(View.VISIBLE);
        // The overlay consumes every touch so that the pager underneath cannot be swiped or tapped
        // while the route is shown.
        tmpRouteOverviewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true; // consume all touches on outside layer
            }
        });
        routeActive = true;
        // Despite the variable names, these animate translationY, sliding each panel up by the
        // pager height.
        ObjectAnimator routeStepsContainerAlphaAnimator = ObjectAnimator.ofFloat(tmpStepsContainer, "translationY", pHeight, 0);
        ObjectAnimator routeMapContainerAlphaAnimator = ObjectAnimator.ofFloat(tmpMapContainer, "translationY", pHeight, 0);
        routeStepsContainerAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                tmpStepsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        routeMapContainerAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                tmpMapContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Zooms to the first stroke, which is the white outline renderRoute adds and which
                // covers every step; this needs renderRoute to have run before the animation ends.
                mapFragment.zoomToMarkerBounds(
                        mapFragment.getSegmentStrokes().get(0).getPoints(), 75);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        routeStepsContainerAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        routeMapContainerAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        routeStepsContainerAlphaAnimator.setDuration(100L);
        // The map starts 50 ms after the steps list and runs twice as long, so the list appears
        // first.
        routeMapContainerAlphaAnimator.setStartDelay(50L);
        routeMapContainerAlphaAnimator.setDuration(200L);
        animatorSet.playTogether(routeStepsContainerAlphaAnimator, routeMapContainerAlphaAnimator);
        animatorSet.start();
    }

    /**
     * Reverses displayRouteOverview by sliding both panels down by pHeight; the overlay is hidden
     * only after the steps animation ends.
     */
    public void dismissRouteOverview(View b) {
        final RelativeLayout tmpRouteOverviewContainer = (RelativeLayout) findViewById(R.id.routeOverviewContainer);
        final LinearLayout tmpStepsContainer = (LinearLayout) findViewById(R.id.ticketRouteStepsContainer);
        final RelativeLayout tmpMapContainer = (RelativeLayout) findViewById(R.id.routeMapFragment);
        ObjectAnimator routeStepsContainerAlphaAnimator = ObjectAnimator.ofFloat(tmpStepsContainer, "translationY", 0, pHeight);
        ObjectAnimator routeMapContainerAlphaAnimator = ObjectAnimator.ofFloat(tmpMapContainer, "translationY", 0, pHeight);
        routeStepsContainerAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tmpStepsContainer.setVisibility(View.INVISIBLE);
                tmpRouteOverviewContainer.setVisibility(View.GONE);
                routeActive = false;
                // The adapter returns POSITION_NONE for every page, so this rebuilds all ticket
                // fragments.
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        routeMapContainerAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tmpMapContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        routeStepsContainerAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        routeMapContainerAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        routeStepsContainerAlphaAnimator.setDuration(150L);
        routeMapContainerAlphaAnimator.setStartDelay(50L);
        routeMapContainerAlphaAnimator.setDuration(200L);
        animatorSet.playTogether(routeMapContainerAlphaAnimator, routeStepsContainerAlphaAnimator);
        animatorSet.start();
    }

    /**
     * Redraws one route: clears earlier markers and lines, adds start and end markers, one
     * transit-detail marker per transit step, and two polylines built from every step's decoded
     * points. A route with no legs or no steps throws an index exception, and unparsable
     * coordinates throw NumberFormatException.
     */
    public void renderRoute(GMRoute route) {
        markerCollection.clear();
        clearSelectedLine();
        PolylineOptions selectedRouteSegmentOptions = new PolylineOptions();
        PolylineOptions selectedRouteSegmentOutlineOptions = new PolylineOptions();
        selectedRouteSegmentOptions.color(ContextCompat.getColor(this, R.color.selected_route_color));
        selectedRouteSegmentOptions.width(10.0f);

        selectedRouteSegmentOutlineOptions.color(Color.WHITE);
        selectedRouteSegmentOutlineOptions.width(15.0f);

        // Add starting and ending marker to represent entire trip
        GMRoute.Location startLocation = route.getLegs()[0].getSteps()[0].getStartLocation();
        GMRoute.Leg lastLegOfTrip = route.getLegs()[route.getLegs().length - 1];
        GMRoute.Location endLocation = lastLegOfTrip.getSteps()[lastLegOfTrip.getSteps().length - 1].getEndLocation();
        LatLng routeOriginPosition = new LatLng(Double.parseDouble(startLocation.getLat()), Double.parseDouble(startLocation.getLng()));
        LatLng routeDestinationPosition = new LatLng(Double.parseDouble(endLocation.getLat()), Double.parseDouble(endLocation.getLng()));
        MarkerOptions routeOriginMarkerOptions = new MarkerOptions()
                .position(routeOriginPosition)
                .zIndex(1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_start));
        MarkerOptions routeDestinationMarkerOptions = new MarkerOptions()
                .position(routeDestinationPosition)
                .zIndex(1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_end_dark));
        markerCollection.addMarker(routeOriginMarkerOptions);
        markerCollection.addMarker(routeDestinationMarkerOptions);

        // Show directions
        for (GMRoute.Leg leg : route.getLegs()) {
            for (GMRoute.Step step : leg.getSteps()) {
                List<LatLng> polylineCoords = PolyUtil.decode(step.getPolyline().getPoints());
                selectedRouteSegmentOptions.addAll(polylineCoords);
                selectedRouteSegmentOutlineOptions.addAll(polylineCoords);
                // Transit steps get an icon marker at the median point of their own decoded
                // polyline.
                if (step.getTransitDetails() != null) {
                    // Generate the icon and marker options to represent this particular transit step detail
                    List<LatLng> markerPlacementPoints = PolyUtil.decode(step.getPolyline().getPoints());
                    LatLng markerPlacement = mapFragment.getMedianPointForPolyline(markerPlacementPoints);
                    Bitmap routeDetailIcon = mapFragment.createBitmapForRouteDetail(step.getTransitDetails(), IFTransitSessionActivity.this);
                    MarkerOptions transitDetailMarker = new MarkerOptions().position(markerPlacement).icon(BitmapDescriptorFactory.fromBitmap(routeDetailIcon));
                    markerCollection.addMarker(transitDetailMarker);
                }
            }
        }
        // Make sure the white border goes behind
        Polyline selectedRouteSegmentOutlinePolyline = mapFragment.getGoogleMap().addPolyline(selectedRouteSegmentOutlineOptions);
        mapFragment.getSegmentStrokes().add(selectedRouteSegmentOutlinePolyline);

        Polyline selectedRouteSegmentPolyline = mapFragment.getGoogleMap().addPolyline(selectedRouteSegmentOptions);
        mapFragment.getSelectedRouteSegments().add(selectedRouteSegmentPolyline);
    }

    /**
     * Removes the polylines from the map before clearing the fragment's lists; clearing the lists
     * alone would leave the lines drawn.
     */
    private void clearSelectedLine() {
        for (Polyline p : mapFragment.getSelectedRouteSegments()) {
            p.remove();
        }
        for (Polyline p : mapFragment.getSegmentStrokes()) {
            p.remove();
        }
        mapFragment.getSelectedRouteSegments().clear();
        mapFragment.getSegmentStrokes().clear();
    }

    /**
     * Builds the pager for the loaded tickets. Page changes update the dots through the listener,
     * then timed posts select the requested page, show the landing tip and fade in the swipe hint.
     */
    private void initiatePager() {
        storePagerDimenssion();
        initializeQR();
        setUpNavigation();
        // Listeners from an earlier load are removed, so each page change calls markPageAsActive
        // only once.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markPageAsActive(position);
            }
        });
        pagerAdapter = new TicketPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);
        hint.setText(IFToolBox.getString(this, R.string.info_first_session_swipe_text));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Page 0 is already current, so setCurrentItem(0) would not fire onPageSelected;
                // it is marked directly instead. Other pages are marked through the listener.
                if (requestedSessionNo == 0)
                    markPageAsActive(requestedSessionNo);
                else
                    pager.setCurrentItem(requestedSessionNo, true);
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IFTransitSessionActivity activity = IFTransitSessionActivity.this;
                if (activity != null && !activity.isFinishing()) LandingPage.showLandingTip(activity);
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IFToolBox.fadeIn(hint, 1000);
            }
        }, 3000);
    }

    /**
     * Moves activeTicketNo to position and swaps the dot backgrounds. When the position is
     * unchanged, old and current are the same dot and it ends up active, because the active
     * background is set last.
     */
    private void markPageAsActive(int position) {
        View oldActiveDot;
        if (activeTicketNo != position) {
            oldActiveDot = navigationInternalWrapper.getChildAt(activeTicketNo);
            activeTicketNo = position;
        } else {
            oldActiveDot = navigationInternalWrapper.getChildAt(activeTicketNo);
        }
        activeTicketView = pager.findViewWithTag("index" + activeTicketNo);
        View currentActiveDot = navigationInternalWrapper.getChildAt(activeTicketNo);
        IFToolBox.setBackground(oldActiveDot, inactiveDot);
        IFToolBox.setBackground(currentActiveDot, activeDot);
        navigateToCurrentDot();
    }

    /**
     * Reads the laid-out size of ts_wrap; both values are 0 if it has not been laid out yet.
     */
    private void storePagerDimenssion() {
        View wrap = findViewById(R.id.ts_wrap);
        pWidth = wrap.getWidth();
        pHeight = wrap.getHeight();
    }

    /**
     * Returns a percentage of the pager width; with pWidth 1000, 16 gives 160 pixels.
     */
    private int getSizeForProportion(float percentage) {
        return (int) (percentage / 100 * pWidth);
    }

    /**
     * The view's tag holds the ticket index as text; taps are ignored during a flip, while the
     * route is shown, or when the tag is missing. Sessions marked EXPIRED by the server get an
     * error toast instead of a QR.
     */
    public void showQR(View v) {
        if (isAnimating || routeActive || v.getTag() == null) return;
        try {
            int ticketNo = Integer.parseInt(v.getTag().toString());
            TransitSession transitTicket = activeTicketList.get(ticketNo);
            if (transitTicket.getStatus() == TransitSession.Status.EXPIRED) {
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(),
                        IFToolBox.getString(this, R.string.info_first_session_expired),
                        PToaster.ToastType.ERROR);
                return;
            }
            qr.setImageBitmap(qrBitmap);
            flipViews(QR_FLIP_DURATION);
            // After the flip, tapping the QR turns the ticket back, unless a flip is still
            // running.
            qrWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAnimating) {
                        flipViews(QR_FLIP_DURATION);
                    }
                }
            });
        } catch (Exception ex) {
            PLog.e("Error while requested for ticket QR!" + ex.getMessage());
        }
    }

    /**
     * The pager's rotation tells which side faces the user. At 0 the ticket is front: fresh QR
     * data is encoded, then the pager turns 0 to 90 and the QR turns -90 to 0. Otherwise the QR
     * turns 0 to 90, then the pager turns -90 back to 0. A duration of 0 makes both halves jump to
     * their end values.
     */
    private void flipViews(long duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(pager, "rotationY", 0, 90);
        ObjectAnimator qrRevealAnimator = ObjectAnimator.ofFloat(qrWrap, "rotationY", -90, 0);
        isAnimating = true;
        if (pager.getRotationY() == 0) {
            try {
                qrEncoder.setData(getQrData(activeTicketNo));
                qr.setImageBitmap(qrEncoder.encodeAsBitmap());
            } catch (Exception ex) {
                PLog.e(TAG, "Error while initiating qr for " + activeTicketNo);
            }
            contentAnimator.setFloatValues(0, 90);
            contentAnimator.setFloatValues(0, 90);
            qrRevealAnimator.setFloatValues(-90, 0);
            animatorSet.playSequentially(contentAnimator, qrRevealAnimator);
            // Setting qrActive makes the counter rebuild the QR bitmap and the handler display it
            // on every tick.
            qrActive = true;
            hint.setText(IFToolBox.getString(this, R.string.info_first_session_qr_hint));
            try {
                TransitSession currentSession = activeTicketList.get(activeTicketNo);
                Bundle eventParams = new Bundle();
                eventParams.putString("fareName", currentSession.getFareName());
                // Logs an analytics event with the fare name; any failure is only logged and does
                // not stop the flip.
                FirebaseAnalytics.getInstance(this).logEvent("show_qr_code", eventParams);
            } catch (Exception ex) {
                PLog.e("Error while sending event to crashlytics.");
            }
        } else {
            contentAnimator.setFloatValues(-90, 0);
            qrRevealAnimator.setFloatValues(0, 90);
            qrActive = false;
            animatorSet.playSequentially(qrRevealAnimator, contentAnimator);
            hint.setText(IFToolBox.getString(this, R.string.info_first_session_swipe_text));
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // Announces whether the QR is now showing, based on its visibility at the end of
                // the animation.
                qrWrap.announceForAccessibility(StringUtil.getString(qrWrap.getVisibility() == View.VISIBLE ? R.string.ac_active_ticket_qr_displayed : R.string.ac_active_ticket_qr_hidden));
            }
        });
        contentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The QR is hidden when the pager half starts and shown when the QR half starts,
                // so only the turning face is visible.
                qrWrap.setVisibility(View.GONE);
            }
        });
        qrRevealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                qrWrap.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    private void initializeQR() {
        // The QR side is one physical inch when the operator asks for a small QR; otherwise it is
        // the smaller pager side minus 16% of the width, e.g. 1000x1400 gives 1000-160=840 pixels.
        int qrdimension = operatorSettings.isTransitQRShrink() ? (int) getQRSize() : Math.min(pWidth, pHeight) - getSizeForProportion(16);
        try {
            qrEncoder = new QRCodeEncoder("TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrdimension);
            // Fixed text gives an initial bitmap that showQR can display until real ticket data is
            // encoded.
            qrEncoder.setData("goPassport :: initiating QR verification");
            qrBitmap = qrEncoder.encodeAsBitmap();
        } catch (Exception ex) {
            PLog.e("Uh oh! Kicked out while requesting Encoder");
        }
    }

    private float getQRSize() {
        // Converts one inch to pixels with the display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, getResources().getDisplayMetrics());
    }

    public String getQrData(int ticketIndex) {
        if (qrRevealLocation == null || (System.currentTimeMillis() - qrLocationLastRecorded) > QR_LOCATION_VALID_TIMEOUT) {
            getQRLocation();
        }
        String tempTimeUTC = Long.toString(System.currentTimeMillis() / 1000L);
        String qrContent = activeTicketList.get(ticketIndex).getQrContent();
        String timeRegEx = operatorSettings.transitQrTimestampAsInteger() == 1 ? QR_TIME_UTC_PLACEHOLDER_INT : QR_TIME_UTC_PLACEHOLDER_STRING;
        String result = qrContent.replace(QR_LOCATION_PLACEHOLDER, qrRevealLocation == null ? "" : String.format(Locale.US, "%f,%f", qrRevealLocation.getLatitude(), qrRevealLocation.getLongitude())).replace(timeRegEx, tempTimeUTC).replace(QR_TIME_PLACEHOLDER, obfuscatedTime());
        return result;
    }

    /**
     * Reads day of year, hour, minute and second in the operator's zone, XORs each with the month
     * number (1-12), and joins them with random lowercase letters. In March the mask is 3, so day
     * 70 becomes 69 and hour 14 becomes 13, giving something like "69k13p...".
     */
    public String obfuscatedTime() {
        Calendar utcTime = Calendar.getInstance();
        utcTime.setTimeZone(operatorTimeZone);
        int mask = utcTime.get(Calendar.MONTH) + 1;
        String d = String.valueOf(utcTime.get(Calendar.DAY_OF_YEAR) ^ mask);
        String h = String.valueOf(utcTime.get(Calendar.HOUR_OF_DAY) ^ mask);
        String m = String.valueOf(utcTime.get(Calendar.MINUTE) ^ mask);
        String s = String.valueOf(utcTime.get(Calendar.SECOND) ^ mask);
        return d + getRandomLetter() + h + getRandomLetter() + m + getRandomLetter() + s;
    }

    private char getRandomLetter() {
        // Both branches return a letter from 'a' to 'z' inclusive; the ThreadLocalRandom range
        // call is used only on Lollipop or newer.
        return (char) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ThreadLocalRandom.current().nextInt('a', 'z' + 1) : new Random().nextInt(26) + 'a');
    }

    private void getQRLocation() {
        qrRevealLocation = getLastKnownLocation();
        // A null lookup stores 0, so getQrData tries again on the next call.
        qrLocationLastRecorded = (qrRevealLocation == null) ? 0L : System.currentTimeMillis();
    }

    /**
     * Starts after one second and repeats every second on a Timer thread. Each tick computes the
     * current ticket's remaining and active seconds, rebuilds the QR bitmap if it is showing, and
     * posts both values to the handler.
     */
    private void initiateCounter() {
        counter = new Timer();
        counter.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activeTicketList == null || activeTicketList.size() == 0)
                    return;
                // Expired tickets send nothing, so the handler never calls markExpired twice for
                // the same ticket.
                if (!isActive[activeTicketNo]) return;
                Bundle bundle = new Bundle();
                bundle.putInt(SESSION_NUMBER, activeTicketNo);
                TransitSession currentSession = activeTicketList.get(activeTicketNo);
                // Example: loaded 10 s ago with a cachedDuration of 2500 ms gives 12500 ms, i.e.
                // 12 s, so 600 remaining seconds become 588.
                long elapsed = System.currentTimeMillis() - sessionloadtime;
                elapsed += cachedDuration;
                elapsed /= 1000L;
                bundle.putLong(SESSION_REMAINING_SEC, currentSession.getRemainingDurationInSeconds() - elapsed);
                bundle.putLong(SESSION_ACTIVE_SINCE, currentSession.getTicketDurationInSeconds() + elapsed);
                if (qrActive) {
                    try {
                        qrEncoder.setData(getQrData(activeTicketNo));
                        qrBitmap = qrEncoder.encodeAsBitmap();
                    } catch (Exception ex) {
                        PLog.e(TAG, "Counter : error while changing QR, " + ex.getMessage());
                    }
                }
                Message msg = new Message();
                msg.setData(bundle);
                if (handler != null)
                    handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /**
     * Splits seconds into days, hours, minutes and seconds; 90061 gives "01 days, 01 h : 01 m : 01
     * s". Hours show as "00 h : " only when days are present, and minutes and seconds always
     * appear.
     */
    public String getCounterTime(long srs) {
        int seconds = (int) (srs % 60);
        int minutes = (int) ((srs / 60) % 60);
        int hours = (int) ((srs / (60 * 60)) % 24);
        int days = (int) (srs / (60 * 60 * 24));
        String txt = "";
        txt += (days > 0) ? String.format(Locale.US, "%02d days, ", days) : "";
        txt += (hours > 0) ? String.format(Locale.US, "%02d h : ", hours) : (days > 0) ? "00 h : " : "";
        txt += String.format(Locale.US, "%02d m : ", minutes);
        txt += String.format(Locale.US, "%02d s", seconds);
        return txt;
    }

    /**
     * Returns the two largest units starting at the first nonzero one; 3725 seconds gives "01"
     * hours and "02" minutes with the localized words. With one placeholder the second entry is
     * null; under a minute with two placeholders it gives "00" minutes and the seconds.
     */
    public String[] getReadableTime(long srs) {
        String[] results = new String[2];
        int seconds = (int) (srs % 60);
        int minutes = (int) ((srs / 60) % 60);
        int hours = (int) ((srs / (60 * 60)) % 24);
        int days = (int) (srs / (60 * 60 * 24));
        String txt1 = null;
        String txt2 = null;
        if (days > 0) {
            txt1 = ((days >= 10) ? "" : "0") + days;
            txt2 = ((hours >= 10) ? "" : "0") + hours;
            results[0] = txt1 + _days;
            results[1] = (numOfVariables == 1) ? null : txt2 + _hours;
        } else if (hours > 0) {
            txt1 = ((hours >= 10) ? "" : "0") + hours;
            txt2 = ((minutes >= 10) ? "" : "0") + minutes;
            results[0] = txt1 + _hours;
            results[1] = (numOfVariables == 1) ? null : txt2 + _minutes;
        } else if (minutes > 0) {
            txt1 = ((minutes >= 10) ? "" : "0") + minutes;
            txt2 = ((seconds >= 10) ? "" : "0") + seconds;
            results[0] = txt1 + _minutes;
            results[1] = (numOfVariables == 1) ? null : txt2 + _seconds;
        } else {
            txt1 = ((seconds >= 10) ? "" : "0") + seconds;
            results[0] = (numOfVariables == 1) ? txt1 + _seconds : "00" + _minutes;
            results[1] = (numOfVariables == 1) ? null : txt1 + _seconds;
        }
        return results;
    }

    /**
     * Keeps only the largest whole unit, truncated: 59 gives 59 seconds, 7199 gives 1 hour and
     * 90000 gives 1 day.
     */
    public String approximateDuration(long sas) {
        return (sas < 60) ? sas + _seconds : (sas < 60 * 60) ? (sas / 60) + _minutes : (sas < 60 * 60 * 24) ? (sas / 3600) + _hours : (sas / (3600 * 24)) + _days;
    }

    /**
     * Flips the QR back first, shows the expired text in the error color, hides the active-since
     * text, clears the ticket's isActive flag and schedules a reload. Missing tagged views cause a
     * NullPointerException that is caught and printed.
     */
    public void markExpired(int index) {
        if (qrActive) // To prevent potential illegal access
            flipViews(QR_FLIP_DURATION);
        try {
            TextView tv = (TextView) pager.findViewWithTag("ticketExpireTextView" + index);
            TextView tv1 = (TextView) pager.findViewWithTag("ticketActivatedTextView" + index);
            tv.setText(IFToolBox.getString(this, R.string.info_first_session_expired));
            tv.setTextColor(IFToolBox.getColor(this, R.color.info_first_error));
            tv1.setVisibility(View.INVISIBLE);
            // Tells Parker its cached sessions are out of date before the delayed reload runs.
            Parker.invalidateSessionInfo(); // flag for all ticket update
            isActive[index] = false;
            // Any earlier pending refresh is removed, so several expiries close together cause a
            // single reload.
            handler.removeCallbacks(refreshOnExpire);
            handler.postDelayed(refreshOnExpire, REFRESH_ON_EXPIRE_DELAY);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the scrollable dot bar that sits between the buy button and the menu button, then
     * builds fresh dot backgrounds and one dot per ticket.
     */
    public void setUpNavigation() {
        if (navBar != null)
            navigationContainer.removeView(navBar);
        navBar = new HorizontalScrollView(this);
        navBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.START_OF, R.id.info_first_bottom_bar_menu);
        params.addRule(RelativeLayout.END_OF, R.id.buyTicketsNowButton);
        navBar.setLayoutParams(params);
        navBar.setHorizontalScrollBarEnabled(false);
        int menuIconRight = navigationContainer.findViewById(R.id.info_first_bottom_bar_menu).getWidth() +
                IFToolBox.getPX(this, 20);
        int btnBuyTicketLeft = navigationContainer.findViewById(R.id.buyTicketsNowButton).getWidth();
        // The right padding is the buy button width minus the menu width plus 20dp;
        // storeNavBarDimenssion subtracts this padding from the visible width.
        navBar.setPadding(0, 0, btnBuyTicketLeft - menuIconRight, 0);
        navigationInternalWrapper = new LinearLayout(this);
        navigationInternalWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        navigationInternalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        // 17 is the value of Gravity.CENTER, which centers the dots inside the wrapper.
        navigationInternalWrapper.setGravity(17);
        navBar.addView(navigationInternalWrapper);
        navigationContainer.addView(navBar);
        int bgColor = ContextCompat.getColor(this, R.color.if_pager_dot_inactive);
        // When the inactive dot color equals the dark accent color, its brightness (HSV value) is
        // cut by 20%, e.g. from 1.0 to 0.8.
        if (bgColor == ContextCompat.getColor(this, R.color.info_first_accent_dark)) {
            float[] hsv = new float[3];
            Color.colorToHSV(bgColor, hsv);
            hsv[2] *= 0.8f;
            bgColor = Color.HSVToColor(hsv);
        }
        inactiveDot = new BackgroundShape(bgColor, Color.WHITE);
        activeDot = new BackgroundShape(IFToolBox.getColor(this, R.color.if_pager_dot_active), Color.WHITE);
        fillUpNavigationDrawer();
    }

    /**
     * Adds one 12dp dot with 4dp side margins per ticket, so child index i belongs to ticket i.
     */
    private void fillUpNavigationDrawer() {
        int radius = IFToolBox.getPX(this, 12);
        for (int i = 0; i < activeTicketList.size(); i++) {
            View v = new View(this);
            LinearLayout.LayoutParams sizeAndMarginParams = new LinearLayout.LayoutParams(radius, radius);
            sizeAndMarginParams.setMargins(IFToolBox.getPX(this, 4), 0, IFToolBox.getPX(this, 4), 0);
            v.setLayoutParams(sizeAndMarginParams);
            IFToolBox.setBackground(v, inactiveDot);
            navigationInternalWrapper.addView(v);
        }
    }

    /**
     * Visible width excludes the right padding; the scrollable width is the dot row's full width;
     * marginCorrection equals the 4dp dot margin.
     */
    private void storeNavBarDimenssion() {
        fullNavBarWidth = navBar.getWidth() - navBar.getPaddingRight();
        halfNavBarWidth = fullNavBarWidth / 2;
        fullNavBarScrollWidth = navigationInternalWrapper.getWidth();
        marginCorrection = IFToolBox.getPX(this, 4);
    }

    /**
     * After a new load, the bar stays hidden until a posted runnable has measured it after layout;
     * fillViewport is turned on when the dots are narrower than the bar, so they stay centered.
     * The scroll itself is debounced by NAVBAR_SCROLL_THRESHOLD.
     */
    private void navigateToCurrentDot() {
        if (justLayed) {
            // Ensure the view would display completed view remove the artifact
            navBar.setVisibility(View.INVISIBLE);
            navBar.post(new Runnable() {
                @Override
                public void run() {
                    storeNavBarDimenssion();
                    navBar.setFillViewport(fullNavBarScrollWidth < fullNavBarWidth);
                    navBar.setVisibility(View.VISIBLE);
                    justLayed = false;
                }
            });
        }
        navBar.removeCallbacks(scrollToCurrentDot);
        navBar.postDelayed(scrollToCurrentDot, NAVBAR_SCROLL_THRESHOLD);
    }

    /**
     * Cancels and purges both timers; a cancelled Timer cannot be reused, so initiateClock and
     * initiateCounter create new ones after each load.
     */
    private void cancelCounters() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (counter != null) {
            counter.cancel();
            counter.purge();
        }
    }

    /**
     * Reloads everything unless the activity is going away or being recreated. A current page
     * other than 0 is remembered by its ticket id and the index is reset to 0, so loadTickets can
     * find the same ticket again even if its position changes.
     */
    private void refreshSessions() {
        if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
            if (activeTicketNo != 0) {
                String id = null;
                try {
                    id = activeTicketList.get(activeTicketNo).getTickets()[0].getId();
                } catch (Exception ex) {
                }
                if (id != null) {
                    requestedSessionID = id;
                    activeTicketNo = requestedSessionNo = 0;
                }
            }
            // The timers are stopped before the list is cleared, so no tick reads an empty list or
            // an outdated isActive array.
            cancelCounters();
            activeTicketList.clear();
            if (pager != null) {
                pager.setAdapter(null);
                pager.invalidate();
            }
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
            if (navigationInternalWrapper != null) {
                navigationInternalWrapper.removeAllViews();
            }
            enquireSessions();
        }
    }

    /**
     * Back closes the route overview first, then the QR with an immediate flip; true means the
     * press was handled here.
     */
    private boolean back() {
        if (routeActive) {
            dismissRouteOverview(null);
            return true;
        } else if (qrActive) {
            flipViews(0);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (back()) return;
        super.onBackPressed();
    }

    @Override
    public void navigateBack() {
        if (back()) return;
        // Offline the activity finishes directly; otherwise it uses safeFinish.
        if (noNetwork) finish();
        else safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current page; onCreate reads it back through the same key.
        outState.putInt(SESSION_NUMBER, activeTicketNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // get the list of transit sessions
        if (noNetwork) refreshSessions();
        else if (isLoggedIn()) {
            if (!isRequesting) refreshSessions();
        } else
            PLog.i("Active session Activity", "Waiting to obtain session key");
    }

    @Override
    protected void onReceiveSessionKey(APIResponse response) {
        cancelLoader();
        // Once a session key arrives, sessions are loaded unless a fetch is already running.
        if (!isRequesting) refreshSessions();
    }

    @Override
    public void onInvalidate() {
        super.onInvalidate();
        // On invalidation the QR is turned back and a reload is scheduled, so no QR for an
        // outdated session stays on screen.
        if (qrActive)
            flipViews(QR_FLIP_DURATION);
        handler.removeCallbacks(refreshOnExpire);
        handler.postDelayed(refreshOnExpire, REFRESH_ON_EXPIRE_DELAY);
    }

    @Override
    protected void onPause() {
        // The QR is flipped back instantly and both timers stop while paused; onResume reloads and
        // restarts them.
        if (qrActive)
            flipViews(0);
        cancelCounters();
        super.onPause();
    }

    /**
     * Shows a dialog with a store-rating button and a share button.
     */
    private void offerRateTweet() {
        RelativeLayout rateView = getRateView();
        String title = StringUtil.getString(R.string.info_first_app_rate_title);
        dialogue.newDialogue(title, rateView, 0);
    }

    private RelativeLayout getRateView() {
        // Settings are read again here and captured by the rating button's listener.
        final OperatorSettings operatorSettings = IFToolBox.getOperatorSettings(this);
        RelativeLayout rl = new RelativeLayout(this);
        int edge = IFToolBox.getPX(this, 8);
        int padding = IFToolBox.getPX(this, 10);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, edge, 0, edge);
        Button rateButton = buildButton(this, BUTTON_THEMED, BUTTON_NO_ICON, StringUtil.getString(R.string.info_first_app_rate_play), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent triggerLauncher = new Intent(Intent.ACTION_VIEW);
                // Opens the operator's store page URL with ACTION_VIEW; each button dismisses the
                // dialog after starting its intent.
                triggerLauncher.setData(Uri.parse(operatorSettings.getAndroidAppStoreURL()));
                startActivity(triggerLauncher);
                dialogue.dismiss();
            }
        });
        Button tweetButton = buildButton(this, BUTTON_THEMED, R.drawable.tweet_icon, StringUtil.getString(R.string.info_first_app_tweet), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri tweetUri = Uri.parse("https://twitter.com/intent/tweet?text=This app is great!");
                Intent tweetIntent = new Intent(Intent.ACTION_VIEW, tweetUri);
                startActivity(tweetIntent);
                dialogue.dismiss();
            }
        });
        tweetButton.setBackgroundColor(ContextCompat.getColor(this, R.color.tweet_color));
        linearLayout.addView(rateButton, params);
        linearLayout.addView(tweetButton, params);
        rl.addView(linearLayout, params);
        return rl;
    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }

    @Override
    public boolean onMarkerClicked(Marker marker) {
        return false;
    }

    /**
     * Builds one TicketFragment per active ticket from the shared activeTicketList.
     */
    class TicketPagerAdapter extends FragmentStatePagerAdapter {

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ticketFragment = new TicketFragment();
            Bundle args = new Bundle();
            TransitSession currentTicket = activeTicketList.get(position);
            // The session is passed as its toString text along with a 1-based index, e.g. position
            // 0 gets index 1.
            args.putString("sessioncontent", currentTicket.toString());
            args.putInt("index", position + 1);
            ticketFragment.setArguments(args);
            return ticketFragment;
        }

        @Override
        public int getCount() {
            // Reads the live list, so the page count follows any change to activeTicketList after
            // the adapter is set.
            return activeTicketList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all ticket fragments.
            return POSITION_NONE;
        }
    }
}
