/*
 * Renders the steps of a route as list rows, with arrival steps using their own layout and all
 * other steps sharing one. getItemViewType maps the ARRIVAL travel mode to type 1 and every other
 * mode to 0, and getView uses that type to pick the layout for new rows. getView then maps the
 * travel mode to an icon, splices the transit line name into transit instructions, and fills an
 * optional distance and duration line.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.utils.TransitUtils;

import java.util.List;

public class RouteStepsAdapter extends ArrayAdapter<GMRoute.Step> {

    public RouteStepsAdapter(Context context, int resource, List<GMRoute.Step> objects) {
        super(context, resource, objects);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching the 0 and 1 that getItemViewType returns, so the list recycles
        // arrival and non-arrival rows separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        GMRoute.Step step = getItem(position);
        return (step.getTravelMode().equals("ARRIVAL")) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        GMRoute.Step item = getItem(position);

        int itemType = getItemViewType(position);

        // Because rows are recycled per view type, a recycled view already has the layout for
        // itemType, so only new views need the choice.
        if (view == null) {
            // No recycled view, inflate a new layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );

            if (itemType == 1) {
                view = inflater.inflate(R.layout.route_step_list_item_arrival, parent, false);
            } else {
                view = inflater.inflate(R.layout.route_step_list_item, parent, false);
            }
        }

        int imgRes = R.drawable.transit_wait;
        String description = item.getHtmlInstructions();
        String step_mode = item.getTravelMode();
        // The travel mode is first mapped to an index, which the next switch turns into an icon.
        // Unmatched modes keep -1 and the default wait icon.
        int i = -1;
        switch (step_mode) {
            case "ARRIVAL":
                i = 5;
                break;
            case "WAITING":
                i = 0;
                break;
            case "WALKING":
                i = 1;
                break;
            case "DRIVING":
                i = 2;
                break;
            case "TRANSIT":
                i = 3;
                break;
            case "TRANSIT STOP":
                i = 4;
                break;
        }
        switch (i) {
            case 0:
                // waiting
                imgRes = R.drawable.transit_wait_dark;
                break;
            case 1:
                // walking
                imgRes = R.drawable.transit_walk_dark;
                break;
            case 2:
                // driving
                imgRes = R.drawable.transit_drive_dark;
                break;
            case 3:
                // if transit

                try {
                    // A null anywhere along the transit details, line and vehicle chain is caught
                    // and falls back to the bus icon.
                    imgRes = TransitUtils.getTransitImageForType(
                        item.getTransitDetails().getLine().getVehicle().getType(),
                        true
                    );
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    imgRes = R.drawable.transit_bus_dark;
                }

                // Without transit details or a line, no line name is inserted.
                String trainName = item.getTransitDetails() != null && item.getTransitDetails().getLine() != null
                        ? item.getTransitDetails().getLine().getShortName() : null;
                // A name that is blank after trimming also leaves the instruction text unchanged.
                if (trainName != null && !("".equals(trainName.trim()))) {
                    String part1, train, part2;
                    int towardIndex = description.indexOf("toward");
                    if (towardIndex == -1) towardIndex = description.indexOf("towards");

                    // The line name goes just before the direction word. For example, "Subway
                    // toward Central" with short name "A": the index is 7, part1 is "Subway ",
                    // part2 is " toward Central", and the result is "Subway A toward Central". The
                    // character before the word is dropped and replaced by a space.
                    if (towardIndex != -1) {
                        train = trainName;
                        part1 = description.substring(0, towardIndex - 1);
                        part2 = description.substring(towardIndex, description.length());
                        part1 += " ";
                        part2 = " ".concat(part2);
                        description = part1 + train + part2;
                    }
                }
                break;
            case 4:
            case 5:
                imgRes = R.drawable.transit_arrive;
                break;
        }

        TextView tv = (TextView) view.findViewById(R.id.step_description);
        TextView distance_details = (TextView) view.findViewById(R.id.distance_details);
        ImageView step_image = (ImageView) view.findViewById(R.id.step_image);

        // findViewById returns null when the inflated layout has no such view, and this check
        // covers that case. The text is cleared first so a recycled row drops its old value.
        // Distance with duration comes first, then duration alone, then a stop count for transit
        // stops.
        if (distance_details != null) {
            distance_details.setText("");
            if (item.getDistance() != null) {
                distance_details.setText(
                    item.getDistance().getText() + " - " + item.getDuration().getText()
                );
            } else if (item.getDuration() != null) {
                distance_details.setText(item.getDuration().getText());
            } else if ("TRANSIT STOP".equals(item.getTravelMode())) {
                int numStops = item.getTransitDetails().getNumStops();
                // Stop counts of zero or less leave the distance text empty.
                if (numStops > 0) {
                    distance_details.setText(
                        StringUtil.getString(
                            R.string.info_first_route_overview_num_stops,
                            numStops + IFToolBox.getOrdinalSuffix(numStops)
                        )
                    );
                }
            }
        }


        // The icon is set on every bind so a recycled row never keeps the previous step's icon.
        step_image.setImageDrawable(ContextCompat.getDrawable(getContext(), imgRes));

        // The description may include the inserted line name from the transit case.
        tv.setText(description);


        return view;
    }
}
