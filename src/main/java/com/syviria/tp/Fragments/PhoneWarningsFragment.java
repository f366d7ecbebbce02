/*
 * Lists every province with the names of the warning regions attached to it, and opens a
 * province's details on tap. loadData starts a LoadWarningsTask on BackgroundTask.EXECUTOR. The
 * task snapshots warningData and builds a sorted set from the data manager's weather data, along
 * with a names list aligned to it by index. showWarnings then publishes both to the fields and
 * binds or refreshes WarningsListAdapter. When no data is available, refreshWarnings either asks
 * the data manager for a refresh or, without access, sends the user to location selection. Between
 * onResume and onPause, loadCallback is registered: its start and finish events drive the progress
 * and retry views, and each data delivery reruns loadData.
 */
package com.syviria.tp.Fragments;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.listeners.DataListener;
import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

import com.syviria.tp.AccessUtils;
import com.syviria.tp.Analytics;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.LocationSet;
import com.syviria.tp.models.Place;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.device.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneWarningsFragment extends Fragment implements FragmentCallbacks {
    private static final String TAG = "PhoneWarningsFragment";
    private static final boolean DEBUG = false;
    private TextView titleText;
    private ListView listView;
    /**
     * Sorted set currently shown; read by the adapter and by hasWarnings, and replaced only in
     * showWarnings.
     */
    private LocationSet warningData;
    /**
     * Joined region names per province, at the same index as warningData's cities.
     */
    private ArrayList<String> warningNames;
    /**
     * Created on the first load that has data, then only notified.
     */
    private WarningsListAdapter adapter;

    /**
     * progressBar is the small indicator shown during any load; progressContainer, with its inner
     * spinner and retry text, covers the list only while there are no warnings to show.
     */
    private ProgressBar progressBar;
    private ProgressBar innerProgressBar;
    private View progressContainer;
    private TextView retryText;

    private DataListener loadCallback = new DataListener() {

        @Override
        public void onLoadStarted() {
            // Skipped when the fragment is detached; the view changes are posted to the UI thread
            // because Android views may only be touched there.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        if (!hasWarnings()) {
                            // innerProgressBar and retryText are set in the same onCreateView as
                            // progressContainer, so this one check covers all three.
                            if (progressContainer != null) {
                                progressContainer.setVisibility(View.VISIBLE);
                                innerProgressBar.setVisibility(View.VISIBLE);
                                retryText.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFinished(boolean with_data) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                        // If there is still no data after the load, the spinner is swapped for the
                        // retry text, whose click reruns loadData.
                        if (!hasWarnings()) {
                            if (progressContainer != null) {
                                progressContainer.setVisibility(View.VISIBLE);
                                innerProgressBar.setVisibility(View.GONE);
                                retryText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onDataLoaded(TypedItem payload) {
            // Rebuilds the list from the latest weather data through a new LoadWarningsTask.
            loadData();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_warnings, null);

        titleText = (TextView) view.findViewById(R.id.Phone_Warnings_Title_TextView);
        listView = (ListView) view.findViewById(R.id.Phone_Warnings_ListView);

        titleText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

        listView.setDividerHeight(0);

        progressContainer = view.findViewById(R.id.Phone_Warnings_Progress_Include);

        progressBar = (ProgressBar) view.findViewById(R.id.Phone_Warnings_ProgressBar);
        // Looked up inside the included progress layout rather than the whole view.
        innerProgressBar = (ProgressBar) progressContainer.findViewById(R.id.Phone_Progress_Layout_ProgressBar);
        retryText = (TextView) progressContainer.findViewById(R.id.Phone_Progress_Layout_TextView);
        retryText.setOnClickListener(retryClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        loadData();
        // Tracked with the GemiusAudience flags here and with the GoogleAnalyticsImpl flags in
        // onResume.
        if (!DEBUG) Analytics.trackScreen("Ostrzeżenia lista", PogodaProcess.statisticsManager.getFlags("GemiusAudience"));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        // This must stay paired with the registration in onResume, otherwise the data manager keeps
        // calling this fragment.
        PogodaProcess.dataManager.removeNewsCallback(loadCallback);

        super.onPause();
    }

    @Override
    public void onResume() {
        // While registered, each load the data manager starts updates the progress views, and each
        // delivery triggers loadData.
        PogodaProcess.dataManager.addNewsCallback(loadCallback);

        if (!DEBUG) Analytics.trackScreen("Ostrzeżenia lista", PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
        super.onResume();
    }

    /**
     * Joins, with ", ", the region of each place whose id is in the province's tags, skipping ids
     * whose lookup fails and blank regions. Example: tags [a, b, c], where a has region "X", b has
     * no place and c has region "  ", gives "X". A failure outside the per-id lookup, such as a
     * bad index or null tags, returns an empty string.
     */
    private String getProvinceNames(LocationSet data, int provinceItem) {

        String result = "";

        try {

            City2 currentProvince = data.getCities().get(provinceItem);
            ArrayList<String> provinceIds = currentProvince.tags;
            StringBuilder names = new StringBuilder();
            String warningID;
            int itemCount = provinceIds.size();
            for (int i = 0; i < itemCount; i++) {
                warningID = provinceIds.get(i);
                String region = null;
                try {
                    Place currentPlace = data.getPlaces().get(warningID);
                    region = currentPlace.region;
                } catch (Exception e) {
                }
                if (region == null || "".equals(region.trim())) continue;
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(region);
            }
            result = names.toString();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Called when a load ends with no data. With access, it requests a warnings refresh from the
     * data manager with no listener of its own; without access, it opens dialog 2 and then the
     * locations screen with a type-50 item carrying true.
     */
    private void refreshWarnings() {
        if (AccessUtils.hasAccess()) {
            PogodaProcess.dataManager.refreshWarnings((DataListener) null);
        } else {
            // Both calls below need the host activity, so a detached fragment does nothing.
            if (getActivity() == null) return;
            ((ActivityCallbacks) getActivity()).dispatchDialog(2, null);
            final TypedItem typedItem = new TypedItem(50, new Boolean(true));
            ((ActivityCallbacks) getActivity()).showLocations(typedItem);
        }
    }

    /**
     * False for null or empty lists; decides whether a province row shows warnings and can be
     * tapped.
     */
    private boolean hasItems(ArrayList<String> list) {
        return list != null && list.size() > 0;
    }

    /**
     * True only when a set with at least one city is held; the progress views use it to decide
     * whether to cover the list.
     */
    private boolean hasWarnings() {
        return warningData != null && warningData.getCities() != null && warningData.getCities().size() > 0;
    }


    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean requiresRefresh() {
        return false;
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            loadData();
        }
    };

    public void loadData() {
        LoadWarningsTask loadDataTask = new LoadWarningsTask();

        // Each call builds a fresh task, so retry, onDataLoaded and onActivityCreated can each
        // start one.
        loadDataTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem parameter) {

        // Accepts any parameter, including null, without using it.
        return true;
    }

    private class LoadWarningsTask extends BackgroundTask<Void, Integer, Void> {
        /**
         * previousData is the fallback when the data manager has nothing. loadedData and
         * loadedNames carry the results to showWarnings and stay null when nothing was produced.
         */
        private LocationSet previousData;
        private LocationSet loadedData;
        private ArrayList<String> loadedNames;

        @Override
        protected void onPreExecute() {
            // Snapshot taken before the work starts, so the background step reads this copy
            // instead of the shared field.
            previousData = warningData;

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadWarnings(params);
        }

        /**
         * Called from doInBackground. When saved locations have data, a new set is built from
         * them and its cities are sorted; otherwise the previous warningData stays. The names list
         * gets one entry per city at the same index, which getView relies on. Both are stored into
         * warningData and warningNames on the UI thread in showWarnings.
         */
        protected Void loadWarnings(Void[] params) {

            LocationSet savedLocations = PogodaProcess.dataManager.getWeatherData();
            LocationSet data = previousData;
            if (savedLocations != null && savedLocations.hasData()) {
                data = new LocationSet(savedLocations);
                // Sorts by City2's natural ordering, which sets both the row order and the index
                // the names are matched by.
                Collections.sort(data.getCities());
            }

            if (data != null && data.hasData()) {
                ArrayList<String> names = new ArrayList<String>(16);
                for (int province_item = 0, cnt = data.getCities().size(); province_item < cnt; province_item++)
                    names.add(getProvinceNames(data, province_item));
                loadedNames = names;
            }
            // May be the unchanged previous set, or null; showWarnings ignores null.
            loadedData = data;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void v) {
            showWarnings(v);
        }

        protected void showWarnings(Void v) {
            // Null results leave the current fields as they were, so a load that produced nothing
            // keeps the last list.
            if (loadedData != null) warningData = loadedData;
            if (loadedNames != null) warningNames = loadedNames;

            if (warningData != null && warningData.hasData()) {
                // The adapter doubles as the item click listener; later loads only notify it.
                if (adapter == null) {
                    adapter = new WarningsListAdapter();
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (progressContainer != null) progressContainer.setVisibility(View.GONE);
                if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            } else {
                // Nothing to show: request a refresh, or route to location selection when access
                // is missing.
                refreshWarnings();
            }
            super.onPostExecute(v);
        }
    }


    public class WarningsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            // Zero rows until a set with data is held.
            return warningData != null && warningData.hasData() ?
                    warningData.getCities().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound by position in getView, so no item or id is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WarningListItemHolder holder = null;

            // New rows get a holder stored as the view's tag; recycled rows reuse it, so each row
            // looks up its child views once.
            if (convertView == null) {
                if (getActivity() != null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.phone_warnings_list_item, null);
                    holder = new WarningListItemHolder();

                    holder.provinceName = (TextView) convertView.findViewById(R.id.phone_warnings_list_item_province_name);
                    holder.currentWarnings = (TextView) convertView.findViewById(R.id.phone_warnings_list_item_curent_warnings);

                    convertView.setTag(holder);

                    holder.warningFrom = (TextView) convertView.findViewById(R.id.phone_warnings_list_item_warning_from);
                    holder.arrowImage = (ImageView) convertView.findViewById(R.id.phone_warnings_list_item_arrow_image);
                    holder.separatorImage = (ImageView) convertView.findViewById(R.id.phone_warnings_list_item_separator_image);
                }
            } else {
                holder = (WarningListItemHolder) convertView.getTag();
            }

            // The adapter position indexes the sorted cities and the names list alike.
            try {
                City2 currentProvince = warningData.getCities().get(position);
                holder.provinceName.setText(AppUtils.capitalize(currentProvince.sortKey));
                // Provinces with tags show the joined names with the active arrow and separator.
                // Other provinces clear the names text, because the row may be recycled, and show
                // the "none" variants.
                if (hasItems(currentProvince.tags)) {
                    holder.warningFrom.setText(R.string.warnings_list_item_warning_from);
                    holder.currentWarnings.setText(warningNames.get(position));
                    holder.arrowImage.setImageResource(R.drawable.warnings_arrow);
                    holder.separatorImage.setImageResource(R.drawable.warnings_list_item_separator);
                } else {
                    holder.currentWarnings.setText("");
                    holder.warningFrom.setText(R.string.warnings_list_item_warning_from_none);
                    holder.arrowImage.setImageResource(R.drawable.warnings_arrow_none);
                    holder.separatorImage.setImageResource(R.drawable.warnings_list_item_separator_off);
                }
            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
            // Sends the tapped province, together with the whole places collection its tags index
            // into, as a type-34 item to the activity's warning details.
            Object[] payload = {warningData.getCities().get(itemPosition), warningData.getPlaces()};
            TypedItem item = new TypedItem(34, payload);
            ((ActivityCallbacks) getActivity()).showWarningDetails(item);

        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes ListView ask isEnabled for each row, so provinces without tags cannot be
            // tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            City2 currentProvince = warningData.getCities().get(i);
            return hasItems(currentProvince.tags);
        }
    }

    /**
     * Child views of one row, cached on the row's tag by getView.
     */
    public static class WarningListItemHolder {
        public TextView provinceName;
        public TextView currentWarnings;
        public TextView warningFrom;
        public ImageView arrowImage;
        public ImageView separatorImage;
    }
}
