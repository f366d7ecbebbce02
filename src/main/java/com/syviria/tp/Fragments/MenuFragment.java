/*
 * Drives a horizontal menu bar of seven items and a warnings badge. Every MenuItem shares
 * menuItemListener, which debounces clicks, marks the chosen item through selectItem and asks the
 * host activity, cast to ActivityCallbacks, to show the matching screen. The refresh item instead
 * flashes briefly and runs handleRefresh. loadData reads the warnings state and count on the UI
 * thread and feeds setBadgeCount. It runs after onActivityCreated and whenever the news callback
 * delivers data while the fragment is resumed.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;
import app.data.listeners.DataListener;
import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.AccessUtils;
import com.syviria.tp.MenuItem;
import com.syviria.tp.MenuItem.MenuItemListener;
import com.syviria.tp.MenuItem.MenuItemType;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.update.UpdateDialogs;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.device.AppUtils;

public class MenuFragment extends Fragment implements FragmentCallbacks {
    private static final String TAG = "MenuFragment";
    private static final boolean DEBUG = false;
    private HorizontalScrollView menuScrollView;
    /**
     * Numeric ids used only by deactivateItem. They are separate from MenuItemType, which the
     * click and selection paths use.
     */
    public static final int ITEM_WEATHER = 2;
    public static final int ITEM_LOCATIONS = 1;
    public static final int ITEM_CALENDAR = 3;
    public static final int ITEM_WARNINGS = 4;
    public static final int ITEM_REFRESH = 5;
    public static final int ITEM_NEWS = 6;
    public static final int ITEM_SETTINGS = 7;

    protected MenuItem locationsItem;
    protected MenuItem weatherItem;
    protected MenuItem calendarItem;
    protected MenuItem warningsItem;
    protected MenuItem refreshItem;
    protected MenuItem newsItem;
    protected MenuItem settingsItem;

    private TextView warningsBadge;

    /**
     * Time of the last accepted click, in wall-clock milliseconds. Rejected clicks do not update
     * it.
     */
    private long lastClickTime = 0;
    private static final long CLICK_DEBOUNCE_MS = 300;


    /**
     * Only onDataLoaded acts: it re-runs loadData so the badge follows new data. It is attached
     * through the news callback in onResume and detached in onPause.
     */
    private DataListener dataListener = new DataListener() {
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


    protected MenuItemListener menuItemListener = new MenuItemListener() {
        @Override
        public void onItemClicked(MenuItem clickedItem) {
            // Ignore clicks that follow the previous one too quickly
            long currentTime = System.currentTimeMillis();
            // With the 300 ms window, a click at 1000 is accepted and one at 1250 is dropped (250
            // <= 300). One at 1301 is accepted, because it is compared with 1000, not 1250. The
            // test is inclusive, so a gap of exactly 300 is dropped.
            if (currentTime - lastClickTime <= CLICK_DEBOUNCE_MS) {
                return;
            }
            lastClickTime = currentTime;

            switch (clickedItem.getType()) {
                case LOCATIONS:
                    // Selection is set before the screen is shown, and refreshIfNeeded runs after
                    // it. The locations and weather paths are the only ones that trigger this
                    // conditional refresh.
                    selectItem(MenuItemType.LOCATIONS, false);
                    ActivityCallbacks locCallbacks = ((ActivityCallbacks) getActivity());
                    locCallbacks.showLocations(null);
                    refreshIfNeeded();
                    break;
                case WEATHER:
                    // Weather is marked selected only when showWeather returns true, so a refused
                    // navigation leaves the previous selection in place.
                    if (((ActivityCallbacks)getActivity()).showWeather(null)) selectItem(MenuItemType.WEATHER, false);
                    refreshIfNeeded();
                    break;
                case CALENDAR:
                    // Calendar is highlighted only for a PRO user, yet showCalendar is called in
                    // every case, leaving the screen decision to the activity. The warnings case
                    // below follows the same pattern.
                    if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
                        selectItem(MenuItemType.CALENDAR, false);
                    }
                    ActivityCallbacks calCallbacks = ((ActivityCallbacks) getActivity());
                    calCallbacks.showCalendar(null);
                    break;
                case WARNINGS:
                    if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
                        selectItem(MenuItemType.WARNINGS, false);
                    }
                    ActivityCallbacks warnCallbacks = ((ActivityCallbacks) getActivity());
                    warnCallbacks.showWarnings(null);
                    break;
                case REFRESH:
                    // Refresh acts as a momentary button. It is activated, deactivated 150 ms
                    // later through the view's message queue, and never kept selected by
                    // selectItem.
                    clickedItem.activate();
                    clickedItem.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshItem.deactivate();
                        }
                    }, 150);
                    handleRefresh();
                    break;

                case NEWS:
                    selectItem(MenuItemType.NEWS, false);
                    ActivityCallbacks newsCallbacks = ((ActivityCallbacks)getActivity());
                    newsCallbacks.showNews(null);
                    break;

                case SETTINGS:
                    selectItem(MenuItemType.SETTINGS, false);
                    ActivityCallbacks activityCallbacks = ((ActivityCallbacks)getActivity());
                    activityCallbacks.showSettings(null);
                    break;
                default:
                    break;

            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,	Bundle savedInstanceState) {
        // The layout is inflated with the container's layout params but not attached to it, so the
        // inflated layout itself is returned.
        View parent = inflator.inflate(R.layout.phone_menu, container, false);

        menuScrollView = (HorizontalScrollView) parent.findViewById(R.id.Phone_Menu_HorizontalScroll);

        // All items are built from the same inflated parent and share menuItemListener, so every
        // click passes through the debounce and the type switch above.
        locationsItem = new MenuItem(parent, MenuItemType.LOCATIONS, menuItemListener, getActivity());
        weatherItem = new MenuItem(parent, MenuItemType.WEATHER, menuItemListener, getActivity());
        calendarItem = new MenuItem(parent, MenuItemType.CALENDAR, menuItemListener, getActivity());
        warningsItem = new MenuItem(parent, MenuItemType.WARNINGS, menuItemListener, getActivity());
        newsItem = new MenuItem(parent, MenuItemType.NEWS, menuItemListener, getActivity());
        settingsItem = new MenuItem(parent, MenuItemType.SETTINGS, menuItemListener, getActivity());
        refreshItem = new MenuItem(parent, MenuItemType.REFRESH, menuItemListener, getActivity());

        warningsBadge = (TextView) parent.findViewById(R.id.Phone_Menu_Warnings_Circle_ImageView);
        // Needs the host activity to implement ActivityCallbacks, as the click handlers also do.
        warningsBadge.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());

        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        loadData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The warnings listener is added here and removed in onPause(). Keep the two calls paired.
        PogodaProcess.dataManager.addNewsCallback(dataListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        PogodaProcess.dataManager.removeNewsCallback(dataListener);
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

    @Override
    public boolean handleParameter(FragmentActivity actvt, TypedItem vrpParam) {
        return false;
    }

    /**
     * Activates the item matching itemType and deactivates the other five selectable items. The
     * refresh item is left untouched, and a null type changes nothing. reverseOrder also scrolls
     * the bar: to the start for LOCATIONS, toward the right end for NEWS and SETTINGS, and not at
     * all for the middle items.
     */
    public void selectItem(MenuItemType itemType, boolean reverseOrder) {
        if (itemType != null) {

            if (itemType == MenuItemType.LOCATIONS) {
                locationsItem.activate();
                if (reverseOrder) {
                    scrollMenuTo(0);
                }
            } else {
                locationsItem.deactivate();
            }

            if (itemType == MenuItemType.WEATHER) {
                weatherItem.activate();
            } else {
                weatherItem.deactivate();
            }

            if (itemType == MenuItemType.CALENDAR) {
                calendarItem.activate();
            } else {
                calendarItem.deactivate();
            }

            if (itemType == MenuItemType.WARNINGS) {
                warningsItem.activate();
            } else {
                warningsItem.deactivate();
            }

            if (itemType == MenuItemType.NEWS) {
                newsItem.activate();
                if (reverseOrder) {
                    // getRight() is the scroll view's right edge in its parent's coordinates, used
                    // here as a large x target so the bar scrolls toward its end.
                    scrollMenuTo(menuScrollView.getRight());
                }
            } else {
                newsItem.deactivate();
            }
            if (itemType == MenuItemType.SETTINGS) {
                settingsItem.activate();
                if (reverseOrder) {
                    scrollMenuTo(menuScrollView.getRight());
                }
            } else {
                settingsItem.deactivate();
            }
        }
    }

    public void setBadgeCount(int count) {
        // The badge shows only for PRO users with a positive count. Count 3 displays "3", while a
        // count of 0, a negative count or a non-PRO state hides it. INVISIBLE keeps its layout
        // space.
        if (warningsBadge != null && PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
            if (count > 0) {
                warningsBadge.setVisibility(View.VISIBLE);
                warningsBadge.setText(String.valueOf(count));
            } else {
                warningsBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            warningsBadge.setVisibility(View.INVISIBLE);
        }
    }

    public void loadData() {

        if (getActivity() != null) {
            // Posted to the UI thread because onDataLoaded may arrive on another thread. With no
            // attached activity, the badge update is skipped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without new warnings (opening the warnings clears the state), the badge
                        // is hidden through a count of 0. If reading the count throws, the badge is
                        // left as it was.
                        if (AppUtils.getWarningsState()) {
                            // countVisibleEntries on the weather data supplies the number shown on
                            // the warnings badge.
                            int count = PogodaProcess.dataManager.getWeatherData().countVisibleEntries();
                            setBadgeCount(count);
                        } else {
                            setBadgeCount(0);
                        }
                    } catch (Exception exception) {
                    }
                }
            });

        }
    }

    /**
     * Uses the ITEM_ ids. An id outside 1 to 7 matches no case and nothing changes.
     */
    public void deactivateItem(int itemId) {
        switch (itemId) {
            case ITEM_LOCATIONS:
                locationsItem.deactivate();
                break;
            case ITEM_WEATHER:
                weatherItem.deactivate();
                break;
            case ITEM_CALENDAR:
                calendarItem.deactivate();
                break;
            case ITEM_WARNINGS:
                warningsItem.deactivate();
                break;
            case ITEM_REFRESH:
                refreshItem.deactivate();
                break;
            case ITEM_NEWS:
                newsItem.deactivate();
                break;
            case ITEM_SETTINGS:
                settingsItem.deactivate();
                break;
        }
    }

    private void scrollMenuTo(final int position) {
        // Delayed by 50 ms on the scroll view's queue, so the scroll runs after the current click
        // handling has finished.
        menuScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuScrollView.smoothScrollTo(position, 0);
            }
        }, 50);

    }

    private void handleRefresh() {
        // Without access, the dialog with id 2 is dispatched and nothing else happens: no update
        // check, no tracking event and no refresh.
        if (!AccessUtils.hasAccess()) {
            ActivityCallbacks activityCallbacks = ((ActivityCallbacks) getActivity());
            activityCallbacks.dispatchDialog(2, null);
            return;
        }

        // An update check may be started here, but the refresh below still proceeds in the same
        // call.
        if (UpdateDialogs.shouldShowUpdateDialog()) {
            ((ActivityCallbacks) getActivity()).checkForUpdate(true, null);
        }

        // The tracking event is dispatched before refreshAll, tagged with the GemiusAudience flags
        // from statisticsManager as its dimension index.
        TrackingEvent te = TrackingEvent.screenEvent("HIT_LAST_SCREEN_FROM_REFRESH");
        te.setDimensionIndex(PogodaProcess.statisticsManager.getFlags("GemiusAudience"));
        PogodaProcess.statisticsManager.dispatch(te);

        PogodaProcess.dataManager.refreshAll();
    }

    private void refreshIfNeeded() {
        // Unlike handleRefresh, this path does no access check, update check or tracking. It
        // refreshes only when the process reports that a refresh is needed.
        if (PogodaProcess.getInstance().isRefreshNeeded()) {
            PogodaProcess.dataManager.refreshAll();
        }
    }
}
