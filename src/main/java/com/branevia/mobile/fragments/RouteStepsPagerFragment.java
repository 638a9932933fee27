package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branevia.mobile.R;
import com.branevia.mobile.models.GMRoute;
import com.google.gson.Gson;

/**
 * Pages through the candidate routes, one RouteStepsFragment per route, starting at the route
 * picked. Tells its host when its view exists and when the user pages to another route.
 */
public class RouteStepsPagerFragment extends Fragment {

    private GMRoute[] routes;
    private int startIndex;
    private CallBack callBack;

    private static final String STATE_ROUTES_JSON = "routes_json";
    private static final String STATE_START_INDEX = "start_index";

    /**
     * Must be called before the fragment is shown.
     */
    public void setMeta(GMRoute[] routes, int startIndex, CallBack callBack) {
        this.routes = routes;
        this.startIndex = startIndex;
        this.callBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && routes == null) {
            routes = new Gson().fromJson(savedInstanceState.getString(STATE_ROUTES_JSON), GMRoute[].class);
            startIndex = savedInstanceState.getInt(STATE_START_INDEX);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ROUTES_JSON, new Gson().toJson(routes, GMRoute[].class));
        outState.putInt(STATE_START_INDEX, startIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_steps_pager, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.route_step_pager);
        pager.setAdapter(new RoutePagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(startIndex);
        // Added after the first page is set, so only the user's paging is reported.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (callBack != null) {
                    callBack.onRouteChange(routes[position]);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (callBack != null) {
            callBack.onViewCreated();
        }
    }

    /**
     * Makes the steps page of each route.
     */
    class RoutePagerAdapter extends FragmentStatePagerAdapter {

        RoutePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment page = new RouteStepsFragment();
            Bundle args = new Bundle();
            args.putString(RouteStepsFragment.ARG_ROUTE_JSON, new Gson().toJson(routes[position], GMRoute.class));
            page.setArguments(args);
            return page;
        }

        @Override
        public int getCount() {
            return routes.length;
        }
    }

    /**
     * Told when the pager's view exists and when another route is paged to.
     */
    public interface CallBack {
        void onViewCreated();

        void onRouteChange(GMRoute route);
    }
}
