/*
 * Shows a list of forecast rows for one city and keeps it in step with typed messages that arrive
 * through handleParameter. Messages of type 29 and 71 carry a ForecastPeriod that sets the city
 * id, the list-or-warning flag and the rows. A type 3 message asks to scroll to a time, but only
 * for the current city. Rows are copied and swapped in on the UI thread, and HoursAdapter reads
 * the shared hours field directly. A scroll request that arrives before the rows or the list exist
 * is kept in pendingTime and replayed later.
 */
package com.syviria.tp.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.ForecastPeriod;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.TypedItem;
import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

import java.util.ArrayList;

public class WeatherHoursFragment extends Fragment implements FragmentCallbacks
{
	private static final boolean		DEBUG					= false;
	private static final String			TAG						= "PhoneWeatherHoursFragment";

	private int							cityId;
	private String						cityName				= "";

	/**
	 * Shared with HoursAdapter and always replaced as a whole, never changed in place; while it is
	 * null the adapter reports zero rows.
	 */
	private ArrayList<Forecast>			hours;

	/**
	 * Taken from the period's isVisible; while false, warningView is shown in place of the list.
	 */
	private boolean						showList				= false;
	private HoursAdapter				adapter;		

	private ListView					listView;
	private TextView					warningView;

	/**
	 * Holds a scroll target deferred by scrollToTime; it is cleared before being replayed so the
	 * replay cannot queue itself again.
	 */
	private Long						pendingTime				= null;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.phone_weather_hoursdays, null);
		listView = (ListView) layout.findViewById(R.id.Phone_WeatherHoursDays_Listview);
		warningView = (TextView) layout.findViewById(R.id.Phone_WeatherHoursDays_Warning_Foregin_TextView);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{		
		// Runs before super and needs listView and warningView, which onCreateView has already
		// filled in by this point.
		refreshView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{		
		super.onResume();
	}

	public void scrollToTime(Long time)
	{
		// Saved until both the data and the list exist; refreshView and updateHours clear it and then replay it.
		if (hours == null || listView == null)
		{
			pendingTime = time;
			return;
		}

		// Finds the first row whose start time equals the requested time. With 24 rows and no
		// match, pos stays at 24, one past the last index.
		if (time != null && time > 0 && hours != null && hours.size() > 0)
		{
			int pos = hours.size();
			for (int i = 0; i < hours.size(); i++)
			{
				if (hours.get(i).getStartTime().equals(time))
				{
					pos = i;
					break;
				}
			}	
			scrollToPosition(pos);
		}
	}

	private void scrollToPosition(final int position)
	{
		// The selection is posted so it runs on the UI thread after current work, such as a
		// data-set change notification, has finished.
		if (listView != null)
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setSelection(position);
				}
			});
	}

	/**
	 * Null input is ignored and the old rows stay. The copy keeps later changes to the caller's
	 * list from reaching the adapter.
	 */
	private void updateHours(ArrayList<Forecast> hours)
	{
		if (hours != null)
		{			
			final ArrayList<Forecast> copy = new ArrayList<Forecast>(hours);

			// Without an activity there is no UI to update, so the rows are stored and refreshView
			// shows them once the view exists.
			if (getActivity() == null)
			{
				this.hours = copy;
				return;
			}

			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// The order matters: the data is set and the adapter notified before the
					// pending scroll is replayed, because scrollToTime needs hours to be non-null.
					WeatherHoursFragment.this.hours = copy;

					//Po kolei zmieniamy wyglad
					if (adapter != null)
						adapter.notifyDataSetChanged();

					if (pendingTime != null)
					{
						Long time = pendingTime;
						pendingTime = null;
						scrollToTime(time);
					}

					if (listView != null && warningView != null)
					{
						if (!showList)
						{
							listView.setVisibility(View.INVISIBLE);
							warningView.setVisibility(View.VISIBLE);
						}
						else
						{
							listView.setVisibility(View.VISIBLE);
							warningView.setVisibility(View.INVISIBLE);
						}
					}
				}
			});

		}
	}

	public class HourViewHolder
	{

		TextView	dayView;
		TextView	dateView;
		TextView	hourView;
		ImageView	iconView;
		TextView	tempView;
		TextView	descriptionView;
	}

	/**
	 * Rows are display-only: isEnabled is false for every position, and every item id is 0.
	 */
	public class HoursAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return hours != null ? hours.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return hours.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		/**
		 * Uses the view-holder pattern. Typefaces are set only when a row is inflated, because
		 * recycled rows keep them.
		 */
		@Override
		public View getView(int pos, View v, ViewGroup parent)
		{		

			HourViewHolder holder = null;
			View view = v;

			if (view == null)
			{
				holder = new HourViewHolder();
				view = getActivity().getLayoutInflater().inflate(R.layout.phone_weather_hours_list_item, null);
				holder.dayView = (TextView) view.findViewById(R.id.Phone_HoursItem_Day_TextView);
				holder.dateView = (TextView) view.findViewById(R.id.Phone_HoursItem_Date_TextView);
				holder.hourView = (TextView) view.findViewById(R.id.Phone_HoursItem_Hour_TextView);
				holder.iconView = (ImageView) view.findViewById(R.id.Phone_HoursItem_Image_ImageView);
				holder.tempView = (TextView) view.findViewById(R.id.Phone_HoursItem_Temp_TextView);
				holder.descriptionView = (TextView) view.findViewById(R.id.Phone_HoursItem_TempDescription_TextView);

				//Ustawiamy czcionki
				holder.dayView.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
				holder.dateView.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
				holder.descriptionView.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
				holder.hourView.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
				holder.tempView.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());

				view.setTag(holder);
			}
			else
				holder = (HourViewHolder) view.getTag();

			Forecast item = (Forecast) getItem(pos);			

			//Wybieramy tlo
			if (pos % 2 == 0)
				view.setBackgroundResource(R.drawable.belka_miejscowosc);
			else
				view.setBackgroundColor(Color.TRANSPARENT);

			if (item != null)
			{
				// The drawable is looked up by name from getMoonPhase plus "_small"; getIdentifier
				// returns 0 when no such drawable exists.
				int id = getActivity().getResources().getIdentifier("com.syviria.tp:drawable/" + item.getMoonPhase() + "_small", null, null);
				holder.iconView.setImageResource(id);
				holder.tempView.setText(item.getSunrise() + "ºC");
				holder.dayView.setText(item.getDayHeader());
				holder.dateView.setText(item.getDateShort());
				holder.hourView.setText(item.getTimeShort());
				holder.descriptionView.setText(item.getPressure());
			}

			return view;
		}

	}
	
	@Override
	public boolean consumesBackPress()
	{
		return false;
	}

	@Override
	public boolean requiresRefresh()
	{
		return false;
	}

	/**
	 * Creates and attaches the adapter only once. It must run after onCreateView, because it uses
	 * listView and warningView directly.
	 */
	public void refreshView()
	{		
		if (adapter == null)
		{
			adapter = new HoursAdapter();
			listView.setAdapter(adapter);
			listView.setDividerHeight(1);
		}
		if (!showList)
		{
			listView.setVisibility(View.INVISIBLE);
			warningView.setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setVisibility(View.VISIBLE);
			warningView.setVisibility(View.INVISIBLE);
		}
		if (pendingTime != null)
		{
			Long time = pendingTime;
			pendingTime = null;
			scrollToTime(time);
		}
		
	}

	@Override
	public boolean handleParameter(FragmentActivity activity,TypedItem myParam)
	{
		// Type 29 replaces the city id, flag, title and rows. Type 71 below does the same but
		// leaves cityName unchanged.
		if (myParam != null && myParam.getPayload() != null && myParam.getType() == 29) //otrzymanie szczegolow
		{
			ForecastPeriod forecastsPack = (ForecastPeriod) myParam.getPayload();

			if (forecastsPack != null)
			{
				this.cityId = forecastsPack.getIndex();
				this.showList = forecastsPack.isVisible();
				this.cityName = forecastsPack.getTitle();
				updateHours(forecastsPack.getEntries());
				return true;
			}
		}
		else if (myParam != null && myParam.getPayload() != null && myParam.getType() == 3) //otrzymanie szczegolow
		{
			if (myParam.getPayload() instanceof Object[])
			{
				Object[] params = (Object[]) myParam.getPayload();

				if (params != null && params.length == 3)
				{
					int cityId = (Integer) params[0];
					if (this.cityId == cityId)
					{
						Forecast forecastsPack = (Forecast) params[2];

						if (forecastsPack != null)
						{
							scrollToTime(forecastsPack.getDuration());
							return true;
						}
					}
				}
			}
		}
		else if (myParam != null && myParam.getPayload() != null && myParam.getType() == 71) //otrzymanie aktualnych miejscowosci
		{
			ForecastPeriod forecastsPack = (ForecastPeriod) myParam.getPayload();

			if (forecastsPack != null)
			{
				this.cityId = forecastsPack.getIndex();
				this.showList = forecastsPack.isVisible();				
				updateHours(forecastsPack.getEntries());
				return true;
			}
		}
		
		//Track
		if (myParam != null && myParam.getType() == 200)
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Prognoza Godzinowa"));
		
		return false;
	}

}
