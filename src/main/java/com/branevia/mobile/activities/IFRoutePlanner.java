/*
 * Runs a trip planner screen on a Google map. The user sets a start and an end point by typing, by
 * picking an autocomplete or history entry, by dragging a marker or by long-pressing the map, and
 * then asks for routes at a chosen time. The screen moves through states that stack from EDITOR to
 * SHOW_GANTT to SHOW_ROUTE to BUY_TICKETS. setState opens a layer with animations, purgeState
 * removes the top one, and the bottom bar button's text and action follow currentState. Two
 * PositionWrapper objects each hold one endpoint's marker, text field and position, and report
 * geocoding back here. Live vehicle positions arrive on a PubNub channel and are shown either
 * inside the visible map area or only for the lines of the selected route.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.PolyUtil;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFPlacesAutoCompleteAdapter;
import com.branevia.mobile.adapters.PlacesSearchHistoryAdapter;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.fragments.RouteStepsPagerFragment;
import com.branevia.mobile.fragments.TransitDateTimePickerFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstIndeterminateBar;
import com.branevia.mobile.interfaces.TransitDateTimePickerReceiver;
import com.branevia.mobile.map.utils.RouteDataHandler;
import com.branevia.mobile.map.utils.TouchableWrapper;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.models.GMRouteAPIResponse;
import com.branevia.mobile.models.GoogleAutocompleteResult;
import com.branevia.mobile.transit.fragments.IFSelectFareFragment;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.transit.models.TrackingMessage;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.PositionWrapper;
import com.branevia.mobile.transit.utils.RouteTimeSettings;
import com.branevia.mobile.transit.utils.TimeMode;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.GanttLabelView;
import com.branevia.mobile.views.GanttView;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the map fragment callback, as the geocoding and form callback for both PositionWrapper
 * instances and as the receiver for the date-time picker. All of these components therefore call
 * straight back into the state held in this activity.
 */
public class IFRoutePlanner extends IFActivity implements IFActivity.Navigation, InfoFirstMapFragment.InfoFirstMapCallback, PositionWrapper.CallBack, TransitDateTimePickerReceiver {

    public static final String TAG = "IFRoutePlanner";
    /**
     * Request code passed to the Play Services error dialog. onActivityResult uses it to tell that
     * result apart, and on it checks availability again and runs init.
     */
    private static final int REQUEST_INSTALL_PLAYSERVICES = 121;
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

    /**
     * The delay in milliseconds before sending the request to focus on a
     * specific item.
     */
    private static final int ACCESSIBILITY_FOCUS_DELAY_MILLIS = 500;

    protected final long MILLIS_TO_WAIT = 1000;

    private EditText fromField, toField;
    private ImageView clearFrom, clearTo, switcher;
    private RelativeLayout currentLocationListItem, autoCompleteResultView;
    private RelativeLayout routePlanner, mapContainer, controls;
    private ImageButton fromButton, toButton;
    private Button timePickerButton;
    private InfoFirstIndeterminateBar fetchingBar;
    private ListView autoCompleteResultList, searchHistoryList;
    private RelativeLayout ticketManagerButton;
    private ImageButton currentLocationButton;

    private List<GoogleAutocompleteResult.GooglePredictionResult> placesSearchHistory = new ArrayList<>();
    private List<GoogleAutocompleteResult.GooglePredictionResult> historyMatches = new ArrayList<>();

    private IFPlacesAutoCompleteAdapter autoCompleteAdapter;
    private PlacesSearchHistoryAdapter searchHistoryAdapter;

    private Gson gson;
    Handler autoCompleteHandler;
    Runnable autoCompleteRunnable;
    private Button bottomBarButton;
    private RelativeLayout ganttContainer;
    private Marker fromMarker;
    private Marker toMarker;
    private PositionWrapper fromWrap;
    private PositionWrapper toWrap;
    private OperatorSettings operatorSettings;
    private Handler mapHandler;
    private GoogleMap map;
    private InfoFirstMapFragment mapFragment;
    private IFSelectFareFragment selectFareFragment;
    private Polyline fromToLine;
    private GMRoute[] currentRoutes;
    private TransitDateTimePickerFragment dtf;
    private RouteTimeSettings timeSettings;

    /**
     * Tells which endpoint map actions edit. Long-press, drag end and geocoding write to the FROM
     * or TO wrapper, and NONE leaves both markers fixed.
     */
    private DirectionMode currentMode;
    /**
     * Screen layer whose order is given by its numeric value. It decides what the bottom bar
     * button does and which views stay visible to accessibility services.
     */
    private State currentState;

    private boolean hasPlayServices;

    /**
     * Padding in pixels used when zooming to bounds. Before each zoom it is recomputed as
     * zoomPadScale times the map width, so a 1080 px wide map gives 324.
     */
    private int zoomPad = 350;

    private float zoomPadScale = 0.3f;

    /**
     * Line names taken from the transit steps of the rendered route. A vehicle marker is shown
     * while a route is picked only if its route id is one of these names.
     */
    private List<String> pickedRouteIDs = new ArrayList<>();
    private boolean pickedRouteShowing = false;

    /**
     * Turned off while moveMapSilent moves the camera, so the camera listeners do not treat a
     * programmatic move as a user gesture.
     */
    private boolean trackCamera = true;

    private MarkerManager.Collection vehicleMarkerCollection;
    private MarkerManager.Collection routeMarkerCollection;
    private boolean mapInitialized = false;

    /**
     * Set only when a camera move in EDITOR starts from a user gesture. It lets the idle listener
     * store the zoom the user chose.
     */
    private boolean userMovingMap = false;

    /**
     * Zoom that moveMapSilent reuses, so switching between endpoints keeps the user's last gesture
     * zoom instead of resetting it.
     */
    private float lastZoom = 13;

    private GMRoute selectedRoute;

    /**
     * Finger y position saved on ACTION_DOWN. Each ACTION_MOVE measures its offset from this
     * value.
     */
    private float moveY = 0;

    /**
     * Tracked vehicles keyed by vehicle id. The first message for an id adds a marker, and later
     * messages move that same marker.
     */
    private HashMap<String, TrackingMessage.TrackedVehicle> vehicles = new HashMap<>();

    /**
     * Sets up the map one time only: camera, both endpoint markers and their wrappers, listeners
     * and marker collections. It is posted by both onMapLoaded and onLocationServiceConnected, and
     * the mapInitialized flag stops a second pass.
     */
    Runnable mapInitializer = new Runnable() {
        @Override
        public void run() {
            if (mapInitialized) return;

            // The map may not be ready yet. With Play Services present the runnable posts itself
            // again every second until a map exists.
            if (map == null) {

                if (hasPlayServices) {
                    if (!mapInitialized)
                        mapHandler.postDelayed(mapInitializer, 1000);
                }
                return;
            }
            mapInitialized = true;
            // Starts at the current location at zoom 15. lastZoom then picks up that value for
            // later silent moves.
            CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(mapFragment.getCurrentLocation(), 15);
            map.moveCamera(camUpdate);

            lastZoom = map.getCameraPosition().zoom;

            // Both markers are created at the camera target. The TO side has no position yet, and
            // setMode later decides which markers are visible.
            fromMarker = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_start)));
            toMarker = map.addMarker(new MarkerOptions().draggable(true).position(map.getCameraPosition().target).icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_end_dark)));
            fromWrap = new PositionWrapper(IFRoutePlanner.this, fromMarker, fromField, clearFrom, IFRoutePlanner.this);
            toWrap = new PositionWrapper(IFRoutePlanner.this, toMarker, toField, clearTo, IFRoutePlanner.this);

            // Only gesture moves in EDITOR count as user moves. Moves from animations or code set
            // the flag back to false.
            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    if (currentState == State.EDITOR && trackCamera)
                        userMovingMap = i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
                }
            });

            // When a user gesture ends, its zoom is saved as lastZoom. The flag is then cleared so
            // that the next programmatic move is not counted.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (currentState == State.EDITOR && trackCamera) {
                        if (userMovingMap)
                            lastZoom = map.getCameraPosition().zoom;

                        userMovingMap = false;
                    }
                }
            });
            // Dragging a marker selects its side without moving the camera and hides the straight
            // from-to line. The drop position is then geocoded for that side.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    if (marker.equals(fromMarker)) {
                        setMode(DirectionMode.FROM, false);
                    } else if (marker.equals(toMarker)) {
                        setMode(DirectionMode.TO, false);
                    }

                    removeSourceDestinationPoly();
                    marker.setVisible(true);
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    // no op
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // Other markers can be draggable too, so only the two endpoint markers trigger
                    // geocoding.
                    if (marker.equals(fromMarker) || marker.equals(toMarker)) {
                        startGeocoding(marker.getPosition());
                    }
                }
            });
            // Long-press works only in EDITOR with a mode set. It picks the empty side: with both
            // empty or only TO set it edits FROM, with only FROM set it edits TO. With both set
            // the current side is replaced.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (currentState == State.EDITOR && currentMode != DirectionMode.NONE) {
                        if (fromWrap.getPosition() == null && toWrap.getPosition() == null) {
                            setMode(DirectionMode.FROM, false);
                        } else if (fromWrap.getPosition() != null && toWrap.getPosition() == null) {
                            setMode(DirectionMode.TO, false);
                        } else if (fromWrap.getPosition() == null && toWrap.getPosition() != null) {
                            setMode(DirectionMode.FROM, false);
                        }

                        startGeocoding(latLng);
                    }

                }
            });
            // The view is inflated once and reused for every marker. Returning null from
            // getInfoWindow keeps the default frame and puts getInfoContents inside it.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                View view = getLayoutInflater().inflate(R.layout.map_info_window, null);
                TextView number;
                TextView route;

                {
                    number = (TextView) view.findViewById(R.id.number);
                    route = (TextView) view.findViewById(R.id.route);
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Markers without a title get null, which leaves the map's default info
                    // contents in place.
                    if (!TextUtils.isEmpty(marker.getTitle())) {
                        number.setText(marker.getTitle());
                        route.setText(marker.getSnippet());
                        return view;
                    } else {
                        return null;
                    }
                }
            });

            mapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
                @Override
                public void onTouch() {
                    // no op
                }

                @Override
                public void onLongTouch() {
                    // no op
                }

                @Override
                public void onRelease() { // no op
                }
            });

            // Route detail markers and vehicle markers sit in separate collections, so clearing
            // the route markers leaves vehicle markers in place.
            routeMarkerCollection = new MarkerManager(map).newCollection("routeDetails");
            vehicleMarkerCollection = new MarkerManager(map).newCollection("vehicleDetails");
            // The start is set to the current location and its address is fetched. Mode TO then
            // puts focus on the destination field for the user to fill in next.
            toWrap.setPosition(null);
            fromWrap.setPosition(map.getCameraPosition().target);
            fromWrap.fetchAddress();
            setMode(DirectionMode.TO, false);

        }
    };


    /**
     * Without Play Services the method returns before init, so the views, map and PubNub set up
     * there stay null. Methods that touch them check hasPlayServices or mapInitialized first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_route_planner);
        initUI(STYLE_BACK, StringUtil.getString(R.string.info_first_map_activity_title), StringUtil.getString(R.string.info_first_get_routes), true, this);
        setAppearance(isLandingPage() ? "defaultAnimation" : "slideAnimation");
        operatorSettings = IFToolBox.getOperatorSettings(this);
        mapHandler = new Handler();
        gson = new Gson();

        currentState = State.DEFAULT;

        currentMode = DirectionMode.NONE;

        // The menu holder is only set when this screen is the landing page.
        if (isLandingPage() && menu != null)
            menu.setHolder(this);

        // The result is kept in a field because refreshTicketManagerButton, onMapLoaded and
        // onLocationServiceConnected all read it.
        hasPlayServices = hasPlayServices();

        if (!hasPlayServices)
            return;

        init();
    }

    /**
     * Shows the no-Play-Services banner and disables the bottom bar button when the check fails.
     * If the error can be resolved by the user, an underlined link opens the resolution dialog
     * under REQUEST_INSTALL_PLAYSERVICES. Any exception counts as unavailable.
     */
    private boolean hasPlayServices() {
        try {
            View noPlayServices = findViewById(R.id.noPlayService);

            final int status = googleApiAvailability.isGooglePlayServicesAvailable(this);

            if (status != ConnectionResult.SUCCESS) {
                noPlayServices.setVisibility(View.VISIBLE);
                disableBottomBarButton();
                final TextView playserviceFix = (TextView) noPlayServices.findViewById(R.id.playserviceFix);

                if (googleApiAvailability.isUserResolvableError(status)) {
                    playserviceFix.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    playserviceFix.setVisibility(View.VISIBLE);
                    playserviceFix.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                googleApiAvailability.showErrorDialogFragment(IFRoutePlanner.this, status, REQUEST_INSTALL_PLAYSERVICES);
                            } catch (Exception e) {
                                PLog.e(TAG, "Error caught in makeGooglePlayServicesAvailable :: " + e.getMessage());
                            }
                        }
                    });
                } else {
                    playserviceFix.setVisibility(View.GONE);
                }
                return false;
            } else {
                noPlayServices.setVisibility(View.GONE);
                return true;
            }

        } catch (Exception e) {
            // Any failure, including a missing banner view, is treated as Play Services being
            // unavailable.
            return false;
        }
    }


    /**
     * Looks up all views, wires their listeners and adapters, and requests the map asynchronously.
     * initPubNub runs first and needs operatorSettings, which onCreate sets before calling this
     * method.
     */
    private void init() {
        initPubNub();

        // Routes default to leaving now, timestamped at the current time in milliseconds.
        timeSettings = new RouteTimeSettings(TimeMode.LEAVE_NOW, Calendar.getInstance().getTimeInMillis());
        bottomBarButton = getBottomBarButton();
        fromButton = (ImageButton) findViewById(R.id.from_indicator);
        toButton = (ImageButton) findViewById(R.id.to_indicator);

        fromField = (EditText) findViewById(R.id.fromField);
        toField = (EditText) findViewById(R.id.toField);
        clearFrom = (ImageView) findViewById(R.id.clearFrom);
        clearTo = (ImageView) findViewById(R.id.clearTo);
        switcher = (ImageView) findViewById(R.id.switcher);
        routePlanner = (RelativeLayout) findViewById(R.id.routePlanner);
        mapContainer = (RelativeLayout) findViewById(R.id.mapContainer);
        controls = (RelativeLayout) findViewById(R.id.controls);

        timePickerButton = (Button) findViewById(R.id.timePickerButton);
        fetchingBar = (InfoFirstIndeterminateBar) findViewById(R.id.autoCompleteFetcher);
        autoCompleteResultView = (RelativeLayout) findViewById(R.id.autoCompleteResultsView);
        autoCompleteResultList = (ListView) findViewById(R.id.autoCompleteResultList);
        searchHistoryList = (ListView) findViewById(R.id.searchHistoryList);
        currentLocationButton = (ImageButton) findViewById(R.id.currentLocationButton);

        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapInitialized)
                    mapFragment.moveCameraToCurrentLocation();
            }
        });

        currentLocationListItem = (RelativeLayout) findViewById(R.id.currentLocationListItem);

        currentLocationListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapInitialized)
                    mapFragment.moveCameraToCurrentLocation();
            }
        });

        ticketManagerButton = (RelativeLayout) findViewById(R.id.ticketManagerWidget);

        ticketManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTicketManagerActivity();
            }
        });

        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromField.requestFocus();
            }
        });

        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toField.requestFocus();
            }
        });

        // The colors start with TO active, which matches the TO mode that mapInitializer sets once
        // the map is ready.
        fromButton.setBackgroundColor(ContextCompat.getColor(this, R.color.if_map_dir_mode_from_inactive));
        toButton.setBackgroundColor(ContextCompat.getColor(this, R.color.if_map_dir_mode_to_active));

        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipAddresses();
            }
        });

        // Clears the start point. Address resolution on the wrapper is off while the text and
        // position are reset and is turned back on afterwards. Then the line is hidden and the
        // route button is checked again, which disables it because one side is now empty.
        clearFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromWrap == null) return;

                fromWrap.setResolveAddress(false);
                fromWrap.getEditText().setText("");
                fromWrap.setPosition(null);
                fromWrap.setResolveAddress(true);
                removeSourceDestinationPoly();
                checkAndEnableGetRoute();
            }
        });

        clearTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toWrap == null) return;

                toWrap.setResolveAddress(false);
                toWrap.getEditText().setText("");
                toWrap.setPosition(null);
                toWrap.setResolveAddress(true);
                removeSourceDestinationPoly();
                checkAndEnableGetRoute();
            }
        });

        // A field gaining focus switches the edit side and moves the camera to that side's
        // position if it has one. The cursor is then placed at the end of the text.
        fromField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setMode(DirectionMode.FROM, true);
                    fromField.setSelection(fromField.getText().length());
                }
            }
        });

        toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setMode(DirectionMode.TO, true);
                    toField.setSelection(toField.getText().length());
                }
            }
        });

        // Opens the date-time picker fragment over dateTimeHolder. A second tap while it is
        // attached is ignored.
        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dtf != null && dtf.isAdded()) return;
                pulseLine();
                // Map gestures stay off while the picker is shown. dateTimeSettingsReceived and
                // dateTimePickerCanceled turn them back on.
                if (map != null)
                    map.getUiSettings().setAllGesturesEnabled(false);
                dtf = new TransitDateTimePickerFragment();
                dtf.setReceiver(IFRoutePlanner.this);

                // The current settings go to the picker so it opens on the mode and time already
                // chosen.
                if (timeSettings != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("timeSettings", timeSettings);
                    dtf.setArguments(args);
                }

                if (!isFinishing()) {
                    // Hides the main components from accessibility services while the picker is
                    // open. Both picker callbacks set this back to AUTO.
                    findViewById(R.id.components).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    getFragmentManager().beginTransaction().replace(R.id.dateTimeHolder, dtf).addToBackStack("dateTimePicker").commit();
                }
            }
        });

        autoCompleteAdapter = new IFPlacesAutoCompleteAdapter(this, R.layout.places_list_item);
        searchHistoryAdapter = new PlacesSearchHistoryAdapter(this, R.layout.search_history_item, historyMatches);

        autoCompleteResultList.setOnItemClickListener(autoCompleteClickListener);
        autoCompleteResultList.setAdapter(autoCompleteAdapter);
        autoCompleteResultList.setDivider(ContextCompat.getDrawable(this, R.drawable.places_list_divider));

        // The saved history is loaded before the adapter is attached, so matches can be drawn from
        // it as soon as the user types.
        loadSearchHistory();
        searchHistoryList.setAdapter(searchHistoryAdapter);
        searchHistoryList.setDivider(null);
        searchHistoryList.setDividerHeight(0);
        searchHistoryList.setOnItemClickListener(historyClickListener);
        ganttContainer = (RelativeLayout) findViewById(R.id.ganttContainer);
        GanttView ganttView = (GanttView) ganttContainer.findViewById(R.id.ganttCanvas);
        ganttView.setCallBack(callbackGanttView);
        // The fragment reports back through onMapLoaded and onLocationServiceConnected, which
        // start mapInitializer.
        mapFragment = new InfoFirstMapFragment();
        mapFragment.requestMapAsync(this);

        findViewById(R.id.drag_indicator).setOnTouchListener(barDragListener);
        findViewById(R.id.drag_indicator_box).setOnTouchListener(barDragListener);

        if (!isFinishing())
            getFragmentManager().beginTransaction().replace(R.id.mapFragment, mapFragment).addToBackStack("mapView").commit();
    }

    /**
     * Drags the map and the fragment panel together by the finger offset from ACTION_DOWN. The
     * map's translation is kept between (controls height minus map height) and the controls' y.
     * The panel's translation is kept between 0 and half the map height minus 50; a 1200 px map
     * gives a limit of 550.
     */
    private View.OnTouchListener barDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RelativeLayout frags = (RelativeLayout) findViewById(R.id.fragments_container);
            RelativeLayout cont = (RelativeLayout) findViewById(R.id.controls);
            float oldY = mapContainer.getTranslationY();
            float fragOldY = frags.getTranslationY();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    moveY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newY = event.getY();

                    float relY = newY - moveY;

                    mapContainer.setTranslationY(oldY + relY);
                    frags.setTranslationY(fragOldY + relY);
                    if (mapContainer.getTranslationY() > cont.getY()) {

                        mapContainer.setTranslationY(cont.getY());
                    } else if (mapContainer.getTranslationY() < (cont.getMeasuredHeight() - (mapContainer.getMeasuredHeight()))) {

                        mapContainer.setTranslationY((float) (cont.getMeasuredHeight() - (mapContainer.getMeasuredHeight())));
                    }
                    // The map height is halved with integer division before the 50 is subtracted,
                    // so a height of 1201 also gives 550.
                    float maxPanelTranslation = (mapContainer.getMeasuredHeight() / 2) - 50;
                    if (frags.getTranslationY() > maxPanelTranslation) {
                        frags.setTranslationY(maxPanelTranslation);
                    } else if (frags.getTranslationY() < 0) {
                        frags.setTranslationY(0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the zoom padding is recomputed from the current map width for the
                    // next zoom to bounds.
                    zoomPad = (int) ((float) mapContainer.getMeasuredWidth() * (zoomPadScale));
                    break;
                default:
                    // Other actions are not consumed, so they pass on to other handlers.
                    return false;

            }
            return true;
        }
    };

    private void goToTicketManagerActivity() {
        startActivity(new Intent(this, IFTransitTicketManagerActivity.class));
    }

    /**
     * ticketManagerButton is only looked up in init, which does not run without Play Services, so
     * the method returns early then.
     */
    public void refreshTicketManagerButton() {
        if (!hasPlayServices) return;

        // A session key shows the button with its inactive-session count as a badge, and a count
        // of zero hides the badge. Without a session key the button is hidden.
        if (ApplicationSettings.getSessionKey(this) != null) {
            TextView ticketCount = (TextView) ticketManagerButton.findViewById(R.id.newTicketBadge);

            int badgeCount = Parker.getInactiveSessionCount();

            if (badgeCount > 0) {
                ticketCount.setVisibility(View.VISIBLE);
                ticketCount.setText(Integer.toString(badgeCount));
            } else {
                ticketCount.setVisibility(View.GONE);
            }

            // The button shows only in DEFAULT and EDITOR. It is hidden while the gantt, route or
            // fare layers are open.
            if (currentState != State.DEFAULT && currentState != State.EDITOR)
                ticketManagerButton.setVisibility(View.GONE);
            else
                ticketManagerButton.setVisibility(View.VISIBLE);
        } else {
            ticketManagerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the two endpoints through PositionWrapper.swap and animates the two field rows trading
     * places.
     */
    private void flipAddresses() {
        if (fromWrap == null || toWrap == null) return;

        fromWrap.swap(toWrap);

        // setMode hid the other side's marker while it had no position. After the swap that side
        // may now have one, so its marker is shown again.
        if (currentMode == DirectionMode.FROM) {
            if (!toWrap.getMarker().isVisible() && toWrap.getPosition() != null)
                toWrap.getMarker().setVisible(true);
        } else if (currentMode == DirectionMode.TO) {
            if (!fromWrap.getMarker().isVisible() && fromWrap.getPosition() != null)
                fromWrap.getMarker().setVisible(true);
        }

        // With one side empty after the swap there is nothing to join, so the line is hidden.
        if (fromWrap.getPosition() == null || toWrap.getPosition() == null)
            removeSourceDestinationPoly();

        performViewSwapAnimation(findViewById(R.id.fromContainer), findViewById(R.id.toContainer));
    }

    /**
     * Each row slides by the vertical distance to the other's screen position. For rows at y 200
     * and 320, the first moves down 120 and the second up 120 over 200 ms.
     */
    private void performViewSwapAnimation(View from, View to) {
        int[] fromCoors = new int[2];
        int[] toCoors = new int[2];

        from.getLocationOnScreen(fromCoors);
        to.getLocationOnScreen(toCoors);

        TranslateAnimation fromAnim = new TranslateAnimation(0, 0, 0, toCoors[1] - fromCoors[1]);
        TranslateAnimation toAnim = new TranslateAnimation(0, 0, 0, fromCoors[1] - toCoors[1]);

        fromAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        toAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        fromAnim.setDuration(200);
        toAnim.setDuration(200);
        // fillAfter false makes the rows snap back when done. Their contents were already swapped,
        // so the end result looks like the rows traded places.
        fromAnim.setFillAfter(false);
        toAnim.setFillAfter(false);
        final RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        // The switcher icon keeps its 180 degree end pose. Each later flip rotates it again from 0
        // to 180.
        rotate.setFillAfter(true);

        from.startAnimation(fromAnim);
        to.startAnimation(toAnim);

        switcher.startAnimation(rotate);
    }

    /**
     * Switches which endpoint is edited and sets the matching marker visibility, line and
     * draggability. It returns early before mapInitialized because the markers and wrappers are
     * created only in mapInitializer.
     */
    private void setMode(DirectionMode mode, boolean moveMap) {
        if (!mapInitialized) return;

        switch (mode) {
            case FROM:
                currentMode = DirectionMode.FROM;
                currentState = State.EDITOR;

                // The opposite marker is only visible when it has a position. The from-to line is
                // drawn only when both ends exist.
                if (toWrap.getPosition() == null) {
                    toMarker.setVisible(false);
                    removeSourceDestinationPoly();
                } else {
                    toMarker.setVisible(true);
                    drawSourceDestinationPoly();
                }

                if (moveMap)
                    moveMapSilent(fromWrap.getPosition());

                fromMarker.setDraggable(true);
                toMarker.setDraggable(true);
                fromWrap.getEditText().requestFocus();
                fromWrap.getEditText().setSelection(fromWrap.getEditText().getText().length());

                break;
            case TO:
                currentMode = DirectionMode.TO;
                currentState = State.EDITOR;

                if (fromWrap.getPosition() == null) {
                    fromMarker.setVisible(false);
                    removeSourceDestinationPoly();
                } else {
                    fromMarker.setVisible(true);
                    drawSourceDestinationPoly();
                }

                if (moveMap)
                    moveMapSilent(toWrap.getPosition());

                fromMarker.setDraggable(true);
                toMarker.setDraggable(true);
                toWrap.getEditText().requestFocus();
                toWrap.getEditText().setSelection(toWrap.getEditText().getText().length());

                break;
            // NONE is used when the gantt or route layers are open. Each marker shows if its side
            // has a position, neither can be dragged, and the state is left unchanged.
            default:
                currentMode = DirectionMode.NONE;
                fromMarker.setVisible(fromWrap.getPosition() != null);
                toMarker.setVisible(toWrap.getPosition() != null);
                fromMarker.setDraggable(false);
                toMarker.setDraggable(false);

                if (fromWrap.getPosition() == null || toWrap.getPosition() == null) {
                    removeSourceDestinationPoly();
                } else {
                    drawSourceDestinationPoly();
                }
                break;
        }

        // FROM and TO move the state to EDITOR, so the ticket button's visibility is checked
        // again.
        refreshTicketManagerButton();
    }


    /**
     * A single polyline joins the two endpoints. It is created on first use and afterwards only
     * shown again and given new points, so repeated calls do not stack lines. It returns early
     * unless both ends are set.
     */
    private void drawSourceDestinationPoly() {
        if (fromWrap.getPosition() == null || toWrap.getPosition() == null)
            return;

        PolylineOptions backgroundRoute = new PolylineOptions().color(Color.argb(255, 20, 20, 20));

        backgroundRoute.add(fromWrap.getPosition());
        backgroundRoute.add(toWrap.getPosition());
        backgroundRoute.width(5);

        if (fromToLine == null) {
            fromToLine = map.addPolyline(backgroundRoute);
        }

        fromToLine.setVisible(true);
        fromToLine.setPoints(backgroundRoute.getPoints());
    }

    /**
     * Only hides the line, so a later draw reuses the same polyline.
     */
    private void removeSourceDestinationPoly() {
        if (fromToLine != null && fromToLine.isVisible())
            fromToLine.setVisible(false);
    }

    /**
     * Moves the camera straight to the position at lastZoom, without animation, and stops any
     * running camera animation first. Null map or null position does nothing.
     */
    private void moveMapSilent(LatLng newPosition) {

        if (map == null || newPosition == null) {
            return;
        }

        trackCamera = false;

        // stop any ongoing camera animation
        map.stopAnimation();

        CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, lastZoom);
        map.moveCamera(camUpdate);

        trackCamera = true;
    }

    /**
     * Hides the from-to line and renders the route. pickedRouteShowing is set only after
     * renderRoute, so the first render has no old lines to clear.
     */
    private void routeSelected(GMRoute route) {
        removeSourceDestinationPoly();
        selectedRoute = route;
        renderRoute(route);
        pickedRouteShowing = true;
    }

    /**
     * Draws a chosen route: zooms to its bounds, adds one polyline per step, adds a label marker
     * per transit step and collects that step's line name. It then filters vehicles to those
     * lines. The old route markers and picked ids are cleared first.
     */
    private void renderRoute(GMRoute route) {
        pickedRouteIDs.clear();
        routeMarkerCollection.clear();

        // Removes the previous route's step lines when a route was already showing, for example
        // when paging between routes.
        if (pickedRouteShowing) {
            clearSelectedLine();
        }

        ArrayList<LatLng> boundPoints = new ArrayList<LatLng>();

        // Bounds come as strings and are parsed with Double.valueOf. A value that does not parse
        // throws NumberFormatException here.
        LatLng ne = new LatLng(Double.valueOf(route.getBounds().getNorthEast().getLat()), Double.valueOf(route.getBounds().getNorthEast().getLng()));
        LatLng sw = new LatLng(Double.valueOf(route.getBounds().getSouthWest().getLat()), Double.valueOf(route.getBounds().getSouthWest().getLng()));

        boundPoints.add(ne);
        boundPoints.add(sw);
        // Padding is 30% of the map width, so a 1080 px wide map zooms with 324 px of padding.
        zoomPad = (int) ((float) mapContainer.getMeasuredWidth() * (zoomPadScale));

        mapFragment.zoomToMarkerBounds(boundPoints, zoomPad);


        GMRoute.Leg[] legs = route.getLegs();
        for (GMRoute.Leg leg : legs) {
            GMRoute.Step[] steps = leg.getSteps();

            for (GMRoute.Step step : steps) {
                List<LatLng> points = PolyUtil.decode(step.getPolyline().getPoints());

                int color = ContextCompat.getColor(this, R.color.selected_route_color);

                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.color(color);

                // Walking steps, and steps with no travel mode, are drawn thin at width 5 in the
                // error color. Transit steps are drawn at width 10 in the line's own color when it
                // has one, parsed by Color.parseColor from a string such as "#1A73E8". Otherwise
                // they use the default selected color.
                if (step.getTravelMode() == null || step.getTravelMode().equals("WALKING")) {
                    lineOptions.color(ContextCompat.getColor(this, R.color.info_first_error));
                    lineOptions.width(5);
                } else {
                    if (step.getTransitDetails() != null && step.getTransitDetails().getLine().getColor() != null)
                        color = Color.parseColor(step.getTransitDetails().getLine().getColor());

                    lineOptions.color(color);
                    lineOptions.width(10);
                }

                lineOptions.addAll(points);

                Polyline line = map.addPolyline(lineOptions);

                // Each line is kept in the fragment's segment list so clearSelectedLine can remove
                // it later.
                mapFragment.getSelectedRouteSegments().add(line);

                // Transit steps get a label marker at the median point of the step's decoded
                // polyline, drawn from a bitmap made out of the transit details.
                if (step.getTransitDetails() != null) {
                    LatLng position = new LatLng(Double.valueOf(step.getStartLocation().getLat()), Double.valueOf(step.getStartLocation().getLng()));
                    MarkerOptions markerOptions = new MarkerOptions().position(position).visible(false).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.transit_transfer));

                    // Transit Markers
                    List<LatLng> listLatLng = PolyUtil.decode(step.getPolyline().getPoints());

                    LatLng point = mapFragment.getMedianPointForPolyline(listLatLng);

                    Bitmap bmp = mapFragment.createBitmapForRouteDetail(step.getTransitDetails(), this);
                    markerOptions = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(bmp));

                    routeMarkerCollection.addMarker(markerOptions);
                    // The short line name is preferred and the full name is used when the short
                    // one is null. An empty result is not added to the picked ids.
                    String vehicleLineName = step.getTransitDetails().getLine().getShortName();

                    if (vehicleLineName == null) {
                        vehicleLineName = step.getTransitDetails().getLine().getName();
                    }

                    if (!TextUtils.isEmpty(vehicleLineName))
                        pickedRouteIDs.add(vehicleLineName);
                }
            }
        }

        // With the ids collected, only vehicles on these lines stay visible.
        filterVehiclesForRoute();
    }

    /**
     * Removes both the segment lines and their strokes from the map, then empties both lists so
     * nothing is removed twice.
     */
    private void clearSelectedLine() {
        for (Polyline line : mapFragment.getSelectedRouteSegments()) {
            line.remove();
        }

        for (Polyline line : mapFragment.getSegmentStrokes()) {
            line.remove();
        }

        mapFragment.getSelectedRouteSegments().clear();
        mapFragment.getSegmentStrokes().clear();
    }


    /**
     * Writes the position to the wrapper of the current side and starts its address lookup. In
     * NONE mode neither wrapper changes, but the line and button are still refreshed.
     */
    private void startGeocoding(LatLng position) {
        if (currentMode == DirectionMode.TO) {
            toWrap.setPosition(position);
            toWrap.fetchAddress();
        } else if (currentMode == DirectionMode.FROM) {
            fromWrap.setPosition(position);
            fromWrap.fetchAddress();
        }

        drawSourceDestinationPoly();
        checkAndEnableGetRoute();
    }

    /**
     * Cancels the lookup only for the current side. NONE cancels nothing.
     */
    private void cancelGeocodingIfAny() {
        if (currentMode == DirectionMode.TO) {
            toWrap.cancelGeocoding();
        } else if (currentMode == DirectionMode.FROM) {
            fromWrap.cancelGeocoding();
        }
    }

    // Geocoder
    @Override
    public void onStartedGeocoding() {
        // The switcher and route button stay disabled while a lookup runs. resetFormFields turns
        // them back on when it completes.
        fetchingBar.start();
        switcher.setEnabled(false);
        disableBottomBarButton();
    }

    /**
     * On success with a position it closes an open autocomplete panel, recenters on the edited
     * side and redraws the line. A lookup without a position shows a warning and a failed lookup
     * shows an error. Every path ends in resetFormFields.
     */
    @Override
    public void onCompletedGeocoding(boolean success, boolean hasPosition) {
        if (success) {
            if (hasPosition) {
                // The camera only recenters when the autocomplete panel was open. A drag or
                // long-press has already put the camera where the user is looking.
                if (autoCompleteResultView.getVisibility() == View.VISIBLE) {
                    autoCompleteResultView.setVisibility(View.GONE);
                    moveMapSilent((currentMode == DirectionMode.FROM) ? fromWrap.getPosition() : toWrap.getPosition());
                    drawSourceDestinationPoly();
                }
            } else {
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_geocode_error_toast), PToaster.ToastType.WARNING);
            }
        } else {
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
        }
        resetFormFields();
    }

    // User Input callbacks
    @Override
    public void resetFormFields() {
        fetchingBar.dismiss();
        switcher.setEnabled(true);
        checkAndEnableGetRoute();
        fromWrap.getEditText().setHint(StringUtil.getString(R.string.info_first_search_start_hint));
        toWrap.getEditText().setHint(StringUtil.getString(R.string.info_first_search_destination_hint));
    }

    @Override
    public void onFormFieldEmpty() {
        autoCompleteResultView.setVisibility(View.GONE);
    }

    /**
     * Each keystroke shows the panel and cancels the pending autocomplete query before posting a
     * new one in 500 ms. Typing "Ma" and then "Mai" within that time runs only one query, for
     * "Mai". History matches update at once on every keystroke.
     */
    @Override
    public void onFormFieldEntry(final CharSequence sequence) {
        autoCompleteResultView.setVisibility(View.VISIBLE);

        if (autoCompleteHandler == null) autoCompleteHandler = new Handler();

        autoCompleteHandler.removeCallbacks(autoCompleteRunnable);

        autoCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                autoCompleteAdapter.getFilter().filter(sequence);
            }
        };

        autoCompleteHandler.postDelayed(autoCompleteRunnable, 500);

        getHistoryMatches(sequence);
    }

    /**
     * Geocodes the typed text directly when the user finishes a field. Any mode other than FROM,
     * including NONE, goes to the TO side.
     */
    @Override
    public void onFormFieldDone(String address) {
        if (autoCompleteResultView.getVisibility() == View.VISIBLE) {
            autoCompleteResultView.setVisibility(View.GONE);
        }

        if (currentMode == DirectionMode.FROM) {
            fromWrap.forceGeocode(address);
        } else {
            toWrap.forceGeocode(address);
        }
    }

    /**
     * The result list can change between drawing and the click, so the index is checked against
     * its current size first.
     */
    private AdapterView.OnItemClickListener autoCompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
            if (i < autoCompleteAdapter.getResultList().size()) {
                GoogleAutocompleteResult.GooglePredictionResult result = autoCompleteAdapter.getResultList().get(i);
                Log.d(TAG, "Result: " + result);
                listItemClick(result);
            } else {
                Log.i(TAG, "Index " + i + " out of bounds");
            }
        }
    };

    /**
     * Reads from historyMatches, the list the history adapter displays.
     */
    private AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
            if (i < searchHistoryAdapter.getHistory().size()) {

                GoogleAutocompleteResult.GooglePredictionResult result = historyMatches.get(i);
                listItemClick(result);

            } else {
                Log.d(TAG, "Index " + i + " out of bounds");
            }
        }
    };

    /**
     * Loads the JSON history array saved in settings into placesSearchHistory. If it cannot be
     * parsed, the saved value is cleared and the list stays as it was.
     */
    private void loadSearchHistory() {
        String json = ApplicationSettings.getInfoFirstSearchHistory(this);
        if (json != null) {
            try {
                placesSearchHistory = new ArrayList<GoogleAutocompleteResult.GooglePredictionResult>(Arrays.asList(gson.fromJson(json, GoogleAutocompleteResult.GooglePredictionResult[].class)));
                for (GoogleAutocompleteResult.GooglePredictionResult searchItem : placesSearchHistory) {
                    Log.d("Search String", searchItem.getDescription());
                }
            } catch (Exception e) {
                ApplicationSettings.setPlacesSearchHistory(this, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * historyMatches is the same list instance given to searchHistoryAdapter, so refilling it in
     * place and notifying is enough. The match is a case-sensitive substring test, and an empty
     * input matches every entry.
     */
    private void getHistoryMatches(CharSequence input) {
        historyMatches.clear();

        for (GoogleAutocompleteResult.GooglePredictionResult item : placesSearchHistory) {
            if (item.getDescription().contains(input)) {
                System.out.println("Is a match");
                historyMatches.add(item);
            }
        }
        Log.d("History matches size", Integer.toString(historyMatches.size()));
        searchHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the choice to history and hides the keyboard, then resolves the place id to
     * coordinates on the current side. NONE resolves on the TO side.
     */
    private void listItemClick(GoogleAutocompleteResult.GooglePredictionResult result) {
        saveSelectedAddress(result);
        ViewUtils.hideSoftKeyboard(this);
        if (currentMode == DirectionMode.FROM) {
            fromWrap.fetchCoordinates(result.getPlaceId());
        } else {
            toWrap.fetchCoordinates(result.getPlaceId());
        }
    }

    /**
     * Trims the oldest entry when there are more than 10, then appends the item if no entry has
     * the same description. The trim runs before the duplicate check, and settings are written
     * only when an item is added. A list of 11 drops its first entry, then grows back to 11 with
     * the new one.
     */
    private void saveSelectedAddress(GoogleAutocompleteResult.GooglePredictionResult item) {
        if (placesSearchHistory.size() > 10) {
            placesSearchHistory.remove(placesSearchHistory.get(0));
        }

        if (!historyItemExists(item, placesSearchHistory)) {
            placesSearchHistory.add(item);
            ApplicationSettings.setPlacesSearchHistory(this, gson.toJson(placesSearchHistory));
            searchHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Two entries count as equal when their descriptions match exactly, case included.
     */
    private boolean historyItemExists(GoogleAutocompleteResult.GooglePredictionResult needle, List<GoogleAutocompleteResult.GooglePredictionResult> haystack) {
        for (GoogleAutocompleteResult.GooglePredictionResult item : haystack) {
            if (item.getDescription().equals(needle.getDescription())) {
                return true;
            }
        }

        return false;
    }

    /**
     * LEAVE_NOW shows a fixed label. The other modes show a prefix, the date, the year and the
     * time. "MMMM d" gives the full month name and an unpadded day, and "h:mm a" gives 15:05 as
     * "3:05 PM". The datetime value is passed straight to format, which accepts a millisecond
     * count as a Number.
     */
    private void updateTimeButtonText(RouteTimeSettings settings) {
        String prefix = StringUtil.getString(R.string.info_first_route_overview_leaving_at) + " ";
        if (settings.getMode() == TimeMode.LEAVE_NOW) {
            timePickerButton.setText(StringUtil.getString(R.string.info_first_search_leave_now));
        } else {
            switch (settings.getMode()) {
                case ARRIVE_BY:
                    prefix = StringUtil.getString(R.string.info_first_search_arrive_by) + " ";
                    break;
                case LEAVE_AT:
                    prefix = StringUtil.getString(R.string.info_first_search_leave_by) + " ";
                    break;
                default:
                    break;
            }
            SimpleDateFormat formatDate = new SimpleDateFormat("MMMM d", Locale.getDefault());
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy", Locale.getDefault());
            SimpleDateFormat formatTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
            String selectedDate = formatDate.format(settings.getDateTime());
            String year = formatYear.format(settings.getDateTime());
            String time = formatTime.format(settings.getDateTime());
            timePickerButton.setText(prefix + selectedDate + ", " + year + " at " + time);
        }
    }

    /**
     * Grows the line under the time button from zero to full width over 400 ms, with a slight
     * overshoot.
     */
    private void pulseLine() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(findViewById(R.id.timePickerLine), "scaleX", 0.f, 1.0f);
        scaleX.setDuration(400);
        scaleX.setInterpolator(new OvershootInterpolator());
        scaleX.start();
    }

    /**
     * Enables the route button only when both endpoints have positions and the state is EDITOR.
     * With both set in another state the button is left as it is.
     */
    private void checkAndEnableGetRoute() {
        if (fromWrap.getPosition() != null && toWrap.getPosition() != null) {
            if (currentState == State.EDITOR)
                enableBottomBarButton();

        } else {
            disableBottomBarButton();
        }
    }

    /**
     * Sends both endpoints and the time to RouteDataHandler and, on success, opens the gantt
     * layer. It does nothing until both endpoints have positions.
     */
    public void fetchRoutes(RouteTimeSettings timeSettings) {

        LatLng fromCoors = fromWrap.getPosition();
        LatLng toCoors = toWrap.getPosition();

        if (fromCoors == null || toCoors == null) return;

        HashMap<String, String> params = new HashMap<String, String>();
        // departureTime is in whole seconds: the milliseconds are divided by 1000 with long
        // division and printed without decimals, so 90500 ms becomes "90".
        DecimalFormat df = new DecimalFormat("#0");
        // Coordinates are joined as "lat,lng" using the default double formatting, for example
        // "45.5,-73.6".
        String fromCoordsString = fromCoors.latitude + "," + fromCoors.longitude;
        String toCoordsString = toCoors.latitude + "," + toCoors.longitude;

        params.put("fromCoords", fromCoordsString);
        params.put("toCoords", toCoordsString);
        params.put("departureTime", df.format(timeSettings.getDateTime() / 1000L));
        params.put("leaveMode", timeSettings.getMode().toString());

        showLoader(StringUtil.getString(R.string.info_first_gantt_loading_routes) + "...");
        new RouteDataHandler().getData(IFRoutePlanner.this, params, null, new ServerCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse result) {
                cancelLoader();
                JSONObject json = result.response;

                // A response that is null or has no "data" key only closes the loader, with no
                // toast.
                if (json != null && json.has("data")) {
                    try {
                        Object item = json.get("data");
                        if (item instanceof JSONArray) {
                            // The whole response is mapped onto GMRouteAPIResponse. Routes are
                            // kept only when the response has both routes and a departure;
                            // otherwise a "no routes" toast is shown.
                            GMRouteAPIResponse response = gson.fromJson(json.toString(), GMRouteAPIResponse.class);

                            if (response.hasRoutes() && response.hasDeparture()) {
                                currentRoutes = response.getRoutes();

                                // The state change is posted to the UI thread, since it builds
                                // views and starts animations.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setState(State.SHOW_GANTT);
                                    }
                                });
                            } else {
                                PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.info_first_gantt_no_routes_for, StringUtil.getString(R.string.company_name)), PToaster.ToastType.ERROR);
                            }
                        } else if (item instanceof JSONObject) {
                            // Convert a keyed object of routes into an array and handle it again
                            JSONObject data = (JSONObject) item;
                            // A keyed object of routes is turned into an array of its values,
                            // written back under "data", and onSuccess runs again. The second pass
                            // takes the array branch. A "data" that is neither kind is ignored.
                            JSONArray newData = new JSONArray();
                            Iterator<String> keys = data.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                newData.put(data.getJSONObject(key));
                            }

                            json.put("data", newData);
                            onSuccess(result);
                        }


                    } catch (Exception e) {
                        PLog.e(TAG, "Error while reading get route response :: " + e.getMessage());
                        PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.unknown_error_toast), PToaster.ToastType.ERROR);
                    }
                }
            }

            @Override
            public void onFailure(APIResponse result) {
                cancelLoader();
                PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.info_first_gantt_no_routes_for, StringUtil.getString(R.string.company_name)), PToaster.ToastType.ERROR);
            }
        });
    }

    /**
     * Gives the routes and the time label view to the gantt chart, then animates the layer in.
     * currentRoutes must already be set by fetchRoutes.
     */
    private void openGanttView() {
        List<GMRoute> routes = Arrays.asList(currentRoutes);
        GanttView ganttView = (GanttView) ganttContainer.findViewById(R.id.ganttCanvas);
        ganttView.setRoutes(routes);
        ganttView.setLabelView((GanttLabelView) ganttContainer.findViewById(R.id.ganttTimeLabelView));
        displayGanttView();
    }

    /**
     * Runs three 350 ms animations together: the controls slide up by their own height, the map
     * moves up half its height, and the gantt rises from below the map to its resting place.
     */
    public void displayGanttView() {

        findViewById(R.id.fragments_container).setVisibility(View.VISIBLE);

        //controls
        AnimatorSet animations = new AnimatorSet();
        ObjectAnimator controlAnimator = ObjectAnimator.ofFloat(controls, "translationY", 0, -controls.getMeasuredHeight());
        controlAnimator.setDuration(350);
        controlAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // On start the markers are fixed in NONE mode and the map-only buttons are hidden.
                // The bottom button is disabled until a route is chosen.
                setMode(DirectionMode.NONE, false);

                ticketManagerButton.setVisibility(View.GONE);

                currentLocationButton.setVisibility(View.GONE);

                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                disableBottomBarButton();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                controls.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        //map
        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(mapContainer, "translationY", 0, -mapContainer.getMeasuredHeight() / 2);
        mapAnimator.setDuration(350);

        //gantt
        ObjectAnimator ganttAnimator = ObjectAnimator.ofFloat(ganttContainer, "translationY", mapContainer.getMeasuredHeight(), 0);
        ganttAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ganttContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once in place the drag handle appears and the map zooms to fit both endpoints,
                // using padding from the current width. Focus moves to the chart after
                // ACCESSIBILITY_FOCUS_DELAY_MILLIS, if the chart is still attached.
                findViewById(R.id.drag_indicator).setVisibility(View.VISIBLE);
                List<LatLng> boundPoints = new ArrayList<LatLng>();
                boundPoints.add(fromWrap.getPosition());
                boundPoints.add(toWrap.getPosition());
                zoomPad = (int) ((float) mapContainer.getMeasuredWidth() * (zoomPadScale));
                mapFragment.zoomToMarkerBounds(boundPoints, zoomPad);
                refreshTicketManagerButton();

                //Screen reader
                final View ganttView = ganttContainer.findViewById(R.id.ganttCanvas);
                if (ganttView != null) {
                    ganttView.postDelayed(() -> {
                        if (ganttView.isAttachedToWindow())
                            ganttView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, ACCESSIBILITY_FOCUS_DELAY_MILLIS);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        ganttAnimator.setDuration(350);

        animations.playTogether(controlAnimator, mapAnimator, ganttAnimator);
        animations.start();
    }

    /**
     * Reverses the gantt layer with three 350 ms animations: the controls come back down, the map
     * returns to zero translation and the gantt drops below the map.
     */
    private void dismissGanttView() {
        refreshTicketManagerButton();
        AnimatorSet animations = new AnimatorSet();
        findViewById(R.id.drag_indicator).setVisibility(View.INVISIBLE);
        //controls
        ObjectAnimator controlAnimator = ObjectAnimator.ofFloat(controls, "translationY", -controls.getMeasuredHeight(), 0);
        // The controls are made visible on start because displayGanttView set them to GONE when
        // its animation ended.
        controlAnimator.setDuration(350);
        controlAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                controls.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        //map
        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(mapContainer, "translationY", -mapContainer.getMeasuredHeight() / 3, 0);
        mapAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // At the end the dragged panel offset is reset and the editor returns in TO mode,
            // centred on the destination. The gantt's back-stack entry is then popped.
            @Override
            public void onAnimationEnd(Animator animation) {
                currentLocationButton.setVisibility(View.VISIBLE);

                (((RelativeLayout) findViewById(R.id.fragments_container))).setTranslationY(0);
                setMode(DirectionMode.TO, true);
                checkAndEnableGetRoute();
                popChildFragment("ganttFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mapAnimator.setDuration(350);

        //gantt
        ObjectAnimator ganttAnimator = ObjectAnimator.ofFloat(ganttContainer, "translationY", mapContainer.getMeasuredHeight() * .2f, mapContainer.getMeasuredHeight());
        ganttAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ganttContainer.setVisibility(View.VISIBLE);
            }

            // Once the gantt is off screen the fragments container is hidden and the button goes
            // back to getting routes.
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.fragments_container).setVisibility(View.INVISIBLE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                enableBottomBarButton();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ganttAnimator.setDuration(350);

        animations.playTogether(controlAnimator, mapAnimator, ganttAnimator);
        animations.start();
    }

    /**
     * Picking a route on the chart renders it and moves to SHOW_ROUTE. setCurrentState opens the
     * steps view only if that state is not already current.
     */
    GanttView.Callback callbackGanttView = new GanttView.Callback() {
        @Override
        public void onRouteSelected(GMRoute route) {
            routeSelected(route);
            setCurrentState(State.SHOW_ROUTE);
        }
    };

    /**
     * The steps panel animates in only after the fragment reports its view is created. Paging to
     * another route in the fragment renders that route on the map.
     */
    RouteStepsPagerFragment.CallBack callbackRouteStepsPagerFragment = new RouteStepsPagerFragment.CallBack() {
        @Override
        public void onViewCreated() {
            displayRouteStepsView();
        }

        @Override
        public void onRouteChange(GMRoute route) {
            routeSelected(route);
        }
    };

    private void openRouteStepsView() {

        // The chosen route's position in the list sets the first page. If it is not found, indexOf
        // gives -1 and the pager starts at 0.
        int index = Arrays.asList(currentRoutes).indexOf(selectedRoute);

        RouteStepsPagerFragment routeStepsPagerFragment = new RouteStepsPagerFragment();
        routeStepsPagerFragment.setMeta(currentRoutes, index == -1 ? 0 : index, callbackRouteStepsPagerFragment);

        if (!isFinishing())
            getFragmentManager().beginTransaction().replace(R.id.routeOverviewFragment, routeStepsPagerFragment).addToBackStack("stepsFragment").commit();
    }

    /**
     * Slides the steps panel up from below the map in 250 ms. At the end the button offers buying
     * tickets, and focus moves to the pager after the accessibility delay.
     */
    private void displayRouteStepsView() {
        int[] bars = new int[]{0, 0};
        RelativeLayout cont = (RelativeLayout) findViewById(R.id.routeOverviewFragment);
        cont.getLocationOnScreen(bars);
        cont.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(cont, "translationY", mapContainer.getMeasuredHeight(), 0);
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_buy_tickets));
                enableBottomBarButton();

                //Screen reader
                final View stepsView = cont.findViewById(R.id.route_step_pager);
                if (stepsView != null) {
                    stepsView.postDelayed(() -> {
                        if (stepsView.isAttachedToWindow())
                            stepsView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, ACCESSIBILITY_FOCUS_DELAY_MILLIS);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Slides the steps panel down past its screen position plus its own height. The route drawing
     * and the vehicle filter are undone as it starts, and the fragment is popped when it ends.
     */
    private void dismissRouteStepsView() {
        int[] bars = new int[]{0, 0};
        final RelativeLayout cont = (RelativeLayout) findViewById(R.id.routeOverviewFragment);
        cont.getLocationOnScreen(bars);

        ObjectAnimator animator = ObjectAnimator.ofFloat(cont, "translationY", (bars[1] + cont.getMeasuredHeight()));
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Route markers, step lines and picked ids are cleared, so every vehicle inside
                // the visible area shows again and the markers become fixed.
                routeMarkerCollection.clear();
                if (pickedRouteShowing) {
                    clearSelectedLine();
                    pickedRouteIDs.clear();
                    pickedRouteShowing = false;
                }
                showAllVehiclesInMapBounds();
                setMode(DirectionMode.NONE, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cont.setVisibility(View.INVISIBLE);
                popChildFragment("stepsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                // Back on the gantt the button is disabled, because a route must be picked before
                // anything else can happen.
                disableBottomBarButton();

                //Screen reader - send focus to gantt selected item
                final View ganttView = ganttContainer.findViewById(R.id.ganttCanvas);
                if (ganttView != null) {
                    ganttView.postDelayed(() -> {
                        if (ganttView.isAttachedToWindow())
                            ganttView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, ACCESSIBILITY_FOCUS_DELAY_MILLIS);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public GMRoute[] getCurrentRoutes() {
        return currentRoutes;
    }

    /**
     * Returns null for a negative or too large index, or when no routes have been fetched.
     */
    public GMRoute getRouteFor(int index) {
        if (index >= 0 && currentRoutes != null && index < currentRoutes.length) {
            return currentRoutes[index];
        }

        return null;
    }

    /**
     * Fares
     */

    private void openFareFragment() {
        // The button stays disabled while fares load. displayFareFragment enables it only when
        // valid fares came back.
        disableBottomBarButton();

        // Once the fragment view exists it gets the selected route as JSON. After fares are
        // fetched it gets the route JSON again if they are valid, and the panel is moved back up
        // and shown.
        IFSelectFareFragment.CallBack callBack = new IFSelectFareFragment.CallBack() {
            @Override
            public void onViewCreated() {
                String jsonRoute = gson.toJson(selectedRoute);
                selectFareFragment.init(IFRoutePlanner.this, jsonRoute);
            }

            @Override
            public void postFetch(boolean hasValidFares) {
                if (hasValidFares && selectedRoute != null) {
                    String jsonRoute = gson.toJson(selectedRoute);
                    selectFareFragment.setRouteJson(jsonRoute);
                }
                adjustFragTranslation();
                displayFareFragment(hasValidFares);

            }
        };

        selectFareFragment = new IFSelectFareFragment();
        selectFareFragment.setCallBack(callBack);

        if (!isFinishing())
            getFragmentManager().beginTransaction().replace(R.id.fareFragment, selectFareFragment).addToBackStack("selectFareFragment").commit();
    }

    /**
     * Cancels any downward drag of the panel by animating the map and the panel up by the panel's
     * offset over 250 ms. With the panel at 120 and the map at -480, they end at 0 and -600.
     */
    public void adjustFragTranslation() {
        RelativeLayout cont = (RelativeLayout) findViewById(R.id.fragments_container);

        // move the map and fragments back up by the dragged offset
        if (cont.getTranslationY() > 0) {
            float cY = cont.getTranslationY();
            ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(mapContainer, "translationY", mapContainer.getTranslationY(), mapContainer.getTranslationY() - cY);
            ObjectAnimator contAnimator = ObjectAnimator.ofFloat(cont, "translationY", cont.getTranslationY(), cont.getTranslationY() - cY);

            mapAnimator.setDuration(250);
            contAnimator.setDuration(250);

            mapAnimator.start();
            contAnimator.start();
        }
    }

    /**
     * Slides the fare panel up from below the map. At the end the button reads add to cart and is
     * enabled only for valid fares.
     */
    private void displayFareFragment(final boolean valid) {
        final RelativeLayout cont = (RelativeLayout) findViewById(R.id.fareFragment);
        findViewById(R.id.fragments_container).setVisibility(View.VISIBLE);

        int[] bars = new int[]{0, 0};

        cont.getLocationOnScreen(bars);
        cont.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(cont, "translationY", mapContainer.getMeasuredHeight(), 0);
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_add_to_cart));

                if (valid)
                    enableBottomBarButton();
                else
                    disableBottomBarButton();
                //Screen reader
                final View selectFareWrap = cont.findViewById(R.id.select_fare_wrap);
                if (selectFareWrap != null) {
                    selectFareWrap.postDelayed(() -> {
                        if (selectFareWrap.isAttachedToWindow())
                            selectFareWrap.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, ACCESSIBILITY_FOCUS_DELAY_MILLIS);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Slides the fare panel from 20% of the map height down to the full height. At the end it
     * hides the panel, pops its fragment and offers buying tickets again. Focus then returns to
     * the steps pager.
     */
    public void dismissFareFragment() {
        final RelativeLayout cont = (RelativeLayout) findViewById(R.id.fareFragment);

        int[] bars = new int[]{0, 0};

        cont.getLocationOnScreen(bars);
        cont.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(cont, "translationY", mapContainer.getMeasuredHeight() * 0.2f, mapContainer.getMeasuredHeight());
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cont.setVisibility(View.INVISIBLE);
                popChildFragment("selectFareFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_buy_tickets));
                enableBottomBarButton();

                //Screen reader
                final View stepsView = findViewById(R.id.route_step_pager);
                if (stepsView != null) {
                    stepsView.postDelayed(() -> {
                        if (stepsView.isAttachedToWindow())
                            stepsView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, ACCESSIBILITY_FOCUS_DELAY_MILLIS);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }


    /**
     * Fragment utilities
     */

    private void popChildFragments() {
        // Pops the top back-stack entry, which is how the date-time picker is closed. An
        // IllegalStateException, which the fragment manager throws after the state has been saved,
        // is only logged.
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            PLog.e(TAG, "Error while popping child Fragments");
        }
    }

    /**
     * Pops back to the named entry, including it because POP_BACK_STACK_INCLUSIVE is passed. An
     * IllegalStateException is only logged.
     */
    private void popChildFragment(String tag, int flags) {
        try {
            getFragmentManager().popBackStack(tag, flags);
        } catch (IllegalStateException e) {
            PLog.e(TAG, "Error while popping " + tag);
        }
    }

    /**
     * VEHICLE TRACKING
     */

    private void initPubNub() {
        // The publish and subscribe keys come from the operator settings. The server is taken from
        // the build's API base URL.
        String pubChannel = operatorSettings.getTransitRtTrackPubPubnub();
        String subChannel = operatorSettings.getTransitRtTrackSubPubnub();

        pubnub = new Pubnub(pubChannel, subChannel);
        // PubNub calls "http://" + origin + "." + domain: the backend address setting gives both.
        android.net.Uri pubnubServer = android.net.Uri.parse(com.branevia.mobile.BuildConfig.API_BASE_URL);
        // The host must contain a dot. Everything before the last dot becomes the origin, and the
        // last label plus ":" plus the port becomes the domain, so "rt.api.host" with port 8443
        // gives origin "rt.api" and domain "host:8443".
        String pubnubHost = pubnubServer.getHost();
        pubnub.setCacheBusting(false);
        pubnub.setOrigin(pubnubHost.substring(0, pubnubHost.lastIndexOf('.')));
        pubnub.setDomain(pubnubHost.substring(pubnubHost.lastIndexOf('.') + 1) + ":" + pubnubServer.getPort());
        // Each operator has its own vehicle position channel, named with the operator id from
        // settings.
        pubnubChannel = "bundled_vehicle_position_" + ApplicationSettings.getOperatorId(this);

        try {
            // A failed subscribe is only printed, and the screen works without live vehicles.
            pubnub.subscribe(pubnubChannel, onTrackingMessageReceived);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribes the tracking callback from the channel when the activity is destroyed. Errors
     * are logged.
     */
    private void haultPubNub() {
        if (pubnub != null) {
            try {
                pubnub.unsubscribe(pubnubChannel, onTrackingMessageReceived);
            } catch (Exception e) {
                PLog.e(TAG, "Error while unsubscribe pubnub :: " + e.getMessage());
            }
        }
    }

    private Pubnub pubnub;
    private String pubnubChannel;
    /**
     * Each message is parsed as a TrackingMessage from its string form. A message that is not
     * valid JSON for it is logged and dropped.
     */
    private Callback onTrackingMessageReceived = new Callback() {
        @Override
        public void successCallback(String channel, Object message) {
            super.successCallback(channel, message);
            try {
                TrackingMessage trackingMessage = new Gson().fromJson(message.toString(), TrackingMessage.class);
                handleTrackingUpdate(trackingMessage);
            } catch (JsonSyntaxException jse) {
                PLog.e(TAG, "JsonSyntaxException while receiving TrackingMessage. Received: " + message);
            }
        }
    };

    /**
     * Ignores messages until the map is set up, then updates markers on the UI thread. The visible
     * region is read once per message and used to test every vehicle in it.
     */
    public void handleTrackingUpdate(final TrackingMessage trackingMessage) {
        if (mapInitialized && trackingMessage != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (trackingMessage.getVehicles() != null) {
                        TrackingMessage.TrackedVehicle displayedVehicle = null;
                        LatLngBounds screenBounds = map.getProjection().getVisibleRegion().latLngBounds;
                        for (TrackingMessage.TrackedVehicle vehicle : trackingMessage.getVehicles()) {
                            if (vehicle.getVehicleId() != null) {
                                String vehicleId = vehicle.getVehicleId();
                                // A new id gets a marker in the vehicle collection and is cached.
                                // A known id keeps its cached object: its coordinates are updated
                                // and its marker animates to the new point.
                                if (vehicles.get(vehicleId) == null) {
                                    displayedVehicle = vehicle;
                                    displayedVehicle.setMarker(vehicle.addVehicleMarkerToMap(vehicleMarkerCollection));
                                    vehicles.put(vehicleId, displayedVehicle);
                                } else {
                                    // Set coordinates and animate to
                                    TrackingMessage.TrackedVehicle existingVehicle = vehicles.get(vehicleId);
                                    double newLat = vehicle.getLatitude();
                                    double newLng = vehicle.getLongitude();

                                    // set model's coordinates again based on new position
                                    existingVehicle.setLatitude(newLat);
                                    existingVehicle.setLongitude(newLng);

                                    // move model's marker to the new position
                                    existingVehicle.animateMarker(map, new LatLng(newLat, newLng));

                                    displayedVehicle = existingVehicle;
                                }

                                // With a route picked, a vehicle shows only if its route id is one
                                // of the picked line names. Otherwise it shows only while inside
                                // the visible area.
                                if (pickedRouteShowing) {
                                    displayedVehicle.getMarker().setVisible(displayedVehicle.getRouteId() != null && pickedRouteIDs.contains(displayedVehicle.getRouteId()));
                                } else {
                                    displayedVehicle.getMarker().setVisible(screenBounds.contains(new LatLng(displayedVehicle.getLatitude(), displayedVehicle.getLongitude())));
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the picked-line filter to every cached vehicle. Vehicles with no route id are
     * hidden.
     */
    private void filterVehiclesForRoute() {
        for (TrackingMessage.TrackedVehicle vehicle : vehicles.values()) {
            vehicle.getMarker().setVisible(vehicle.getRouteId() != null && pickedRouteIDs.contains(vehicle.getRouteId()));
        }
    }

    /**
     * Shows each cached vehicle whose last known position lies inside the current visible area,
     * and hides the rest.
     */
    private void showAllVehiclesInMapBounds() {
        LatLngBounds screenBounds = map.getProjection().getVisibleRegion().latLngBounds;
        for (TrackingMessage.TrackedVehicle vehicle : vehicles.values()) {
            vehicle.getMarker().setVisible(screenBounds.contains(new LatLng(vehicle.getLatitude(), vehicle.getLongitude())));
        }
    }

    /**
     * The edit side for map actions. forValue maps 1 to FROM, 2 to TO and any other number to
     * NONE.
     */
    private enum DirectionMode {
        NONE(0), FROM(1), TO(2);

        private int value;

        private DirectionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DirectionMode forValue(int value) {
            switch (value) {
                case 1:
                    return FROM;
                case 2:
                    return TO;
                default:
                    return NONE;
            }
        }
    }

    /**
     * Screen layers in stacking order. purgeState(State) compares the numeric values, so the order
     * of values must match the order in which layers open. forValue maps unknown numbers to
     * DEFAULT.
     */
    private enum State {
        DEFAULT(0), EDITOR(1), SHOW_GANTT(2), SHOW_ROUTE(3), BUY_TICKETS(4);

        private int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static State forValue(int value) {
            switch (value) {
                case 1:
                    return EDITOR;
                case 2:
                    return SHOW_GANTT;
                case 3:
                    return SHOW_ROUTE;
                case 4:
                    return BUY_TICKETS;
                default:
                    return DEFAULT;
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so a layer is never opened twice.
     */
    private void setCurrentState(State state) {
        if (currentState == state)
            return;

        setState(state);
        currentState = state;
    }

    /**
     * Removes layers until the state is at or below minState. From BUY_TICKETS (4) down to EDITOR
     * (1) it dismisses three layers, each starting its own animation.
     */
    private void purgeState(State minState) {
        while (currentState.getValue() > minState.getValue()) {
            purgeState();
        }
    }

    /**
     * Opens the view for the layered states. DEFAULT and EDITOR open nothing and are only
     * recorded. Accessibility is then updated for the new state.
     */
    private void setState(State state) {
        switch (state) {
            case BUY_TICKETS:
                openFareFragment();
                break;
            case SHOW_ROUTE:
                openRouteStepsView();
                break;
            case SHOW_GANTT:
                openGanttView();
                break;
        }

        currentState = state;
        resetAccessibleViews();
    }

    /**
     * Removes the top layer and moves one state down, returning true. In DEFAULT or EDITOR there
     * is nothing to remove, so it returns false and back handling falls through to the activity.
     */
    private boolean purgeState() {
        boolean consumed = true;

        switch (currentState) {
            case BUY_TICKETS:
                dismissFareFragment();
                currentState = State.SHOW_ROUTE;
                break;
            case SHOW_ROUTE:
                dismissRouteStepsView();
                currentState = State.SHOW_GANTT;
                break;
            case SHOW_GANTT:
                dismissGanttView();
                currentState = State.EDITOR;
                break;
            default:
                consumed = false;
                break;
        }

        if (consumed) {
            resetAccessibleViews();
        }

        return consumed;
    }

    /**
     * In the layered states every child of routePlanner except the fragments container is hidden
     * from accessibility. Inside the container only the top layer's panel is exposed. In DEFAULT
     * and EDITOR the other children are set back to AUTO, and the container's panels are left as
     * they were.
     */
    private void resetAccessibleViews() {
        final int childCount = routePlanner.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = routePlanner.getChildAt(i);

            if (currentState != State.DEFAULT && currentState != State.EDITOR && view.getId() != R.id.fragments_container) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            } else if (view.getId() == R.id.fragments_container) {
                switch (currentState) {
                    case BUY_TICKETS:
                        view.findViewById(R.id.ganttContainer).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        view.findViewById(R.id.routeOverviewFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        view.findViewById(R.id.fareFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        break;
                    case SHOW_ROUTE:
                        view.findViewById(R.id.ganttContainer).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        view.findViewById(R.id.routeOverviewFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        view.findViewById(R.id.fareFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        break;
                    case SHOW_GANTT:
                        view.findViewById(R.id.ganttContainer).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        view.findViewById(R.id.routeOverviewFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        view.findViewById(R.id.fareFragment).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        break;
                    default:
                        //nothing
                        break;
                }
            } else {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }
    }

    /**
     * IFActivity
     */

    @Override
    public void ifActivityMenuTarget() {
        // The menu target returns the screen to the editor by dismissing every layer above it.
        purgeState(State.EDITOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A logged-in user gets the ticket badge refreshed. A user with a stored PIN is waiting
        // for a session key, which onReceiveSessionKey handles.
        if (isLoggedIn())
            refreshTicketManagerButton();
        else if (ApplicationSettings.getHasPin(this) && ApplicationSettings.getUserPin(this) != null) {
            PLog.i("Route Planner Activity", "Waiting to obtain session key");
        }
    }

    @Override
    public void onMapLoaded() {
        if (hasPlayServices) {
            // The map is stored now, but the initializer waits a second. The location callback can
            // still run it earlier.
            map = mapFragment.getGoogleMap();
            mapHandler.postDelayed(mapInitializer, 1000);
        }
    }

    @Override
    public void onLocationServiceConnected() {
        if (hasPlayServices && !mapInitialized) {
            // Any delayed run is dropped and the initializer is posted at once. The mapInitialized
            // check keeps it from running twice.
            mapHandler.removeCallbacks(mapInitializer);
            mapHandler.post(mapInitializer);
        }
    }

    /**
     * In DEFAULT or EDITOR, tapping the endpoint marker of the side not being edited switches to
     * that side and centres on it; returning true marks the tap as handled. Any other tap returns
     * false.
     */
    @Override
    public boolean onMarkerClicked(Marker marker) {
        if (currentState == State.DEFAULT || currentState == State.EDITOR) {
            if (marker.equals(fromMarker) && currentMode != DirectionMode.FROM) {
                setMode(DirectionMode.FROM, true);
                return true;
            } else if (marker.equals(toMarker) && currentMode != DirectionMode.TO) {
                setMode(DirectionMode.TO, true);
                return true;
            }
        }

        return false;
    }

    // Time Picker Callback

    @Override
    public void dateTimeSettingsReceived(RouteTimeSettings settings) {
        // Restores accessibility and map gestures, stores the new settings and updates the button
        // text. The picker entry, the top of the back stack, is then popped.
        findViewById(R.id.components).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        timeSettings = settings;
        updateTimeButtonText(timeSettings);
        if (map != null)
            map.getUiSettings().setAllGesturesEnabled(true);
        popChildFragments();

        // Sends one analytics event for the chosen time mode. LEAVE_NOW and any other mode use the
        // leave-now action.
        switch (timeSettings.getMode()) {
            case ARRIVE_BY:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_arrive_by);
                break;
            case LEAVE_AT:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_leave_later);
                break;
            default:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_leave_now);
                break;
        }
        timePickerButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void dateTimePickerCanceled() {
        findViewById(R.id.components).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (map != null)
            map.getUiSettings().setAllGesturesEnabled(true);
        timePickerButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public View.OnClickListener getHeaderClickListener() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the menu and shows the login form in place. A successful login refreshes
                // the ticket button, and a failure does nothing.
                menu.slideOut();
                // Show login box...
                initLogin(LoginFragment.LoginIntention.IN_PLACE, R.id.loginFragmentContainer, new AuthCallback<APIResponse>() {
                    @Override
                    public void onSuccess(APIResponse result) {
                        // Once logged in, refresh the ticket manager button.
                        refreshTicketManagerButton();
                    }

                    @Override
                    public void onFailure(APIResponse result) {
                        // Do nothing for now.
                    }
                });
            }
        };
        return listener;
    }

    @Override
    public void onDestroy() {
        haultPubNub();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open landing-page menu, a visible login form, the
        // autocomplete panel, then the top state layer. Only when none apply does the activity's
        // default back run.
        if (isLandingPage()) {
            if (menu != null && menu.isDeployed()) {
                menu.slideOut();
                return;
            }
        }

        if (lf != null && lf.isVisible()) {
            lf.dismiss();
            return;
        }
        // Closing the autocomplete panel checks the route button again, because the button may
        // have been disabled while a lookup ran.
        if (autoCompleteResultView != null && autoCompleteResultView.getVisibility() == View.VISIBLE) {
            checkAndEnableGetRoute();
            autoCompleteResultView.setVisibility(View.GONE);
        } else if (!purgeState()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the Play Services resolution dialog, availability is checked again. If it is now
        // available, the screen is built through init.
        switch (requestCode) {
            case REQUEST_INSTALL_PLAYSERVICES:
                hasPlayServices = hasPlayServices();
                if (!hasPlayServices)
                    return;

                init();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void navigateBack() {
        safeFinish();
    }

    @Override
    protected void onReceiveSessionKey(APIResponse result) {
        //Make a call for parker status API.
        cancelLoader();
        // Once a session key arrives, the parker status is fetched. On success the menu, the
        // ticket count and the ticket button are refreshed on the UI thread.
        AuthUtils authUtils = new AuthUtils(this);
        authUtils.getParkerStatus(new AuthCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse result) {
                try {
                    IFRoutePlanner.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refresh the menu for the logged-in user.
                            if (getMenu() != null) {
                                getMenu().reload(IFRoutePlanner.this);
                                getMenu().setUserName(ApplicationSettings.getParkerId(IFRoutePlanner.this));
                            }

                            // The menu's ticket manager item, if present, gets the same
                            // inactive-session count shown on the badge.
                            InfoFirstMenuItem ticketManageMenu = InfoFirstMenuItems.itemMap.get("ticketManager");
                            if (ticketManageMenu != null)
                                ticketManageMenu.setCount(Parker.getInactiveSessionCount());

                            refreshTicketManagerButton();
                            showRightIcon();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(APIResponse result) {

            }
        });
    }

    @Override
    public void onBackIconClicked() {
        onBackPressed();
    }

    /**
     * The bottom button's action depends on the state. EDITOR fetches routes, SHOW_ROUTE moves to
     * buying tickets, and BUY_TICKETS adds the chosen fare to the cart. DEFAULT and SHOW_GANTT do
     * nothing.
     */
    @Override
    public void onButtonClicked() {
        switch (currentState) {
            case SHOW_ROUTE: {
                // Buying tickets needs a parker id. Without one the login form opens, and on
                // success the button is clicked again, which runs this method once more now that
                // the user is logged in.
                if (ApplicationSettings.getParkerId(this) == null) {
                    initLogin(LoginFragment.LoginIntention.BUY_TICKETS, R.id.loginFragmentContainer, new AuthCallback<APIResponse>() {
                        @Override
                        public void onSuccess(APIResponse result) {
                            // Repeat the button action once logged in.
                            bottomBarButton.performClick();
                        }

                        @Override
                        public void onFailure(APIResponse result) {
                        }
                    });
                } else {
                    setCurrentState(State.BUY_TICKETS);
                }
            }
            break;
            case BUY_TICKETS:
                // selectFareFragment is the fragment created by openFareFragment when the state
                // moved to BUY_TICKETS.
                selectFareFragment.addToCart(true);
                break;
            case EDITOR:
                // Uses the time settings last confirmed in the picker, or leave-now at screen
                // start if none were set.
                fetchRoutes(timeSettings);
                break;
        }
    }

    @Override
    public void onMenuIconClicked() {
    }

    @Override
    public void onCartIconClicked() {
    }

}
