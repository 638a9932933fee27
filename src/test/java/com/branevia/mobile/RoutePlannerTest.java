/*
 * Exercises the route planner screen under Robolectric with AppDriver and the stub server. It
 * covers planning a route to a suggested destination, an address lookup that fails, live vehicle
 * markers that move, and buying tickets for a planned route. Most tests reach the planner through
 * skipToPlanner, while the ticket test makes the planner the landing page instead. The app field
 * holds each test's driver so that the After method can close its activities. The helpers read the
 * planner's state through its current routes, the Gantt chart's accessibility nodes and the map
 * fragment's GoogleMap.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.views.GanttView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plan a route between two places, live vehicles on the map and buying tickets for a planned
 * route, through the route planner on the map stand-in against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    /**
     * Set by skipToPlanner or by the test itself. JUnit builds a new instance for each test, so
     * the field stays null if a test fails before it creates a driver, and the After method checks
     * for that.
     */
    private AppDriver app;

    @After
    public void leaveTheApp() {
        // the planner stops its live-vehicle subscription when it is destroyed
        if (app != null) app.closeAll();
    }

    @Test
    public void plansARouteBetweenTwoPlacesAndDrawsTheChosenOne() {
        IFRoutePlanner planner = skipToPlanner();
        EditText from = planner.findViewById(R.id.fromField);
        Button getRoutes = planner.findViewById(R.id.info_first_bottom_bar_button);
        // the trip starts at the map's centre (the operator's default), named by reverse geocoding
        assertEquals("Central Station, 100 Station Plaza, Branford, NC", from.getText().toString());
        assertFalse(getRoutes.isClickable());

        // chooseFirstRoute types "Univ", takes the first suggestion and taps the first Gantt row,
        // so the destination field then holds that suggestion's full address.
        GMRoute route = chooseFirstRoute(planner, "Univ");

        EditText to = planner.findViewById(R.id.toField);
        assertEquals("University Campus, 9201 University Blvd, Branford, NC", to.getText().toString());
        GMRoute[] routes = planner.getCurrentRoutes();
        assertTrue(routes.length > 0);
        // one Gantt row per route the server planned, each with its travel time
        GanttView gantt = planner.findViewById(R.id.ganttCanvas);
        for (int i = 0; i < routes.length; i++) {
            // Each Gantt row is read through the view's accessibility node with the same index.
            // The duration is in seconds and the row shows whole minutes, so 1500 seconds reads
            // "takes 25 minutes", and 1530 would also read 25 because integer division drops the
            // remainder.
            String row = gantt.getAccessibilityNodeProvider().createAccessibilityNodeInfo(i).getContentDescription().toString();
            assertTrue(row, row.startsWith("Route " + (i + 1)) && row.endsWith("takes " + routes[i].getDuration() / 60 + " minutes"));
        }
        // the chosen route's ride is drawn in its line's colour along the server's polyline
        GMRoute.Step[] steps = route.getLegs()[0].getSteps();
        // The ride is taken as the last step of the first leg, and it must be a TRANSIT step
        // before its polyline is compared.
        GMRoute.Step ride = steps[steps.length - 1];
        assertEquals("TRANSIT", ride.getTravelMode());
        List<Polyline> lines = map(planner).getPolylines();
        // The chosen ride is expected to be the last polyline added to the map. Its points must
        // equal the server step's encoded polyline decoded with PolyUtil, and its colour must
        // match exactly.
        Polyline drawn = lines.get(lines.size() - 1);
        assertEquals(0xFF1E88E5, drawn.getColor());
        assertEquals(PolyUtil.decode(ride.getPolyline().getPoints()), drawn.getPoints());
        LatLng end = drawn.getPoints().get(drawn.getPoints().size() - 1);
        // The drawn line must end at the expected coordinates, within 1e-5 degrees in both
        // latitude and longitude.
        assertEquals(35.307, end.latitude, 1e-5);
        assertEquals(-80.733, end.longitude, 1e-5);
        List<String> texts = app.screenTexts();
        assertTrue(texts.toString(), texts.contains("Bus 1 toward University Campus"));
        // After a route is chosen, the same bottom button reads "Buy tickets".
        assertEquals("Buy tickets", getRoutes.getText().toString());
    }

    @Test
    public void anAddressTheServerCannotFindShowsTheGeocodeError() {
        IFRoutePlanner planner = skipToPlanner();
        EditText to = planner.findViewById(R.id.toField);
        to.requestFocus();
        to.setText("42 Nowhere Lane");
        // The keyboard's search action triggers the lookup, and the settle lets the server call
        // and the toast run.
        to.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("That address could not be found.", toast.getText().toString());
        // The stub server records the last getLocationFromAddresses call, so the test checks the
        // address as it was sent. After the failure the field is cleared and the bottom button
        // stays unclickable.
        assertEquals("42 Nowhere Lane", app.server.lastCall("getLocationFromAddresses").get("address"));
        assertEquals("", to.getText().toString());
        assertFalse(((Button) planner.findViewById(R.id.info_first_bottom_bar_button)).isClickable());
    }

    @Test
    public void liveVehiclesAppearAsMarkersAndMove() {
        IFRoutePlanner planner = skipToPlanner();
        GoogleMap map = map(planner);

        // Waits until at least one titled marker exists, then advances the app by pass(1100)
        // before taking the first snapshot of positions.
        AppDriver.await("vehicles on the map", () -> !vehicles(map).isEmpty());
        app.pass(1100);
        Map<String, LatLng> first = vehicles(map);
        // a vehicle shows while it is in the part of the map on screen
        LatLngBounds onScreen = map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : map.getMarkers()) {
            // Only titled markers are vehicles. Each one's visibility must equal whether the
            // visible region's bounds contain its position, so vehicles off screen are hidden.
            if (marker.getTitle() != null) assertEquals(onScreen.contains(marker.getPosition()), marker.isVisible());
        }
        // the next positions on the channel move the markers
        AppDriver.await("vehicles to move", () -> {
            // Each poll advances the app and compares every vehicle with its first position, using
            // the sum of the absolute latitude and longitude changes. A single vehicle moving
            // 0.00008 + 0.00003 = 0.00011 degrees passes the 1e-4 threshold and ends the wait.
            // Vehicles missing from the first snapshot are skipped.
            app.pass(100);
            for (Map.Entry<String, LatLng> now : vehicles(map).entrySet()) {
                LatLng then = first.get(now.getKey());
                if (then != null && Math.abs(then.latitude - now.getValue().latitude)
                        + Math.abs(then.longitude - now.getValue().longitude) > 1e-4) return true;
            }
            return false;
        });
    }

    @Test
    public void buysTicketsForTheChosenRoute() {
        AppDriver.riley();
        // the rider has made the planner the first screen
        LandingPage.setDefault(LandingPage.Page.ROUTE_PLANNER);
        app = new AppDriver();
        IFRoutePlanner planner = (IFRoutePlanner) app.launch();
        GMRoute route = chooseFirstRoute(planner, "Univ");
        Button bottom = planner.findViewById(R.id.info_first_bottom_bar_button);

        // The first tap on "Buy tickets" lists the route's fares. After pass(300) the adult fare
        // shows, and the same button reads "Add to cart".
        app.click(bottom);
        app.pass(300);
        assertTrue(app.screenTexts().contains("$2.50 - Adult"));
        assertEquals("Add to cart", bottom.getText().toString());
        // The second tap on the same button opens the cart screen.
        Activity cart = app.click(bottom);

        assertTrue(cart instanceof IFTransitCartActivity);
        String routeJson = new Gson().toJson(route);
        // The cart keeps the chosen route as Gson JSON and passes the same string in the intent
        // extra "routeJson". Both must equal a fresh serialisation of the route that
        // chooseFirstRoute returned.
        assertEquals(routeJson, Cart.getRouteJson());
        assertEquals(routeJson, cart.getIntent().getStringExtra("routeJson"));
        assertEquals("[{\"id\":\"101\",\"number\":1}]", Cart.getCartContents());
        assertTrue(app.screenTexts().contains("1 x Adult"));

        // the menu's new-ride entry opens the planner again
        ListView menu = cart.findViewById(R.id.menuList);
        // Scans every menu item and clicks the one titled "Plan a trip" through the shadow list
        // view. The settle then returns the screen that opened.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Plan a trip".equals(((InfoFirstMenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        Activity next = app.settle();
        assertTrue(next instanceof IFRoutePlanner);
        // A new planner instance must open, not the first one brought back to the front.
        assertNotSame(planner, next);
    }

    /** From the launcher to the landing page (terms accepted), then Skip. */
    private IFRoutePlanner skipToPlanner() {
        // Marks the terms as accepted before launch so that the landing page opens instead of the
        // terms screen. pass(1000) after Skip must end on the planner for the cast to hold.
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSettings.setTermsAccepted(context, true);
        app = new AppDriver();
        Activity landing = app.launch();
        app.click(landing.findViewById(R.id.skipButton));
        return (IFRoutePlanner) app.pass(1000);
    }

    /**
     * Types the destination, picks the first suggestion, gets the routes and taps the first row
     * of the Gantt chart; returns that route.
     */
    private GMRoute chooseFirstRoute(IFRoutePlanner planner, String destination) {
        EditText to = planner.findViewById(R.id.toField);
        // The field is focused before typing, as a rider would do. pass(500) gives the
        // autocomplete time, and await then waits for at least one suggestion.
        to.requestFocus();
        to.setText(destination);
        app.pass(500);
        ListView suggestions = planner.findViewById(R.id.autoCompleteResultList);
        AppDriver.await("suggestions", () -> suggestions.getAdapter().getCount() > 0);
        shadowOf(suggestions).performItemClick(0);
        app.settle();
        // With a destination set, the bottom button asks for routes, and pass(400) lets them
        // arrive before the chart is read.
        app.click(planner.findViewById(R.id.info_first_bottom_bar_button));
        app.pass(400);
        GanttView gantt = planner.findViewById(R.id.ganttCanvas);
        // The Gantt view is drawn first so that its first row's accessibility node reports bounds.
        // The tap lands at the exact centre of those bounds.
        AppDriver.draw(gantt);
        Rect row = new Rect();
        gantt.getAccessibilityNodeProvider().createAccessibilityNodeInfo(0).getBoundsInParent(row);
        app.tap(gantt, row.exactCenterX(), row.exactCenterY());
        app.pass(300);
        // The first current route matches the first Gantt row that was tapped.
        return planner.getCurrentRoutes()[0];
    }

    private static GoogleMap map(Activity planner) {
        // Finds the fragment under R.id.mapFragment through the activity's fragment manager and
        // returns the GoogleMap it holds.
        return ((InfoFirstMapFragment) planner.getFragmentManager().findFragmentById(R.id.mapFragment)).getGoogleMap();
    }

    /** Vehicle markers (the only ones with a title) by title, with their positions. */
    private static Map<String, LatLng> vehicles(GoogleMap map) {
        Map<String, LatLng> found = new HashMap<>();
        // Iterates over a copy of the marker list, so changes to the map's own list during the
        // loop cannot disturb it. If a title appears twice, the later marker's position wins.
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            if (marker.getTitle() != null) found.put(marker.getTitle(), marker.getPosition());
        }
        return found;
    }
}
