/*
 * Shows one location's weather page: a title and value header above a container that stacks three
 * child fragments, only one of which is shown for the selected tab. Data comes from
 * PogodaProcess.dataManager keyed by itemId. updateWeather fills the three forecast fields and
 * picks the header text, addFragments creates the children once the activity exists, and
 * switchToType with showFragment swaps which child is visible. The parent weather fragment drives
 * the page through typeListener (tab changes, parameters, refresh), while updateListener,
 * registered only between onResume and onPause, toggles the progress bar during loads.
 * reloadWeather and pushUpdates refresh the children with new data and expect addFragments to have
 * run first.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.ForecastDay;
import com.syviria.tp.models.ForecastPeriod;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.TypedItem;

import app.data.listeners.DataListener;
import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;
import base.app.callbacks.TextListener;

public class WeatherItemFragment extends Fragment {

	private final static String LOG_TAG = "PhoneWeatherItem";
	private final static boolean DEBUG = false;
	private ProgressBar progressBar;
	private ImageView geolocationIcon;

	
	public WeatherItemFragment() {
	}
	
	/**
	 * Tab values matched in switchToType and dispatchParameter; they arrive from getSelectedTab or
	 * onTabChanged.
	 */
	public static final int TYPE_CURRENT = 0, TYPE_DAILY = 1, TYPE_HOURLY = 2;
	protected int displayType = TYPE_CURRENT;
	
	protected Fragment activeFragment;
	protected PhoneWeatherNowFragment currentFragment; 
	protected WeatherHoursFragment dailyFragment;
	protected PhoneWeatherDaysFragment hourlyFragment;
	
	protected TextView titleText, valueText;
	protected ForecastSet currentWeather;
	protected ForecastPeriod dailyWeather;
	protected ForecastDay hourlyWeather;
	protected FrameLayout containerLayout;
	
	/**
	 * Shared two-slot array reused for every type 28 item: slot 0 holds currentWeather and slot 1
	 * textListener. It is refilled before each use so it carries the latest currentWeather.
	 */
	protected Object[] fragmentArgs = new Object[2];
	
	/**
	 * Set from the ARG_ID argument in onCreate, or -1 when no arguments were given; it keys every
	 * dataManager lookup and decides which page reacts to onPageDataChanged.
	 */
	protected int itemId = -1;
	
	private static final String ARG_ID = "id_";
	private static final String STATE_CURRENT_FRAG = "CURR_FRAG";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onCreateView, which needs itemId to choose the geolocation icon's
		// visibility.
		itemId = getArguments() != null ? getArguments().getInt(ARG_ID)
				: -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with a null root, so layout parameters from the container are not applied to
		// the root view.
		View view = inflater.inflate(R.layout.phone_weather_item, null);
		
		titleText = (TextView) view.findViewById(R.id.Phone_WeatherItem_TopText_Title_TextView); 
		valueText = (TextView) view.findViewById(R.id.Phone_WeatherItem_TopText_Value_TextView);
		
		valueText.setSelected(true);
		
		// The host activity must implement ActivityCallbacks, or these casts throw
		// ClassCastException.
		titleText.setTypeface(((ActivityCallbacks) getActivity()).getSemiBoldTypeface());
		valueText.setTypeface(((ActivityCallbacks) getActivity()).getMediumTypeface());
		
		progressBar = (ProgressBar) view.findViewById(R.id.Phone_WeatherItem_ProgressBar);
		geolocationIcon = (ImageView) view.findViewById(R.id.Phone_WeatherItem_Geolocation_Icon_ImageView);
		// -1000 marks the geolocation item
		if(itemId == -1000) {
			geolocationIcon.setVisibility(View.VISIBLE);
		}else{
			geolocationIcon.setVisibility(View.INVISIBLE);
		}
		
		if(savedInstanceState != null){
			// After a recreation, pops one entry per restored child back stack entry, so children
			// added by an earlier addFragments are undone before onActivityCreated adds a new set;
			// popBackStack only queues each pop.
			for(int i = getChildFragmentManager().getBackStackEntryCount(); i > 0; i--){
				getChildFragmentManager().popBackStack();
				
			}
		}
		
		containerLayout = (FrameLayout) view.findViewById(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout);

		
		((ActivityCallbacks) getActivity()).getWeatherFragment().addListener(typeListener);
		return view;
	} 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The first call loads data and sets valueText while the child fragments are still null,
		// so switchToType is skipped. addFragments then hands that data to the new children, and
		// the second call, with all three children set, shows the one for the selected tab.
		updateWeather();
		addFragments();
		updateWeather();
		
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Load events may arrive off the UI thread, hence the runOnUiThread posts; a null getActivity
	 * means the fragment is detached and the update is dropped. onDataLoaded does nothing here.
	 */
	private DataListener updateListener = new DataListener() {
		
		@Override
		public void onDataLoaded(TypedItem requestResults) {
			
			
		}
		
		// Both branches show the progress bar and hide the geolocation icon.
		@Override
		public void onLoadStarted() {
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(itemId == -1000){
							progressBar.setVisibility(View.VISIBLE);
							geolocationIcon.setVisibility(View.INVISIBLE);
						}else{
							progressBar.setVisibility(View.VISIBLE);
							geolocationIcon.setVisibility(View.INVISIBLE);
						}
					}
				});
				
				
			}
			
		}
		
		// Hides the progress bar whatever the success flag. Only the geolocation item gets its
		// icon back; other items keep it hidden, as onCreateView left it.
		@Override
		public void onLoadFinished(boolean success) {
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(itemId == -1000){
							progressBar.setVisibility(View.GONE);
							geolocationIcon.setVisibility(View.VISIBLE);
						}else{
							progressBar.setVisibility(View.GONE);
						}
					}
				});
				
				
			}
			
		}
	};
	
	/**
	 * Passed to the current-weather child in slot 1 of fragmentArgs; text it reports becomes the
	 * header title on the UI thread, and is skipped if the view does not exist yet.
	 */
	private TextListener textListener = new TextListener() {
		
		@Override
		public void onTextChanged(final String text) {
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(titleText != null){
							titleText.setText(text);
						}
						
					}
				});
				
				
			}
			
		}
	};
	
	/**
	 * Registration lasts only while resumed and is paired with removal in onPause, so the shared
	 * dataManager holds no callback for a paused fragment.
	 */
	@Override
	public void onResume() {
		PogodaProcess.dataManager.addWeatherCallback(updateListener);
		super.onResume();
	}

	@Override
	public void onPause() {
		PogodaProcess.dataManager.removeWeatherCallback(updateListener);
		super.onPause();
	}
	
	/**
	 * Registered with the parent weather fragment in onCreateView and removed in onDestroy.
	 */
	protected PhoneWeatherFragment.WeatherPageListener typeListener = new PhoneWeatherFragment.WeatherPageListener() {
		
		@Override
		public void onTabChanged(int newValue) {
			Log.d(LOG_TAG, "onTypeChanged");
			// updateWeather then re-reads the selected tab from the parent and passes that to
			// switchToType.
			displayType = newValue;
			updateWeather();
		}
		
		@Override
		public void onParameter(TypedItem newParameter) {
			Log.d(LOG_TAG, "onParameterChanged");
			
			// Forwards to whichever child showFragment last made visible; before the first switch
			// activeFragment is null and the parameter is dropped.
			if(activeFragment != null) ((FragmentCallbacks)activeFragment).handleParameter(getActivity(), newParameter);
		}
		
		@Override
		public void onLoadStarted() {
			Log.d(LOG_TAG, "onRefresh");
			// Re-reads all three forecasts and pushes them to the children.
			reloadWeather();
		}

		@Override
		public void onPageDataChanged(int itemIndex, int itemId) {
			// The itemId parameter shadows the field, so the field is reached through
			// WeatherItemFragment.this. Only the page whose id matches reacts, sending type 200
			// with no payload to the child for the current displayType.
			if(itemId == WeatherItemFragment.this.itemId){
				TypedItem parameter = new TypedItem(200, null);
				dispatchParameter(parameter);
				valueText.setSelected(true);
				valueText.requestFocus();
			}
		}

	};
	
	/**
	 * Undoes the addListener made in onCreateView; getActivity must still be non-null at this
	 * point.
	 */
	@Override
	public void onDestroy() {
		((ActivityCallbacks) getActivity()).getWeatherFragment().removeListener(typeListener);
		super.onDestroy();
	}
	
	/**
	 * Adds all three children to one container in a single transaction: current first, then the
	 * PhoneWeatherDaysFragment, then the WeatherHoursFragment. All start visible until
	 * showFragment hides two of them. Each child receives its data through handleParameter before
	 * the commit, so before its own view exists.
	 */
	protected void addFragments() {

		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		final PhoneWeatherNowFragment newCurrentFragment = new PhoneWeatherNowFragment();
		ft.add(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout,
				newCurrentFragment);
		
		currentFragment = newCurrentFragment;
		
		fragmentArgs[0] = currentWeather;
		fragmentArgs[1] = textListener;
		
		((FragmentCallbacks)newCurrentFragment).handleParameter(getActivity(), new TypedItem(28, fragmentArgs));
		// The back stack name is the current time in milliseconds plus itemId, as a decimal
		// string; the pops in onCreateView reverse these entries after a recreation.
		ft.addToBackStack(String.valueOf(System.currentTimeMillis() + itemId));
		
		
		final PhoneWeatherDaysFragment newHourlyFragment = new PhoneWeatherDaysFragment();
		ft.add(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout,
				newHourlyFragment);
		
		hourlyFragment = newHourlyFragment;
		((FragmentCallbacks)newHourlyFragment).handleParameter(getActivity(), new TypedItem(30, hourlyWeather));
		ft.addToBackStack(String.valueOf(System.currentTimeMillis() + itemId));
		
		final WeatherHoursFragment newDailyFragment = new WeatherHoursFragment();
		
		ft.add(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout, newDailyFragment);
		
		((FragmentCallbacks)newDailyFragment).handleParameter(getActivity(), new TypedItem(29, dailyWeather));
		ft.addToBackStack(String.valueOf(System.currentTimeMillis() + itemId));
		
		dailyFragment = newDailyFragment;
	
		// commit is not immediate; the children are attached when the manager runs its pending
		// transactions.
		ft.commit();

	}
	
	/**
	 * Fields that are already set are kept, so only missing data is fetched; reloadWeather is the
	 * path that replaces them.
	 */
	protected void updateWeather() {
		// show weather depending on display type
		if(hourlyWeather == null) hourlyWeather = PogodaProcess.dataManager.getWarning(itemId);
		if(dailyWeather == null) dailyWeather = PogodaProcess.dataManager.getForecast(itemId);
		if(currentWeather == null) currentWeather = PogodaProcess.dataManager.getCalendar(itemId);
		
		// The header value prefers the title of hourlyWeather, then dailyWeather, then
		// currentWeather; with all three null it keeps its previous text.
		if(hourlyWeather != null) {
			valueText.setText(hourlyWeather.getTitle());
		}else if(dailyWeather != null){
			valueText.setText(dailyWeather.getTitle());
		}else if(currentWeather != null){
			valueText.setText(currentWeather.getTitle());
		}
		
		// This guard keeps switchToType from running before addFragments, as in the first call
		// from onActivityCreated.
		if(getActivity() != null && currentFragment != null && dailyFragment != null && hourlyFragment != null){
			switchToType(((ActivityCallbacks) getActivity()).getWeatherFragment().getSelectedTab());
		}
		
		
	}
	
	@SuppressWarnings("rawtypes")
	protected void switchToType(final int type) {
		// Posted with runOnUiThread so callers off the UI thread can use it; on the UI thread it
		// runs at once. getActivity must be non-null when this is called.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				displayType = type;
				
				switch (displayType) {
				case TYPE_CURRENT:
					// Refills the shared array so the current child receives the latest
					// currentWeather.
					fragmentArgs[0] = currentWeather;
					fragmentArgs[1] = textListener;
					showFragment(currentFragment, new TypedItem(28, fragmentArgs));
					// On the current tab the title comes from the child itself; both forecast tabs
					// use the same string resource.
					titleText.setText(currentFragment.getCurrentLabel());
					break;
				case TYPE_DAILY:
					showFragment(dailyFragment, new TypedItem(29, dailyWeather));
					titleText.setText(getString(R.string.Weatherforecast));
					break;
				case TYPE_HOURLY:
					showFragment(hourlyFragment, new TypedItem(30, hourlyWeather));
					titleText.setText(getString(R.string.Weatherforecast));
					break;
								}
				
			}
		});
		
	}

	@SuppressWarnings("unchecked")
	protected void showFragment(Fragment newFragment, TypedItem parameter) {
		// A detached fragment does nothing. The child gets its parameter before it is shown, and
		// activeFragment is updated so onParameter reaches it.
		if(getActivity() != null){
			try {
					final FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
					
					((FragmentCallbacks) newFragment).handleParameter(getActivity(),
					parameter);
					
					
					activeFragment = newFragment;
					ft.show(newFragment);
					
					// Hiding the other two leaves one child visible. If a child field is null,
					// hide throws, and the catch below logs it.
					if (newFragment != currentFragment) ft.hide(currentFragment);
					if (newFragment != dailyFragment) ft.hide(dailyFragment);
					if (newFragment != hourlyFragment) ft.hide(hourlyFragment);
					
					ft.commit();		
					
					
					
			} catch (Exception e) {
				Log.e(LOG_TAG, "error", e);
			}
		}
		
	}
	
	/**
	 * Routed by displayType rather than activeFragment; a child that has not been created yet is
	 * skipped.
	 */
	protected void dispatchParameter(TypedItem parameter) {
		// Passes null as the first argument, unlike the other applyParameter calls, which pass
		// getActivity().
		switch (displayType) {
		case TYPE_CURRENT:
			
			if(currentFragment != null) currentFragment
			.handleParameter(null, parameter);
			break;
		case TYPE_DAILY:
			if(dailyFragment != null) dailyFragment.handleParameter(null, parameter);
			break;
		case TYPE_HOURLY:
			if(hourlyFragment != null) hourlyFragment.handleParameter(null, parameter);
			break;

							}
		
	}
	
	/**
	 * Stores location under ARG_ID; onCreate reads it back into itemId, and -1000 selects the
	 * geolocation presentation.
	 */
	public static WeatherItemFragment newInstance(int location) {
		final WeatherItemFragment f = new WeatherItemFragment();
		
		final Bundle args = new Bundle();
		args.putInt(ARG_ID, location);
		f.setArguments(args);
		
		
		return f;
		
	}
	
	/**
	 * Unlike updateWeather, replaces each stored forecast whenever the manager returns one, and
	 * keeps the old value when it returns null.
	 */
	private void reloadWeather() {
		ForecastSet newForecastSet = PogodaProcess.dataManager.getCalendar(itemId);
		if(newForecastSet != null) currentWeather = newForecastSet;
		
		ForecastPeriod newForecastPeriod = PogodaProcess.dataManager.getForecast(itemId);
		if(newForecastPeriod != null) dailyWeather = newForecastPeriod;
		
		ForecastDay newForecastDay = PogodaProcess.dataManager.getWarning(itemId);
		if(newForecastDay != null) hourlyWeather = newForecastDay;
		
		pushUpdates();
	}

	/**
	 * Sends each non-null forecast under its own type (70, 71, 72). The child fields are
	 * dereferenced without checks, so addFragments must have run.
	 */
	private void pushUpdates() {
		if(currentWeather != null){
			TypedItem parameter = new TypedItem(70, currentWeather);
			currentFragment.handleParameter(getActivity(), parameter);
		}
		if(dailyWeather != null){
			TypedItem parameter = new TypedItem(71, dailyWeather);
			dailyFragment.handleParameter(getActivity(), parameter);
		}
		if(hourlyWeather != null){
			TypedItem parameter = new TypedItem(72, hourlyWeather);
			hourlyFragment.handleParameter(getActivity(), parameter);
		}
		
	}

}
