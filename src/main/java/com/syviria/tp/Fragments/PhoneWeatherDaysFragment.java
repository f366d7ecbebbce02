/*
 * Shows the daily forecasts for one location, capped at seven rows for users without the PRO
 * state, with a footer that opens an upgrade dialog. handleParameter takes a ForecastDay for item
 * type 30 or 72, keeps its index as locationId and copies its entries into days, then notifies the
 * adapter on the UI thread; type 200 only dispatches a screen-tracking event. The footer is
 * inflated in onCreateView when the user is not PRO and attached before the adapter is set in
 * onActivityCreated. premiumListener, registered in onResume and removed in onDestroyView,
 * detaches the footer when PRO is acquired and re-attaches it with a new adapter when PRO is lost.
 * Tapping a row hands that day to the activity's weather fragment.
 */
package com.syviria.tp.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastDay;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.AcquisitionListener;
import com.syviria.tp.payments.PaymentManager;

import java.util.ArrayList;
import java.util.Vector;

public class PhoneWeatherDaysFragment extends Fragment implements FragmentCallbacks {

    private static final String TAG = "PhoneWeatherDaysFragment";

    private static final boolean DEBUG = false;

    /**
     * Row cap applied by DaysAdapter.getCount when the user is not PRO.
     */
    private static final int MAX_FREE_DAYS = 7;

    private ListView daysListView;
    private DaysAdapter daysAdapter;

    /**
     * Index of the last ForecastDay received, sent back with each row click.
     */
    private int locationId;

    /**
     * Null until handleParameter delivers days; setDays replaces it as a whole.
     */
    private Vector<Forecast> days;
    /**
     * Upgrade footer; stays null while the user was PRO at onCreateView and no LOST event has
     * arrived.
     */
    private View noPremiumView = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // getItemAtPosition goes through the list's adapter, so for a day row this is that
            // row's Forecast.
            Forecast forecast = (Forecast)parent.getItemAtPosition(position);

            // The payload {locationId, 1, forecast} goes under type 3 straight to the activity's
            // weather fragment.
            TypedItem i = new TypedItem(3, new Object[]{locationId, 1, forecast});
            ActivityCallbacks callbacks = ((ActivityCallbacks) getActivity());
            callbacks.getWeatherFragment().handleParameter(getActivity(), i);
        }
    };

    /**
     * Footer tap: asks the activity to show its dialog, passing null.
     */
    private View.OnClickListener noPremiumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ((ActivityCallbacks) getActivity()).showDialog(null);
        }
    };

    private AcquisitionListener premiumListener = new AcquisitionListener() {
        @Override
        public void onAcquired(final PaymentManager.ProChangeEvent event, PaymentManager.Store store) {
            // Acts only while the activity exists and is not finishing. View changes are posted to
            // the UI thread, and any exception is swallowed.
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // ACQUIRED hides the footer and detaches it from the list.
                                if (event == PaymentManager.ProChangeEvent.ACQUIRED) {
                                    if ((noPremiumView != null) && (daysListView != null))  {
                                        noPremiumView.setVisibility(View.GONE);
                                        daysListView.removeFooterView(noPremiumView);
                                    }
                                } else if (event == PaymentManager.ProChangeEvent.LOST) {
                                    // LOST builds the footer if it was never made, then adds it
                                    // and sets a fresh adapter. The footer goes in before
                                    // setAdapter because older Android versions accept ListView
                                    // footers only before an adapter is set.
                                    if (noPremiumView == null) {
                                        noPremiumView = LayoutInflater.from(getActivity()).inflate(R.layout.phone_weather_days_list_no_premium_item, null);
                                        TextView textView = (TextView) noPremiumView.findViewById(R.id.Phone_DaysItem_No_Premium_TextView);
                                        textView.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
                                        noPremiumView.setOnClickListener(noPremiumClickListener);
                                    }
                                    daysAdapter = new DaysAdapter();
                                    if (noPremiumView != null) daysListView.addFooterView(noPremiumView);
                                    daysListView.setAdapter(daysAdapter);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean consumesBackPress() {

        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_weather_hoursdays, null);

        daysListView = (ListView) view.findViewById(R.id.Phone_WeatherHoursDays_Listview);
        daysListView.setOnItemClickListener(itemClickListener);
        daysListView.setDividerHeight(1);
        // The footer is only prepared here. onActivityCreated attaches it before setting the adapter.
        if (!PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
            noPremiumView = LayoutInflater.from(getActivity()).inflate(R.layout.phone_weather_days_list_no_premium_item, null);
            TextView textView = (TextView) noPremiumView.findViewById(R.id.Phone_DaysItem_No_Premium_TextView);
            textView.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
            noPremiumView.setOnClickListener(noPremiumClickListener);
        }
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The adapter reads days on demand, so it can be set before any days arrive.
        daysAdapter = new DaysAdapter();
        // Handle no premium message
        if (!PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO) && noPremiumView != null) daysListView.addFooterView(noPremiumView);
        daysListView.setAdapter(daysAdapter);

        loadData();


        super.onActivityCreated(savedInstanceState);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean requiresRefresh() {

        return false;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered in onResume and removed in onDestroyView, so pro-state changes reach only the visible fragment.
        PogodaProcess.paymentManager.addProStateListener(premiumListener);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        PogodaProcess.paymentManager.removeProStateListener(premiumListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    // Days are delivered through handleParameter.
    public void loadData() {
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem parameter) {

        // Types 30 and 72 are handled the same way: the payload must be a ForecastDay or the cast
        // throws, its index becomes locationId and its entries the new days, and true is returned.
        // A null payload, any other type, or type 200 returns false.
        if (parameter != null && parameter.getPayload() != null) {
            if (parameter.getType() == 30) {
                ForecastDay v = (ForecastDay) parameter.getPayload();
                if (v != null) {
                    locationId = v.getIndex();
                    setDays(v.getEntries());
                    return true;
                }
            }  else if (parameter.getType() == 72) {
                ForecastDay v = (ForecastDay) parameter.getPayload();
                if (v != null) {
                    locationId = v.getIndex();
                    setDays(v.getEntries());
                    return true;
                }
            }
        }

        // Type 200 only dispatches the screen event and leaves the list alone.
        if (parameter != null && parameter.getType() == 200) {
            if (!DEBUG)
                PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Prognoza Dniowa"));
        }

        return false;
    }

    /**
     * Null input keeps the current days. The entries are copied into a new Vector, so later
     * changes to the caller's list do not reach the adapter.
     */
    private void setDays(ArrayList<Forecast> days) {

        if (days != null) {
            this.days = new Vector<Forecast>(days);
            // The notification is posted to the UI thread and skipped when the fragment is
            // detached; days is updated either way.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (daysAdapter != null) daysAdapter.notifyDataSetChanged();
                    }
                });
        }
    }

    /**
     * Child views of one day row, kept on the row's tag.
     */
    public class DayItemHolder {
        TextView dayName;
        TextView dateText;
        ImageView icon;
        TextView tempText;
        TextView tempDescriptionText;
        TextView rightTempText;
    }

    public class DaysAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: 10 days when not PRO gives 7 rows, and 10 when PRO; 5 days gives 5 either
            // way; null days give 0. The PRO state is read on every call.
            int size = 7;
            if (days != null) {
                if (days.size() > MAX_FREE_DAYS && !PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
                    size = MAX_FREE_DAYS;
                } else {
                    size = days.size();
                }
            } else {
                size = 0;
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the cap are never requested, since getCount limits the rows.
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Only days with a positive duration can be tapped.
            Forecast day = days.get(i);
            return day != null && day.getDuration() != null && day.getDuration() > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DayItemHolder holder = null;
            // Inflates and styles a row once, then reuses it through the holder tag.
            if (convertView == null) {
                holder = new DayItemHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.phone_weather_days_list_item, null);
                holder.dayName = (TextView) convertView.findViewById(R.id.Phone_DaysItem_Day_TextView);
                holder.dateText = (TextView) convertView.findViewById(R.id.Phone_DaysItem_Date_TextView);
                holder.icon = (ImageView) convertView.findViewById(R.id.Phone_DaysItem_Image_ImageView);
                holder.tempText = (TextView) convertView.findViewById(R.id.Phone_DaysItem_Temp_TextView);
                holder.rightTempText = (TextView) convertView.findViewById(R.id.Phone_DaysItem_Right_Temp_TextView);
                holder.tempDescriptionText = (TextView) convertView.findViewById(R.id.Phone_DaysItem_TempDescription_TextView);

                holder.dayName.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
                holder.dateText.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                holder.tempDescriptionText.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());
                holder.tempText.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());
                holder.rightTempText.setTypeface(((ActivityCallbacks)getActivity()).getBoldTypeface());

                convertView.setTag(holder);
            } else {
                holder = (DayItemHolder) convertView.getTag();
            }
            Forecast day = (Forecast) getItem(position);
            // Even rows get the drawable background and odd rows a transparent one; both branches
            // set it because rows are recycled.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.belka_miejscowosc);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (day != null) {
                // Looks up a drawable named after the moon phase plus a _small suffix, so phase X
                // gives drawable X_small; getIdentifier returns 0 when no drawable has that name.
                holder.icon.setImageResource(getActivity().getResources().getIdentifier("com.syviria.tp:drawable/" + day.getMoonPhase() + "_small", null, null));

                // getSunrise fills the left temperature and getSunset the right one, each with a
                // ºC suffix, or "-" when the value is missing.
                if (day.getSunrise() != null) {
                    holder.tempText.setText(day.getSunrise() + "ºC");
                }
                else holder.tempText.setText("-");

                if (day.getSunset() != null) {
                    holder.rightTempText.setText(day.getSunset() + "ºC");
                }
                else holder.rightTempText.setText("-");
                holder.dayName.setText(day.getDayHeader());
                holder.dateText.setText(day.getDateShort());
                // getPressure supplies the description text under the temperatures.
                holder.tempDescriptionText.setText(day.getPressure());
            }
            return convertView;
        }
    }
}
