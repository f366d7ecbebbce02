/*
 * Shows the details of one weather warning for one province. handleParameter accepts only a
 * type-35 item whose payload array holds a City2 at index 0 and a Place at index 1, and stores
 * both. onCreateView inflates the layout, keeps its text views, and gives headings the semibold
 * typeface and body texts the book one. onActivityCreated calls loadData, which fills the views
 * only once both the province and the warning are set, so handleParameter has to run before
 * creation for the screen to open with content. A screen-tracking call is sent on creation and on
 * each resume.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

import com.syviria.tp.Analytics;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.Place;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.device.AppUtils;

public class PhoneWarningFragment2 extends Fragment implements FragmentCallbacks {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "PhoneWarningFragment";

    /**
     * While false, both screen-tracking calls run; setting it true silences them.
     */
    private static final boolean DEBUG = false;

    private TextView provinceText;
    private TextView fromText;
    private TextView nameText;
    private TextView dateText;
    private TextView descriptionHeader;
    private TextView descriptionText;
    private TextView threatsHeader;
    private TextView threatsText;
    private TextView recommendationsHeader;
    private TextView recommendationsText;

    /**
     * Prefix and separators that formatValidity joins into the validity line.
     */
    private static final String VALID_PREFIX = "Obowiązuje:";
    private static final String FROM_SEPARATOR = " od ";
    private static final String TO_SEPARATOR = " do ";

    /**
     * The warning shown: its region fills the name, its two timestamps the validity line, and its
     * city, latitude and longitude fields the description, threats and recommendations sections.
     * Only handleParameter sets it.
     */
    private Place warning;
    /**
     * Province the warning belongs to; its sortKey, capitalized, becomes the title.
     */
    private City2 province;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_warning_item, null);

        provinceText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Province_Text_View);
        fromText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_From);
        nameText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Name);
        dateText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Date);
        descriptionHeader = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Description_Header);
        descriptionText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Description);
        threatsHeader = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Threats_Header);
        threatsText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Threats);
        recommendationsHeader = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Recommendations_Header);
        recommendationsText = (TextView) view.findViewById(R.id.Phone_Warning_Item_Warning_Recommendations);

        // The casts require the host activity to implement ActivityCallbacks.
        provinceText.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        fromText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
        nameText.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        dateText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
        descriptionHeader.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        descriptionText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
        threatsHeader.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        threatsText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
        recommendationsHeader.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        recommendationsText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Fills the views only if handleParameter already stored a province and a warning;
        // otherwise they keep the layout defaults until loadData is called again.
        loadData();

        // The same screen name is tracked with the "GemiusAudience" tracker here and with the
        // "GoogleAnalyticsImpl" tracker in onResume.
        if (!DEBUG) Analytics.trackScreen("Ostrzeżenia", PogodaProcess.statisticsManager.getFlags("GemiusAudience"));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (!DEBUG) Analytics.trackScreen("Ostrzeżenia", PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
        super.onResume();
    }


    /**
     * Returns an empty string when both ends are null; otherwise the prefix followed by whichever
     * ends are present. For example, from "10:00" and to null gives "Obowiązuje: od 10:00", and
     * both present gives "Obowiązuje: od 10:00 do 18:00".
     */
    private static String formatValidity(String from, String to) {

        String result = "";
        if (from != null || to != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(VALID_PREFIX);
            if (from != null) {
                builder.append(FROM_SEPARATOR);
                builder.append(from);
            }
            if (to != null) {
                builder.append(TO_SEPARATOR);
                builder.append(to);
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Needs onCreateView to have run, since it writes to the view fields. A null province name,
     * region or timestamp leaves that view untouched, so it keeps whatever it showed before.
     */
    private void updateViews() {

        if (province.sortKey != null) provinceText.setText(AppUtils.capitalize(province.sortKey));
        if (warning.region != null) nameText.setText(warning.region);
        // Both timestamps must be present; formatDateTime turns each into text before
        // formatValidity joins them.
        if (warning.fromTimestamp != null && warning.toTimestamp != null)
            dateText.setText(formatValidity(AppUtils.formatDateTime(warning.fromTimestamp), AppUtils.formatDateTime(warning.toTimestamp)));
        // Each optional section shows or hides its header together with its body, so an empty
        // section leaves no heading behind.
        if (warning.city != null && !"".equals(warning.city) && warning.city.length() > 0) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionHeader.setVisibility(View.VISIBLE);

            descriptionText.setText(warning.city);
        } else {
            descriptionHeader.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
        }
        if (warning.latitude != null && !"".equals(warning.latitude) && warning.latitude.length() > 0) {
            threatsText.setVisibility(View.VISIBLE);
            threatsHeader.setVisibility(View.VISIBLE);

            threatsText.setText(warning.latitude);
        } else {
            threatsHeader.setVisibility(View.GONE);
            threatsText.setVisibility(View.GONE);
        }
        if (warning.longitude != null && !"".equals(warning.longitude) && warning.longitude.length() > 0) {
            recommendationsText.setVisibility(View.VISIBLE);
            recommendationsHeader.setVisibility(View.VISIBLE);

            recommendationsText.setText(warning.longitude);
        } else {
            recommendationsHeader.setVisibility(View.GONE);
            recommendationsText.setVisibility(View.GONE);
        }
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

    /**
     * Public so the host can refill the views after passing new data; it does nothing until both
     * the province and the warning are set.
     */
    public void loadData() {
        if (warning != null && province != null) {
            updateViews();
        }
    }

    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem parameter) {

        boolean result = false;
        // Only type 35 is accepted, and the payload must be an Object[] with the City2 first and
        // the Place second, or the casts throw. Any other input returns false and leaves earlier
        // data in place. The views are not refreshed here.
        if (parameter != null && parameter.getPayload() != null && parameter.getType() == 35) {
            Object[] payload = (Object[]) parameter.getPayload();
            province = (City2) payload[0];
            warning = (Place) payload[1];
            result = true;
        }

        return result;
    }
}
