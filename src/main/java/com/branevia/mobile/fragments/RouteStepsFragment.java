package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.adapters.RouteStepsAdapter;
import com.branevia.mobile.models.GMRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the steps of one route, given as GMRoute JSON in the "route_json" argument. Each ride is
 * followed by a row for the stop to get off at, and the list ends with an arrival row.
 */
public class RouteStepsFragment extends Fragment {

    public static final String ARG_ROUTE_JSON = "route_json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_steps, container, false);
        GMRoute route = IFToolBox.newGson().fromJson(getArguments().getString(ARG_ROUTE_JSON), GMRoute.class);
        ListView stepList = (ListView) view.findViewById(R.id.route_steps_list);
        stepList.setAdapter(new RouteStepsAdapter(inflater.getContext(), R.layout.route_step_list_item, listSteps(route)));
        return view;
    }

    /**
     * The rows for a route: its steps in order, a "TRANSIT STOP" row after each ride (arrival stop
     * name and number of stops), and an "ARRIVAL" row with the last leg's end address.
     */
    private static List<GMRoute.Step> listSteps(GMRoute route) {
        List<GMRoute.Step> rows = new ArrayList<>();
        for (GMRoute.Leg leg : route.getLegs()) {
            for (GMRoute.Step step : leg.getSteps()) {
                rows.add(step);
                GMRoute.TransitDetails ride = step.getTransitDetails();
                if ("TRANSIT".equals(step.getTravelMode()) && ride != null) {
                    String stopName = ride.getArrivalStop() != null ? ride.getArrivalStop().getName() : null;
                    rows.add(new GMRoute.Step("TRANSIT STOP", stopName, ride));
                }
            }
        }
        GMRoute.Leg lastLeg = route.getLegs()[route.getLegs().length - 1];
        rows.add(new GMRoute.Step("ARRIVAL", lastLeg.getEndAddress(), null));
        return rows;
    }
}
