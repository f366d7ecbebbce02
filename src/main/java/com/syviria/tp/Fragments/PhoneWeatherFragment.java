/*
 * Shows one weather page per stored location in a pager, with three tab buttons (now, hours, days)
 * that set the selected tab. The fragment keeps the current tab in tabIndex and broadcasts to
 * WeatherPageListener objects, which it holds through weak references. Tab changes and parameters
 * come from the show*Page methods. Page changes come from clicks, pager selection and unhiding,
 * and load starts come from warning updates. Weather data callbacks run loadData, which replaces
 * the WeatherPagerAdapter with one built from the sorted locations. handleParameter routes
 * parameters of types 2, 3, 4 and 61 to these methods.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import base.app.callbacks.ActivityCallbacks;
import app.data.listeners.DataListener;
import base.app.callbacks.FragmentCallbacks;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.utils.DeviceUtils;
import com.syviria.tp.views.ModifiedViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class PhoneWeatherFragment extends Fragment implements FragmentCallbacks {

    private static final String TAG = "PhoneWeatherFragment";
    private static final boolean DEBUG = false;

    protected ModifiedViewPager pager;
    protected WeatherPagerAdapter pagerAdapter;
    protected Button nowButton, hoursButton, daysButton;
    /**
     * 0 is now, 1 is hours and 2 is days, as set by showNowPage, showHoursPage and showDaysPage
     * and passed to listeners.
     */
    protected int tabIndex = 0;
    /**
     * Last position resolved by showNowPage. When findLocationPosition throws, the pager is moved
     * to this earlier value instead.
     */
    private int currentPage = 0;
    private boolean pendingFlag = false;
    private boolean isVisibleToUser = false;

    /**
     * Created in onCreateView, so addListener and every notify method need the view to exist
     * first. Every access synchronizes on the set itself. WeakReference keeps identity equality,
     * so adding the same listener twice stores two entries. Entries whose referent was collected
     * are skipped but stay in the set.
     */
    protected HashSet<WeakReference<WeatherPageListener>> listeners;

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int page) {

        }

        @Override
        public void onPageSelected(int state) {
            notifyPageChanged();
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
        }
    };

    public interface WeatherPageListener {
        public void onLoadStarted();
        public void onTabChanged(int index);
        public void onPageDataChanged(int index, int locationId);
        public void onParameter(TypedItem parameter);
    }


    protected View.OnClickListener nowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Passing null skips the pager move, but listeners still get onTabChanged and
            // onParameter(null). notifyPageChanged then sends the new tab index with the current
            // city id.
            PhoneWeatherFragment.this.showNowPage(null);
            notifyPageChanged();
        }
    };

    protected View.OnClickListener hoursClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            PhoneWeatherFragment.this.showHoursPage(null);
            notifyPageChanged();
        }
    };

    protected View.OnClickListener daysClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
    		PhoneWeatherFragment.this.showDaysPage(null);
            notifyPageChanged();
        }
    };

    DataListener dataListener = new DataListener() {
        @Override
        public void onLoadFinished(boolean isLoading) {

        }

        @Override
        public void onDataLoaded(TypedItem parameter) {
            loadData();
        }

        @Override
        public void onLoadStarted() {

        }
    };

    private DataListener reloadListener = new DataListener() {
        @Override
        public void onLoadFinished(boolean isLoading) {
        }

        @Override
        public void onDataLoaded(TypedItem parameter) {
            notifyRefresh();
        }

        @Override
        public void onLoadStarted() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflator.inflate(R.layout.phone_weather, container, false);

        listeners = new HashSet<WeakReference<WeatherPageListener>>();
        nowButton = (Button) parent.findViewById(R.id.Phone_Weather_Now_Button);
        hoursButton = (Button) parent.findViewById(R.id.Phone_Weather_Hours_Button);
        daysButton = (Button) parent.findViewById(R.id.Phone_Weather_Days_Button);
        pager = (ModifiedViewPager) parent.findViewById(R.id.Phone_Weather_ViewPager);
        // Keeps two pages on each side of the current one alive, so with five locations and
        // position 2 selected, all five pages stay created.
        pager.setOffscreenPageLimit(2);

        nowButton.setOnClickListener(nowClickListener);
        hoursButton.setOnClickListener(hoursClickListener);
        daysButton.setOnClickListener(daysClickListener);

        nowButton.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
        hoursButton.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
        daysButton.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());

        // Starts with the now button highlighted, matching the initial tabIndex of 0.
        updateButtonSelection(nowButton);

        return parent;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // The page-change listener is attached only while the fragment is shown. Because it is not
        // set in onCreateView, swipes are reported only after onHiddenChanged(false). Unhiding
        // also sends an immediate page-change broadcast.
        if (!hidden) {
            isVisibleToUser = true;
            notifyPageChanged();
            if (pager != null) {
                pager.setOnPageChangeListener(pageChangeListener);
            }
        } else {
            isVisibleToUser = false;
            if (pager != null) {
                pager.setOnPageChangeListener(null);
            }
        }
        super.onHiddenChanged(hidden);
    }

    public int getSelectedTab() {
        return tabIndex;
    }

    public void addListener(WeatherPageListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(new WeakReference<WeatherPageListener>(listener));
            }
        }
    }

    public void removeListener(WeatherPageListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                for (WeakReference<WeatherPageListener> weak : listeners) {
                    // Compares by identity and removes only the first matching entry. It breaks at
                    // once, so iteration does not continue over the modified set.
                    if (weak != null && weak.get() != null && listener == weak.get()) {
                        listeners.remove(weak);
                        weak.clear();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Weather changes rebuild the pager through loadData; dataListener is removed in
        // onDestroyView(). Warning changes go to reloadListener, which is added in onResume().
        PogodaProcess.dataManager.addWeatherCallback(dataListener);
        loadData();

        // onActivityCreated runs on the main thread, so the runOnUiThread call inside loadData has
        // already executed, and pagerAdapter exists before notifyPageChanged reads it.
        notifyPageChanged();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        PogodaProcess.dataManager.addWarningCallback(reloadListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        PogodaProcess.dataManager.removeWeatherCallback(dataListener);
        PogodaProcess.dataManager.removeWarningCallback(reloadListener);
        super.onDestroyView();
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public boolean requiresRefresh() {
        return false;
    }

    public void showNowPage(TypedItem parameter) {
        tabIndex = 0;

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onTabChanged(tabIndex);
                }
            }
        }

        // Only a type-2 parameter moves the pager. Its payload is an Object[] whose first two
        // elements are Integers: a city id, then a selection value. A shorter or null payload
        // leaves the page unchanged, but listeners still receive the parameter.
        if (parameter != null
                && parameter.getType() == 2
        ) {
            Object[] contents = (Object[])parameter.getPayload();

            if (contents != null  && contents.length >= 2) {
                int cityId = (Integer)contents[0];
                int selection = (Integer)contents[1];

                // An exception from findLocationPosition is swallowed, leaving currentPage as it
                // was. A city id with no match does not throw; the method returns its fallback
                // position.
                try {
                    currentPage = pagerAdapter.findLocationPosition(cityId);
                } catch (Exception e) {

                }
                pager.setCurrentItem(currentPage);
            }
        }
        updateButtonSelection(nowButton);

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onParameter(parameter);
                }
            }
        }
    }

    public void showHoursPage(TypedItem parameter) {
        tabIndex = 1;

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onTabChanged(tabIndex);
                }
            }
        }

        // Same payload layout as the now tab but for type 3. Here the position is applied
        // directly, without a try block and without updating currentPage.
        if (parameter != null
                && parameter.getType() == 3
        ) {
            Object[] contents = (Object[])parameter.getPayload();

            if (contents != null  && contents.length >= 2) {
                int cityId = (Integer)contents[0];
                int selection = (Integer)contents[1];

                int locationPosition = pagerAdapter.findLocationPosition(cityId);
                pager.setCurrentItem(locationPosition);
            }

        }

        updateButtonSelection(hoursButton);

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onParameter(parameter);
                }
            }
        }
    }

    public void showDaysPage(TypedItem parameter) {
        tabIndex = 2;

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onTabChanged(tabIndex);
                }
            }
        }

        // Type 4 moves the pager to the requested city the same way showHoursPage does.
        if (parameter != null
                && parameter.getType() == 4
        ) {
            Object[] contents = (Object[])parameter.getPayload();

            if (contents != null  && contents.length >= 2) {
                int cityId = (Integer)contents[0];
                int selection = (Integer)contents[1];

                int locationPosition = pagerAdapter.findLocationPosition(cityId);
                pager.setCurrentItem(locationPosition);
            }
        }

        updateButtonSelection(daysButton);

        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onParameter(parameter);
                }
            }
        }
    }

    protected void notifyRefresh() {
        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    weak.get().onLoadStarted();
                }
            }
        }
    }

    /**
     * Buttons are compared by View identity, so exactly one of the three is selected when selected
     * is one of them, and none is when it is another view or null.
     */
    protected void updateButtonSelection(Button selected) {
        if (nowButton.equals(selected)) nowButton.setSelected(true);
        else nowButton.setSelected(false);

        if (hoursButton.equals(selected)) hoursButton.setSelected(true);
        else hoursButton.setSelected(false);

        if (daysButton.equals(selected)) daysButton.setSelected(true);
        else daysButton.setSelected(false);
    }

    public void loadData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The 800 ms pause applies only when DeviceUtils reports a slow device. The
                    // rebuild continues even if the sleep is interrupted.
                    if (DeviceUtils.isSlowDevice()) {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {}
                    }
                    // A fresh adapter is built on every call, so its setLocations call is a first
                    // call and does not notify. The notifyDataSetChanged after setAdapter does
                    // that refresh.
                    pagerAdapter = new WeatherPagerAdapter(getChildFragmentManager());
                    pagerAdapter.setLocations(PogodaProcess.dataManager.getSortedLocations());
                    pager.setAdapter(pagerAdapter);
                    pagerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean handleParameter(FragmentActivity actvt, TypedItem vrpParam) {
        // Types 2, 3 and 4 open the now, hours and days tabs with the parameter, and type 61
        // rebuilds the pager from the locations. Other types and null are ignored, and true is
        // returned in every case.
        if (vrpParam != null) {
            if (vrpParam.getType() == 2) {
            	Log.d(TAG, "vrpParameter.getType() == Parameter.TYPE_GOTO_WEATHER_NOW");
            	showNowPage(vrpParam);
            } else if (vrpParam.getType() == 3) {
                Log.d(TAG, "vrpParameter.getType() == Parameter.TYPE_GOTO_WEATHER_HOURS");
                showHoursPage(vrpParam);
            } else if (vrpParam.getType() == 4) {
                Log.d(TAG, "vrpParameter.getType() == Parameter.TYPE_GOTO_WEATHER_DAYS");
                showDaysPage(vrpParam);
            } else if (vrpParam.getType() == 61) {
                Log.d(TAG, "vrpParameter.getType() == Parameter.TYPE_LACATIONS_CHANGED");
                loadData();
            }
        }
        return true;
    }

    private void notifyPageChanged() {
        synchronized (listeners) {
            for (WeakReference<WeatherPageListener> weak : listeners) {
                if (weak != null && weak.get() != null) {
                    // getCurrentCityId gives -2 when the pager or the location list is missing or
                    // empty.
                    weak.get().onPageDataChanged(tabIndex, pagerAdapter.getCurrentCityId());
                }
            }
        }
    }

    public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Location> locations;

        public WeatherPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Looks up the location at the pager's current index in this adapter's list. The value -2
         * stands for a missing pager, a null list or an empty list.
         */
        public int getCurrentCityId() {
            if (pager != null && locations != null && locations.size() > 0) {
                Log.d(TAG, "getCurrentCityId: " + locations.get(pager.getCurrentItem()).getName());
                return locations.get(pager.getCurrentItem()).getId();
            }
            return -2;
        }
        /**
         * Returns the index of the location whose id equals locationId, stopping at the first
         * match. Until then, each selected location seen becomes the fallback, and 0 is used if
         * none is selected. Example: ids [5, 7, 9] with 7 selected give 2 for 9 and 1 for 42, and
         * 5 gives 0 because it matches before 7 is reached.
         */
        public int findLocationPosition(int locationId) {
            int defaultId = 0;
            if (locations != null) {
                final int size = locations.size();
                for (int i = 0; i < size; i++) {
                    Location location = locations.get(i);
                    if (location.getId().intValue() == locationId) {
                        defaultId = i;
                        break;
                    } else if (location.getSelected().booleanValue()) {
                        defaultId = i;
                    }
                }
            }
            return defaultId;
        }

        /**
         * locations must not be null, because the ArrayList copy constructor throws on null. notifyDataSetChanged()
         * is called only when an earlier list is being replaced. On the first call the caller must
         * handle any refresh.
         */
        public void setLocations(ArrayList<Location> locations) {
            boolean notify = false;
            if (this.locations != null) {
                this.locations.clear();
                notify = true;
            }
            // Copied into a new list, so later changes to the caller's list do not reach the
            // adapter. The old list was cleared first.
            this.locations = new ArrayList<Location>(locations);
            if (notify) { notifyDataSetChanged(); }
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new WeatherItemFragment keyed by the id of the location at that
            // position.
            return WeatherItemFragment.newInstance(locations.get(position).getId().intValue());
        }

        @Override
        public int getCount() {
            // The adapter has zero pages until setLocations has run.
            return locations != null ? locations.size() : 0;
        }
    }
}
