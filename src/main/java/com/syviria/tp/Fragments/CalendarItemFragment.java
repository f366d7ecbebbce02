/*
 * Shows one of three calendar pages in a single fragment: day info with sun and moon times, a
 * calendar day with name days, or upcoming moon phases. DataLoadTask drives loading:
 * doInBackground copies the lists the chosen page needs from the shared data manager into fields,
 * and onPostExecute binds them to the views and hides the progress overlay once data is ready.
 * While the fragment is resumed, the data listener reloads when new data arrives and switches the
 * overlay between spinner and retry text. When a bind finds data missing, refreshOrPrompt either
 * asks the data manager for a refresh or has the activity show a dialog and the locations screen.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.listeners.DataListener;
import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

import com.syviria.tp.AccessUtils;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.device.BackgroundTask;
import com.syviria.tp.models.AstroTimes;
import com.syviria.tp.models.DataPoint;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastUtils;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TimedItem;
import com.syviria.tp.models.TypedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One fragment class serves three layouts chosen by viewType, which must arrive through event 37
 * in handleParameter before onCreateView runs. Data is read from PogodaProcess.dataManager, and
 * the progress overlay covers the page until isDataReady() holds.
 */
public class CalendarItemFragment extends Fragment implements FragmentCallbacks {
    // 0 = day info, 1 = calendar day, 2 = moon phases
    private int viewType;
    /**
     * Filled by DataLoadTask for view types 0 and 1 and searched with ForecastUtils.findTodayItem;
     * it stays null until the first load finishes.
     */
    private ArrayList<TimedItem> dayRecords;
    /**
     * Filled only by DataLoadTask for view type 0, together with locations below.
     */
    public HashMap<Long, Forecast> dailyForecasts;
    public ArrayList<Location> locations;
    private static final String TAG = "PhoneCalendarItemFragment";
    private static final boolean DEBUG = false;

    /**
     * Request codes for refreshOrPrompt: REQUEST_DATA leads to a calendar refresh or an access
     * prompt, and REQUEST_LOCATION leads to dialog 1.
     */
    private static final int REQUEST_DATA = 1;
    private static final int REQUEST_LOCATION = 2;

    /**
     * Supplied by the hosting activity through handleParameter; if onCreateView runs before that,
     * setOnClickListener receives null and the arrows get no click handler.
     */
    private View.OnClickListener leftArrowClickListener;
    private View.OnClickListener rightArrowClickListener;
    /**
     * Attached to the progress text in onCreateView, so tapping the retry message after a failed
     * load starts a new DataLoadTask.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };

    /**
     * Views of the moon-phase layout (view type 2): the "now" slot shows moonPhases entry 0 and
     * item slots 1 to 3 show entries 1 to 3.
     */
    private ImageView moonNowImage;
    private TextView moonNowView;
    private TextView moonTitleView;
    private ImageView moonItem1Image;
    private TextView moonItem1DateView;
    private TextView moonItem1View;
    private ImageView moonItem2Image;
    private TextView moonItem2DateView;
    private TextView moonItem2View;
    private ImageView moonItem3Image;
    private TextView moonItem3DateView;
    private TextView moonItem3View;
    private View moonLeftArrowView;

    /**
     * Filled from getCalendarEntries for view type 2 only; entry 0 is shown as the current phase.
     */
    private ArrayList<DataPoint> moonPhases;

    //Day info item fields
    private AstroTimes astroData;
    /**
     * Looked up only when viewType is 0; on the other layouts these stay null, and no bind method
     * touches them because each bind belongs to one view type.
     */
    private TextView todayTitleView;
    private TextView todayTextView;
    private TextView toYearEndView;
    private TextView sunriseTitleView;
    private TextView sunriseView;
    private TextView sunshineTitleView;
    private TextView sunshineView;
    private TextView dayLengthTitleView;
    private TextView dayLengthView;

    private TextView moonriseTitleView;
    private TextView moonriseView;
    private TextView moonshineTitleView;
    private TextView moonshineView;
    private TextView nightLengthTitleView;
    private TextView nightLengthView;
    /**
     * The day-info page has only a forward arrow, and it gets rightArrowClickListener.
     */
    private View dayArrowRightView;

    //Calendar Day layout
    private TextView monthView;
    private TextView dayOfMonthView;
    private TextView dayOfWeekView;
    private TextView nameDayTitleView;
    private TextView nameDayView;
    /**
     * Arrows of the calendar-day page; the moon page has its own left arrow in moonLeftArrowView.
     */
    private View rightArrowView;
    private View leftArrowView;

    /**
     * progressContainer is the included progress layout of whichever page was inflated, and
     * progressBar and progressText are found inside it. They are set together, so the listener and
     * task check only progressContainer, which is null before onCreateView.
     */
    private View progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Registered in onResume() and removed in onPause(). Callbacks are posted with runOnUiThread because views
     * may only be touched on the UI thread. Each callback drops out when the fragment has no
     * activity or no view yet.
     */
    private DataListener dataListener = new DataListener() {
        @Override
        public void onLoadStarted() {
            // The listener can fire after the fragment has left its activity, so a null activity
            // drops the update.
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The spinner covers the page only while it still lacks data; a
                                // reload started after data is shown leaves the content visible.
                                if (!isDataReady()) {
                                    if (progressContainer != null) {
                                        progressContainer.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.VISIBLE);
                                        progressText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                );

            }
        }

        @Override
        public void onLoadFinished(boolean singleDataReady) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                            // If a load ends and the page still has no data, the spinner gives way
                            // to the progress text, which is also the retry button. The
                            // singleDataReady flag is not read.
                            if (!isDataReady()) {
                                if (progressContainer != null) {
                                    progressContainer.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    progressText.setVisibility(View.VISIBLE);
                                }
                            }
                            }
                        }
                );

            }
        }

        @Override
        public void onDataLoaded(TypedItem item) {
            // Types 0 and 1 reload only once the manager's entries contain today's item, so an
            // update without it causes no rebind; type 2 reloads on every update.
            switch (viewType) {
                case 0:
                    if (ForecastUtils.findTodayItem(PogodaProcess.dataManager.getNewsEntries()) != null)
                        loadData();
                    break;
                case 1:
                    if (ForecastUtils.findTodayItem(PogodaProcess.dataManager.getNewsEntries()) != null)
                        loadData();
                    break;
                case 2:
                    loadData();
                    break;
            }
        }
    };

    //----------------------------------------------------------- UI callbacks and listeners

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout chosen by viewType, caches its views in fields and applies the
        // activity's typefaces. The activity must implement ActivityCallbacks or the casts throw
        // ClassCastException. Because the root is null, the layout's own root layout parameters
        // are not resolved against container.
        View view = null;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.phone_calendar_day_info_item, null);
                todayTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Today_Is_Title_Text_View);
                todayTextView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Today_Is_Text_View);
                toYearEndView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_To_Year_End_Text_View);
                sunriseTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Sunrise_Title_Text_View);
                sunriseView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Sunrise_Text_View);
                sunshineTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Sunshine_Title_Text_View);
                sunshineView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Sunshine_Text_View);
                dayLengthTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Day_Length_Title_Text_View);
                dayLengthView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Day_Length_Text_View);

                moonriseTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Moonrise_Title_Text_View);
                moonriseView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Moonrise_Text_View);
                moonshineTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Moonshine_Title_Text_View);
                moonshineView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Moonshine_Text_View);
                nightLengthTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Night_Length_Title_Text_View);
                nightLengthView = (TextView) view.findViewById(R.id.Phone_Calendar_Day_Info_Night_Length_Text_View);
                dayArrowRightView = view.findViewById(R.id.Phone_Calendar_Day_Info_Arrow_Right_ImageView);
                dayArrowRightView.setOnClickListener(rightArrowClickListener);

                progressContainer = (View) view.findViewById(R.id.Phone_Calendar_Day_Info_Item_Progress_Include);

                // Only the day-length and night-length titles use the bold face; every other text
                // on this page uses the book face.
                todayTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                todayTextView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                toYearEndView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                sunriseTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                sunriseView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                sunshineTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                sunshineView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                dayLengthTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
                dayLengthView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonriseTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonriseView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonshineTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonshineView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                nightLengthTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
                nightLengthView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());

                break;
            case 1:
                view = inflater.inflate(R.layout.phone_calendar_calendar_item, null);
                monthView = (TextView) view.findViewById(R.id.Phone_Calendar_Calendar_Month_TextView);
                dayOfMonthView = (TextView) view.findViewById(R.id.Phone_Calendar_Calendar_Day_Of_Month_TextView);
                dayOfWeekView = (TextView) view.findViewById(R.id.Phone_Calendar_Calendar_Day_Of_Week_TextView);
                nameDayTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Calendar_NameDay_Title_TextView);
                nameDayView = (TextView) view.findViewById(R.id.Phone_Calendar_Calendar_NameDay_TextView);

                leftArrowView = (View) view.findViewById(R.id.Phone_Calendar_Calendar_Item_Arrow_Left_ImageView);
                rightArrowView = (View) view.findViewById(R.id.Phone_Calendar_Calendar_Item_Arrow_Right_ImageView);
                leftArrowView.setOnClickListener(leftArrowClickListener);
                rightArrowView.setOnClickListener(rightArrowClickListener);

                progressContainer = (View) view.findViewById(R.id.Phone_Calendar_Calendar_Item_Progress_Include);

                monthView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                dayOfMonthView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                dayOfWeekView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                nameDayTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                nameDayView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());

                break;
            case 2:
                view = inflater.inflate(R.layout.phone_calendar_moonphases_item, null);

                moonTitleView = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Title_Text_View);
                moonNowView = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Now_Text_View);
                moonItem1DateView = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_1_Date_Text_View);
                moonItem1View = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_1_Text_View);
                moonItem2DateView = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_2_Date_Text_View);
                moonItem2View = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_2_Text_View);
                moonItem3DateView = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_3_Date_Text_View);
                moonItem3View = (TextView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_3_Text_View);

                moonNowImage = (ImageView) view.findViewById(R.id.Phone_Calendar_Moonphases_Now_ImageView);
                moonItem1Image = (ImageView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_1_Image_View);
                moonItem2Image = (ImageView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_2_Image_View);
                moonItem3Image = (ImageView) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_3_Image_View);

                moonLeftArrowView = (View) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_Arrow_Left_ImageView);
                moonLeftArrowView.setOnClickListener(leftArrowClickListener);

                progressContainer = (View) view.findViewById(R.id.Phone_Calendar_Moonphases_Item_Progress_Include);

                moonTitleView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonNowView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem1DateView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem1View.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem2DateView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem2View.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem3DateView.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                moonItem3View.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                break;
        }

        // A viewType outside 0 to 2 leaves progressContainer null and throws NullPointerException
        // here, so handleParameter must have set a valid type first.
        progressBar = (ProgressBar)progressContainer.findViewById(R.id.Phone_Progress_Layout_ProgressBar);
        progressText = (TextView)progressContainer.findViewById(R.id.Phone_Progress_Layout_TextView);
        progressText.setOnClickListener(retryClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first load starts after the view hierarchy exists, so the bind in onPostExecute
        // finds its views set.
        loadData();
        super.onActivityCreated(savedInstanceState);
    }

    // Starts listening for data updates
    @Override
    public void onResume() {
        PogodaProcess.dataManager.addSearchCallback(dataListener);
        super.onResume();
    }

    // Stops listening for data updates
    @Override
    public void onPause() {
        PogodaProcess.dataManager.removeSearchCallback(dataListener);
        super.onPause();
    }

    //------------------------------------------------------- UTILITY methods
    @Override
    public boolean consumesBackPress() {
        // Back presses are always left to the activity.
        return false;
    }

    @Override
    public boolean requiresRefresh() {
        // The fragment always reports that it needs no refresh, since it reloads itself through
        // dataListener.
        return false;
    }

    /**
     * With access, REQUEST_DATA asks the manager to refresh the calendar without a listener, so
     * the result reaches the page only through registered callbacks such as dataListener. Without
     * access it shows dialog 2 and sends the activity a type-50 item carrying true.
     * REQUEST_LOCATION shows dialog 1. Other codes, or a missing activity, do nothing.
     */
    private void refreshOrPrompt(int requestType) {
        if (requestType == REQUEST_DATA) {
            if (AccessUtils.hasAccess()) {
                PogodaProcess.dataManager.refreshCalendar((DataListener) null);
            } else if (getActivity() != null) {
                ((ActivityCallbacks)getActivity()).dispatchDialog(2, null);
                // Event 50 carries a refresh request
                TypedItem typedItem = new TypedItem(50, new Boolean(true));
                ((ActivityCallbacks)getActivity()).showLocations(typedItem);
            }
        } else if (requestType == REQUEST_LOCATION && getActivity() != null) {
            ((ActivityCallbacks)getActivity()).dispatchDialog(1, null);
        }
    }

    /**
     * Each call starts its own DataLoadTask on the shared BackgroundTask executor; overlapping
     * calls are not merged, and each task rebinds the page when it finishes.
     */
    public void loadData() {
        DataLoadTask loadTask = new DataLoadTask();
        loadTask.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /**
     * doInBackground only copies references from the data manager into fields; the astro lookup,
     * the binding and the overlay changes all happen in onPostExecute.
     */
    private class DataLoadTask extends BackgroundTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            switch (viewType) {
                case 0:
                    dayRecords = PogodaProcess.dataManager.getNewsEntries();
                    dailyForecasts = PogodaProcess.dataManager.getWeatherItems();
                    locations = PogodaProcess.dataManager.getSortedLocations();
                    break;
                case 1:
                    dayRecords = PogodaProcess.dataManager.getNewsEntries();
                    break;
                case 2:
                    moonPhases = PogodaProcess.dataManager.getCalendarEntries();
                    break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            switch (viewType) {
                case 0:
                    // Astro times are resolved before bindDayInfo, which reads the astroData field
                    // set here.
                    astroData = loadAstroData();
                    bindDayInfo();
                    break;
                case 1:
                    bindCalendarDay();
                    break;
                case 2:
                    bindMoonPhases();
                    break;
            }
            // The overlay hides only when isDataReady holds. Before that, the bar and text are
            // reset to the spinner state, so a later onLoadStarted that shows the container again
            // starts from the spinner.
            if (isDataReady() && progressContainer != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * For types 0 and 1 the page counts as ready when dayRecords is non-empty and contains today's
     * item. For type 2 it is ready when moonPhases is non-empty. Any other viewType reaches
     * default and gives false.
     */
    private boolean isDataReady() {
        boolean result = true;
        switch (viewType) {
            case 0:
                if (dayRecords != null && dayRecords.size() > 0
                        && ForecastUtils.findTodayItem(dayRecords) != null) {
                    break;
                }
                // falls through
            case 1:
                if (dayRecords != null && dayRecords.size() > 0
                        && ForecastUtils.findTodayItem(dayRecords) != null) {
                    break;
                }
                // falls through
            case 2:
                if (moonPhases != null && moonPhases.size() > 0) {
                    break;
                }
                // falls through
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Fills the current-phase slot from entry 0 and the item slots from entries 1 to 3 as far as
     * the list reaches. With two entries, only slot 1 is filled and slots 2 and 3 keep their
     * previous content. A null or empty list calls refreshOrPrompt instead.
     */
    private void bindMoonPhases() {
        // Any exception in this block is caught and dropped, so binding stops at the failing view
        // and later views keep their previous content; the other bind methods behave the same way.
        try {
            if (moonPhases != null && moonPhases.size() > 0) {
                moonNowView.setText(moonPhases.get(0).label.toUpperCase());
                // The drawable is looked up by name built from the entry's count: count 3 gives
                // moonlarge_3 here, and the smaller slots use the moonsmall_ prefix.
                moonNowImage.setImageResource(getActivity().getResources().getIdentifier("com.syviria.tp:drawable/"+
                        "moonlarge_" + moonPhases.get(0).count, null, null));
                if (moonPhases.size() > 1) {
                    moonItem1DateView.setText(AppUtils.formatTime(moonPhases.get(1).timestamp));
                    moonItem1View.setText(moonPhases.get(1).label.toUpperCase());
                    moonItem1Image.setImageResource(getActivity().getResources().getIdentifier("com.syviria.tp:drawable/"+
                            "moonsmall_" + moonPhases.get(1).count, null, null));
                }
                if (moonPhases.size() > 2) {
                    moonItem2DateView.setText(AppUtils.formatTime(moonPhases.get(2).timestamp));
                    moonItem2View.setText(moonPhases.get(2).label.toUpperCase());
                    moonItem2Image.setImageResource(getActivity().getResources().getIdentifier("com.syviria.tp:drawable/"+
                            "moonsmall_" + moonPhases.get(2).count, null, null));
                }
                if (moonPhases.size() > 3) {
                    moonItem3DateView.setText(AppUtils.formatTime(moonPhases.get(3).timestamp));
                    moonItem3View.setText(moonPhases.get(3).label.toUpperCase());
                    moonItem3Image.setImageResource(getActivity().getResources().getIdentifier("com.syviria.tp:drawable/"+
                            "moonsmall_" + moonPhases.get(3).count, null, null));
                }
            } else {
                refreshOrPrompt(REQUEST_DATA);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the month, day-of-month and weekday texts for the timestamp of today's item. A null or
     * empty list, or a list without today's item, calls refreshOrPrompt(REQUEST_DATA).
     */
    private void bindCalendarDay() {
        try {
            if (dayRecords != null && dayRecords.size() > 0) {
                TimedItem todayItem = ForecastUtils.findTodayItem(dayRecords);
                if (todayItem != null) {
                    long newTodayTime = todayItem.timestamp;
                    monthView.setText(AppUtils.getMonthNameOf(newTodayTime));
                    dayOfMonthView.setText(AppUtils.getDayOfMonthPadded(newTodayTime));
                    dayOfWeekView.setText(AppUtils.getWeekdayNameOf(newTodayTime));
                    // The name-day text is the today item's tags joined with commas.
                    nameDayView.setText(AppUtils.joinWithComma(todayItem.tags));
                } else {
                    refreshOrPrompt(REQUEST_DATA);
                }
            } else {
                refreshOrPrompt(REQUEST_DATA);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Today's item gives the day-of-year and days-left texts, and astroData gives four rise and
     * set times and two durations. The two parts are checked separately, so astro times still show
     * without today's item. Each gap calls refreshOrPrompt, so one bind can call it twice.
     */
    private void bindDayInfo() {
        try {
            if (dayRecords != null && dayRecords.size() > 0) {
                TimedItem todayItem = ForecastUtils.findTodayItem(dayRecords);
                if (todayItem != null) {
                    long todayTime = todayItem.timestamp;
                    todayTextView.setText(AppUtils.getDayOfYear(todayTime));
                    toYearEndView.setText(AppUtils.getDaysLeftInYear(todayTime));
                } else {
                    refreshOrPrompt(REQUEST_DATA);
                }

                if (astroData != null && !astroData.isEmpty()) {
                    sunriseView.setText(AppUtils.formatTime(astroData.sunrise));
                    sunshineView.setText(AppUtils.formatTime(astroData.sunset));
                    moonriseView.setText(AppUtils.formatTime(astroData.moonrise));
                    moonshineView.setText(AppUtils.formatTime(astroData.moonset));
                    dayLengthView.setText(AppUtils.formatDuration(astroData.dayLength));
                    nightLengthView.setText(AppUtils.formatDuration(astroData.nightLength));
                } else {
                    refreshOrPrompt(REQUEST_DATA);
                }
            } else {
                refreshOrPrompt(REQUEST_DATA);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null and prompts when there is no current location (REQUEST_LOCATION) or when the
     * location has no forecasts (REQUEST_DATA). Otherwise the forecasts are searched in the order
     * ForecastUtils.byTimeMillis gives.
     */
    private AstroTimes loadAstroData() {
        AstroTimes result = null;

        Location location = PogodaProcess.dataManager.getCurrentLocation();

        if (location != null) {
            ArrayList<Forecast> locationForecasts = PogodaProcess.dataManager.getForecastsForLocation(location);
            if (locationForecasts != null && locationForecasts.size() > 0 ) {
                // Collections.sort reorders the list object the manager returned, in place.
                Collections.sort(locationForecasts, ForecastUtils.byTimeMillis);
                result = pickAstroData(locationForecasts);
            } else {
                refreshOrPrompt(REQUEST_DATA);
            }
        } else {
            refreshOrPrompt(REQUEST_LOCATION);
        }

        return result;
    }

    /**
     * Returns the astro data of the first forecast whose value is non-null and non-empty. If no
     * forecast qualifies, it returns whatever the last forecast gave, which may be null or empty,
     * so bindDayInfo checks isEmpty again.
     */
    private AstroTimes pickAstroData(ArrayList<Forecast> locationForecasts) {
        AstroTimes result = findFirstAstro(locationForecasts);
        if (result == null || result.isEmpty()) {
            findAnyAstro(locationForecasts);
        }
        return result;
    }

    /**
     * Stops at the first non-empty AstroTimes: with forecasts A (empty) and B (filled), the result
     * is B's. If nothing matches, result keeps the last forecast's value rather than resetting to
     * null.
     */
    private AstroTimes findFirstAstro(ArrayList<Forecast> locationForecasts) {
        AstroTimes result = null;
        for (Forecast forecast : locationForecasts) {
            result = forecast.getAstro();
            if (result != null && !result.isEmpty()) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs the same scan as findFirstAstro over the same list.
     */
    private AstroTimes findAnyAstro(ArrayList<Forecast> locationForecasts) {
        AstroTimes result = null;
        for (Forecast forecast : locationForecasts) {
            result = forecast.getAstro();
            if (result != null && !result.isEmpty()) {
                break;
            }
        }
        return result;
    }

    //--------------------------------------------------- Bus methods

    // Event 37 carries the view type and the left/right arrow listeners
    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem typedItem) {
        boolean result = false;
        // The payload must be an Object[] of at least three entries: an Integer view type, then
        // the left and right listeners. Otherwise the fields are left unchanged and false is
        // returned. A non-array payload or wrong element types throw ClassCastException, and a
        // null first entry throws NullPointerException on unboxing.
        if (typedItem != null && typedItem.getPayload() != null && typedItem.getType() == 37) {
            Object[] payload = (Object[]) typedItem.getPayload();
            if (payload != null && payload.length > 2) {
                viewType = (Integer) payload[0];
                leftArrowClickListener = (View.OnClickListener) payload[1];
                rightArrowClickListener = (View.OnClickListener) payload[2];
                result = true;
            }
        }
        return result;
    }
}
