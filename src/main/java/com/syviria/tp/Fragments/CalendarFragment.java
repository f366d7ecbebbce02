/*
 * Hosts a three-page calendar pager and reports the visible page to Analytics. onCreateView builds
 * the pager with CalendarPagerAdapter, which hands this fragment's previous and next click
 * listeners to each child page so that their buttons move this pager. trackScreen maps the current
 * pager index to a screen name. It is called from onActivityCreated, from onResume and on each
 * page selection. loadListener shows the progress bar while the data manager's search load runs,
 * and it is registered only between onResume and onPause.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;
import app.data.listeners.DataListener;
import base.app.callbacks.FragmentCallbacks;
import com.syviria.tp.Analytics;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.TypedItem;

public class CalendarFragment extends Fragment implements FragmentCallbacks {

    private static final String TAG = "PhoneCalendarFragment";
    private static final boolean DEBUG = false;

    public static final int PAGE_DAY = 0;
    public static final int PAGE_CALENDAR = 1;
    public static final int PAGE_PHASES = 2;


    private CalendarPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TextView titleView;
    private ProgressBar progressBar;


    /**
     * Only page selection matters here. Each selected page is reported through trackScreen with -1
     * instead of a statistics flag, and scroll callbacks are ignored.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int state) {
            trackScreen(-1);
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
        }
    };

    private View.OnClickListener previousClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moves back one page without animation. On page 0 the click does nothing, and a null
            // pager (before onCreateView) is ignored.
            if (pager != null && pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, false);
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The upper bound is count - 1, so with the adapter's 3 pages index 2 is the last one
            // reachable, and on it the click is ignored.
            if (pager != null && pager.getAdapter() != null
                    && pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            }
        }
    };

    /**
     * Load callbacks may come from a non-UI thread, so visibility changes are posted with
     * runOnUiThread. When the fragment is detached, getActivity() is null and the update is
     * dropped.
     */
    private DataListener loadListener = new DataListener() {

        @Override
        public void onLoadFinished(boolean isLoading) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            // INVISIBLE rather than GONE keeps the bar's space in the layout when
                            // loading ends.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public void onDataLoaded(TypedItem parameter) {
        }

        @Override
        public void onLoadStarted() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the XML root's layout_ attributes are not turned into
        // layout params, and the returned view is attached by the caller.
        View main = inflator.inflate(R.layout.phone_calendar, null);

        pager = (ViewPager) main.findViewById(R.id.Phone_Calendar_ViewPager);
        pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
        titleView = (TextView) main.findViewById(R.id.Phone_Calendar_Title_TextView);
        // The host activity must implement ActivityCallbacks, otherwise this cast throws
        // ClassCastException.
        titleView.setTypeface(((ActivityCallbacks)getActivity()).getSemiBoldTypeface());

        pager.setAdapter(pagerAdapter);
        progressBar = (ProgressBar) main.findViewById(R.id.Phone_Calendar_ProgressBar);

        pager.setOnPageChangeListener(pageChangeListener);

        return main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        loadData();
        // The GemiusAudience tracker is hit here. The GoogleAnalyticsImpl tracker is hit in onResume().
        // Both record the page the pager is on at that moment.
        trackScreen(PogodaProcess.statisticsManager.getFlags("GemiusAudience"));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registration is paired with removal in onPause, so the progress bar reacts to loads only
        // while the fragment is resumed.
        PogodaProcess.dataManager.addSearchCallback(loadListener);
        trackScreen(PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
        super.onResume();
    }

    @Override
    public void onPause() {
        PogodaProcess.dataManager.removeSearchCallback(loadListener);
        super.onPause();
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public boolean requiresRefresh() {
        return false;
    }

    public void loadData() {
    }

    @Override
    public boolean handleParameter(FragmentActivity actvt, TypedItem vrpParam) {
        return true;
    }

    public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            CalendarItemFragment fragment = new CalendarItemFragment();
            // CalendarItemFragment receives the position and both listeners in this order through
            // handleParameter. A new instance is built for each position the state adapter asks
            // for.
            Object[] result = {new Integer(position), previousClickListener, nextClickListener};
            TypedItem parameter = new TypedItem(37, result);
            fragment.handleParameter(getActivity(), parameter);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching PAGE_DAY, PAGE_CALENDAR and PAGE_PHASES (0 to 2), which
            // trackScreen switches on.
            return 3;
        }

    }

    public void trackScreen(int siteId) {
        // Defaults to the day-page name, which is also used when the pager is not yet created or
        // reports an index outside 0 to 2. For example, after a swipe to index 1 the name becomes
        // the calendar one.
        String screenName = "Kalendarium Dzień";
        if (pager != null) {
            switch (pager.getCurrentItem()) {
                case PAGE_DAY:
                    screenName = "Kalendarium Dzień";
                    break;
                case PAGE_CALENDAR:
                    screenName = "Kalendarium Kalendarz";
                    break;
                case PAGE_PHASES:
                    screenName = "Kalendarium Fazy_Księżyca";
                    break;
                default:
                    break;
            }
        }
        Analytics.trackScreen(screenName, siteId);
    }

}
