/*
 * Checks the calendar screen reached from the menu. With a PRO launch and a geolocated city, a
 * three-page pager shows day info (sunrise, sunset and day of year), name days, and moon phases,
 * and its arrow buttons move one page each way. Without PRO the menu opens the subscription dialog
 * instead. With only a saved, non-current city, the app shows the no-location alert and moves to
 * the locations screen. Each test sets the activity field, so text() reads the views of that
 * test's activity.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.syviria.tp.AppLauncher;
import com.syviria.tp.StandInTest;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.payments.SubscriptionDialog;

import app.data.listeners.DataListener;

import com.syviria.tp.models.City;
import com.syviria.tp.models.TypedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CalendarScreenTest extends StandInTest {

	private MainActivity activity;

	@Test
	public void dayInfoNameDaysMoonPhasesAndArrows() throws Exception {
		activity = AppLauncher.launchPro();
		addGeolocation(101, "Warszawa");
		activity.findViewById(R.id.Phone_Menu_Calendar_Button).performClick();
		// Pages fill only after the location's data loads, so each page's first value is awaited
		// before anything is compared.
		AppLauncher.await("day info", () -> text(R.id.Phone_Calendar_Day_Info_Sunrise_Text_View).length() > 0);
		ViewPager pager = activity.findViewById(R.id.Phone_Calendar_ViewPager);
		// Page 0 is day info, page 1 name days, and page 2 moon phases.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("06:12", text(R.id.Phone_Calendar_Day_Info_Sunrise_Text_View));
		assertEquals("19:05", text(R.id.Phone_Calendar_Day_Info_Sunshine_Text_View));
		// The day number comes from today's date, so it is computed rather than fixed.
		assertEquals(String.valueOf(LocalDate.now().getDayOfYear()), text(R.id.Phone_Calendar_Day_Info_Today_Is_Text_View));

		activity.findViewById(R.id.Phone_Calendar_Day_Info_Arrow_Right_ImageView).performClick();
		assertEquals(1, pager.getCurrentItem());
		AppLauncher.await("name days", () -> text(R.id.Phone_Calendar_Calendar_NameDay_TextView).length() > 0);
		assertEquals("Maria, Piotr, Zofia", text(R.id.Phone_Calendar_Calendar_NameDay_TextView));

		activity.findViewById(R.id.Phone_Calendar_Calendar_Item_Arrow_Right_ImageView).performClick();
		assertEquals(2, pager.getCurrentItem());
		// The null check guards the time before the moon-phase view exists in the activity.
		AppLauncher.await("moon phases", () -> activity.findViewById(R.id.Phone_Calendar_Moonphases_Now_Text_View) != null
				&& text(R.id.Phone_Calendar_Moonphases_Now_Text_View).length() > 0);
		assertEquals("PEŁNIA", text(R.id.Phone_Calendar_Moonphases_Now_Text_View));
		assertEquals("OSTATNIA KWADRA", text(R.id.Phone_Calendar_Moonphases_Item_1_Text_View));
		assertEquals("04:30", text(R.id.Phone_Calendar_Moonphases_Item_1_Date_Text_View));
		assertEquals("NÓW", text(R.id.Phone_Calendar_Moonphases_Item_2_Text_View));
		assertEquals("PIERWSZA KWADRA", text(R.id.Phone_Calendar_Moonphases_Item_3_Text_View));

		// The left arrows on pages 2 and 1 walk back one page each.
		activity.findViewById(R.id.Phone_Calendar_Moonphases_Item_Arrow_Left_ImageView).performClick();
		assertEquals(1, pager.getCurrentItem());
		activity.findViewById(R.id.Phone_Calendar_Calendar_Item_Arrow_Left_ImageView).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void withoutProTheMenuOpensThePurchaseDialog() {
		activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_Calendar_Button).performClick();
		AppLauncher.await("purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		// No calendar pager is built when the purchase dialog opens instead.
		assertEquals(null, activity.findViewById(R.id.Phone_Calendar_ViewPager));
	}

	/** Day info reads the current (geolocated) location's forecast: with a saved town only, it asks for a location. */
	@Test
	public void withoutGeolocationDayInfoAsksForALocation() throws Exception {
		activity = AppLauncher.launchPro();
		// AppLauncher.addLocation adds the city not marked current, unlike addGeolocation.
		AppLauncher.addLocation(102, "Kraków");
		activity.findViewById(R.id.Phone_Menu_Calendar_Button).performClick();
		// Waits until the latest alert's message is the no-location text; the null check covers
		// the time before any alert exists.
		AppLauncher.await("no location", () -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(
				R.string.calendar_error_no_location).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AppLauncher.await("locations screen", () -> activity.findViewById(R.id.Lokacje_Items_ListView) != null);
		assertEquals(null, activity.findViewById(R.id.Phone_Calendar_ViewPager));
	}

	/**
	 * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
	 * id is not in the activity.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The user's geolocated city, added as the app's add-geolocation dialog adds it (a City marked current). */
	private static void addGeolocation(int id, String name) {
		// Unlike AppLauncher.addLocation, this records only that the load finished, not whether it
		// succeeded.
		AtomicBoolean done = new AtomicBoolean();
		PogodaProcess.dataManager.addLocationWithCallback(new City(id, name, "", "", true), new DataListener() {
			@Override
			public void onLoadStarted() {
			}

			@Override
			public void onLoadFinished(boolean success) {
				done.set(true);
			}

			@Override
			public void onDataLoaded(TypedItem item) {
			}
		}, true);
		AppLauncher.await("geolocation " + name, done::get);
	}

}
