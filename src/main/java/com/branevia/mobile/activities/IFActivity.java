/*
 * Provides a base screen that adds a shared title bar, bottom bar and optional slide-in menu,
 * handles back presses, auto-login and loaders, and keeps shared network, push and foreground-page
 * state. A subclass sets its own layout, which must hold the bar containers looked up by id, and
 * then calls initUI; initUI stores the settings and runs initialize, which builds listeners, then
 * the title bar, the bottom bar, the menu and the entry animation, in that order. Static fields
 * hold the resumed instance in currentPage (set in onResume, cleared in onPause), so static entry
 * points such as setNetworkState and showPushDialogue reach whichever page is in front. GPSService
 * stays bound from onStart to onStop. On each resume, when there is no session key, getSessionKey
 * logs in again with the stored PIN through authCallback, which refreshes the menu and buy button
 * or shows a failure dialog.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.FirebaseEventSender;
import com.branevia.mobile.interfaces.MenuHolder;
import com.branevia.mobile.receivers.ConnectivityChangeReceiver;
import com.branevia.mobile.services.GPSService;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.LoginFragmentWatcher;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Base Activity class used in Info first paradigm. Each Activity in the UI hierarchy
 * must ideally extend this class to maintain uniformity of the app and exploit already
 * present functionalities including, but not limited to (1) Uniform layout structure
 * (2) Easy navigation control (3) Menu management (4) Loaders etc.
 *
 *
 */

public abstract class IFActivity extends Activity implements MenuHolder,
        ActivityCompat.OnRequestPermissionsResultCallback, Parker.InvalidateReceiver, InfoFirstMenuFragment.CallBacks, FirebaseEventSender
{
    /**
     * Holds one pending push title and message across all instances until a resumed page shows it.
     * setDelayedPushData overwrites it, and showDelayedPushIfAny clears it only after both values
     * were present and the dialog was requested.
     */
    private static Bundle delayedPushData;
    /**
     * UI Styles are common to all the Context(s). it is Recommended to apply any one of the
     * following Styles upon UI creation.
     */
    public static final int STYLE_DEFAULT = 0;
    /**
     * Each style value selects a branch in the five-argument initUI; any value not listed falls
     * through to the STYLE_DEFAULT branch.
     */
    public static final int STYLE_BACK = 1;
    public static final int STYLE_TITLEBAR_ONLY = 2;
    public static final int STYLE_BACK_AND_BOTTOMBAR_EMPTY = 3;
    public static final int STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY = 4;
    public static final int STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY = 5;

    /**
     * Parameter used to handle the entry animation for UI. Specify any of the available
     * APPEARANCE types while calling initUI() during initialization.
     * *NOTE* :: MUST BE carried to any new Activity/ Fragment flow you're maneuvering from.
     * Making it compulsory for ALL Application level Contexts to have this temporary Field
     * is recommended.
     */
    public final static String APPEARANCE = "entryAnimation";
    /**
     * setAppearance only reacts to APPEAR_SLIDE; APPEAR_DEFAULT and any other value keep the
     * system transition.
     */
    public final static String APPEAR_SLIDE = "slideAnimation";
    public final static String APPEAR_DEFAULT = "defaultAnimation";
    /**
     * The FLOW extra picks the backward or forward slide animations; when it is absent,
     * setAppearance treats the flow as FLOW_FORWARD.
     */
    public final static String FLOW = "flowDirection";
    public final static String FLOW_FORWARD = "flowForward";
    public final static String FLOW_BACKWARD = "flowBackrward";


    /**
     * List of errors that may be re-used for error dialog flows. Any new error type must be
     * incremented sequentially in following fashion and later accounted for while handling the error
     * dialogs.
     */
    public static final int ERROR_API = 0;
    /**
     * showError sends ERROR_API to the API error dialog and every other value, this one included,
     * to the technical error dialog.
     */
    public static final int ERROR_TECHNICAL = 1;

    /**
     * Bottombar button and it's icons can be handled as plain or Brand themed.
     */
    public static final int BUTTON_NO_ICON = -1;
    public static final int BUTTON_PLAIN = 0;
    public static final int BUTTON_THEMED = 1;

    /**
     * At times for parity purpose some components might need their dimensions to be declared.
     * Declaring it same as bounding dimension will make all the elements visible.
     */
    public final static int HIDE = 0;

    /**
     * Set in onCreate by comparing this class with TransitApplication.getLandingPage(); it hides
     * the back icon, turns on double-press exit and changes what safeFinish does.
     */
    private boolean isLandingPage;
    /**
     * Replaced by a new LoginFragment on every initLogin call, so it only ever refers to the
     * latest login attempt.
     */
    protected LoginFragment lf;

    /**
     * Created lazily by the first initLogin call with that call's container and then reused, even
     * when later calls pass a different container id.
     */
    protected LoginFragmentWatcher lfWatcher;

    /**
     * Flag to keep track if the instance has been recreated from a saved state
     */
    private boolean isRestored;
    /**
     * View in context is not guaranteed to have Activity context defined.
     */
    private IFDialogue ifdialogue;
    /**
     * A single progress dialog reused by showLoader. cancelLoader dismisses it and sets it to
     * null, so the next showLoader builds a fresh one.
     */
    private ProgressDialog loadingDialogue;

    /**
     * Non-null only when onCreate received a saved bundle; getSavedInstanceState hands it to
     * subclasses.
     */
    private Bundle savedInstanceState;

    /**
     * Filled by the nine-argument initUI. A null argument becomes the default id or drawable
     * through optDefault, and a resource id of HIDE (0) makes addTitleBar hide the bar.
     */
    private Integer titlebarResourceID = null;
    private Integer titlebarLeftIconResourceID = null;
    private Integer titlebarRightIconResourceID = null;
    private String titlebarTitle = null;

    /**
     * A null button text hides the bottom bar button, while a resource of HIDE hides the whole
     * bottom bar.
     */
    private Integer bottombarResourceID = null;
    private String bottombarButtonText = null;

    private Button bottomBarButton;
    /**
     * Either the bottom bar menu view or a view later passed to bindMenuControl, which replaces
     * it. menuDismissed returns accessibility focus to it.
     */
    private View menuButton;


    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate to restore the session
     * key.
     */
    private static final String APP_SESSION = "appSession";
    private static final String APP_ENVIRONMENT = "appEnvironment";
    private static final String STATE_SUSPENDED = "stateSuspended";

    /**
     * Optional; each bar click listener calls it first, when it is non-null, before the matching
     * overridable hook, so an override cannot skip it.
     */
    Navigation navigation;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Fallbacks used by optDefault when the nine-argument initUI gets null for a container or
     * icon.
     */
    private static final int RESOURCE_DEFAULT_TITLEBAR = R.id.info_first_titleBar;
    private static final int RESOURCE_DEFAULT_BOTTOMBAR = R.id.info_first_bottomBar;
    private static final int RESOURCE_DRAWABLE_BACK = R.drawable.back_new;
    private static final int RESOURCE_DRAWABLE_CART = R.drawable.cart;
    private LayoutInflater inflater;

    /**
     * Built in initializeListener before the bars are inflated, because addTitleBar, addBottomBar
     * and showRightIcon attach them.
     */
    private View.OnClickListener titleBarLeftButtonListener;
    private View.OnClickListener titleBarRightButtonListener;
    private View.OnClickListener bottomBarButtonListener;
    ViewGroup rootView;
    /**
     * Set by addMenu only when hasMenu was true at initialize, or by setMenu; it is otherwise
     * null, and hideMenu needs it and its view to exist.
     */
    InfoFirstMenuFragment menu;
    private boolean hasMenu;
    /**
     * Static, so the first instance created in the process registers one
     * ConnectivityChangeReceiver on the application context, and later instances skip it.
     */
    private static boolean networkChangeRequested = false;
    /**
     * Static and shared by all instances; onCreate seeds it from ConnectivityManager,
     * setNetworkState updates it, and onResume applies it to the notice view.
     */
    private static  boolean isNetworkConnected;
    private TextView titleTextView;
    private TextView noticeTextView;
    /**
     * Static; true from a page's onResume to its onPause.
     */
    private static boolean isVisible;
    /**
     * Used with exitWarned and EXIT_APP_THRESHOLD in onBackPressed to give a two-second window for
     * the second back press on the landing page.
     */
    private long lastBackPressed = 0;
    private static final long EXIT_APP_THRESHOLD = 2000;
    private boolean exitWarned = false;
    /**
     * Static reference to the resumed instance, or null while no page is resumed.
     */
    private static IFActivity currentPage;

    /**
     * locationService is only usable while gpsBounded is true; gpsBindRequested records whether
     * bindService succeeded, so onStop unbinds only a binding it made.
     */
    GPSService locationService;
    boolean gpsBounded = false;
    private boolean gpsBindRequested = false;

    /**
     * Casting the binder to GPSService.LocalBinder works only because the service is bound from
     * within the same process.
     */
    private ServiceConnection gpsConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
            locationService = binder.getService();
            gpsBounded = true;
            // Runs after the fields are set, so an override can already call getLastKnownLocation
            // and get the service's value.
            onLocationServiceConnected();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            gpsBounded = false;
        }
    };

    /**
     * Returns null before the service connects and again after onStop clears gpsBounded.
     */
    public Location getLastKnownLocation()
    {
        return gpsBounded? locationService.getLastKnownLocation() : null;
    }

    /**
     * The base version only queries the location; subclasses can override it to act once the
     * service is bound.
     */
    public void onLocationServiceConnected()
    {
        getLastKnownLocation();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The landing page is matched by exact class, so a subclass of the landing page class does
        // not count as the landing page.
        isLandingPage = getClass().equals(TransitApplication.getLandingPage());
        isRestored = false;
        // Cleared before the check below, so the field holds only the bundle passed to this
        // particular onCreate.
        this.savedInstanceState = null;
        setStatusBarColor();

        if (savedInstanceState != null)
        {
            if (ifdialogue != null)
                ifdialogue.reset();

            // STATE_SUSPENDED is only present when onSaveInstanceState ran, so a recreated
            // activity gets back the session key it had saved, and a null key leaves the stored
            // one unchanged.
            if (savedInstanceState.getBoolean(STATE_SUSPENDED, false))
            {
                String sessionKey = savedInstanceState.getString(APP_SESSION, null);
                if (sessionKey != null)
                    ApplicationSettings.setSessionKey(this, sessionKey);
            }
            this.savedInstanceState = savedInstanceState;
            isRestored = true;
        }

        // Seeds the shared connection flag; a null active network counts as disconnected, and a
        // connecting network counts as connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isNetworkConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!networkChangeRequested)
        {
            ConnectivityChangeReceiver connectivityReceiver = new ConnectivityChangeReceiver();
            getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkChangeRequested = true;
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
}


    /**
     * Only API 21 and later can color the status bar; older devices keep the default.
     */
    private void setStatusBarColor()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.info_first_titlebar_bg));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent gps = new Intent(this, GPSService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The result is kept because
        // unbindService must only follow a successful bindService.
        gpsBindRequested = bindService(gps, gpsConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(gpsBindRequested)
        {
            unbindService(gpsConnection);
            gpsBindRequested = false;
        }
        // Cleared here because an explicit unbind does not call onServiceDisconnected, and
        // getLastKnownLocation must not reach an unbound service.
        gpsBounded = false;
    }
    /**
     * Use this function within derived class to declare the initialization parameters
     * for the UI and fetch the default view wrappers from Base layout template.
     *
     *
     * @param style
     * @param titlebarTitle
     * @param bottombarButtonText
     * @param hasMenu
     * @param navigation
     *
     *
     */
    public void initUI(int style, String titlebarTitle, String bottombarButtonText, boolean hasMenu, Navigation navigation)
    {
        // Maps a style onto the nine-argument initUI. STYLE_BACK and
        // STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY force hasMenu to true, the EMPTY and BUTTON_ONLY
        // styles force it to false, and only STYLE_TITLEBAR_ONLY and the default branch use the
        // caller's value or button text as stated below.
        switch (style)
        {
            case STYLE_BACK: { // Back title bar and full-featured bottom bar
                initUI(
                        style,
                        null,
                        null,
                        titlebarTitle,
                        null,
                        null,
                        bottombarButtonText,
                        true,
                        navigation);
                break;
            }
            // Passes HIDE as the bottom bar resource, so addBottomBar hides the default bottom bar
            // and returns without inflating it.
            case STYLE_TITLEBAR_ONLY: { // Back title bar only, ignore bottom bar
                initUI(
                        style,
                        null,
                        null,
                        titlebarTitle,
                        null,
                        HIDE,
                        null,
                        hasMenu,
                        navigation);
                break;
            }
            case STYLE_BACK_AND_BOTTOMBAR_EMPTY: { // Back title bar and empty bottom bar
                initUI(
                        style,
                        null,
                        null,
                        titlebarTitle,
                        null,
                        null,
                        null, // Hide the bottom bar button
                        false,
                        navigation);
                break;
            }
            case STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY: { // Back title bar and bottom bar menu button
                initUI(
                        style,
                        null,
                        null,
                        titlebarTitle,
                        null,
                        null,
                        null,
                        true,
                        navigation);
                break;
            }

            case STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY: { // Back title bar and bottom bar button without menu
                initUI(
                        style,
                        null,
                        null,
                        titlebarTitle,
                        null,
                        null,
                        bottombarButtonText,
                        false,
                        navigation);
                break;
            }

            // Passes BUTTON_PLAIN (0) in the left-icon slot; optDefault keeps that 0 instead of
            // the back drawable because it is not null.
            case STYLE_DEFAULT:
            default: { //All features controlled and enabled via customization
                initUI(style,
                        null,
                        BUTTON_PLAIN,
                        titlebarTitle,
                        null,
                        null,
                        bottombarButtonText,
                        true,
                        navigation);
                break;
            }
        }
    }

    /**
     * @param style
     * @param titlebarResource
     * @param titlebarLeftIcon
     * @param titlebarTitle
     * @param titlebarRightIcon
     * @param bottombarResource
     * @param bottombarButtonText
     * @param hasMenu
     * @param navigation
     */
    public void initUI(int style,
                       Integer titlebarResource,
                       Integer titlebarLeftIcon,
                       String titlebarTitle,
                       Integer titlebarRightIcon,
                       Integer bottombarResource,
                       String bottombarButtonText,
                       boolean hasMenu,
                       Navigation navigation)
    {

        // Each null slot takes its default. For example, a titlebarResource of null becomes
        // RESOURCE_DEFAULT_TITLEBAR, while HIDE (0) is kept and later hides the bar.
        this.titlebarResourceID = optDefault(titlebarResource, RESOURCE_DEFAULT_TITLEBAR);
        this.titlebarLeftIconResourceID = optDefault(titlebarLeftIcon, RESOURCE_DRAWABLE_BACK);
        this.titlebarTitle = titlebarTitle;
        this.titlebarRightIconResourceID = optDefault(titlebarRightIcon, RESOURCE_DRAWABLE_CART);

        this.bottombarResourceID = optDefault(bottombarResource, RESOURCE_DEFAULT_BOTTOMBAR);
        this.bottombarButtonText = bottombarButtonText;
        this.hasMenu = hasMenu;
        this.navigation = navigation;

        // Builds the bars immediately, so the subclass layout must already be set when initUI is
        // called.
        initialize();
    }


    /**
     * Unboxes nothing itself; any non-null value, 0 included, is returned unchanged.
     */
    private Integer optDefault(Integer val, int def)
    {
        return val != null ? val : def;
    }

    /**
     * Initialize basic Listeners for default UI elements.
     */
    private void initializeListener()
    {

        // navigation runs first and onLeftIconClicked second; the same pattern is used for the
        // cart icon and the bottom button.
        titleBarLeftButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(navigation != null)
                    navigation.onBackIconClicked(); //this is not  override-able
                onLeftIconClicked();
            }
        };

        titleBarRightButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(navigation != null)
                    navigation.onCartIconClicked(); //this is not  override-able
                onRightIconClicked();
            }
        };

        bottomBarButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(navigation != null)
                    navigation.onButtonClicked(); //this is not  override-able
                onBottomButtonClicked();
            }
        };
    }

    /**
     * Base initialization method for Header and Footer
     */
    public void initialize()
    {
        // Meant to run once per layout, since each call inflates the bars into their containers
        // again. The inflater and listeners must exist before the bars are added, and the
        // APPEARANCE extra of the intent overrides APPEAR_DEFAULT.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initializeListener();
        addTitleBar();
        addBottomBar();
        if (hasMenu)
            addMenu();
        setAppearance(APPEAR_DEFAULT);
    }

    /**
     * Inflates and configures the default title bar, or hides it when its resource is HIDE.
     */
    private void addTitleBar()
    {
        /**
         * Require Title Bar in this context
         */


        if (titlebarResourceID == HIDE) {

            // Looks up the default container, not titlebarResourceID (which is HIDE here), and
            // tolerates a layout that has no title bar at all.
            View titlebar = findViewById(RESOURCE_DEFAULT_TITLEBAR);
            if(titlebar != null)
                titlebar.setVisibility(View.GONE);
            return;
        }

        // The container must exist in the layout; the title bar layout is inflated as a child of
        // it.
        RelativeLayout layout = findViewById(titlebarResourceID);
        inflater.inflate(R.layout.info_first_titlebar, layout);
        ImageView titleMenuIcon = layout.findViewById(R.id.info_first_titleBar_left_icon);
        titleTextView = layout.findViewById(R.id.info_first_titleBar_title);
        noticeTextView = layout.findViewById(R.id.info_first_titleBar_notice);
        ImageView titleMenuCart = layout.findViewById(R.id.info_first_titleBar_right_icon);
        View cartWrap = layout.findViewById(R.id.info_first_titleBar_right_icon_wrap);

        /**
         * Title bar's left button configuration
         */
        if (!isLandingPage) { // Show back button on child activities
            titleMenuIcon.setImageResource(titlebarLeftIconResourceID);
            titleMenuIcon.setOnClickListener(titleBarLeftButtonListener);
            titleMenuIcon.setContentDescription(StringUtil.getString(R.string.ac_btn_back));
        } else { // Hide the back button on landing page
            hideLeftIcon();
        }

        /**
         * Title Bar's title text configuration
         */
        if (titlebarTitle != null)
        {
            titleTextView.setText(titlebarTitle);
            titleTextView.setTypeface(ViewUtils.getDefaultTypeFace(this));
        }
        else { // Hide the title view
            titleTextView.setVisibility(View.GONE);
        }

        /**
         *  Title Bar's Cart wrap configuration
         */
        if (ApplicationSettings.getParkerId(this) == null || this instanceof IFTransitCartActivity) { // Hide the cart when user isn't signed in
            // The cart is hidden when no parker id is stored, and on the cart screen itself, where
            // it would only reopen the same screen.
            hideRightIcon();
        }
        else
        {
            titleMenuCart.setImageResource(titlebarRightIconResourceID);
            // Called only when the cart is shown, so the badge and the content description reflect
            // Cart.getCartCount() at build time.
            showCountInTitleBarIfAny(layout);
            cartWrap.setOnClickListener(titleBarRightButtonListener);
        }
    }

    /**
     * Searches the whole activity view tree and hides the first cart wrap found.
     */
    public void hideRightIcon()
    {
        RelativeLayout cartWrap = findViewById(R.id.info_first_titleBar_right_icon_wrap);
        cartWrap.setVisibility(View.GONE);
    }

    /**
     * Relies on titlebarResourceID pointing at an inflated title bar; addTitleBar calls it only
     * after inflating.
     */
    public void hideLeftIcon()
    {
        RelativeLayout layout = findViewById(titlebarResourceID);
        ImageView titleMenuIcon = layout.findViewById(R.id.info_first_titleBar_left_icon);
        titleMenuIcon.setVisibility(View.GONE);
    }

    /**
     * Reattaches the cart listener as well, so the icon works even on a page that first built the
     * bar while the user was signed out.
     */
    public void showRightIcon()
    {
        RelativeLayout cartWrap = findViewById(R.id.info_first_titleBar_right_icon_wrap);
        cartWrap.setVisibility(View.VISIBLE);
        cartWrap.setOnClickListener(titleBarRightButtonListener);

    }

    /**
     * Returns the count that was shown, or 0 when the bar has no badge view. For example, a cart
     * of 3 gets a bordered badge reading 3 and a content description formatted with 3, while 0
     * hides the badge.
     */
    private int showCountInTitleBarIfAny(ViewGroup titleBar) {
        View titleMenuCart =  titleBar.findViewById(R.id.info_first_titleBar_right_icon_wrap);
        TextView cartCount = (TextView) titleMenuCart.findViewById(R.id.info_first_titleBar_right_icon_badge);
        int count = Cart.getCartCount();

        if(cartCount != null) {
            if(count != 0) {

                IFToolBox.setBackground(cartCount,
                        new BackgroundShape(IFToolBox.getColor(this, R.color.if_cart_badge_background),
                                IFToolBox.getColor(this, R.color.if_cart_badge_stroke),
                                IFToolBox.getPX(this, 1.5f),
                                Color.WHITE,
                                true));
                cartCount.setTextColor(IFToolBox.getColor(this, R.color.if_cart_badge_text));
                cartCount.setText(String.valueOf(count));

                cartCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                cartCount.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
                cartCount.setVisibility(View.VISIBLE);
            } else {
                cartCount.setVisibility(View.GONE);
            }
        } else {
            count = 0;
        }
        // Locale.US fixes number formatting whatever the device locale is.
        titleMenuCart.setContentDescription(String.format(Locale.US, StringUtil.getString(R.string.ac_cart_quantity), count));
        return count;
    }

    /**
     * Returns 0 without touching views when the title bar is hidden; onResume calls it so the
     * badge follows cart changes made on other screens.
     */
    public int refreshCartCount() {
        if (titlebarResourceID == HIDE)
            return 0;
        return showCountInTitleBarIfAny((ViewGroup) findViewById(titlebarResourceID));
    }

    /**
     * Inflates and configures the default bottom bar, or hides it when its resource is HIDE.
     */
    private void addBottomBar()
    {
        // Mirrors addTitleBar: HIDE hides the default bottom bar container when one exists and
        // skips everything else.
        if (bottombarResourceID == HIDE) {
            View bottombar = findViewById(RESOURCE_DEFAULT_BOTTOMBAR);
            if(bottombar != null)
                bottombar.setVisibility(View.GONE);
            return;
        }

        RelativeLayout bottomBar = findViewById(bottombarResourceID);
        inflater.inflate(R.layout.info_first_bottombar, bottomBar);

        // Looked up across the whole activity, so the buy button may sit in the inflated bottom
        // bar or in the subclass layout.
        View buyButton = findViewById(R.id.buyTicketsNowButton);
        menuButton = bottomBar.findViewById(R.id.info_first_bottom_bar_menu);
        bottomBarButton = (Button) bottomBar.findViewById(R.id.info_first_bottom_bar_button);

        if (hasMenu)
        {
            menuButton.setContentDescription(StringUtil.getString(R.string.menu));
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(navigation != null)
                        navigation.onMenuIconClicked(); //this is not  override-able
                    PLog.e("IFFragmentActivity :: menuClicked");
                    // menu is non-null here because hasMenu being true made initialize call
                    // addMenu.
                    if (!menu.isDeployed())
                        menu.slideIn();
                    else
                        menu.slideOut();
                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE, so the menu slot still takes up its space in the bar.
            menuButton.setVisibility(View.INVISIBLE);
        }

        if (bottombarButtonText != null)
        {
            bottomBarButton.setText(bottombarButtonText);
            bottomBarButton.setTextColor(ContextCompat.getColor(this, R.color.info_first_bottom_button_text_color));
            bottomBarButton.setTypeface(ViewUtils.getDefaultTypeFace(this));
            bottomBarButton.setAllCaps(true);
            bottomBarButton.setOnClickListener(bottomBarButtonListener);
        } else {
            bottomBarButton.setVisibility(View.GONE);
        }

        initBuyNowBottomBar(buyButton);
    }

    /**
     * The button is shown, unless paymentFlow is set, on IFRoutePlanner whatever the login state,
     * or when logged in on any screen other than select fare, terms, card update and cart. For
     * example, a logged-out user on a plain screen sees it hidden, and on the route planner sees
     * it shown.
     */
    public void initBuyNowBottomBar(View buyButton) {
        if (buyButton != null) {

            boolean isPaymentFlow = getIntent().getBooleanExtra("paymentFlow", false);

            boolean showBuyTicketsNow = !(this instanceof IFRoutePlanner) // Always shown on route planner
                    && ((!isLoggedIn())
                    || (this instanceof IFSelectFareActivity)
                    || (this instanceof IFTermsActivity)
                    || (this instanceof IFCardUpdateActivity)
                    || (this instanceof IFTransitCartActivity));
            showBuyTicketsNow = !showBuyTicketsNow;
            if (showBuyTicketsNow && !isPaymentFlow) {
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a session the click opens the login fragment. On success the
                        // callback clicks the button again, and that second run takes the
                        // logged-in branch.
                        if (!isLoggedIn()) // Force Login
                            initLogin(LoginFragment.LoginIntention.BUY_TICKETS, R.id.loginFragmentContainer, new AuthCallback<APIResponse>(){
                                @Override
                                public void onSuccess(APIResponse data) {
                                    findViewById(R.id.buyTicketsNowButton).performClick(); // Hit this very function
                                }

                                @Override
                                public void onFailure(APIResponse data) {

                                }
                            });
                        else { // User's already logged in
                            Intent selectFareIntent = new Intent(IFActivity.this, IFSelectFareActivity.class);
                            // The launch goes through the overridden startActivity; CLEAR_TOP
                            // brings an existing select-fare screen forward by clearing the
                            // activities above it.
                            selectFareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(selectFareIntent);
                        }
                    }
                });
                buyButton.setVisibility(View.VISIBLE);
            } else {
                buyButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds the menu fragment to the content frame under the tag "menu". commit runs
     * asynchronously, so reload and setHolder reach the fragment before its transaction executes.
     */
    private void addMenu()
    {
        ViewGroup rootView = getRootView();
        menu = new InfoFirstMenuFragment();
        menu.setCallBack(this);
        getFragmentManager().
                beginTransaction().
                add(rootView.getId(), menu, "menu").
                commit();
        menu.reload(this);
        menu.setHolder(this);
    }

    /**
     * Needs a menu whose view has been created; otherwise it throws.
     */
    public void hideMenu(){
        View view = menu.getView();
        view.setVisibility(View.GONE);
    }

    /**
     * Caches the android.R.id.content frame on first use.
     */
    public ViewGroup getRootView()
    {
        if (rootView == null)
            rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        return rootView;
    }

    /**
     * Hook that runs after navigation.onButtonClicked; the base version only logs.
     */
    public void onBottomButtonClicked()
    {
        PLog.e("IFFragmentActivity :: bottomButtonClicked");
    }

    /**
     * Opens the cart with a forward slide and marks the launch with fromTitleBar; on the cart
     * screen itself it returns without starting anything.
     */
    public void onRightIconClicked()
    {
        PLog.e("IFFragmentActivity :: cartClicked");
        if (this instanceof IFTransitCartActivity)
        {
            PLog.e("On cart already. Where do you want to go :P");
            return;
        }
        Intent cartIntent = new Intent(this, IFTransitCartActivity.class);
        cartIntent.putExtra(APPEARANCE, APPEAR_SLIDE);
        cartIntent.putExtra("fromTitleBar", true);
        startActivity(cartIntent);
    }

    /**
     * Hook for the title bar back icon; the base version only logs, so going back is left to
     * navigation or an override.
     */
    public void onLeftIconClicked()
    {
        PLog.e("IFFragmentActivity :: backClicked");
    }

    /**
     * Form helpful for taking exceptional animation for Activity on Launch.
     *
     * @param appearance - Appearance type constant for an instance, provided by IFActivity.
     */
    public void setAppearance(String appearance)
    {
        // An APPEARANCE extra in the intent wins over the argument. For example, APPEAR_SLIDE with
        // FLOW_BACKWARD plays back_previous and back_current, and any other flow plays the forward
        // pair.
        Intent intent = getIntent();
        if (intent.hasExtra(APPEARANCE))
            appearance = intent.getStringExtra(APPEARANCE);

        String flow = FLOW_FORWARD;
        if (intent.hasExtra(FLOW))
            flow = intent.getStringExtra(FLOW);

        switch (appearance)
        {
            case IFActivity.APPEAR_SLIDE:
            {
                if (flow.equalsIgnoreCase(FLOW_BACKWARD))
                    overridePendingTransition(R.anim.back_previous, R.anim.back_current);
                else
                    overridePendingTransition(R.anim.forward_new, R.anim.forward_current);
                break;
            }
        }
    }

    /**
     * Replaces menuButton with any view. Unlike the bottom bar button, its listener checks hasMenu
     * and menu before toggling and does not call navigation.onMenuIconClicked.
     */
    public void bindMenuControl(View control)
    {
        PLog.e(":: binded menu");
        this.menuButton = control;
        this.menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PLog.e("binded menu clicked");
                if (hasMenu && menu != null)
                {
                    if (!menu.isDeployed())
                        menu.slideIn();
                    else
                        menu.slideOut();
                }
            }
        });
    }

    /**
     * Null when the bottom bar is hidden or not yet built, which disableBottomBarButton and
     * enableBottomBarButton do not check.
     */
    public Button getBottomBarButton()
    {
        return bottomBarButton;
    }

    public TextView getTitleBarTextView()
    {
        return titleTextView;
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. A showing dialog
     * is dismissed and reused with the new message, and nothing is shown once the activity is
     * finishing, since its window is going away.
     */
    public void showLoader(final String msg)
    {
        PLog.i("Requested loader :: " + msg);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (loadingDialogue != null)
                {
                    if (loadingDialogue.isShowing())
                        loadingDialogue.dismiss();
                    loadingDialogue.setMessage(msg);
                }
                else
                    loadingDialogue = ViewUtils.createProgressDialog(IFActivity.this, msg);

                if (!IFActivity.this.isFinishing())
                    loadingDialogue.show();
            }
        });
    }

    /**
     * Posted to the UI thread like showLoader, so calls stay in order. Any error from dismiss is
     * logged and swallowed, and the dialog reference is dropped.
     */
    public void cancelLoader()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (loadingDialogue != null && loadingDialogue.isShowing())
                        loadingDialogue.dismiss();
                    loadingDialogue = null;
                    PLog.e("Canceled loader :: set to null");
                }
                catch (Exception e)
                {
                    PLog.e("Encountered error while cancelling loader");
                }
            }
        });
    }

    /**
     * Creates the dialog lazily. From a worker thread it posts the creation to the main thread and
     * blocks on mutex until that runnable releases a permit, so it must not be called from a
     * worker while the main thread waits on that worker. After an interrupt it may return null.
     */
    public IFDialogue getDefaultIFDialogue() {
        if(ifdialogue != null)
            return ifdialogue;

        if(Looper.myLooper() == Looper.getMainLooper()) {
            ifdialogue = new IFDialogue(this);

        }else {
            runOnUiThread(() -> {
                if (ifdialogue == null) ifdialogue = new IFDialogue(this);
                mutex.release();
            });

            try {
                mutex.acquire();
            } catch (InterruptedException e) {
                PLog.e("getDefaultIFDialogue", "Separate Looper issue :: " + e.getMessage());
            }
        }
        return ifdialogue;
    }

    /**
     * Starts with zero permits, so acquire blocks until the posted runnable releases one; each
     * release pairs with a single acquire.
     */
    final Semaphore mutex = new Semaphore(0);

    public void showError(int errorType)
    {
        showError(errorType, null);
    }

    /**
     * The loader is cancelled first so it does not cover the error dialog; logoutRunnable is
     * passed through to the IFToolBox dialog helpers.
     */
    public void showError(int errorType, Runnable logoutRunnable)
    {
        cancelLoader();
        switch (errorType) {
            case ERROR_API: {
                IFToolBox.showAPIErrorDialog(this, getDefaultIFDialogue(), logoutRunnable);
                break;
            }
            case ERROR_TECHNICAL: //NO Break
            default: {
                IFToolBox.showTechnicalErrorDialog(this, getDefaultIFDialogue(), logoutRunnable);
                break;
            }
        }
    }

    /**
     * Static factory giving a 20sp light-typeface field, centred vertically, with a white rounded
     * background outlined in the text color.
     */
    public static EditText buildEditText(Context context) {
        EditText editText = new EditText(context);
        int textColor = IFToolBox.getColor(context, R.color.info_first_text_color);
        Typeface typeFace = ViewUtils.getDefaultLightTypeFace(context);
        editText.setTypeface(typeFace);
        editText.setTextColor(textColor);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        IFToolBox.setBackground(editText, new BackgroundShape(Color.WHITE,
                textColor,
                IFToolBox.getPX(context, 1), IFToolBox.getPX(context, 2), true));

        return editText;
    }

    /**
     * Bold 16sp centred text on the primary button drawable with vertical padding from
     * getPX(context, 15) and no horizontal padding.
     */
    public static Button buildButton(Context context, int buttonStyle)
    {
        Button button = new Button(context);
        Typeface typeFace = ViewUtils.getDefaultBoldTypeFace(context);
        button.setTypeface(typeFace);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);

        if (buttonStyle == BUTTON_THEMED)
        {
            IFToolBox.setBackground(button, R.drawable.info_first_primary_button);
            button.setTextColor(ContextCompat.getColor(context, R.color.if_button_text_color)); //themed
        } else
        {
            IFToolBox.setBackground(button, R.drawable.info_first_primary_button);
            button.setTextColor(ContextCompat.getColor(context, R.color.if_button_text_color)); //default plain
        }

        int padding = IFToolBox.getPX(context, 15);
        button.setPadding(0, padding, 0, padding);

        return button;
    }

    /**
     * Uses getPX(context, 10) as the icon's left offset.
     */
    public static Button buildButton(
            Context context,
            int buttonStyle,
            int drawableRes,
            String text,
            View.OnClickListener listener)
    {
        return buildButton(context,
                buttonStyle,
                drawableRes,
                IFToolBox.getPX(context, 10),
                text,
                listener);
    }

    public static Button buildButton(
            Context context,
            int buttonStyle,
            int leftDrawableRes,
            int leftPadding,
            String text,
            View.OnClickListener listener)
    {
        Button button = buildButton(context, buttonStyle);
        button.setText(text);
        // leftDrawableRes is a drawable resource, or BUTTON_NO_ICON for none. The icon keeps its aspect
        // ratio at the height from getPX(context, 18). For example, a 48x24 drawable with iHeight
        // 36 and leftPadding 10 gets bounds (10, 0, 82, 36).
        if (leftDrawableRes != IFActivity.BUTTON_NO_ICON) {
            Drawable drawable = IFToolBox.getDrawable(context, leftDrawableRes);
            float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
            int iHeight = IFToolBox.getPX(context, 18);
            drawable.setBounds(leftPadding, 0, leftPadding + (int) (aspectRatio * iHeight), iHeight);
            button.setCompoundDrawables(drawable, null, null, null);
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Builds a SELECT_CONTENT event from two string resources and passes it to sendEvent, which
     * subclasses can override to deliver it.
     */
    public void sendTrackerEvent(int contentTypeResId, int itemIdResId)  {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, StringUtil.getString(contentTypeResId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, StringUtil.getString(itemIdResId));
        sendEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Derived classes overriding onInvalidate() should call super.onInvalidate() to keep the
     * menu data consistent.
     */
    @Override
    public void onInvalidate()
    {
        // Called through Parker.InvalidateReceiver; it logs the time and reloads the menu when one
        // exists.
        Date invidateAt = new Date();
        PLog.i("IFActivity", "Invalidation triggered @ " + invidateAt.toString());
        if (menu != null)
            menu.reload(this);
    }

    /**
     * Menu fragment callback; it reloads the menu again from this activity.
     */
    @Override
    public void postMenuCreated()
    {
        if (menu != null)
            menu.reload(this);
    }

    /**
     * Overridable if-activity target for menu control.
     */
    @Override
    public void ifActivityMenuTarget()
    {
        // Base target for the menu's callback; it only logs, and subclasses override it to act.
        PLog.i("Menu Clicked  :: target this, skipping.");
    }

    /**
     * When the menu closed because of a back press, accessibility focus goes back to the menu
     * button so a screen reader continues from there.
     */
    @Override
    public void menuDismissed(boolean managedBackPress)
    {
        if (managedBackPress && menuButton != null && !isFinishing())
            menuButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public View.OnClickListener getHeaderClickListener()
    {
        // Closes the menu and opens the login fragment in place in loginFragmentContainer, without
        // a callback; it does nothing on a page without a menu.
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (menu == null)
                    return;

                menu.slideOut();
                initLogin(LoginFragment.LoginIntention.IN_PLACE, R.id.loginFragmentContainer, null);

            }
        };
    }

    /**
     * Checked in order: an open menu closes, then the dialog may consume the press, then the
     * landing page applies double-press exit, and every other page calls navigateBack.
     */
    @Override
    public void onBackPressed()
    {
        if (menu != null && menu.isDeployed())
        {
            menu.slideOut();
            return;
        }

        if (ifdialogue != null && ifdialogue.navigateBack())
            return;

        if (isLandingPage)
        {
            // Example: a press at 0 ms shows the warning; a second at 1500 ms finishes the app,
            // clearing currentPage and the fares cache; a second at 2500 ms only resets
            // exitWarned, so the next press warns again.
            if (exitWarned)
            {
                long now = new Date().getTime();
                if (now - lastBackPressed < EXIT_APP_THRESHOLD)
                {
                    PLog.e("Exiting from app :: " + now);
                    currentPage = null;
                    Fares.invalidateCache();
                    finish();
                }
                else
                    exitWarned = false;
            }
            else
            {
                lastBackPressed = new Date().getTime();
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), IFToolBox.getString(this, R.string.info_first_back_exit_warning), PToaster.ToastType.SUCCESS);
                exitWarned = true;
            }
            return;
        }

        navigateBack();
    }

    /**
     * Each subclass decides how a non-landing page goes back.
     */
    public abstract void navigateBack();

    /**
     * getSessionKey may start an auto-login first. currentPage is set before showDelayedPushIfAny
     * because showPushDialogue reads it, and the cart badge and network notice are refreshed from
     * the shared state.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.getSessionKey();
        currentPage = this;
        isVisible = true;
        if (hasMenu && menu != null)
            menu.reload(this);
        refreshCartCount();
        refreshNetworkState(isNetworkConnected);
        showDelayedPushIfAny();
    }

    /**
     * Cleared here so static callers see no page in front; a push arriving now finds currentPage
     * null, and data kept with setDelayedPushData waits for the next onResume.
     */
    @Override
    protected void onPause()
    {
        isVisible = false;
        currentPage = null;
        super.onPause();
    }

    /**
     * Dismisses any loader so the dialog does not outlive the activity window.
     */
    @Override
    public void onDestroy()
    {
        cancelLoader();
        super.onDestroy();
    }
    /**
     * Clears focus and hides the keyboard when touching outside a focused EditText.
     * Any exception while dispatching is logged and the event is reported as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On ACTION_DOWN outside the focused EditText's visible rectangle, it clears focus and
        // hides the keyboard before the normal dispatch. Any exception is logged, and the event is
        // then reported as not handled.
        boolean ret = false;
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
            }
            ret = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            PLog.e("IFActivity.dispatchTouchEvent", "Error " + e.getMessage());
        }
        return ret;
    }

    /**
     * The notice is shown when disconnected and hidden when connected. It only switches between
     * VISIBLE and GONE, and it is skipped when the title bar was never built.
     */
    public void refreshNetworkState(boolean state)
    {
        if (state)
        {
            if (noticeTextView != null && noticeTextView.getVisibility() == View.VISIBLE)
                noticeTextView.setVisibility(View.GONE);
        }
        else
        {
            if (noticeTextView != null && noticeTextView.getVisibility() == View.GONE)
                noticeTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Written before super so the session key and the suspended flag go into the bundle that
        // onCreate receives on recreation.
        savedInstanceState.putString(APP_SESSION, ApplicationSettings.getSessionKey(this));
        savedInstanceState.putBoolean(STATE_SUSPENDED, true);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Static entry point for connectivity updates. It stores the state for every instance and
     * updates only the resumed page; other pages apply it on their next onResume.
     */
    public static void setNetworkState(boolean state)
    {
        isNetworkConnected = state;

        if (currentPage != null)
            currentPage.refreshNetworkState(state);
    }

    public InfoFirstMenuFragment getMenu() { return menu;}

    public void setMenu(InfoFirstMenuFragment menu) { this.menu = menu; }

    /**
     * Perform Security level verification for the ongoing flow's task stack while exiting. If task
     * has been initiated externally, launch the Default Activity instead of calling task.finish()
     */
    public void safeFinish()
    {
        // When this page is the only one in its task and is not the landing page, the landing page
        // is started with a backward slide first, so finishing does not leave the task empty.
        if (isTaskRoot() && !isLandingPage)
        {
            Intent main = new Intent(IFActivity.this, TransitApplication.getLandingPage());
            main.putExtra(APPEARANCE, APPEAR_SLIDE);
            main.putExtra(FLOW, FLOW_BACKWARD);
            startActivity(main);
        }
        finish();
    }

    /**
     * Ensure that LandingPage Activity is not launched on top of Task Stack.
     *
     * @param intent
     */
    @Override
    public void startActivity(Intent intent)
    {
        // Every startActivity(Intent) call on this class goes through the landing page check,
        // including the calls made by safeFinish and finishAndBackTo.
        super.startActivity(checkForLandingPage(intent));
    }

    /**
     * Takes the text after the last slash of the intent URI and cuts it at the first semicolon, so
     * a segment such as a.b.Home;end becomes a.b.Home. A case-insensitive match with the landing
     * page class name swaps in a restart-task intent that carries only the component; on any error
     * the original intent is used.
     */
    private Intent checkForLandingPage(Intent in)
    {
        try
        {
            String[] activityIdentity = in.toUri(0).split("/");
            String activityName = activityIdentity[activityIdentity.length - 1];
            if (activityName.contains(";"))
                activityName = activityName.split(";")[0];

            if (TransitApplication.getLandingPage().getName().equalsIgnoreCase(activityName))
                return Intent.makeRestartActivityTask(in.getComponent());
        }
        catch (Exception e)
        {
            PLog.e("Error while checking if target Activity's a deafult :: " + e.getMessage());
        }
        return in;
    }

    /**
     * Starts the target with a backward slide and then finishes this page. A landing page target
     * is turned into a task restart by checkForLandingPage.
     */
    public void finishAndBackTo(Class<?> backTarget)
    {
        Intent intent = new Intent(this, backTarget);
        intent.putExtra(APPEARANCE, APPEAR_SLIDE);
        intent.putExtra(FLOW, FLOW_BACKWARD);
        startActivity(intent);
        finish();
    }

    /**
     * Dims the button to half opacity and ignores clicks; enableBottomBarButton restores both.
     */
    public void disableBottomBarButton()
    {
        getBottomBarButton().setAlpha(0.5f);
        getBottomBarButton().setClickable(false);
    }

    public void enableBottomBarButton()
    {
        getBottomBarButton().setAlpha(1f);
        getBottomBarButton().setClickable(true);
    }

    public boolean isLandingPage() {
        return isLandingPage;
    }

    /**
     * Shows a new LoginFragment in the given container on the back stack under "loginFragment".
     * After a login it fades out, refreshes the menu, requests the parker status and pops the
     * entry. Nothing is committed when the container is missing or the activity is finishing or
     * destroyed.
     */
    public void initLogin(LoginFragment.LoginIntention intention, int viewGroupId, final AuthCallback<?> cb){

        View loginContainer = findViewById(viewGroupId);

        lf = new LoginFragment();

        if (lfWatcher == null)
            lfWatcher = new LoginFragmentWatcher(loginContainer, getFragmentManager());

        getFragmentManager().removeOnBackStackChangedListener(lfWatcher); // Prevent duplicate registration
        getFragmentManager().addOnBackStackChangedListener(lfWatcher);

        lf.setLoginCallback(new AuthUtils.LoginCallback() {
            @Override
            public void onLogin()
            {
                lf.fade(lf.getView(), 1.0f, 0.0f, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        PToaster.makeToast(
                                IFActivity.this,
                                (ViewGroup) getWindow().getDecorView(),
                                StringUtil.getString(R.string.info_first_sigin_success),
                                PToaster.ToastType.SUCCESS);
                        if (getMenu() != null) {
                            getMenu().reload(IFActivity.this);
                        }
                        // The status request starts and the login entry is popped right away; the
                        // UI updates below wait for the response.
                        new AuthUtils(IFActivity.this).getParkerStatus(new AuthCallback<APIResponse>(){

                            @Override
                            public void onSuccess(APIResponse data) {
                                try {
                                    // Refresh menu and title bar on the UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (getMenu() != null) {
                                                getMenu().reload(IFActivity.this);
                                                getMenu().setUserName(ApplicationSettings.getParkerId(IFActivity.this));
                                            }

                                            InfoFirstMenuItem itemMenuItem = InfoFirstMenuItems.itemMap.get("ticketManager");
                                            if (itemMenuItem != null) {
                                                itemMenuItem.setCount(Parker.getInactiveSessionCount());
                                            }

                                            // cb gets null data, so callers such as the buy button
                                            // only use the fact of success.
                                            if (cb != null) {
                                                cb.onSuccess(null);
                                            }

                                            showRightIcon();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(APIResponse data) {

                            }
                        });

                        // POP_BACK_STACK_INCLUSIVE removes the "loginFragment" entry itself as
                        // well as any entries above it.
                        if (!IFActivity.this.isDestroyed() && !IFActivity.this.isFinishing()) {
                            getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            }
        });

        lf.setLoginIntention(intention);

        // A visible menu is slid out first so it does not sit over the login fragment.
        if (getMenu() != null && getMenu().getView().getVisibility() == View.VISIBLE)
            getMenu().slideOut();



        if (!isDestroyed() && !isFinishing() && loginContainer != null) {

            getFragmentManager()
                    .beginTransaction()
                    .replace(viewGroupId, lf)
                    .addToBackStack("loginFragment")
                    .commit();
        }
    }

    public LoginFragment getLf(){
        return lf;
    }

    /**
     * Keeps the pending data when title or message is missing, and clears it only after the dialog
     * was requested.
     */
    public void showDelayedPushIfAny()
    {
        if (delayedPushData != null)
        {
            String title = delayedPushData.getString("title", null);
            String msg = delayedPushData.getString("msg", null);
            if (title != null && msg != null)
            {
                showPushDialogue(title, msg);
                delayedPushData = null;
            }
        }
    }

    /**
     * Only one push is held; a second call before a page resumes replaces the first.
     */
    public static void setDelayedPushData(String title, String msg) {
        delayedPushData = new Bundle();
        delayedPushData.putString("title", title);
        delayedPushData.putString("msg", msg);
    }

    /**
     * Does nothing when no page is resumed. The OK button dismisses the dialog of whatever page is
     * current at click time.
     */
    public static void showPushDialogue(String title, String msg) {
        IFDialogue dialogue = null;
        if (IFActivity.currentPage != null) {
            dialogue = IFActivity.currentPage.getDefaultIFDialogue();
        }
        if (dialogue != null) {
            IFToolBox.showAlertDialog(IFActivity.currentPage, dialogue, title, msg,
                    StringUtil.getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IFActivity.currentPage.ifdialogue.dismiss();
                        }
                    });
        }
    }

    /**
     * Hook that runs on the UI thread after a successful auto-login, following the menu and buy
     * button refresh.
     */
    protected void onReceiveSessionKey(APIResponse response) {
        PLog.i("IFActivity", "Super onReceiveSessionKey()");
    }

    /**
     * Shared by getSessionKey and the app-switch retry, so a retry's failure lands here again and
     * can show the same dialogs.
     */
    private AuthCallback<APIResponse> authCallback = new AuthCallback<APIResponse>() {
        @Override
        public void onSuccess(final APIResponse response) {

            cancelLoader();

            // Refresh menu and buy button on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(menu != null)
                        menu.reload(IFActivity.this);

                    View buyTicketsButton = findViewById(R.id.buyTicketsNowButton);

                    if(buyTicketsButton != null) {
                        // Re-evaluated because the visibility of the buy button depends on whether
                        // the user is logged in.
                        initBuyNowBottomBar(buyTicketsButton);
                    }

                    onReceiveSessionKey(response);
                }
            });
        }

        @Override
        public void onFailure(APIResponse data){

            try {

                // A missing status makes getInt throw, which leads to the technical error dialog
                // with logout; a missing errorcode reads as 0.
                JSONObject response = data.response;

                int status = response.getInt("status");
                int errorCode = response.optInt("errorcode");

                String msg;
                String title;
                String buttonText = StringUtil.getString(R.string.ok);


                // For errorcode 206 the PIN-changed message is shown, and OK logs the user out.
                if(errorCode == 206){ // PIN changed

                    View.OnClickListener listenerListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AuthUtils(IFActivity.this).logout();
                        }
                    };

                    IFToolBox.showAlertDialog(
                            IFActivity.this,
                            getDefaultIFDialogue(),
                            StringUtil.getString(R.string.lw_error_title),
                            StringUtil.getString(R.string.lw_error_pin_changed),
                            buttonText,
                            listenerListener);

                } else if(status == 460 || errorCode == 856){ // Device Blocked due to excessive pin hits

                    // A missing data object throws here and ends in the technical error branch;
                    // changes_allowed defaults to 0, which selects the lock message.
                    JSONObject dataObj = (JSONObject) response.opt("data");
                    int remainingAttempts = dataObj.optInt("changes_allowed", 0);

                    PLog.e("Transit App lock detected while auto login! Remaining chances: " + remainingAttempts);

                    // With attempts left, OK shows a loader and retries through
                    // authenticateAppSwitch with the stored PIN and this same callback. With none
                    // left, the lock message shows the operator's help number, and OK logs the
                    // user out.
                    if(remainingAttempts > 0) {

                        msg = StringUtil.getString(R.string.transit_lw_app_lock_switch_message, remainingAttempts);
                        title = StringUtil.getString(R.string.transit_lw_app_lock_switch_title);
                        buttonText = StringUtil.getString(R.string.ok);

                        IFToolBox.showAlertDialog(
                                IFActivity.this,
                                getDefaultIFDialogue(),
                                title,
                                msg,
                                buttonText,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        PLog.e("User decided to switch App to new device!");
                                        showLoader(StringUtil.getString(R.string.please_wait));
                                        new AuthUtils(IFActivity.this).authenticateAppSwitch(authCallback, ApplicationSettings.getUserPin(IFActivity.this));
                                        getDefaultIFDialogue().dismiss();
                                    }
                                }
                        );

                    } else {

                        msg = StringUtil.getString(R.string.info_first_app_lock_message,
                                IFToolBox.getOperatorSettings(IFActivity.this).getHelpnumber());
                        title = StringUtil.getString(R.string.transit_lw_app_lock_title);

                        IFToolBox.showAlertDialog(
                                IFActivity.this,
                                getDefaultIFDialogue(),
                                title,
                                msg,
                                buttonText,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // App lock
                                        new AuthUtils(IFActivity.this).logout();
                                    }
                                }
                        );

                    }


                } else { // Something else went wrong
                    showError(
                            IFActivity.ERROR_TECHNICAL,
                            new Runnable() {
                                @Override
                                public void run() {
                                    new AuthUtils(IFActivity.this).logout();
                                }
                            });
                }

            } catch (Exception e) {
                e.printStackTrace();

                showError(IFActivity.ERROR_TECHNICAL,
                        new Runnable() {
                            @Override
                            public void run() {
                                new AuthUtils(IFActivity.this).logout();
                            }
                        });
            }

            // Dismisses the loader that getSessionKey showed; the success path cancels it at its
            // start.
            cancelLoader();
        }
    };

    /**
     * Runs on every onResume. It returns at once when a session key exists, and otherwise logs in
     * only with a stored PIN of exactly four characters; with no PIN, nothing happens.
     */
    public void getSessionKey()
    {
        if (isLoggedIn())
            return;

        String pin = ApplicationSettings.getUserPin(this);
        if (pin != null && pin.length() == 4)
        {
            showLoader(StringUtil.getString(R.string.please_wait));
            new AuthUtils(this).authenticate(authCallback, pin);
        }
    }

    /**
     * Keeps the screen on and sets this window's brightness to 1, the top of the 0 to 1 range,
     * without changing the system setting.
     */
    protected void adjustBrightness()
    {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.screenBrightness = 1f;
        getWindow().setAttributes(layoutParams);
    }

    public void announceForAccessibility(final String announce)
    {
        IFToolBox.announceForAccessibility(this, announce);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

    }

    /**
     * Only checks that a session key is stored.
     */
    public boolean isLoggedIn() {
        return ApplicationSettings.getSessionKey(this) != null;
    }

    @Override
    public void sendEvent(String event, Bundle data) {
    }

    public Bundle getSavedInstanceState()
    {
        return savedInstanceState;
    }

    public boolean isRestored()
    {
        return false;
    }

    /**
     * Requires both a resumed page reference and the visibility flag.
     */
    public static boolean isVisible()
    {
        return currentPage != null && isVisible;
    }

    /**
     * Null whenever no IFActivity is between onResume and onPause.
     */
    public static IFActivity getCurrentPage()
    {
        return currentPage;
    }

    /**
     * All four callbacks must be implemented. onMenuIconClicked is called only from the bottom bar
     * menu button, not from a control passed to bindMenuControl.
     */
    public interface Navigation
    {
        void onBackIconClicked();
        void onCartIconClicked();
        void onButtonClicked();
        void onMenuIconClicked();
    }
}
