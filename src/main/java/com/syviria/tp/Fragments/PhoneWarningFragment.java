/*
 * Shows warnings as swipeable pages, one PhoneWarningFragment2 per tag in a City2 object. Data
 * arrive only through handleParameter with type 34, whose payload is an array of the City2 and a
 * map from tag to Place. WarningPagerAdapter counts pages from the tags and builds each page with
 * a type 35 payload holding the warnings and that tag's Place. A back press always leaves for the
 * warnings screen.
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
import android.widget.TextView;

import com.syviria.tp.R;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.Place;
import com.syviria.tp.models.TypedItem;

import java.util.HashMap;

public class PhoneWarningFragment extends Fragment implements base.app.callbacks.FragmentCallbacks {
    private static final String TAG = "PhoneWarningFragment";
    private static final boolean DEBUG = false;

    private TextView titleView;
    private ViewPager pager;
    private WarningPagerAdapter pagerAdapter;
    private City2 warnings;
    /**
     * Keyed by the strings in warnings.tags; getItem looks each page's Place up here.
     */
    private HashMap<String, Place> pages;

    public PhoneWarningFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.phone_warning, null);

        pager = (ViewPager) viewRoot.findViewById(R.id.Phone_Warning_ViewPager);
        // The child fragment manager makes the pages nested fragments owned by this one.
        pagerAdapter = new WarningPagerAdapter(getChildFragmentManager());
        titleView = (TextView) viewRoot.findViewById(R.id.Phone_Warning_Title_TextView);
        titleView.setTypeface(((base.app.callbacks.ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        pager.setAdapter(pagerAdapter);

        return viewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        loadData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean consumesBackPress() {
        // navigate back from warning fragment
        ((base.app.callbacks.ActivityCallbacks)getActivity()).showWarnings(new TypedItem(72, null));
        // Always consumed, after the showWarnings request with a TypedItem of type 72.
        return true;
    }

    @Override
    public boolean requiresRefresh() {
        return false;
    }

    public void loadData() {
        // data are passed in handleParameter
    }

    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem data) {
        boolean result = false;

        if (data != null && data.getPayload() != null) {
            // The payload must be an Object[] holding a City2 at index 0 and the map at index 1,
            // or the casts throw; any other type returns false.
            if (data.getType() == 34) {
                // update warnings
                Object[] objs = (Object[]) data.getPayload();
                warnings = (City2) objs[0];
                pages = (HashMap<String, Place>) objs[1];
                // The adapter is null if this arrives before onCreateView; getCount reads the new
                // fields when the pager is set up later.
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                result = true;
            }
        }

        return result;
    }

    public class WarningPagerAdapter extends FragmentStatePagerAdapter {

        public WarningPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new PhoneWarningFragment2();
            // A tag missing from the map yields a null Place, which is passed on to the page as
            // is.
            Place place = pages.get(warnings.tags.get(i));
            Object[] payload = new Object[] {warnings, place};
            TypedItem data = new TypedItem(35, payload);
            ((PhoneWarningFragment2)fragment).handleParameter(getActivity(), data);
            return fragment;
        }

        @Override
        public int getCount() {
            // 0 pages while warnings or tags are null or empty, so getItem(i) is never reached before
            // handleParameter.
            return warnings == null || warnings.tags == null || warnings.tags.size() <= 0 ? 0 : warnings.tags.size();
        }
    }
}
