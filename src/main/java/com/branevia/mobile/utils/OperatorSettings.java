/*
 * Holds one operator's configuration as plain flags, integers and strings, covering payments,
 * logins, zones, transit, support contacts and display choices. An instance is built in one of
 * three ways. The JSON constructor reads each key and falls back to a DEFAULT_ constant or a
 * literal when the key is absent. The long positional constructor copies its arguments, and the
 * no-argument constructor feeds the DEFAULT_ constants into it. Getters and setters read and write
 * the fields, a few getters derive answers such as whether exactly one payment, login or transit
 * method is active, and toString writes a subset back under the keys the JSON constructor reads.
 * The inner Profile class turns a profile settings JSON string into lists of visible and required
 * field names.
 */
package com.branevia.mobile.utils;

import com.branevia.mobile.BuildConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder with no locking: every setter overwrites its field directly, so a value read
 * later reflects the last setter call, not the source the object was built from.
 */
public class OperatorSettings {
	// Defaults follow
	public static final String DEFAULT_CURRENT_VERSION = "6.2.42";
	/**
	 * Null default: when default_state is absent the JSON constructor stores null in defaultState,
	 * and the no-argument constructor does the same, so getDefaultState can return null.
	 */
	public static final String DEFAULT_STATE = null;
	/**
	 * Fallback for the countriesInLPNentryStateSelect key, and the value the no-argument
	 * constructor passes as countriesStateSelector.
	 */
	public static final String DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT = "US";
	/**
	 * Fallback for android_currentOS. optInt returns it both when the key is missing and when the
	 * stored value cannot be read as a number, so this field never fails parsing.
	 */
	public static final int DEFAULT_MINIMUM_SUPPORTED_OS = 19;
	/**
	 * These four true defaults match the default-on parsing used for their keys, where an absent
	 * key counts as enabled and only an explicit value other than 1 turns the flag off.
	 */
	public static final boolean DEFAULT_SESSION_FIX_ENABLED = true;
	public static final boolean DEFAULT_EMAIL_LOGIN_ENABLED = true;
	public static final boolean DEFAULT_PHONE_LOGIN_ENABLED = true;
	public static final boolean DEFAULT_FB_LOGIN_ENABLED = true;
	/**
	 * enable_call_support is read default-off (present and equal to 1). The no-argument
	 * constructor passes a literal false in this slot, which has the same value.
	 */
	public static final boolean DEFAULT_ENABLE_CALL_SUPPORT = false;
	/**
	 * Integer flags such as this one count as enabled in isOnlyOneValidPaymentMethod only when
	 * greater than zero, so 0 keeps this method out of that count.
	 */
	public static final int DEFAULT_PAYPAL_ENABLED = 0;
	public static final boolean DEFAULT_ELIGIBILITY_ENABLED = false;
	public static final boolean DEFAULT_DISPUTE_TICKET_ENABLED = false;
	public static final boolean DEFAULT_PAY_TICKET_ENABLED = false;
	/**
	 * Fallback for single_zone_number; stored as given with no range check.
	 */
	public static final int DEFAULT_SINGLE_ZONE_NUMBER = 0;
	/**
	 * Time zone ID string used when the timezone key is absent; it is only stored here, never
	 * parsed or validated.
	 */
	public static final String DEFAULT_TIMEZONE = "America/New_York";
	public static final boolean DEFAULT_SHOW_PARKER_COMP_TIME = false;
	/**
	 * Fallback for recentzonestype. The parser stores whatever string arrives, so nothing here
	 * limits recentZonesType to this value or the next two constants.
	 */
	public static final String DEFAULT_RECENT_ZONES_TYPE = "regular";
	/**
	 * Alternative recentZonesType value, compared by string content; the field is not checked
	 * against it at parse time.
	 */
	public static final String NO_PARENT_RECENT_ZONES_TYPE = "no_parent";
	public static final String PARENT_CHILD_ZONE_SELECTION = "dropdown_parent_child";
	/**
	 * Fallback for zoneinputmethod; like the other string settings it is copied without checking.
	 */
	public static final String DEFAULT_ZONE_INPUT_METHOD = "regular";
	/**
	 * zonedisplayfield falls back to this value; NAME_ZONE_DISPLAY is the other value a caller can
	 * compare against.
	 */
	public static final String DEFAULT_ZONE_DISPLAY = "number";
	public static final String NAME_ZONE_DISPLAY = "name";
	/**
	 * Default-off value for enclosingzoneenabled; the JSON path applies the same default through
	 * its has-and-equals-1 test.
	 */
	public static final boolean DEFAULT_ENCLOSING_ZONE_ENABLED = false;
    /**
     * Used only by the no-argument constructor (false). The JSON constructor does not read this
     * constant: there, a missing side_menu_change_operator_enabled key yields true.
     */
    private static final boolean DEFAULT_SIDE_MENU_CHANGE_OPERATOR_ENABLED = false;
	/**
	 * Boxed Boolean fed to setVehiclesEnabled when vehicles_enabled is absent; it is unboxed into
	 * the primitive field, so it must not be null.
	 */
	public static final Boolean DEFAULT_VEHICLES_ENABLED = true;

	/**
	 * Read only on the JSON path, when lpn_help_overlay_enabled is absent; the no-argument
	 * constructor leaves lpnHelpOverlayEnabled at false.
	 */
	public static final Boolean DEFAULT_LPN_HELP_OVERLAY_ENABLED = false;
	public static final String DEFAULT_COUNTRY_CODE = "US";
	/**
	 * Comma-separated locale tags kept as one string; this class never splits it.
	 */
	public static final String DEFAULT_LANGUAGES_ENABLED = "en_US,es_US";
	public static final String DEFAULT_DEFAULT_LOCALE = "en_US";
	/**
	 * Same value as the literal true that the no-argument constructor passes for
	 * licenseStateEnabled.
	 */
	public static final boolean DEFAULT_LICENSEPLATE_STATE_ENABLED = true;

	/**
	 * Advertising is default-off and parking default-on, matching how their keys are parsed.
	 */
	public static final boolean DEFAULT_ADVERTISING_ENABLED = false;
	public static final boolean DEFAULT_PARKING_ENABLED = true;

	/**
	 * Transit as a whole is default-off, but its individual methods (scan, skip-scan, directions,
	 * map) default to on.
	 */
	public static final boolean DEFAULT_TRANSIT_ENABLED = false;
	public static final boolean DEFAULT_TRANSIT_METHOD_SCAN_ENABLED = true;
	public static final boolean DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED = true;
	public static final boolean DEFAULT_TRANSIT_METHOD_DIRECTIONS_ENABLED = true;
	public static final boolean DEFAULT_TRANSIT_METHOD_MAP_ENABLED = true;
	/**
	 * Empty string fallback for transit_external_map_app_android; an empty value is stored as is,
	 * not turned into null.
	 */
	public static final String DEFAULT_TRANSIT_EXTERNAL_MAP_APP = "";
	public static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED = false;
	public static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE = false;
	public static final boolean DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED = true;
	public static final boolean DEFAULT_BLUETOOTH_SESSION_ENABLED = false;
	public static final boolean DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED = false;
	/**
	 * Fallback for transit_enable_route_planner, read with optInt. getTransitRoutePlannerEnabled
	 * still returns 0 on builds where BuildConfig.IS_REGIONAL is true.
	 */
	public static final int DEFAULT_TRANSIT_ROUTE_PLANER_ENABLED = 1;
	/**
	 * Empty string fallback for transit_gtfs_db.
	 */
	public static final String DEFAULT_TRANSIT_GTFS_DB = "";
	/**
	 * The no-argument constructor does not take transitQRShrink, so it stays false there; the JSON
	 * path reads transit_qr_shrink default-off.
	 */
	public static final boolean DEFAULT_TRANSIT_QR_SHRINK = false;
	/**
	 * Integer fallbacks for transit_qr_timestamp_as_integer and transit_ticket_has_ms; only the
	 * JSON constructor assigns those fields.
	 */
	public static final int DEFAULT_TRANSIT_QR_TIMESTAMP_AS_INTEGER = 0;
	public static final int DEFAULT_TRANSIT_TICKET_HAS_MILLISECONDS = 0;
	/**
	 * Empty string fallbacks for the two transit tracking channel fields, which only the JSON
	 * constructor sets.
	 */
	public static final String DEFAULT_TRANSIT_RT_TRACK_SUB_PUBNUB = "";
	public static final String DEFAULT_TRANSIT_RT_TRACK_PUB_PUBNUB = "";

	/**
	 * Default profile JSON, parsed by Profile in the no-argument constructor. It makes firstname,
	 * lastname and emailaddress visible and only emailaddress required, so
	 * requires("emailaddress") is true and requires("firstname") is false.
	 */
	public static final String DEFAULT_PROFILE_SETTINGS = "{\"visible\":[\"firstname\",\"lastname\",\"emailaddress\"],\"required\":[\"emailaddress\"]}";

	/**
	 * Currency code and symbol are separate settings, read from currency_iso_code and
	 * currency_symbol.
	 */
	public static final String DEFAULT_CURRENCY_CODE = "USD";
	public static final String DEFAULT_CURRENCY_SYMBOL = "$";
	/**
	 * GPS and find-parking default on, matching the default-on parsing of mobilegpsenabled and
	 * mobilefindparkingenabled.
	 */
	public static final boolean DEFAULT_MOBILE_GPS_ENABLED = true;
	public static final boolean DEFAULT_FINDPARKING_ENABLED = true;
	public static final boolean DEFAULT_FULL_BILLING_ADDRESS_ENABLED = false;
	/**
	 * Zones are drawn by default and spaces are not; drawzones is read default-on and drawspaces
	 * default-off.
	 */
	public static final boolean DEFAULT_DRAW_ZONES = true;
	public static final boolean DEFAULT_DRAW_SPACES = false;
	public static final boolean DEFAULT_INFORMATIONAL_FLOW_ENABLED = false;
	public static final String DEFAULT_HOWTO_URL = "http://vimeo.com/37339465?";
	public static final String DEFAULT_TERMS_URL = "http://www.operator.example/terms";
	public static final String DEFAULT_FAQ_URL = "http://www.operator.example/faq";
	public static final String DEFAULT_PRIVACY_URL = "http://www.operator.example/privacy-policy";
	public static final String DEFAULT_APP_STORE_URL = "market://details?id=com.passportparking.mobile";
	public static final String DEFAULT_GOOGLE_ANALYTICS_ID = "UA-00000000-0";
	/**
	 * Read only on the JSON path when reminderinminutes is absent. The positional and no-argument
	 * constructors do not set reminderTimeInMinutes, so it stays 0 there.
	 */
	public static final int DEFAULT_REMINDER_IN_MINUTES = 5;
	public static final boolean DEFAULT_SHOW_SPLASH_ALWAYS = false;
	/**
	 * Warning timeout of 240 seconds, then 60 more seconds after the warning.
	 */
	public static final int DEFAULT_WARN_TIMEOUT_IN_SECONDS = 240;
	public static final int DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS = 60;
	/**
	 * CVV, zip, save-card and card-scan default to 1. The no-argument constructor passes only cvv
	 * and zip, so saveCardEnabled and cardScanEnabled stay 0 on that path.
	 */
	public static final int DEFAULT_CVV_ENABLED = 1;
	public static final int DEFAULT_ZIP_ENABLED = 1;
	public static final int DEFAULT_SAVE_CARD_ENABLED = 1;
	public static final int DEFAULT_CARD_SCAN_ENABLED = 1;
	public static final int DEFAULT_TRANSIT_MAP_MENU_ITEM_ENABLED = 1;
	/**
	 * Empty string fallback for acceptedcardtypes; the accessors turn an empty value into null.
	 */
	public static final String DEFAULT_ACCEPTED_CARD_TYPES = "";
	public static final String DEFAULT_HELP_NUMBER = "+15555550100";
	/**
	 * Fallback minimum version, written with commas between the parts, unlike the dotted
	 * DEFAULT_CURRENT_VERSION.
	 */
	public static final String DEFAULT_MINIMUM_VERSION = "1,0,0";
	public static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP = 0;
	public static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = 0;
	public static final int DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = 0;
	/**
	 * Fallback for zone_info_button_should_launch_activity on the JSON path only.
	 */
	public static int DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = 0;
	/**
	 * Bound to DEFAULT_VEHICLES_ENABLED, so map grouping defaults to true and follows any change
	 * to that constant.
	 */
	public static final Boolean DEFAULT_MAP_GROUPING_ENABLED = DEFAULT_VEHICLES_ENABLED;
	/**
	 * Fallback for zoneinfowebviewtype, copied into an int field with no range check.
	 */
	public static final int DEFAULT_ZONEWEB_VIEW = 0;
	public static final boolean DEFAULT_HOTSPOT_VALIDATION_ENABLED = false;
	/**
	 * Hotspot operator key defaults to 0 and hotspot validation to off.
	 */
	public static final int DEFAULT_HOTSPOT_OPERATORKEY = 0;
	public static final int DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED = 0;
	public static final int DEFAULT_PARKING_MAP_SEARCH_BAR_ENABLED = 0;
	/**
	 * Fallback for websockets_url; it is only stored, never opened or validated here.
	 */
	public static final String DEFAULT_WEBSOCKETS_URL = "ws://websockets.operator.example:8081";
	/**
	 * Chat support channel and chat flag defaults; chatenabled is kept as an int, not a boolean.
	 */
	public static final String DEFAULT_CHAT_SUPPORT_CHANNEL = "pp_chatsupport";
	public static final int DEFAULT_CHAT_ENABLED = 0;
	public static final String DEFAULT_PUBNUB_PUBLISHKEY = "YOUR_PUBNUB_PUBLISH_KEY";
	public static final String DEFAULT_PUBNUB_SUBSCRIBEKEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	public static final String DEFAULT_LOCALYTICS_KEY = "YOUR_LOCALYTICS_KEY";
	public static final String DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME = "chloe";
	/**
	 * 900 seconds, which is 15 minutes, used when chat_support_noresponse_timeout_in_secs is
	 * absent.
	 */
	public static final int DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = 900;
	public static final boolean DEFAULT_ALWAYS_PLAY_REMINDER_SOUND = false;
	/**
	 * Fallback for notification_sound_mp3, stored as a plain string.
	 */
	public static final String DEFAULT_NOTIFICATION_SOUND_MP3 = "device_default";
	public static final String DEFAULT_COUNTRIES_STATE_SELECTOR = "US";
	/**
	 * Two comma-separated decimal numbers kept as one string. Only the JSON constructor assigns
	 * defaultMapCoordinates; the no-argument path leaves it null.
	 */
	public static final String DEFAULT_MAP_COORDINATES = "35.228958,-80.841586";
	/**
	 * These -1 defaults are not greater than zero, so isOnlyOneValidPaymentMethod counts each of
	 * these methods as not enabled.
	 */
	public static final int DEFAULT_CARD_BILLING_ENABLED = -1;
	public static final int DEFAULT_ZONE_CASH_ENABLED = -1;
	public static final int DEFAULT_CARRIER_BILLING_ENABLED = -1;
	public static final int DEFAULT_VALIDATION_BILLING_ENABLED = -1;
	/**
	 * Matches the default-on parsing of validationenabled.
	 */
	public static final boolean DEFAULT_VALIDATION_ENABLED = true;
	// end of the defaults

	private int zonecashEnabled,
		cardBillingEnabled,
		carrierBillingEnabled,
		validationBillingEnabled;
	/**
	 * Boolean settings. In the JSON path each one is derived from a 0/1 integer key, either
	 * default-on or default-off.
	 */
	private boolean validationEnabled,
                    isEligibilityEnabled,
		            sessionFixEnabled,
		            disputeTicketEnabled,
		            payTicketEnabled,
		            fbLoginEnabled,
		            phoneLoginEnabled,
		            emailLoginEnabled,
                    enableCallSupport,
		            licenseStateEnabled,
		            gpsEnabled,
		            findParkingEnabled,
		            fullBillingaddressEnabled,
		            showProfileMailingAddr,
		            requireProfileMailingAddr,
				    enclosingZoneEnabled,
				    drawSpaces,
				    drawZones,
		            informationalFlowEnabled,
		            advertisingEnabled,
		            parkingEnabled,
		            transitEnabled,
		            transitMethodScanEnabled,
		            transitMethodSkipscanEnabled,
		            transitMethodDirectionsEnabled,
		            transitMethodMapEnabled,
		            transitDelayedSessionEnabled,
		            transitDelayedSessionDefaultValue,
		            transitSecurityAppUuidEnabled,
		            bluetoothSessionEnabled,
		            transitQrAuthenticationEnabled,
					transitQRShrink;
	/**
	 * String settings. Any of them can be null when the positional constructor receives null;
	 * productionServer, stagingServer and developmentServer are null whenever their keys are
	 * absent.
	 */
	private String zoneInputMethod,
	        zoneDisplayField,
	        recentZonesType,
		    timeZone,
		    languagesEnabled,
		    currencySymbol,
		    currencyCode,
		    countryCode,
		    countriesStateSelector,
		    howToURL,
		    termsURL,
		    faqURL,
		    privacyURL,
		    androidAppStoreURL,
		    googleAnalyticsID,
		    acceptedCardTypes,
		    helpnumber,
		    minimumVersion,
		    playStoreVersion,
		    defaultState,
		    productionServer,
		    stagingServer,
		    developmentServer,
		    notificationSoundMP3,
		    defaultMapCoordinates,
			transitRtTrackSubPubnub,
			transitRtTrackPubPubnub,
		    transitGtfsDb,
		    transitExternalMapApp;
	/**
	 * Integer settings kept as raw values, mostly 0/1 flags, with no range checks on any path.
	 */
	private int clienttimeoutwarninseconds,
		clienttimeoutafterwarninseconds,
		singleZoneNumber,
		minimumSupportedOS,
		paypalEnabled,
		zipEnabled,
		cvvEnabled,
		zoneinfowebviewtype,
		 hotspotoperatorkey,
		 chatEnabled,
		 chatSupportNoResponseTimeoutInSecs,
		 whitelabelZonecashOnlySignup,
		 whitelabelZonecashOnlyPaymentMethod,
		 whitelabelDisableCardFriendlyName,
		 zoneInfoButtonShouldLaunchActivity,
		 validationMerchantListEnabled,
		 parkingMapSearchBarEnabled,
		 saveCardEnabled,
		 cardScanEnabled,
		 transitMapMenuItemEnabled,
		 transitQrTimestampAsInteger;
	/**
	 * Comp-time display and forced reminder sound flags.
	 */
	private boolean showParkerCompTime,
		alwaysPlayReminderSound;
	private boolean mapGroupingEnabled,
		hotspotvalidationEnabled,
		showSplashAlways;
	/**
	 * Chat and messaging strings, set by both the positional and JSON constructors.
	 */
	private String chatSupportChannel,
		pubnubPublishKey,
		pubnubSubscribeKey,
		localyticsKey,
		encryptedParameterParamName,
		websocketsUrl;
	/**
	 * reminderTimeInMinutes, transitRoutePlannerEnabled and transitTicketHasMs are assigned by the
	 * JSON path; only transitRoutePlannerEnabled is also set positionally.
	 */
	private int reminderTimeInMinutes,
		transitRoutePlannerEnabled,
		transitTicketHasMs;
	/**
	 * Set only on the JSON path, or through setters, for lpnHelpOverlayEnabled;
	 * sideMenuChangeOperatorEnabled is set on every path.
	 */
	private boolean lpnHelpOverlayEnabled,
		sideMenuChangeOperatorEnabled;

	/**
	 * Boxes the primitive field, so the returned Boolean is never null.
	 */
	public Boolean getVehiclesEnabled() {
		return vehiclesEnabled;
	}

	/**
	 * Takes a Boolean that is unboxed on assignment; passing null throws NullPointerException.
	 */
	public void setVehiclesEnabled(Boolean vehiclesEnabled) {
		this.vehiclesEnabled = vehiclesEnabled;
	}

	/**
	 * Primitive field declared below its accessors. It is false after the positional and
	 * no-argument constructors, because neither of them sets it.
	 */
	private boolean vehiclesEnabled;
	/**
	 * Public and replaced wholesale by each constructor. It remains null when the JSON constructor
	 * receives a null object.
	 */
	public Profile profile;

	/**
	 * Positional constructor: arguments must follow this exact order. Many neighbouring parameters
	 * share a type, so swapping two of them still compiles. Fields not in this list, such as
	 * vehiclesEnabled, reminderTimeInMinutes, saveCardEnabled, cardScanEnabled and
	 * defaultMapCoordinates, keep their Java defaults (false, 0, null), not their DEFAULT_
	 * constants.
	 */
	public OperatorSettings(int zonecashEnabled,
		int cardBillingEnabled,
		int carrierBillingEnabled,
		int validationBillingEnabled,
		boolean validationEnabled,
		boolean isEligibilityEnabled,
		boolean sessionFixEnabled,
		boolean disputeTicketEnabled,
		boolean payTicketEnabled,
		boolean fbLoginEnabled,
		boolean phoneLoginEnabled,
		boolean emailLoginEnabled,
        boolean enableCallSupport,
		String countryCode,
		String languagesEnabled,
		String currencySymbol,
		String currencyCode,
		String timeZone,
		boolean licenseStateEnabled,
		String zoneInputMethod,
		String zoneDisplayField,
		String recentZonesType,
		boolean gpsEnabled,
		boolean findParkingEnabled,
		boolean fullBillingaddressEnabled,
		String howToURL,
		String termsURL,
		String faqURL,
		String privacyURL,
		boolean showParkerCompTime,
		int clienttimeoutwarninseconds,
		int clienttimeoutafterwarninseconds,
		String acceptedCardTypes,
		boolean enclosingZoneEnabled,
		String helpnumber,
		String androidAppStoreURL,
		String googleAnalyticsID,
		String minimumVersion,
		String playStoreVersion,
		int minimumSupportedOS,
		int paypalEnabled,
		boolean drawSpaces,
		boolean drawZones,
		boolean informationalFlowEnabled,
		boolean advertisingEnabled,
		boolean parkingEnabled,
		boolean transitEnabled,
		String transitGtfsDb,
		boolean transitMethodScanEnabled,
		boolean transitMethodSkipscanEnabled,
		boolean transitMethodDirectionsEnabled,
		boolean transitMethodMapEnabled,
		String transitExternalMapApp,
		String countriesStateSelector,
		boolean transitDelayedSessionEnabled,
		boolean transitDelayedSessionDefaultValue,
		boolean transitSecurityAppUuidEnabled,
		boolean bluetoothSessionEnabled,
		boolean transitQrAuthenticationEnabled,
		int transitRoutePlannerEnabled,
		String profileSettings,
		int singleZoneNumber,
		int zipEnabled,
		int cvvEnabled,
		String defaultState,
		int zoneinfowebviewtype,
		boolean mapGroupingEnabled,
		String websocketsUrl,
		boolean hotspotvalidationEnabled,
		int hotspotoperatorkey,
		int validationMerchantListEnabled,
		int whitelabelZonecashOnlyPaymentMethod,
		int whitelabelDisableCardFriendlyName,
		int chatEnabled,
		String chatSupportChannel,
		String pubnubPublishKey,
		String pubnubSubscribeKey,
		String localyticsKey,
		String encryptedParameterParamName,
		int chatSupportNoResponseTimeoutInSecs,
		boolean alwaysPlayReminderSound,
		String notificationSoundMP3,
		boolean showSplashAlways,
        boolean sideMenuChangeOperatorEnabled
		) {
		this.zonecashEnabled = zonecashEnabled;
		this.cardBillingEnabled = cardBillingEnabled;
		this.carrierBillingEnabled = carrierBillingEnabled;
		this.validationBillingEnabled = validationBillingEnabled;
		this.validationEnabled = validationEnabled;
		this.isEligibilityEnabled = isEligibilityEnabled;
		this.sessionFixEnabled = sessionFixEnabled;
		this.disputeTicketEnabled = disputeTicketEnabled;
		this.payTicketEnabled = payTicketEnabled;
		this.fbLoginEnabled = fbLoginEnabled;
		this.phoneLoginEnabled = phoneLoginEnabled;
		this.emailLoginEnabled = emailLoginEnabled;
        this.enableCallSupport = enableCallSupport;
		this.countryCode = countryCode;
		this.languagesEnabled = languagesEnabled;
		this.currencySymbol = currencySymbol;
		this.currencyCode = currencyCode;
		this.timeZone = timeZone;
		this.licenseStateEnabled = licenseStateEnabled;
		this.zoneInputMethod = zoneInputMethod;
		this.zoneDisplayField = zoneDisplayField;
		this.recentZonesType = recentZonesType;
		this.gpsEnabled = gpsEnabled;
		this.findParkingEnabled = findParkingEnabled;
		this.fullBillingaddressEnabled = fullBillingaddressEnabled;
		this.howToURL = howToURL;
		this.termsURL = termsURL;
		this.faqURL = faqURL;
		this.privacyURL = privacyURL;
		// Setters used in this constructor only assign their field, so they behave the same as the
		// direct assignments around them.
		setShowParkerCompTime(showParkerCompTime);
		this.clienttimeoutwarninseconds = clienttimeoutwarninseconds;
		this.clienttimeoutafterwarninseconds = clienttimeoutafterwarninseconds;
		this.acceptedCardTypes = acceptedCardTypes;
		this.enclosingZoneEnabled = enclosingZoneEnabled;
		this.helpnumber = helpnumber;
		this.androidAppStoreURL = androidAppStoreURL;
		this.googleAnalyticsID = googleAnalyticsID;
		this.minimumVersion = minimumVersion;
		this.playStoreVersion = playStoreVersion;
		this.minimumSupportedOS = minimumSupportedOS;
		this.paypalEnabled = paypalEnabled;
		setDrawSpaces(drawSpaces);
		setDrawZones(drawZones);
		setInformationalFlowEnabled(informationalFlowEnabled);
		this.chatEnabled = chatEnabled;
		this.chatSupportChannel = chatSupportChannel;
		this.pubnubPublishKey = pubnubPublishKey;
		this.pubnubSubscribeKey = pubnubSubscribeKey;
		this.localyticsKey = localyticsKey;
		this.encryptedParameterParamName = encryptedParameterParamName;
		this.chatSupportNoResponseTimeoutInSecs = chatSupportNoResponseTimeoutInSecs;
		this.notificationSoundMP3 = notificationSoundMP3;

		this.setAdvertisingEnabled(advertisingEnabled);
		this.setParkingEnabled(parkingEnabled);
		this.setTransitEnabled(transitEnabled);
		this.setTransitGtfsDb(transitGtfsDb);
		this.setTransitMethodScanEnabled(transitMethodScanEnabled);
		this.setTransitMethodSkipscanEnabled(transitMethodSkipscanEnabled);
		this.setTransitMethodDirectionsEnabled(transitMethodDirectionsEnabled);
		this.setTransitMethodMapEnabled(transitMethodMapEnabled);
		this.setTransitExternalMapApp(transitExternalMapApp);
		this.setTransitDelayedSessionEnabled(transitDelayedSessionEnabled);
		this.setTransitDelayedSessionDefaultValue(transitDelayedSessionDefaultValue);
		this.setTransitSecurityAppUuidEnabled(transitSecurityAppUuidEnabled);
		this.setBluetoothSessionEnabled(bluetoothSessionEnabled);
		this.setTransitQrAuthenticationEnabled(transitQrAuthenticationEnabled);
		this.setTransitRoutePlannerEnabled(transitRoutePlannerEnabled);
		this.countriesStateSelector = countriesStateSelector;

		// Profile is a non-static inner class, so it is created through this instance. If
		// profileSettings does not parse, Profile logs the failure and keeps empty lists, leaving
		// every field hidden.
		this.profile = new Profile(profileSettings);
		this.singleZoneNumber = singleZoneNumber;
		this.zipEnabled = zipEnabled;
		this.cvvEnabled = cvvEnabled;
		this.defaultState = defaultState;
		this.zoneinfowebviewtype = zoneinfowebviewtype;
		this.mapGroupingEnabled = mapGroupingEnabled;
		this.hotspotvalidationEnabled = hotspotvalidationEnabled;
		this.hotspotoperatorkey = hotspotoperatorkey;
		this.validationMerchantListEnabled = validationMerchantListEnabled;
		this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod;
		this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName;
		this.websocketsUrl = websocketsUrl;
		this.alwaysPlayReminderSound = alwaysPlayReminderSound;
		this.showSplashAlways = showSplashAlways;
		this.sideMenuChangeOperatorEnabled = sideMenuChangeOperatorEnabled;
	}

	// to be initialized through json
	public OperatorSettings(JSONObject operatorSettings) throws JSONException{
        // When a null object is passed nothing below runs: every field keeps its Java default
        // (false, 0 or null) and profile stays null.
        if (operatorSettings != null) {
            // Default-on pattern: a missing key gives true; otherwise only the value 1 gives true.
            // For example, 0 or 2 gives false. This path differs from the no-argument constructor,
            // which passes false.
            sideMenuChangeOperatorEnabled = !operatorSettings.has("side_menu_change_operator_enabled") || operatorSettings.getInt("side_menu_change_operator_enabled") == 1;
            // Integer settings are copied as received; a missing key gives -1 from the DEFAULT_
            // constant, which the payment count treats as not enabled.
            zonecashEnabled = operatorSettings.has("zonecashenabled") ? operatorSettings.getInt("zonecashenabled") : DEFAULT_ZONE_CASH_ENABLED;
            cardBillingEnabled = operatorSettings.has("cardbillingenabled") ? operatorSettings.getInt("cardbillingenabled") : DEFAULT_CARD_BILLING_ENABLED;
            carrierBillingEnabled = operatorSettings.has("carrierbillingenabled") ? operatorSettings.getInt("carrierbillingenabled") : DEFAULT_CARRIER_BILLING_ENABLED;
            validationBillingEnabled = operatorSettings.has("validationbillingenabled") ? operatorSettings.getInt("validationbillingenabled") : DEFAULT_VALIDATION_BILLING_ENABLED;
            // getInt also accepts numeric strings, so "1" from toString gives true and "0" gives
            // false. A non-numeric value such as "yes" throws JSONException.
            validationEnabled = !operatorSettings.has("validationenabled") || operatorSettings.getInt("validationenabled") == 1;
            // Default-off pattern: only a present key equal to 1 gives true, so a missing key
            // gives false.
            isEligibilityEnabled = operatorSettings.has("eligibility_enabled") && operatorSettings.getInt("eligibility_enabled") == 1;
            sessionFixEnabled = !operatorSettings.has("sessionfixenabled") || operatorSettings.getInt("sessionfixenabled") == 1;
            disputeTicketEnabled = operatorSettings.has("disputeticketenabled") && operatorSettings.getInt("disputeticketenabled") == 1;
            payTicketEnabled = operatorSettings.has("payticketenabled") && operatorSettings.getInt("payticketenabled") == 1;
            fbLoginEnabled = !operatorSettings.has("fbloginenabled") || operatorSettings.getInt("fbloginenabled") == 1;
            // transitQRShrink is read only here; the positional and no-argument constructors never
            // set it.
            transitQRShrink = operatorSettings.has("transit_qr_shrink") && operatorSettings.getInt("transit_qr_shrink") == 1;
            setPhoneLoginEnabled(!operatorSettings.has("phoneloginenabled") || operatorSettings.getInt("phoneloginenabled") == 1);
            setEmailLoginEnabled(!operatorSettings.has("emailloginenabled") || operatorSettings.getInt("emailloginenabled") == 1);
            setCallSupportEnabled(operatorSettings.has("enable_call_support") && operatorSettings.getInt("enable_call_support") == 1);
            // JSON key names differ from field names (country_iso_code feeds countryCode).
            // toString writes under the same keys, so a written object can be read back.
            setCountryCode(operatorSettings.has("country_iso_code") ? operatorSettings.getString("country_iso_code") : DEFAULT_COUNTRY_CODE);
            setLanguagesEnabled(operatorSettings.has("languagesenabled") ? operatorSettings.getString("languagesenabled") : DEFAULT_LANGUAGES_ENABLED);
            setCurrencySymbol(operatorSettings.has("currency_symbol") ? operatorSettings.getString("currency_symbol") : DEFAULT_CURRENCY_SYMBOL);
            setTimeZone(operatorSettings.has("timezone") ? operatorSettings.getString("timezone") : DEFAULT_TIMEZONE);
            // currency_iso_code is also written back by toString, while currency_symbol above is
            // not.
            currencyCode = operatorSettings.has("currency_iso_code") ? operatorSettings.getString("currency_iso_code") : DEFAULT_CURRENCY_CODE;
            licenseStateEnabled = !operatorSettings.has("licenseplatestateenabled") || operatorSettings.getInt("licenseplatestateenabled") == 1;
            setZoneInputMethod(operatorSettings.has("zoneinputmethod") ? operatorSettings.getString("zoneinputmethod") : DEFAULT_ZONE_INPUT_METHOD);
            setZoneDisplayField(operatorSettings.has("zonedisplayfield") ? operatorSettings.getString("zonedisplayfield") : DEFAULT_ZONE_DISPLAY);
            setRecentZonesType(operatorSettings.has("recentzonestype") ? operatorSettings.getString("recentzonestype") : DEFAULT_RECENT_ZONES_TYPE);
            gpsEnabled = !operatorSettings.has("mobilegpsenabled") || operatorSettings.getInt("mobilegpsenabled") == 1;
            findParkingEnabled = !operatorSettings.has("mobilefindparkingenabled") || operatorSettings.getInt("mobilefindparkingenabled") == 1;
            fullBillingaddressEnabled = operatorSettings.has("fullbillingaddressenabled") && operatorSettings.getInt("fullbillingaddressenabled") == 1;
			// Only this constructor assigns transitQrTimestampAsInteger; it is read through the
			// method of the same name.
			transitQrTimestampAsInteger = operatorSettings.has("transit_qr_timestamp_as_integer") ? operatorSettings.getInt("transit_qr_timestamp_as_integer") : DEFAULT_TRANSIT_QR_TIMESTAMP_AS_INTEGER;
            howToURL = operatorSettings.has("howtourl") ? operatorSettings.getString("howtourl") : DEFAULT_HOWTO_URL;
            termsURL = operatorSettings.has("termsurl") ? operatorSettings.getString("termsurl") : DEFAULT_TERMS_URL;
            faqURL = operatorSettings.has("faqurl") ? operatorSettings.getString("faqurl") : DEFAULT_FAQ_URL;
            privacyURL = operatorSettings.has("privacyurl") ? operatorSettings.getString("privacyurl") : DEFAULT_PRIVACY_URL;
            androidAppStoreURL = operatorSettings.has("androidappstoreurl") ? operatorSettings.getString("androidappstoreurl") : DEFAULT_APP_STORE_URL;
            googleAnalyticsID = operatorSettings.has("android_googleanalytics_id") ? operatorSettings.getString("android_googleanalytics_id") : DEFAULT_GOOGLE_ANALYTICS_ID;
            // Minutes before the reminder, from reminderinminutes or 5. This is the only
            // assignment to reminderTimeInMinutes.
            reminderTimeInMinutes = operatorSettings.has("reminderinminutes") ? operatorSettings.getInt("reminderinminutes") : DEFAULT_REMINDER_IN_MINUTES;
            setShowParkerCompTime(operatorSettings.has("showparkercomptime") && operatorSettings.getInt("showparkercomptime") == 1);
            clienttimeoutwarninseconds = operatorSettings.has("clienttimeoutwarninseconds") ? operatorSettings.getInt("clienttimeoutwarninseconds") : DEFAULT_WARN_TIMEOUT_IN_SECONDS;
            clienttimeoutafterwarninseconds = operatorSettings.has("clienttimeoutafterwarninseconds") ? operatorSettings.getInt("clienttimeoutafterwarninseconds") : DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS;
            enclosingZoneEnabled = operatorSettings.has("enclosingzoneenabled") && operatorSettings.getInt("enclosingzoneenabled") == 1;
            acceptedCardTypes = operatorSettings.has("acceptedcardtypes") ? operatorSettings.getString("acceptedcardtypes") : DEFAULT_ACCEPTED_CARD_TYPES;
			// Server addresses have no DEFAULT_ constant and fall back to null. toString does not
			// write them, so they are lost when the JSON it produces is parsed again.
			productionServer = operatorSettings.has("production_server") ? operatorSettings.getString("production_server") : null;
			stagingServer = operatorSettings.has("staging_server") ? operatorSettings.getString("staging_server") : null;
			developmentServer = operatorSettings.has("development_server") ? operatorSettings.getString("development_server") : null;
			helpnumber = operatorSettings.has("helpnumber") ? operatorSettings.getString("helpnumber") : DEFAULT_HELP_NUMBER;
            minimumVersion = operatorSettings.has("android_minversion") ? operatorSettings.getString("android_minversion") : DEFAULT_MINIMUM_VERSION;
            // optString returns DEFAULT_CURRENT_VERSION only when the key is absent. A present key
            // is converted to a string.
            playStoreVersion = operatorSettings.optString("android_currentversion", DEFAULT_CURRENT_VERSION);
            // Reads the key android_currentOS into minimumSupportedOS. optInt returns 19 for a
            // missing or non-numeric value instead of throwing.
            minimumSupportedOS = operatorSettings.optInt("android_currentOS", DEFAULT_MINIMUM_SUPPORTED_OS);
            paypalEnabled = operatorSettings.has("paypalenabled") ? operatorSettings.getInt("paypalenabled") : DEFAULT_PAYPAL_ENABLED;
            zipEnabled = operatorSettings.has("mobilepay_zipenabled") ? operatorSettings.getInt("mobilepay_zipenabled") : DEFAULT_ZIP_ENABLED;
            setCvvEnabled(operatorSettings.has("mobilepay_cvvenabled") ? operatorSettings.getInt("mobilepay_cvvenabled") : DEFAULT_CVV_ENABLED);
            // Save-card and card-scan flags are set only here on the constructor paths, through
            // their setters.
            setSaveCardEnabled(operatorSettings.has("mobilepay_savecard") ? operatorSettings.getInt("mobilepay_savecard") : DEFAULT_SAVE_CARD_ENABLED);
            setCardScanEnabled(operatorSettings.has("card_scan_enabled") ? operatorSettings.getInt("card_scan_enabled") : DEFAULT_CARD_SCAN_ENABLED);
            setTransitMapMenuItemEnabled(operatorSettings.has("transit_map_menu_item_enabled") ? operatorSettings.getInt("transit_map_menu_item_enabled") : DEFAULT_TRANSIT_MAP_MENU_ITEM_ENABLED);
            setZoneInfoButtonShouldLaunchActivity(operatorSettings.has("zone_info_button_should_launch_activity") ? operatorSettings.getInt("zone_info_button_should_launch_activity") : DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY);
            setDrawSpaces(operatorSettings.has("drawspaces") && operatorSettings.getInt("drawspaces") == 1);
            // Boxed ternary: a present key gives the comparison result, otherwise the boxed
            // default; both are unboxed into the primitive field.
            setVehiclesEnabled(operatorSettings.has("vehicles_enabled") ? (operatorSettings.getInt("vehicles_enabled") == 1) : DEFAULT_VEHICLES_ENABLED);

			// drawzones is default-on and drawspaces, two lines up, is default-off, so an empty
			// object draws zones but not spaces.
			setDrawZones(!operatorSettings.has("drawzones") || operatorSettings.getInt("drawzones") == 1);
            setInformationalFlowEnabled(operatorSettings.has("informational_flow_enabled") && operatorSettings.getInt("informational_flow_enabled") == 1);
            whitelabelZonecashOnlySignup = operatorSettings.has("whitelabel_zonecash_only_signup") ? operatorSettings.getInt("whitelabel_zonecash_only_signup") : DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP;
            whitelabelZonecashOnlyPaymentMethod = operatorSettings.has("whitelabel_zonecash_only_payment_method") ? operatorSettings.getInt("whitelabel_zonecash_only_payment_method") : DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD;
            whitelabelDisableCardFriendlyName = operatorSettings.has("whitelabel_disable_card_friendly_name") ? operatorSettings.getInt("whitelabel_disable_card_friendly_name") : DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME;
            setAdvertisingEnabled(operatorSettings.has("advertising_enabled") && operatorSettings.getInt("advertising_enabled") == 1);
            // Parking defaults on and transit off. Together they decide whether validation billing
            // counts in isOnlyOneValidPaymentMethod.
            setParkingEnabled(!operatorSettings.has("parking_enabled") || operatorSettings.getInt("parking_enabled") == 1);
            setTransitEnabled(operatorSettings.has("transit_enabled") && operatorSettings.getInt("transit_enabled") == 1);
            setTransitGtfsDb(operatorSettings.has("transit_gtfs_db") ? operatorSettings.getString("transit_gtfs_db") : DEFAULT_TRANSIT_GTFS_DB);
            // The four transit method flags are default-on, so an object without these keys
            // enables all four, and isOnlyTransitMethodEnabled then returns false.
            setTransitMethodScanEnabled(!operatorSettings.has("transit_method_scan_enabled") || operatorSettings.getInt("transit_method_scan_enabled") == 1);
            setTransitMethodSkipscanEnabled(!operatorSettings.has("transit_method_skipscan_enabled") || operatorSettings.getInt("transit_method_skipscan_enabled") == 1);
            setTransitMethodDirectionsEnabled(!operatorSettings.has("transit_method_directions_enabled") || operatorSettings.getInt("transit_method_directions_enabled") == 1);
            setTransitMethodMapEnabled(!operatorSettings.has("transit_method_map_enabled") || operatorSettings.getInt("transit_method_map_enabled") == 1);
            setTransitExternalMapApp(operatorSettings.has("transit_external_map_app_android") ? operatorSettings.getString("transit_external_map_app_android") : DEFAULT_TRANSIT_EXTERNAL_MAP_APP);
            setTransitDelayedSessionEnabled(operatorSettings.has("transit_delayed_session_enabled") && operatorSettings.getInt("transit_delayed_session_enabled") == 1);
            setTransitDelayedSessionDefaultValue(operatorSettings.has("transit_delayed_session_default_value") && operatorSettings.getInt("transit_delayed_session_default_value") == 1);
            setTransitSecurityAppUuidEnabled(!operatorSettings.has("transit_security_app_uuid_enabled") || operatorSettings.getInt("transit_security_app_uuid_enabled") == 1);
            setBluetoothSessionEnabled(operatorSettings.has("transit_bluetooth_session_enabled") && operatorSettings.getInt("transit_bluetooth_session_enabled") == 1);
            setTransitQrAuthenticationEnabled(operatorSettings.has("transit_qr_authentication_enabled") && operatorSettings.getInt("transit_qr_authentication_enabled") == 1);
            // optInt returns 1 when transit_enable_route_planner is absent or non-numeric; the
            // regional override is applied only in the getter.
            setTransitRoutePlannerEnabled(operatorSettings.optInt("transit_enable_route_planner", DEFAULT_TRANSIT_ROUTE_PLANER_ENABLED));
            // The key name uses camel case, unlike most keys here, and must be matched exactly.
            countriesStateSelector = operatorSettings.has("countriesInLPNentryStateSelect") ? operatorSettings.getString("countriesInLPNentryStateSelect") : DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT;

            setParkingMapSearchBarEnabled(operatorSettings.has("parking_map_search_bar_enabled") ? operatorSettings.getInt("parking_map_search_bar_enabled") : DEFAULT_PARKING_MAP_SEARCH_BAR_ENABLED);

            // Profile settings arrive as a string holding JSON, not as a nested object.
            if(operatorSettings.has("profileSettings")){
				String rawProfileSettings = operatorSettings.getString("profileSettings");
				// Turns each backslash-quote pair into a plain quote before parsing. For example,
				// the text {\"visible\":[\"firstname\"]} becomes {"visible":["firstname"]}, which
				// Profile can read.
				rawProfileSettings = rawProfileSettings.replace("\\\"","\"");
				this.profile = new Profile(rawProfileSettings);
			}
			else {
				// An empty string does not parse, so Profile logs the failure and keeps empty
				// lists; show and requires then return false for every key.
				this.profile = new Profile("");
			}
            singleZoneNumber = operatorSettings.has("single_zone_number") ? operatorSettings.getInt("single_zone_number") : DEFAULT_SINGLE_ZONE_NUMBER;
            // DEFAULT_STATE is null, so an absent default_state leaves defaultState null.
            defaultState = operatorSettings.has("default_state") ? operatorSettings.getString("default_state") : DEFAULT_STATE;
            zoneinfowebviewtype = operatorSettings.has("zoneinfowebviewtype") ? operatorSettings.getInt("zoneinfowebviewtype") : DEFAULT_ZONEWEB_VIEW;

            setLpnHelpOverlayEnabled(operatorSettings.has("lpn_help_overlay_enabled") ? (operatorSettings.getInt("lpn_help_overlay_enabled") == 1) : DEFAULT_LPN_HELP_OVERLAY_ENABLED);
            // Without findparking_map_grouping the default resolves to true through
            // DEFAULT_VEHICLES_ENABLED.
            setMapGroupingEnabled(operatorSettings.has("findparking_map_grouping") ? (operatorSettings.getInt("findparking_map_grouping") == 1) : DEFAULT_MAP_GROUPING_ENABLED);


            setWebsocketsUrl(operatorSettings.has("websockets_url") ? operatorSettings.getString("websockets_url") : DEFAULT_WEBSOCKETS_URL);
            // The key string must match the sender's spelling character for character; toString
            // does not write this key.
            setHotSpotValidationEnabled(operatorSettings.has("hotspot_validaiton_enabled") && operatorSettings.getInt("hotspot_validaiton_enabled") == 1);
            setHotSpotOperatorKey(operatorSettings.has("hotspot_operatorkey") ? operatorSettings.getInt("hotspot_operatorkey") : DEFAULT_HOTSPOT_OPERATORKEY);
            setValidationMerchantListEnabled(operatorSettings.has("validation_merchant_list_enabled") ? operatorSettings.getInt("validation_merchant_list_enabled") : DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED);
            // chatenabled stays an int and is returned raw by isChatEnabled.
            chatEnabled = operatorSettings.has("chatenabled") ? operatorSettings.getInt("chatenabled") : DEFAULT_CHAT_ENABLED;
            chatSupportChannel = operatorSettings.has("chatsupport_default_channel") ? operatorSettings.getString("chatsupport_default_channel") : DEFAULT_CHAT_SUPPORT_CHANNEL;
            pubnubPublishKey = operatorSettings.has("pubnub_publishkey") ? operatorSettings.getString("pubnub_publishkey") : DEFAULT_PUBNUB_PUBLISHKEY;
            pubnubSubscribeKey = operatorSettings.has("pubnub_subscribekey") ? operatorSettings.getString("pubnub_subscribekey") : DEFAULT_PUBNUB_SUBSCRIBEKEY;
            encryptedParameterParamName = operatorSettings.has("encrypted_parameter_param_name") ? operatorSettings.getString("encrypted_parameter_param_name") : DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME;
            chatSupportNoResponseTimeoutInSecs = operatorSettings.has("chat_support_noresponse_timeout_in_secs") ? operatorSettings.getInt("chat_support_noresponse_timeout_in_secs") : DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS;
            alwaysPlayReminderSound = operatorSettings.has("always_play_reminder_sound") && operatorSettings.getInt("always_play_reminder_sound") == 1;
            notificationSoundMP3 = operatorSettings.has("notification_sound_mp3") ? operatorSettings.getString("notification_sound_mp3") : DEFAULT_NOTIFICATION_SOUND_MP3;
            // Only this constructor assigns defaultMapCoordinates, either from the key or from the
            // default pair.
            defaultMapCoordinates = operatorSettings.has("default_map_coordinates") ? operatorSettings.getString("default_map_coordinates") : DEFAULT_MAP_COORDINATES;

			// The transit ticket flag and the two tracking channel strings are set only on this
			// path.
			transitTicketHasMs = operatorSettings.has("transit_ticket_has_ms") ? operatorSettings.getInt("transit_ticket_has_ms") : DEFAULT_TRANSIT_TICKET_HAS_MILLISECONDS;
			transitRtTrackSubPubnub = operatorSettings.has("transit_rt_track_sub_pubnub") ? operatorSettings.getString("transit_rt_track_sub_pubnub") : DEFAULT_TRANSIT_RT_TRACK_SUB_PUBNUB;
			transitRtTrackPubPubnub = operatorSettings.has("transit_rt_track_pub_pubnub") ? operatorSettings.getString("transit_rt_track_pub_pubnub") : DEFAULT_TRANSIT_RT_TRACK_PUB_PUBNUB;

			localyticsKey = operatorSettings.has("tracking_localytics_key") ? operatorSettings.getString("tracking_localytics_key") : DEFAULT_LOCALYTICS_KEY;

			// optInt here means a non-numeric value yields false instead of throwing, unlike the
			// getInt reads above; only the value 1 gives true.
			showSplashAlways = operatorSettings.has("show_splash_always") && operatorSettings.optInt("show_splash_always", 0 ) == 1 ? true : DEFAULT_SHOW_SPLASH_ALWAYS;
        }
	}

	/**
	 * Defaults constructor: delegates to the positional constructor with the DEFAULT_ constants in
	 * parameter order, plus literal false for call support and literal true for license-plate
	 * state.
	 */
	public OperatorSettings() {
		this(
				DEFAULT_ZONE_CASH_ENABLED,
				DEFAULT_CARD_BILLING_ENABLED,
				DEFAULT_CARRIER_BILLING_ENABLED,
				DEFAULT_VALIDATION_BILLING_ENABLED,
				DEFAULT_VALIDATION_ENABLED,
				DEFAULT_ELIGIBILITY_ENABLED,
				DEFAULT_SESSION_FIX_ENABLED,
				DEFAULT_DISPUTE_TICKET_ENABLED,
				DEFAULT_PAY_TICKET_ENABLED,
				DEFAULT_FB_LOGIN_ENABLED,
				DEFAULT_PHONE_LOGIN_ENABLED,
				DEFAULT_EMAIL_LOGIN_ENABLED,
                false,
                DEFAULT_COUNTRY_CODE,
				DEFAULT_LANGUAGES_ENABLED,
				DEFAULT_CURRENCY_SYMBOL,
				DEFAULT_CURRENCY_CODE,
				DEFAULT_TIMEZONE,
				true,
				DEFAULT_ZONE_INPUT_METHOD,
				DEFAULT_ZONE_DISPLAY,
				DEFAULT_RECENT_ZONES_TYPE,
				DEFAULT_MOBILE_GPS_ENABLED,
                DEFAULT_FINDPARKING_ENABLED,
				DEFAULT_FULL_BILLING_ADDRESS_ENABLED,
				DEFAULT_HOWTO_URL,
				DEFAULT_TERMS_URL,
				DEFAULT_FAQ_URL,
				DEFAULT_PRIVACY_URL,
				DEFAULT_SHOW_PARKER_COMP_TIME,
				DEFAULT_WARN_TIMEOUT_IN_SECONDS,
				DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS,
				DEFAULT_ACCEPTED_CARD_TYPES,
				DEFAULT_ENCLOSING_ZONE_ENABLED,
				DEFAULT_HELP_NUMBER,
				DEFAULT_APP_STORE_URL,
				DEFAULT_GOOGLE_ANALYTICS_ID,
				DEFAULT_MINIMUM_VERSION,
				DEFAULT_CURRENT_VERSION,
				DEFAULT_MINIMUM_SUPPORTED_OS,
				DEFAULT_PAYPAL_ENABLED,
				DEFAULT_DRAW_SPACES,
				DEFAULT_DRAW_ZONES,
				DEFAULT_INFORMATIONAL_FLOW_ENABLED,
				DEFAULT_ADVERTISING_ENABLED,
				DEFAULT_PARKING_ENABLED,
				DEFAULT_TRANSIT_ENABLED,
				DEFAULT_TRANSIT_GTFS_DB,
				DEFAULT_TRANSIT_METHOD_SCAN_ENABLED,
				DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED,
				DEFAULT_TRANSIT_METHOD_DIRECTIONS_ENABLED,
				DEFAULT_TRANSIT_METHOD_MAP_ENABLED,
				DEFAULT_TRANSIT_EXTERNAL_MAP_APP,
				DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT,
				DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED,
				DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE,
				DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED,
				DEFAULT_BLUETOOTH_SESSION_ENABLED,
				DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED,
				DEFAULT_TRANSIT_ROUTE_PLANER_ENABLED,
				DEFAULT_PROFILE_SETTINGS,
				DEFAULT_SINGLE_ZONE_NUMBER,
				DEFAULT_ZIP_ENABLED,
				DEFAULT_CVV_ENABLED,
				DEFAULT_STATE,
				DEFAULT_ZONEWEB_VIEW,
				DEFAULT_MAP_GROUPING_ENABLED,
				DEFAULT_WEBSOCKETS_URL,
				DEFAULT_HOTSPOT_VALIDATION_ENABLED,
				DEFAULT_HOTSPOT_OPERATORKEY,
				DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED,
				DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD,
				DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME,
				DEFAULT_CHAT_ENABLED,
				DEFAULT_CHAT_SUPPORT_CHANNEL,
				DEFAULT_PUBNUB_PUBLISHKEY,
				DEFAULT_PUBNUB_SUBSCRIBEKEY,
				DEFAULT_LOCALYTICS_KEY,
				DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME,
				DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS,
				DEFAULT_ALWAYS_PLAY_REMINDER_SOUND,
				DEFAULT_NOTIFICATION_SOUND_MP3,
				DEFAULT_SHOW_SPLASH_ALWAYS,
                DEFAULT_SIDE_MENU_CHANGE_OPERATOR_ENABLED
		);
	}

	/**
	 * Writes a subset of settings under the same keys the JSON constructor reads. Boolean flags
	 * become "1"/"0" strings, which getInt parses back; integers are written raw. Keys left out
	 * here, such as timezone, currency_symbol, the URLs and the timeouts, fall back to defaults
	 * when the result is parsed again.
	 */
	@Override
	public String toString() {
		JSONObject settings = new JSONObject();
		try {
			// "1"/"0" strings round-trip: the JSON constructor's getInt turns "1" back into 1, so
			// a true flag reads as true.
			settings.put("side_menu_change_operator_enabled", sideMenuChangeOperatorEnabled ? "1" : "0");
			settings.put("vehicles_enabled", vehiclesEnabled ? "1" : "0");
			settings.put("lpn_help_overlay_enabled", lpnHelpOverlayEnabled ? "1" : "0");
			settings.put("zonecashenabled", zonecashEnabled);
			settings.put("cardbillingenabled", cardBillingEnabled);
			settings.put("carrierbillingenabled", carrierBillingEnabled);
			settings.put("validationbillingenabled", validationBillingEnabled);
			settings.put("validationenabled", validationEnabled ? "1" : "0");
			settings.put("eligibility_enabled", isEligibilityEnabled ? "1" : "0");
			settings.put("sessionfixenabled", sessionFixEnabled ? "1" : "0");
			settings.put("disputeticketenabled", disputeTicketEnabled ? "1" : "0");
			settings.put("payticketenabled", payTicketEnabled ? "1" : "0");
			settings.put("fbloginenabled", fbLoginEnabled ? "1" : "0");
			settings.put("phoneloginenabled", phoneLoginEnabled ? "1" : "0");
			settings.put("emailloginenabled", emailLoginEnabled ? "1" : "0");
			// org.json's put removes the key when the value is null, so a null string field is
			// left out and parsing falls back to its DEFAULT_ constant.
			settings.put("country_iso_code", countryCode);
			settings.put("languagesenabled", languagesEnabled);
			settings.put("currency_iso_code", currencyCode);
			settings.put("licenseplatestateenabled", licenseStateEnabled ? "1" : "0");
			settings.put("zoneinputmethod", zoneInputMethod);
			settings.put("zonedisplayfield", zoneDisplayField);
			settings.put("recentzonestype", recentZonesType);
			settings.put("mobilegpsenabled", gpsEnabled ? "1" : "0");
			settings.put("mobilefindparkingenabled", findParkingEnabled ? "1" : "0");
			settings.put("enclosingzoneenabled", enclosingZoneEnabled ? "1" : "0");
			settings.put("drawspaces", drawSpaces ? "1" : "0");
			settings.put("drawzones", drawZones ? "1" : "0");
			settings.put("informational_flow_enabled", informationalFlowEnabled ? "1" : "0");
			settings.put("advertising_enabled", advertisingEnabled ? "1" : "0");
			settings.put("parking_enabled", parkingEnabled ? "1" : "0");
			settings.put("transit_enabled", transitEnabled ? "1" : "0");
			settings.put("transit_gtfs_db", transitGtfsDb);
			settings.put("transit_method_scan_enabled", transitMethodScanEnabled ? "1" : "0");
			settings.put("transit_method_skipscan_enabled", transitMethodSkipscanEnabled ? "1" : "0");
			settings.put("transit_method_directions_enabled", transitMethodDirectionsEnabled ? "1" : "0");
			settings.put("transit_method_map_enabled", transitMethodMapEnabled ? "1" : "0");
			settings.put("transit_external_map_app_android", transitExternalMapApp);
			settings.put("transit_delayed_session_enabled", transitDelayedSessionEnabled ? "1" : "0");
			settings.put("transit_delayed_session_default_value", transitDelayedSessionDefaultValue ? "1" : "0");
			settings.put("transit_security_app_uuid_enabled", transitSecurityAppUuidEnabled ? "1" : "0");
			settings.put("transit_bluetooth_session_enabled", bluetoothSessionEnabled ? "1" : "0");
			settings.put("transit_qr_authentication_enabled", transitQrAuthenticationEnabled ? "1" : "0");
			// Writes the raw field, not the getter, so the regional override to 0 is not stored in
			// the output.
			settings.put("transit_enable_route_planner", transitRoutePlannerEnabled);

			// Writes the profile string exactly as it was kept. The JSON constructor unescapes it
			// and parses it again into a new Profile.
			settings.put("profileSettings", profile.settingsString);
			settings.put("mobilepay_zipenabled", zipEnabled);
			settings.put("mobilepay_cvvenabled", cvvEnabled);
			settings.put("mobilepay_savecard", saveCardEnabled);
			settings.put("whitelabel_zonecash_only_signup", whitelabelZonecashOnlySignup);
			settings.put("whitelabel_zonecash_only_payment_method", whitelabelZonecashOnlyPaymentMethod);
			settings.put("whitelabel_disable_card_friendly_name", whitelabelDisableCardFriendlyName);
			settings.put("card_scan_enabled", cardScanEnabled);
			settings.put("websockets_url", websocketsUrl);
			settings.put("chatenabled", chatEnabled);
			settings.put("chatsupport_default_channel", chatSupportChannel);
			settings.put("always_play_reminder_sound", alwaysPlayReminderSound ? "1" : "0");
			settings.put("notification_sound_mp3", notificationSoundMP3);
			settings.put("show_splash_always", showSplashAlways ? "1" : "0");

		} catch (JSONException e) {
			PLog.e("Error while creating json from current op settings");
		}

		// Produces compact JSON text, not a readable listing.
		return settings.toString();
	}

    public int getZonecashEnabled() {
        return zonecashEnabled;
    }

    /**
     * Stores the raw value; only values above zero count as enabled in the payment check.
     */
    public void setZonecashEnabled(int zonecashEnabled) { this.zonecashEnabled = zonecashEnabled; }

	public int getCardBillingEnabled() {
		return this.cardBillingEnabled;
	}
	/**
	 * This one-argument overload stores the value; it is the write accessor for
	 * cardBillingEnabled.
	 */
	public void getCardBillingEnabled(int cardBillingEnabled) { this.cardBillingEnabled = cardBillingEnabled; }

	public int getCarrierBillingEnabled() {
		return this.carrierBillingEnabled;
	}
	public void setCarrierBillingEnabled(int carrierBillingEnabled) { this.carrierBillingEnabled = carrierBillingEnabled; }

	public int getValidationBillingEnabled() { return this.validationBillingEnabled; }
	public void setValidationBillingEnabled(int validationBillingEnabled) { this.validationBillingEnabled = validationBillingEnabled; }

	public boolean isValidationEnabled() {
		return validationEnabled;
	}
	public void setValidationEnabled(boolean validationEnabled) { this.validationEnabled = validationEnabled; }

	/**
	 * Reads the field of the same name; the method and field share the identifier
	 * isEligibilityEnabled.
	 */
	public boolean isEligibilityEnabled() { return isEligibilityEnabled; }

	public boolean isSessionFixEnabled() {
		return sessionFixEnabled;
	}
	/**
	 * Returns the raw chatenabled integer, not a boolean, so callers compare it to a number.
	 */
	public int isChatEnabled() {
		return chatEnabled;
	}
	public String getChatSupportDefaultChannel() {
		return chatSupportChannel;
	}
	public String getPubnubPublishKey() {
		return pubnubPublishKey;
	}
	public String getPubnubSubscribeKey() {
		return pubnubSubscribeKey;
	}
	public String getEncryptedParameterParamName() {
		return encryptedParameterParamName;
	}
	public int getChatSupportNoResponseTimeoutSecs() {
		return chatSupportNoResponseTimeoutInSecs;
	}

	public void setSessionFixEnabled(boolean sessionFixEnabled) { this.sessionFixEnabled = sessionFixEnabled; }

	public boolean isDisputeTicketEnabled() {
		return disputeTicketEnabled;
	}
	public void setDisputeTicketEnabled(boolean disputeTicketEnabled) { this.disputeTicketEnabled = disputeTicketEnabled; }

	public boolean isPayTicketEnabled() {
		return payTicketEnabled;
	}
	public void setPayTicketEnabled(boolean payTicketEnabled) { this.payTicketEnabled = payTicketEnabled; }

	public boolean isFbLoginEnabled() {
		return fbLoginEnabled;
	}
	public void setFbLoginEnabled(boolean fbLoginEnabled) { this.fbLoginEnabled = fbLoginEnabled; }

	public boolean isPhoneLoginEnabled() {
		return phoneLoginEnabled;
	}
	public void setPhoneLoginEnabled(boolean phoneLoginEnabled) { this.phoneLoginEnabled = phoneLoginEnabled; }

	public boolean isEmailLoginEnabled() {
		return emailLoginEnabled;
	}
	public void setEmailLoginEnabled(boolean emailLoginEnabled) { this.emailLoginEnabled = emailLoginEnabled; }

    public boolean isCallSupportEnabled() { return enableCallSupport; }
    public void setCallSupportEnabled(boolean enabled) { this.enableCallSupport = enabled; }

    /**
     * Counts each payment method whose value is above zero. Zone cash counts only when usersCount
     * is at least 1, and validation billing counts only when transit is off or parking is on.
     * Example: card billing 1, zone cash 1, all others -1 or 0, usersCount 0 gives a count of 1
     * and true; with usersCount 2 the count is 2 and the result is false.
     */
    public boolean isOnlyOneValidPaymentMethod(int usersCount) {
		// zone cash only counts when the given count is at least one
		int countPayments =
			(cardBillingEnabled > 0 ? 1 : 0) +
			(carrierBillingEnabled > 0 ? 1 : 0) +
			((zonecashEnabled > 0) && (usersCount >= 1) ? 1 : 0) +
			((validationBillingEnabled > 0) && (!isTransitEnabled() || isParkingEnabled()) ? 1 : 0) +
			(paypalEnabled > 0 ? 1 : 0);

		// With the all-default values (-1, and 0 for PayPal) the count is 0, so the result is
		// false, not true.
		return 1 == countPayments;
	}

	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

	public boolean isLicenseStateEnabled() { return licenseStateEnabled; }
	public void setLicenseStateEnabled(boolean licenseStateEnabled) { this.licenseStateEnabled = licenseStateEnabled; }

	public String getCurrencyCode() {
		return currencyCode;
	}
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

	public String getLanguagesEnabled() {
		return languagesEnabled;
	}

	public void setLanguagesEnabled(String languagesEnabled) { this.languagesEnabled = languagesEnabled; }

	public String getZoneInputMethod() {
		return zoneInputMethod;
	}

	public void setZoneInputMethod(String zoneInputMethod) { this.zoneInputMethod = zoneInputMethod; }

	public String getZoneDisplayField() {
		return zoneDisplayField;
	}

	public void setZoneDisplayField(String zoneDisplayField) { this.zoneDisplayField = zoneDisplayField; }

	public String getRecentZonesType() {
		return recentZonesType;
	}

	public void setRecentZonesType(String recentZonesType) { this.recentZonesType = recentZonesType; }

	public boolean isGpsEnabled() { return gpsEnabled; }
	public void setGpsEnabled(boolean gpsEnabled) { this.gpsEnabled = gpsEnabled; }

	public boolean isFindParkingEnabled() { return findParkingEnabled; }
	public void setFindParkingEnabled(boolean findParkingEnabled) { this.findParkingEnabled = findParkingEnabled; }

	public boolean isFullBillingaddressEnabled() {
		return fullBillingaddressEnabled;
	}

	public String getHowToURL() {
		return howToURL;
	}

	public String getTermsURL() { return termsURL; }
	public String getFaqURL() {
		return faqURL;
	}

	public String getPrivacyURL() { return privacyURL; }

	public String getAndroidAppStoreURL() { return androidAppStoreURL; }

	public String getGoogleAnalyticsID() { return googleAnalyticsID; }

	public int getReminderTimeInMinutes() {
		return reminderTimeInMinutes;
	}

	public int getClienttimeoutwarninseconds() {
		return clienttimeoutwarninseconds;
	}

	public int getClienttimeoutafterwarninseconds() {
		return clienttimeoutafterwarninseconds;
	}

	/**
	 * Splits on commas with no trimming: "VISA,MC" gives ["VISA","MC"], and "VISA, MC" keeps a
	 * leading space in " MC". A null or empty setting returns null, not an empty array.
	 */
	public String[] getAcceptedCardTypes() {
		if (acceptedCardTypes != null && acceptedCardTypes.length() > 0 ) {
			return acceptedCardTypes.split(",");
		} else {
			return null;
		}
	}

    /**
     * Returns the raw comma-separated string, or null when it is null or empty.
     */
    public String getAcceptedCards() {
        if (acceptedCardTypes != null && acceptedCardTypes.length() > 0) {
            return acceptedCardTypes;
        } else {
            return null;
        }
    }

	public boolean isEnclosingZoneEnabled() {
		return enclosingZoneEnabled;
	}

    public void setEnclosingZoneEnabled (boolean enable) { this.enclosingZoneEnabled = enable; }

    public String getProductionServer() {
		return productionServer;
	}

    public void setProductionServer(String server) {
        this.productionServer = server;
    }

    public String getStagingServer() {
		return stagingServer;
	}

    public void setStagingServer(String server) {
        this.stagingServer = server;
    }

    public String getDevelopmentServer() {
		return developmentServer;
	}

    public void setDevelopmentServer(String server) {
        this.developmentServer = server;
    }

	public String getHelpnumber() {
		return helpnumber;
	}

	public String getMinimumVersion() {
		return minimumVersion;
	}

	public String getPlayStoreVersion() {
		return playStoreVersion;
	}

	public int getMinimumSupportedOS() {
		return minimumSupportedOS;
	}

    public boolean isShowParkerCompTime() {
        return showParkerCompTime;
    }

    public void setShowParkerCompTime(boolean pref) {
		showParkerCompTime = pref;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isDrawSpaces() {
        return drawSpaces;
    }

    public void setDrawSpaces(boolean drawSpaces) {
        this.drawSpaces = drawSpaces;
    }

	public boolean isDrawZones() {
		return drawZones;
	}

	public void setDrawZones(boolean drawZones) {
		this.drawZones = drawZones;
	}
    public boolean isInformationalFlowEnabled() { return informationalFlowEnabled; }
	public void setInformationalFlowEnabled(boolean informationalFlowEnabled) { this.informationalFlowEnabled = informationalFlowEnabled; }

    /**
     * Counts phone, email and Facebook login; true only when exactly one is enabled. With the
     * defaults all three are on, giving 3, so the result is false; with only email on the count is
     * 1 and the result is true.
     */
    public boolean isOnlyOneValidLoginMethod() {
        int availableLoginTypes = 0;

        if (isPhoneLoginEnabled()) {
            availableLoginTypes++;
        }
        if (isEmailLoginEnabled()) {
            availableLoginTypes++;
        }
		if (isFbLoginEnabled()) {
			availableLoginTypes++;
		}
        return availableLoginTypes == 1;
    }

    public void setPaypalEnabled(int paypalEnabled) { this.paypalEnabled = paypalEnabled; }
    public int getPaypalEnabled() { return this.paypalEnabled; }

	public boolean isAdvertisingEnabled() {
		return advertisingEnabled;
	}

	public void setAdvertisingEnabled(boolean advertisingEnabled) {
		this.advertisingEnabled = advertisingEnabled;
	}

	public boolean isParkingEnabled() {
		return parkingEnabled;
	}

	public void setParkingEnabled(boolean parkingEnabled) {
		this.parkingEnabled = parkingEnabled;
	}

	public boolean isTransitEnabled() {
		return transitEnabled;
	}

	public void setTransitEnabled(boolean transitEnabled) {
		this.transitEnabled = transitEnabled;
	}

	public String getTransitGtfsDb() {
		return transitGtfsDb;
	}

	public void setTransitGtfsDb(String transitGtfsDb) {
		this.transitGtfsDb = transitGtfsDb;
	}

	public boolean isTransitMethodScanEnabled() {
		return transitMethodScanEnabled;
	}

	public void setTransitMethodScanEnabled(boolean transitMethodScanEnabled) {
		this.transitMethodScanEnabled = transitMethodScanEnabled;
	}

	public boolean isTransitMethodSkipscanEnabled() {
		return transitMethodSkipscanEnabled;
	}

	public void setTransitMethodSkipscanEnabled(boolean transitMethodSkipscanEnabled) {
		this.transitMethodSkipscanEnabled = transitMethodSkipscanEnabled;
	}

	public boolean isTransitMethodDirectionsEnabled() {
		return transitMethodDirectionsEnabled;
	}

	public void setTransitMethodDirectionsEnabled(boolean transitMethodDirectionsEnabled) {
		this.transitMethodDirectionsEnabled = transitMethodDirectionsEnabled;
	}

	public boolean isTransitMethodMapEnabled() {
		return transitMethodMapEnabled;
	}

	public void setTransitMethodMapEnabled(boolean transitMethodMapEnabled) {
		this.transitMethodMapEnabled = transitMethodMapEnabled;
	}

	public String getTransitExternalMapApp() {
		return transitExternalMapApp;
	}

	public void setTransitExternalMapApp(String transitExternalMapApp) {
		this.transitExternalMapApp = transitExternalMapApp;
	}

	/**
	 * Counts the four transit method flags; true only when exactly one is on. With the defaults
	 * all four are on, giving 4, so the result is false; with only scan on the result is true.
	 */
	public boolean isOnlyTransitMethodEnabled() {
		int enabledTransitTypes =
			(isTransitMethodScanEnabled() ? 1 : 0) +
			(isTransitMethodSkipscanEnabled() ? 1 : 0) +
			(isTransitMethodDirectionsEnabled() ? 1 : 0) +
			(isTransitMethodMapEnabled() ? 1 : 0);
		return enabledTransitTypes == 1;
	}


    public String getCountriesStateSelector() {
        return countriesStateSelector;
    }
	public void setCountriesStateSelector(String countriesStateSelector) {
		this.countriesStateSelector = countriesStateSelector;
	}

	public boolean isTransitDelayedSessionEnabled() {
		return transitDelayedSessionEnabled;
	}

	public void setTransitDelayedSessionEnabled(boolean transitDelayedSessionEnabled) {
		this.transitDelayedSessionEnabled = transitDelayedSessionEnabled;
	}

	public boolean isTransitDelayedSessionDefaultValue() {
		return transitDelayedSessionDefaultValue;
	}

	public void setTransitDelayedSessionDefaultValue(boolean transitDelayedSessionDefaultValue) {
		this.transitDelayedSessionDefaultValue = transitDelayedSessionDefaultValue;
	}

	public boolean isTransitSecurityAppUuidEnabled() {
		return transitSecurityAppUuidEnabled;
	}

	public void setTransitSecurityAppUuidEnabled(boolean transitSecurityAppUuidEnabled) {
		this.transitSecurityAppUuidEnabled = transitSecurityAppUuidEnabled;
	}

	public boolean isBluetoothSessionEnabled() {
		return bluetoothSessionEnabled;
	}

	public void setBluetoothSessionEnabled(boolean bluetoothSessionEnabled) {
		this.bluetoothSessionEnabled = bluetoothSessionEnabled;
	}

	public boolean isTransitQrAuthenticationEnabled() {
		return transitQrAuthenticationEnabled;
	}

	public void setTransitQrAuthenticationEnabled(boolean transitQrAuthenticationEnabled) {
		this.transitQrAuthenticationEnabled = transitQrAuthenticationEnabled;
	}

	/**
	 * Returns 0 whenever the build's BuildConfig.IS_REGIONAL is true, whatever value was stored;
	 * otherwise returns the stored value.
	 */
	public int getTransitRoutePlannerEnabled() {
		return BuildConfig.IS_REGIONAL ? 0 : transitRoutePlannerEnabled;
	}

	public void setTransitRoutePlannerEnabled(int transitRoutePlannerEnabled) {
		this.transitRoutePlannerEnabled = transitRoutePlannerEnabled;
	}

	public int getSingleZoneNumber() { return singleZoneNumber; }

	/**
	 * Returns the raw integer despite the is prefix.
	 */
	public int isZipEnabled() { return this.zipEnabled; }
	public void setZipEnabled(int zipEnabled) { this.zipEnabled = zipEnabled; }

	public int getCvvEnabled() { return this.cvvEnabled; }
	public void setCvvEnabled(int cvvEnabled) { this.cvvEnabled = cvvEnabled; }
	public int getSaveCardEnabled() { return this.saveCardEnabled; }
	public void setSaveCardEnabled(int saveCardEnabled) { this.saveCardEnabled = saveCardEnabled; }

	public int getWhitelabelZonecashOnlySignup() { return this.whitelabelZonecashOnlySignup; }
	public void setWhitelabelZonecashOnlySignup(int whitelabelZonecashOnlySignup) { this.whitelabelZonecashOnlySignup = whitelabelZonecashOnlySignup; }

	public int getWhitelabelZonecashOnlyPaymentMethod() { return this.whitelabelZonecashOnlyPaymentMethod; }
	public void setWhitelabelZonecashOnlyPaymentMethod(int whitelabelZonecashOnlyPaymentMethod) { this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod; }

	public int getWhitelabelDisableCardFriendlyName() { return this.whitelabelDisableCardFriendlyName; }
	public void setWhitelabelDisableCardFriendlyName(int whitelabelDisableCardFriendlyName) { this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName; }

	public String getDefaultState() { return this.defaultState; }
	public void setDefaultState(String defaultState) { this.defaultState = defaultState; }
	public int getCardScanEnabled() { return this.cardScanEnabled; }
	public void setCardScanEnabled(int cardScanEnabled) { this.cardScanEnabled = cardScanEnabled; }

	public int getZoneinfowebviewtype() {
		return zoneinfowebviewtype;
	}

	public void setZoneinfowebviewtype(int zoneinfowebviewtype) { this.zoneinfowebviewtype = zoneinfowebviewtype; }

    public void setValidationMerchantListEnabled(int enabled) { this.validationMerchantListEnabled = enabled; }
	public int getValidationMerchantListEnabled() { return validationMerchantListEnabled; }

    public int getZoneInfoButtonShouldLaunchActivity() {
        return this.zoneInfoButtonShouldLaunchActivity;
    }
    public void setZoneInfoButtonShouldLaunchActivity(int value) { this.zoneInfoButtonShouldLaunchActivity = value; }

	/**
	 * Boolean map grouping flag; the no-argument constructor sets it to true through
	 * DEFAULT_MAP_GROUPING_ENABLED.
	 */
	public boolean isMapGroupingEnabled() { return mapGroupingEnabled; }

	public void setMapGroupingEnabled(boolean enabled) { this.mapGroupingEnabled = enabled; }

    public void setHotSpotValidationEnabled(boolean enabled) { this.hotspotvalidationEnabled = enabled; }

    public boolean isHotspotValidationEnabled() { return hotspotvalidationEnabled; }

    public int getHotSpotOperatorKey() { return hotspotoperatorkey; }

    public void setHotSpotOperatorKey(int operatorKey) { this.hotspotoperatorkey = operatorKey; }

	public boolean isLpnHelpOverlayEnabled() {
		return lpnHelpOverlayEnabled;
	}

	public void setLpnHelpOverlayEnabled(boolean enabled) { this.lpnHelpOverlayEnabled = enabled; }

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) { this.currencySymbol = currencySymbol; }

	public int getParkingMapSearchBarEnabled() { return this.parkingMapSearchBarEnabled; }
	public void setParkingMapSearchBarEnabled(int enabled) { this.parkingMapSearchBarEnabled = enabled; }

	public String getWebsocketsUrl() {
		return websocketsUrl;
	}

	public void setWebsocketsUrl(String url) { this.websocketsUrl = url; }

	public int getTransitMapMenuItemEnabled() {
		return transitMapMenuItemEnabled;
	}

	public void setTransitMapMenuItemEnabled(int transitMapMenuItemEnabled) {
		this.transitMapMenuItemEnabled = transitMapMenuItemEnabled;
	}

	/**
	 * Boxes the primitive, so the result is never null.
	 */
	public Boolean getAlwaysPlayReminderSound() { return alwaysPlayReminderSound; }

	/**
	 * Unboxes the argument, so passing null throws NullPointerException.
	 */
	public void setAlwaysPlayReminderSound(Boolean pref) { this.alwaysPlayReminderSound = pref; }

	public void setNotificationSound(String sound) { this.notificationSoundMP3 = sound; }
	public String getNotificationSound() { return this.notificationSoundMP3; }
	public String getDefaultMapCoordinates() { return defaultMapCoordinates; }
	public void setDefaultMapCoordinates(String coords) { this.defaultMapCoordinates = coords; }

	public int getTransitTicketHasMs() {
		return transitTicketHasMs;
	}

	public void setTransitTicketHasMs(int flag) {
		this.transitTicketHasMs = flag;
	}

	public String getTransitRtTrackSubPubnub() {
		return transitRtTrackSubPubnub;
	}

	public void setTransitRtTrackSubPubnub(String url) {
		this.transitRtTrackSubPubnub = url;
	}

	public String getTransitRtTrackPubPubnub() {
		return transitRtTrackPubPubnub;
	}

	public void setTransitRtTrackPubPubnub(String url) {
		this.transitRtTrackPubPubnub = url;
	}

	public void setLocalyticsKey(String key) {
		this.localyticsKey = key;
	}
	public String getLocalyticsKey() { return this.localyticsKey; }

	/**
	 * Returns the splash flag, which the JSON path sets true only for show_splash_always equal to
	 * 1.
	 */
	public boolean showSplashAlways() {
		return showSplashAlways;
	}

	public void setShowSplashAlways(boolean showSplashAlways) {
		this.showSplashAlways = showSplashAlways;
	}
	
	/**
	 * Set only by the JSON constructor; false after the other constructors.
	 */
	public boolean isTransitQRShrink() {
		return transitQRShrink;
	}


    public boolean isSideMenuChangeOperatorEnabled() {
        return sideMenuChangeOperatorEnabled;
    }

	/**
	 * Raw integer flag read from transit_qr_timestamp_as_integer, 0 when absent.
	 */
	public int transitQrTimestampAsInteger() { return this.transitQrTimestampAsInteger; }

	/**
	 * Profile field rules for one settings object: a key is shown when it is in the visible list,
	 * and required only when it is in both lists. Being non-static, each instance is tied to its
	 * enclosing OperatorSettings.
	 */
	public class Profile{
		private ArrayList<String> required;
		private ArrayList<String> visible;
		/**
		 * The text as passed in is kept even when parsing fails, so toString can write it back.
		 */
		public String settingsString;

		/**
		 * Both lists start empty and are filled only from arrays under visible and required. If
		 * either key is missing, its list stays empty.
		 */
		public Profile(String rawProfileSettings) {
			this.settingsString = rawProfileSettings;

			// Lists are created before parsing, so show and requires work even when the text does
			// not parse.
			this.visible = new ArrayList<String>();
			this.required = new ArrayList<String>();

			try {
				// Throws JSONException for an empty or malformed string; the catch below absorbs
				// it.
				JSONObject jsonObj = new JSONObject(rawProfileSettings);
				if(jsonObj.has("visible")) {
					// getJSONArray throws when visible is not an array, which ends parsing early;
					// entries already added stay in place.
					JSONArray visiblePool = jsonObj.getJSONArray("visible");
					for (int i = 0; i < visiblePool.length(); i++) {
						// Each element is stored through toString, so numbers become digit strings
						// and nested objects become JSON text.
						visible.add(visiblePool.get(i).toString());
					}
				}
				if(jsonObj.has("required")) {
					JSONArray requiredPool = jsonObj.getJSONArray("required");
					for (int i = 0; i < requiredPool.length(); i++) {
						required.add(requiredPool.get(i).toString());
					}
				}
			}
			catch(JSONException e){
				PLog.i("exception in creating profile object in OperatorSettings");
				PLog.i(e.getMessage());
			}
		}

		/**
		 * Exact, case-sensitive match against the visible list.
		 */
		public Boolean show(String key){
			return (this.visible.contains(key));
		}
		/**
		 * A key counts as required only if it is also visible. With the default settings,
		 * requires("emailaddress") is true, requires("lastname") is false, and a key listed only
		 * under required returns false.
		 */
		public Boolean requires(String key){
			if(!this.show(key)){
				return false;
			}
			return (this.required.contains(key));
		}
	}
}
