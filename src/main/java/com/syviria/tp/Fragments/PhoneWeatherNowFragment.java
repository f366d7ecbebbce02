/*
 * Shows a ForecastSet on a SwipeLayout with three pages when the set's isVisible() is true and two
 * pages otherwise, and each page is built from the same set of row ids. A ForecastSet must arrive
 * through handleParameter before onCreateView, because the inflated layout and page count are
 * chosen from it; without one no view is inflated. initSwipeLayout sizes the per-page view arrays,
 * looks up each page's views, fills them from the forecast slots and sets which arrows show.
 * onDataChanged reruns it on the UI thread when new data arrives. Page changes send a screen
 * tracking event with the page title and pass the page label to the registered TextListener, and
 * onDestroyView drops the view references.
 */
package com.syviria.tp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;
import base.app.callbacks.SwipeListener;
import base.app.callbacks.TextListener;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.views.SwipeLayout;

// Shows the current forecast on two or three swipeable pages

public class PhoneWeatherNowFragment extends Fragment implements FragmentCallbacks {

	private static final String TAG = "PhoneWeatherNowFragment";
	private static final boolean DEBUG = false;
	
	/**
	 * Arrow modes for setArrowVisibility: LEFT shows only the back controls and is used on the
	 * last page, RIGHT shows only the forward ones and is used on the first page, and BOTH is used
	 * on the middle page of the three-page layout.
	 */
	private static final int ARROW_MODE_LEFT = 0;
	private static final int ARROW_MODE_RIGHT = 1;
	private static final int ARROW_MODE_BOTH = 2;

	/**
	 * Page positions, used as indexes into every per-page view array and compared with the page
	 * number the SwipeLayout reports; SLOT_THIRD is out of range for the arrays of the two-page
	 * layout.
	 */
	public static final int SLOT_FIRST = 0;
	public static final int SLOT_SECOND = 1;
	public static final int SLOT_THIRD = 2;

	private View rootView;
	/**
	 * Per-page view arrays: the index is the slot, allocateViews sets the length to 2 or 3 and
	 * bindItemViews fills the elements. All of them are null before the first build and after
	 * onDestroyView.
	 */
	private TextView[] line1LeftTexts, line4RightTexts, line7LeftTexts;
	private TextView[] line2LeftTexts, line5RightTexts, line8LeftTexts;
	private TextView[] line3LeftTexts, line6RightTexts, line9LeftTexts;
	private TextView[] line1RightTexts, line4LeftTexts, line7RightTexts;
	private TextView[] line2RightTexts, line5LeftTexts, line8RightTexts;
	private TextView[] line3RightTexts, line6LeftTexts, line9RightTexts;
	private ImageView[] weatherIcons, windImages;
	private ImageView[] tempMinusImages, tempC1Images, tempC2Images;
	private TextView[] tempStatusTexts;
	private LinearLayout[] line1Layouts, line2Layouts, line3Layouts;
	private LinearLayout[] line4Layouts, line5Layouts, line6Layouts;
	private LinearLayout[] line7Layouts, line8Layouts, line9Layouts;
	private SwipeLayout swipeLayout;
	private ScrollView[] scrollViews;
	
	private Button[] leftButtons, rightButtons;
	private ImageButton[] leftArrowButtons, rightArrowButtons;

	/**
	 * Set only through setForecast, which ignores null, so once a set has arrived this class never
	 * sets it back to null.
	 */
	protected ForecastSet forecast;	
	/**
	 * Receives the section label on each page change; it is taken from the type 28 payload and is
	 * not cleared here.
	 */
	private TextListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no forecast yet, nothing is inflated and null is returned, so the fragment has no
		// view. The isVisible() flag picks the three-page layout over the two-page one, and
		// initSwipeLayout branches on the same flag to find the matching SwipeLayout id.
		if (this.forecast != null) {
			if (this.forecast.isVisible()) {
				this.rootView = inflater.inflate(R.layout.phone_weather_now_swipe_layout_3, null);
			} else {
				this.rootView = inflater.inflate(R.layout.phone_weather_now_swipe_layout_2, null);
			}
		}
		
		// Must run after inflation, since it searches rootView for the SwipeLayout.
		this.initSwipeLayout();
		return rootView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Rebuilds the view bookkeeping from scratch in a fixed order: fresh arrays, then lookups,
	 * then data, then arrows. The order matters because populateItem and setArrowVisibility index
	 * into the arrays that bindItemViews fills.
	 */
	private void initSwipeLayout() {
		if (this.rootView != null && this.forecast != null) {
			if (this.forecast.isVisible()) {
				this.allocateViews(3);

				try {
					this.swipeLayout = (SwipeLayout) this.rootView.findViewById(R.id.Phone_Weather_Now_Swipe_3);
					if (this.swipeLayout != null) {
						this.swipeLayout.setVisibility(View.VISIBLE);
						RelativeLayout item1 = (RelativeLayout) this.swipeLayout.findViewById(R.id.Phone_Weather_Now_Swipe_3_Item_1);
						RelativeLayout item2 = (RelativeLayout) this.swipeLayout.findViewById(R.id.Phone_Weather_Now_Swipe_3_Item_2);
						RelativeLayout item3 = (RelativeLayout) this.swipeLayout.findViewById(R.id.Phone_Weather_Now_Swipe_3_Item_3);
						// All three pages must be found; if any is missing, the arrays stay
						// allocated but empty and nothing is filled, though the swipe listener is
						// still attached below.
						if (item1 != null && item2 != null && item3 != null) {
							this.bindItemViews(SLOT_FIRST, item1);
							this.bindItemViews(SLOT_SECOND, item2);
							this.bindItemViews(SLOT_THIRD, item3);
							
							this.populateItem(this.forecast.getFirstSlot(), SLOT_FIRST);
							this.populateItem(this.forecast.getSecondSlot(), SLOT_SECOND);
							this.populateItem(this.forecast.getThirdSlot(), SLOT_THIRD);

							// The first page can only move forward, the last page only back, and
							// the middle page both ways.
							this.setArrowVisibility(ARROW_MODE_RIGHT, SLOT_FIRST);
							this.setArrowVisibility(ARROW_MODE_BOTH, SLOT_SECOND);
							this.setArrowVisibility(ARROW_MODE_LEFT, SLOT_THIRD);

						}
					}
				} catch (Throwable t) {
					// A failure part-way through leaves earlier pages filled and later ones not;
					// it is only logged, and the swipe listener is still attached below.
					Log.e(TAG, "Failed to build the three-page view", t);

				}
			} else {
				this.allocateViews(2);

				try {
					this.swipeLayout = (SwipeLayout) this.rootView.findViewById(R.id.Phone_Weather_Now_Swipe_2);
					if (this.swipeLayout != null) {
						this.swipeLayout.setVisibility(View.VISIBLE);
						RelativeLayout item1 = (RelativeLayout) this.swipeLayout.findViewById(R.id.Phone_Weather_Now_Swipe_2_Item_1);
						RelativeLayout item2 = (RelativeLayout) this.swipeLayout.findViewById(R.id.Phone_Weather_Now_Swipe_2_Item_2);
						if (item1 != null && item2 != null) {
							this.bindItemViews(SLOT_FIRST, item1);
							this.bindItemViews(SLOT_SECOND, item2);
							
							this.populateItem(this.forecast.getFirstSlot(), SLOT_FIRST);
							// In the two-page layout the second page shows the third slot, and the
							// second slot is not displayed.
							this.populateItem(this.forecast.getThirdSlot(), SLOT_SECOND);

							this.setArrowVisibility(ARROW_MODE_RIGHT, SLOT_FIRST);
							this.setArrowVisibility(ARROW_MODE_LEFT, SLOT_SECOND);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to build the two-page view", e);

				}
			}
			
			// Attached after either branch, so the listener is set whenever the SwipeLayout
			// exists, even if filling the pages failed.
			if (this.swipeLayout != null) {
				this.swipeLayout.setSwipeListener(this.swipeListener);
			}
		}
	}
	
	/**
	 * Refills the existing pages without new lookups, using the same slot-to-page mapping as
	 * initSwipeLayout. Once onDestroyView has cleared rootView it does nothing.
	 */
	private void refreshForecast() {
		if (this.rootView != null && this.forecast != null) {
			if (this.forecast.isVisible()) {
				this.populateItem(this.forecast.getFirstSlot(), SLOT_FIRST);
				this.populateItem(this.forecast.getSecondSlot(), SLOT_SECOND);
				this.populateItem(this.forecast.getThirdSlot(), SLOT_THIRD);
			} else {
				this.populateItem(this.forecast.getFirstSlot(), SLOT_FIRST);
				this.populateItem(this.forecast.getThirdSlot(), SLOT_SECOND);
			}
		}
	}
	
	/**
	 * Checks only that three sample arrays are allocated with at least one element. It does not
	 * check that bindItemViews has filled them, and allocateViews makes them non-empty for sizes 2
	 * and 3.
	 */
	private boolean areViewsReady() {
		if (this.scrollViews != null && this.scrollViews.length > 0
			&& this.leftArrowButtons != null && this.leftArrowButtons.length > 0
			&& this.line9LeftTexts != null && this.line9LeftTexts.length > 0
			) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Replaces every per-page array with a new one of the given length, discarding views bound
	 * earlier. The size must match the number of pages bindItemViews will be called for.
	 */
	private void allocateViews(int size) {
		this.scrollViews = new ScrollView[size];
		
		this.leftArrowButtons = new ImageButton[size];
		this.rightArrowButtons = new ImageButton[size];
		
		this.leftButtons = new Button[size];
		this.rightButtons = new Button[size];
		
		this.weatherIcons = new ImageView[size];
		this.tempStatusTexts = new TextView[size];
		this.tempMinusImages = new ImageView[size];
		this.tempC1Images = new ImageView[size];
		this.tempC2Images = new ImageView[size];
		this.windImages = new ImageView[size];
		
		this.line1LeftTexts = new TextView[size];
		this.line1RightTexts = new TextView[size];
		this.line2LeftTexts = new TextView[size];
		this.line2RightTexts = new TextView[size];
		this.line3LeftTexts = new TextView[size];
		this.line3RightTexts = new TextView[size];
		this.line4LeftTexts = new TextView[size];
		this.line4RightTexts = new TextView[size];
		this.line5LeftTexts = new TextView[size];
		this.line5RightTexts = new TextView[size];
		this.line6LeftTexts = new TextView[size];
		this.line6RightTexts = new TextView[size];
		this.line7LeftTexts = new TextView[size];
		this.line7RightTexts = new TextView[size];
		this.line8LeftTexts = new TextView[size];
		this.line8RightTexts = new TextView[size];
		this.line9LeftTexts = new TextView[size];
		this.line9RightTexts = new TextView[size];
		
		this.line1Layouts = new LinearLayout[size];
		this.line2Layouts = new LinearLayout[size];
		this.line3Layouts = new LinearLayout[size];
		this.line4Layouts = new LinearLayout[size];
		this.line5Layouts = new LinearLayout[size];
		this.line6Layouts = new LinearLayout[size];
		this.line7Layouts = new LinearLayout[size];
		this.line8Layouts = new LinearLayout[size];
		this.line9Layouts = new LinearLayout[size];
	}
	
	/**
	 * Nulls every view reference so the fragment holds nothing from the destroyed view hierarchy.
	 * Afterwards the arrays must be reallocated before any populate or arrow call.
	 */
	private void releaseViews() {
		this.swipeLayout = null;
		this.scrollViews = null;

		this.leftArrowButtons = null;
		this.rightArrowButtons = null;
		
		this.leftButtons = null;
		this.rightButtons = null;
		
		this.weatherIcons = null;
		this.tempStatusTexts = null;
		this.tempMinusImages = null;
		this.tempC1Images = null;
		this.tempC2Images = null;
		this.windImages = null;
		
		this.line1LeftTexts = null;
		this.line1RightTexts = null;
		this.line2LeftTexts = null;
		this.line2RightTexts = null;
		this.line3LeftTexts = null;
		this.line3RightTexts = null;
		this.line4LeftTexts = null;
		this.line4RightTexts = null;
		this.line5LeftTexts = null;
		this.line5RightTexts = null;
		this.line6LeftTexts = null;
		this.line6RightTexts = null;
		this.line7LeftTexts = null;
		this.line7RightTexts = null;
		this.line8LeftTexts = null;
		this.line8RightTexts = null;
		this.line9LeftTexts = null;
		this.line9RightTexts = null;
		
		this.line1Layouts = null;
		this.line2Layouts = null;
		this.line3Layouts = null;
		this.line4Layouts = null;
		this.line5Layouts = null;
		this.line6Layouts = null;
		this.line7Layouts = null;
		this.line8Layouts = null;
		this.line9Layouts = null;
	}
	
	/**
	 * Looks up one page's views by the shared ids within that page's root, so the same id resolves
	 * to a different view on each page. The host activity must implement ActivityCallbacks, which
	 * supplies two typefaces: book for the left texts and the status text, medium for the right
	 * texts.
	 */
	private void bindItemViews(int item, RelativeLayout rootView) {
		// With no activity attached, nothing is stored and this slot's entries stay null.
		if (rootView == null
				|| this.getActivity() == null) {
			return;
		}
		
		this.scrollViews[item] = (ScrollView) rootView.findViewById(R.id.TerazItem_ScrollView);
		
		this.tempC1Images[item] = (ImageView) rootView.findViewById(R.id.TerazItem_Top_TempC1_ImageView);
		this.tempC2Images[item] = (ImageView) rootView.findViewById(R.id.TerazItem_Top_TempC2_ImageView);
		this.tempMinusImages[item] = (ImageView) rootView.findViewById(R.id.TerazItem_Top_TempMinus_ImageView);
		this.weatherIcons[item] = (ImageView) rootView.findViewById(R.id.TerazItem_Top_Weather_ImageView);
		
		this.leftArrowButtons[item] = (ImageButton) rootView.findViewById(R.id.TerazItem_LeftArrow_ImageButton);
		this.rightArrowButtons[item] = (ImageButton) rootView.findViewById(R.id.TerazItem_RightArrow_ImageButton);
		
		this.leftButtons[item] = (Button) rootView.findViewById(R.id.TerazItem_LeftButton);
		this.rightButtons[item] = (Button) rootView.findViewById(R.id.TerazItem_RightButton);
		
		this.tempStatusTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Top_TempStatus_Descr_TextView);
		
		this.line1LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line1_Left_TextView);
		this.line1RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line1_Right_TextView);
		this.line1Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line1_LinearLayout);
		
		this.line2LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line2_Left_TextView);
		this.line2RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line2_Right_TextView);
		this.line2Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line2_LinearLayout);
		
		this.line3LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line3_Left_TextView);
		this.line3RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line3_Right_TextView);
		this.line3Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line3_LinearLayout);
		
		this.line4LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line4_Left_TextView);
		this.line4RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line4_Right_TextView);
		this.line4Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line4_LinearLayout);
		
		this.line5LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line5_Left_TextView);
		this.line5RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line5_Right_TextView);
		this.line5Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line5_LinearLayout);
		
		this.line6LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line6_Left_TextView);
		this.line6RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line6_Right_TextView);
		this.line6Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line6_LinearLayout);
		
		this.line7LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line7_Left_TextView);
		this.line7RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line7_Right_TextView);
		this.line7Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line7_LinearLayout);
		
		this.line8LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line8_Left_TextView);
		this.line8RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line8_Right_TextView);
		this.line8Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line8_LinearLayout);
		
		this.line9LeftTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line9_Left_TextView);
		this.line9RightTexts[item] = (TextView) rootView.findViewById(R.id.TerazItem_Line9_Right_TextView);
		this.line9Layouts[item] = (LinearLayout) rootView.findViewById(R.id.TerazItem_Line9_LinearLayout);
		
		this.windImages[item] = (ImageView) rootView.findViewById(R.id.TerazItem_Line2_Wind_ImageView);
		// These calls dereference the views looked up above, so every line id must exist in each
		// page's layout.
		this.line1LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line1RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line2LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line2RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line3LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line3RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line4LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line4RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line5LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line5RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line6LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line6RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line7LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line7RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line8LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line8RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.line9LeftTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
		this.line9RightTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getMediumTypeface());
		this.tempStatusTexts[item].setTypeface(((ActivityCallbacks) this.getActivity()).getBookTypeface());
	}

	/**
	 * Fills one page from one Forecast; the page must already be bound and slotNumber must be
	 * within the arrays' length. Images are found by building a drawable name and passing it to
	 * Resources.getIdentifier, which returns 0 when no such drawable exists.
	 */
	private void populateItem(Forecast forecast, int slotNumber) {
		// A null slot leaves that page showing whatever it held before.
		if (this.getActivity() == null || forecast == null) return;
		
		this.weatherIcons[slotNumber].setImageResource(this.getActivity().getResources().getIdentifier(
				"com.syviria.tp:drawable/" + forecast.getMoonPhase() + "_big", null, null));

		this.tempStatusTexts[slotNumber].setText(forecast.getPressure());
		
		// The large temperature takes the first non-null value of getSunrise, getFeelsLike and
		// getTemperature.
		String temp = null;
		if (forecast.getSunrise() != null) {
			temp = forecast.getSunrise();
		} else if (forecast.getFeelsLike() != null) {
			temp = forecast.getFeelsLike();
		} else {
			temp = forecast.getTemperature();
		}
		if (temp != null) {
			// Cuts everything from the first dot, so 12.7 is shown as 12 with no rounding.
			int pos = temp.indexOf('.');
			if (pos != -1) {
				temp = temp.substring(0, pos);
			}
			int pos2 = 0;
			// A leading minus shows the minus image and moves the start of the digits to index 1.
			if (temp.charAt(0) == '-') {
				pos2 = 1;
				this.tempMinusImages[slotNumber].setVisibility(View.VISIBLE);
			} else {
				pos2 = 0;
				this.tempMinusImages[slotNumber].setVisibility(View.INVISIBLE);
			}
			
			// single digit goes to the second image, two digits use both
			char img1 = temp.charAt(pos2);
			// Worked cases: -3 gives pos2 1 and length 2, so only the second image shows, using
			// drawable c3. 12 gives pos2 0 and length 2, so the first image shows c1 and the
			// second shows c2. -15 fills both images, with c1 and c5. Only the first two digits
			// after the sign are drawn.
			if (pos2 == 1 && temp.length() == 2 || pos2 == 0 && temp.length() == 1) {
				this.tempC1Images[slotNumber].setVisibility(View.INVISIBLE);
				this.tempC2Images[slotNumber].setVisibility(View.VISIBLE);
				this.tempC2Images[slotNumber].setImageResource(this.getActivity().getResources().getIdentifier(
						"com.syviria.tp:drawable/c" + img1, null, null));
			} else {
				this.tempC1Images[slotNumber].setVisibility(View.VISIBLE);
				this.tempC1Images[slotNumber].setImageResource(this.getActivity().getResources().getIdentifier(
						"com.syviria.tp:drawable/c" + img1, null, null));
				
				char img2 = temp.charAt(pos2 + 1);
				this.tempC2Images[slotNumber].setVisibility(View.VISIBLE);
				this.tempC2Images[slotNumber].setImageResource(this.getActivity().getResources().getIdentifier(
						"com.syviria.tp:drawable/c" + img2, null, null));
			}
		} else {
			// With no temperature, all three images are hidden so no digits remain from an earlier
			// fill.
			this.tempMinusImages[slotNumber].setVisibility(View.INVISIBLE);
			this.tempC1Images[slotNumber].setVisibility(View.INVISIBLE);
			this.tempC2Images[slotNumber].setVisibility(View.INVISIBLE);
		}
		
		// Each right-hand text gets its getter's value with a fixed suffix appended; the left-hand
		// texts are not set here.
		this.line1RightTexts[slotNumber].setText(forecast.getFeelsLike() + "\u00BA" + "C");
		this.line2RightTexts[slotNumber].setText(forecast.getCloudCover() + " km/h");
		this.line3RightTexts[slotNumber].setText(forecast.getDewPoint() + " km/h");
		this.line4RightTexts[slotNumber].setText(forecast.getSummary() + " nieba");
		this.line5RightTexts[slotNumber].setText(forecast.getPrecipitation() + " mm / 12h");
		this.line6RightTexts[slotNumber].setText(forecast.getUvIndex() + "%");
		this.line7RightTexts[slotNumber].setText(forecast.getVisibility() + " hPa");
		this.line8RightTexts[slotNumber].setText(forecast.getWindDirection());
		this.line9RightTexts[slotNumber].setText(forecast.getWindSpeed());
		
		// Resolved the same way as the digit images, so the value must form an existing drawable
		// name after the wind_ prefix.
		this.windImages[slotNumber].setImageResource(this.getActivity().getResources().getIdentifier(
				"com.syviria.tp:drawable/wind_" + forecast.getHumidity(), null, null));
	}

	/**
	 * Shared by the back button of every page; the null check covers clicks that arrive after
	 * onDestroyView has cleared swipeLayout.
	 */
	private View.OnClickListener previousClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (PhoneWeatherNowFragment.this.swipeLayout != null) {
				PhoneWeatherNowFragment.this.swipeLayout.setPreviousScreen(true);
			}
		}
	};
	
	/**
	 * Forward counterpart of previousClickListener, with the same null guard.
	 */
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (PhoneWeatherNowFragment.this.swipeLayout != null) {
				PhoneWeatherNowFragment.this.swipeLayout.setNextScreen(true);
			}
		}
	};
	
	/**
	 * Uses INVISIBLE rather than GONE, so hidden controls keep their space and the page layout
	 * does not shift. Click listeners are set only on the text buttons, not on the arrow image
	 * buttons. An unknown mode changes nothing.
	 */
	private void setArrowVisibility(int mode, int position) {
		switch (mode) {
		case ARROW_MODE_LEFT:
			this.leftArrowButtons[position].setVisibility(View.VISIBLE);
			this.leftButtons[position].setVisibility(View.VISIBLE);
			this.rightArrowButtons[position].setVisibility(View.INVISIBLE);
			this.rightButtons[position].setVisibility(View.INVISIBLE);
			
			this.leftButtons[position].setOnClickListener(this.previousClickListener);
			break;
			
		case ARROW_MODE_RIGHT:
			this.leftArrowButtons[position].setVisibility(View.INVISIBLE);
			this.leftButtons[position].setVisibility(View.INVISIBLE);
			this.rightArrowButtons[position].setVisibility(View.VISIBLE);
			this.rightButtons[position].setVisibility(View.VISIBLE);
			
			this.rightButtons[position].setOnClickListener(this.nextClickListener);
			break;
			
		case ARROW_MODE_BOTH:
			this.leftArrowButtons[position].setVisibility(View.VISIBLE);
			this.leftButtons[position].setVisibility(View.VISIBLE);
			this.rightArrowButtons[position].setVisibility(View.VISIBLE);
			this.rightButtons[position].setVisibility(View.VISIBLE);
			
			this.leftButtons[position].setOnClickListener(this.previousClickListener);
			this.rightButtons[position].setOnClickListener(this.nextClickListener);
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// rootView is cleared first, so refreshForecast and initSwipeLayout do nothing until a new
		// view is created.
		this.rootView = null;
		this.releaseViews();
		
		super.onDestroyView();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	};
	
	@Override
	public void onResume() {
		super.onResume();
	};
	
	/**
	 * Stores only a non-null set and reports whether it did; for type 28 this return value becomes
	 * handleParameter's result.
	 */
	private boolean setForecast(ForecastSet forecast) {
		if (forecast != null) {
			this.forecast = forecast;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Maps a section to a forecast slot: 0 gives SLOT_FIRST; 1 gives SLOT_SECOND in the three-page
	 * layout but SLOT_THIRD in the two-page one, matching the slot that page shows; 2 gives
	 * SLOT_THIRD; any other value gives SLOT_FIRST.
	 */
	private int getItemPageIndex(int section) {
		int result = SLOT_FIRST;
		switch (section) {
		case 1:
			if (this.forecast != null && this.forecast.isVisible()) {
				result = SLOT_SECOND;
			} else {
				result = SLOT_THIRD;
			}
			break;
			
		case 2:
			result = SLOT_THIRD;
			break;
		}
		
		return result;
	}
	
	// label of the given page
	private String getSectionLabel(int section) {
		// Page 1 gets the middle label only in the three-page layout. In the two-page layout it
		// gets the same label as page 2, because that page shows the third slot. Any other number
		// falls back to the first page's label.
		String result = "TERAZ:";
		switch (section) {
		case SLOT_FIRST:
			result = "TERAZ:";
			break;
			
		case SLOT_SECOND:
			if (this.forecast != null && this.forecast.isVisible()) {
				result = "NOC:";
			} else {
				result = "JUTRO:";
			}
			break;
			
		case SLOT_THIRD:
			result = "JUTRO:";
			break;
		}
		
		return result;
	}
	
	/**
	 * Uses the same page mapping as getSectionLabel and gives the screen name sent with tracking
	 * events.
	 */
	private String getPageTitle(int position) {
		String pageTitle = "Prognoza Teraz: Dziś";
		switch (position) {
		case SLOT_FIRST:
			pageTitle = "Prognoza Teraz: Dziś";
			break;

		case SLOT_SECOND:
			if (this.forecast != null && this.forecast.isVisible()) {
				pageTitle = "Prognoza Teraz: Noc";
			} else {
				pageTitle = "Prognoza Teraz: Jutro";
			}
			break;

		case SLOT_THIRD:
			pageTitle = "Prognoza Teraz: Jutro";
			break;
		}

		return pageTitle;
	}
	
	/**
	 * Falls back to the first page's label while no SwipeLayout is bound, such as before the view
	 * exists or after onDestroyView.
	 */
	public String getCurrentLabel() {
		if (this.swipeLayout != null) {
			return this.getSectionLabel(this.swipeLayout.getCurentPageNumber());
		} else {
			return this.getSectionLabel(SLOT_FIRST);
		}
	}
	
	
	
	/**
	 * Maps the slot number straight to the ForecastSet slot, without the two-page adjustment that
	 * initSwipeLayout applies. The forecast must already be set, and an unknown index gives null.
	 */
	private Forecast getForecastAt(int itemIdx) {
		Forecast forecast = null;
		switch (itemIdx) {
		case SLOT_FIRST:
			forecast = this.forecast.getFirstSlot();
			break;
			
		case SLOT_SECOND:
			forecast = this.forecast.getSecondSlot();
			break;
			
		case SLOT_THIRD:
			forecast = this.forecast.getThirdSlot();
			break;
		}
		
		return forecast;
	}
	
	
	
// Callbacks section	
	@Override
	public boolean handleParameter(FragmentActivity activity, TypedItem view) {
		// Type 28 carries an Object[] with the ForecastSet at index 0 and the TextListener at
		// index 1, and returns whether a set was stored. Type 70 carries a bare ForecastSet and
		// rebuilds the pages, then falls through to return false.
		if (view != null && view.getPayload() != null) {
			if (view.getType() == 28) {
				Object[] wrapperArray = (Object[]) view.getPayload();
				ForecastSet forecast = (ForecastSet) wrapperArray[0];
				this.listener = (TextListener) wrapperArray[1];
				
				return this.setForecast(forecast);
			} else if (view.getType() == 70) {
				this.setForecast((ForecastSet) view.getPayload());
				this.onDataChanged();
			}
		}

		// Type 200 is handled even without a payload and reports the page now shown as a screen
		// event; it needs a bound SwipeLayout.
		if (view != null) {
			if (view.getType() == 200 && this.swipeLayout != null) {
				PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent(this.getPageTitle(this.swipeLayout.getCurentPageNumber())));
			}
		}
		
		return false;
	}

	@Override
	public boolean consumesBackPress() {
		// Never intercepts the back press.
		return false;
	}

	@Override
	public boolean requiresRefresh() {
		return false;
	}

	/**
	 * Posts the rebuild to the UI thread because it touches views; runOnUiThread runs it at once
	 * when already on that thread. With no activity attached, the new data stays stored and is
	 * used when the next view is created.
	 */
	public void onDataChanged() {
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PhoneWeatherNowFragment.this.initSwipeLayout();
				}
			});
		}
	}
	
// Swipe listener	
	private SwipeListener swipeListener = new SwipeListener() {
		@Override
		public void onPageChanged(int position) {
			// Tracking gets the page title and the listener gets the shorter section label for the
			// same position. Both follow the two-page or three-page mapping chosen through
			// isVisible().
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent(PhoneWeatherNowFragment.this.getPageTitle(position)));
			if (PhoneWeatherNowFragment.this.listener != null) {
				PhoneWeatherNowFragment.this.listener.onTextChanged(PhoneWeatherNowFragment.this.getSectionLabel(position));
			}
		}
	};
}
