/*
 * Checks the menu bar of a launched MainActivity. Each free item swaps the fragment in the main
 * container and marks its button selected. Without PRO, calendar and warnings open
 * SubscriptionDialog and leave the locations screen and their buttons unselected. Refresh sends
 * new forecast and article requests, and the warnings badge shows a count only with PRO. tap
 * spaces every press more than 300 ms apart and then lets queued work run, so a test may press
 * items back to back.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.Fragments.PhoneLocationFragment;
import com.syviria.tp.Fragments.PhoneNewsFragment;
import com.syviria.tp.Fragments.PhoneSettingsFragment;
import com.syviria.tp.Fragments.PhoneWarningsFragment;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.payments.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The menu bar of phone_main (MenuFragment) and the screens its items open through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest extends StandInTest {

	/** A user's tap: the menu takes one tap per 300 ms. */
	static void tap(MainActivity activity, int id) {
		// 310 ms keeps each press past the menu's 300 ms gap, with 10 ms to spare; a press inside
		// the gap would be ignored and the asserts after it would see the old screen.
		try {
			Thread.sleep(310);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		activity.findViewById(id).performClick();
		// The condition holds from the start, so this await only serves the work it runs before
		// its first check.
		AppLauncher.await("tap", () -> true);
	}

	private static Fragment top(MainActivity activity) {
		// Null stands for the weather screen, which the last step of itemsOpenTheirScreens checks
		// through getWeatherFragment instead.
		return activity.getSupportFragmentManager().findFragmentById(R.id.Phone_Main_FragmentContainer_FrameLayout);
	}

	@Test
	public void itemsOpenTheirScreens() {
		// With a saved location the launch ends on weather, so each tap below starts from a screen
		// other than the one it opens.
		AppLauncher.addLocation(102, "Kraków");
		MainActivity activity = AppLauncher.launch();
		tap(activity, R.id.Phone_Menu_Settings_Button);
		assertTrue(top(activity) instanceof PhoneSettingsFragment);
		assertTrue(activity.findViewById(R.id.Phone_Menu_Settings_Button).isSelected());
		tap(activity, R.id.Phone_Menu_News_Button);
		assertTrue(top(activity) instanceof PhoneNewsFragment);
		tap(activity, R.id.Phone_Menu_Locations_Button);
		assertTrue(top(activity) instanceof PhoneLocationFragment);
		tap(activity, R.id.Phone_Menu_Weather_Button);
		assertNull(top(activity));
		assertTrue(activity.getWeatherFragment().isVisible());
		assertTrue(activity.findViewById(R.id.Phone_Menu_Weather_Button).isSelected());
	}

	@Test
	public void calendarAndWarningsWithoutProOpenThePurchaseDialog() {
		MainActivity activity = AppLauncher.launch();
		tap(activity, R.id.Phone_Menu_Calendar_Button);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Dismissing the first dialog means the isShowing check after the warnings tap can only
		// pass for a new dialog.
		ShadowDialog.getLatestDialog().dismiss();
		tap(activity, R.id.Phone_Menu_Warnings_Button);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No location was saved, so the launch ended on locations, and neither paid item may
		// replace it.
		assertTrue(top(activity) instanceof PhoneLocationFragment);
		assertFalse(activity.findViewById(R.id.Phone_Menu_Calendar_Button).isSelected());
		assertFalse(activity.findViewById(R.id.Phone_Menu_Warnings_Button).isSelected());
	}

	@Test
	public void refreshItemRefreshesTheData() {
		AppLauncher.addLocation(102, "Kraków");
		MainActivity activity = AppLauncher.launch();
		// Requests are counted before the tap, so only the ones sent after it are searched; the
		// two paths may arrive in any order among others.
		int before = server.requests().size();
		tap(activity, R.id.Phone_Menu_Refresh_Button);
		AppLauncher.await("refresh", () -> server.requests().subList(before, server.requests().size()).containsAll(
				java.util.Arrays.asList("/v1/forecasts?city=102", "/v1/articles?limit=10")));
	}

	@Test
	public void badgeShowsTheWarningsCountForProAndClearsOnTheWarningsScreen() {
		// The purchase is recorded before launch so the app starts with PRO.
		StandInPro.recordPurchase();
		AppLauncher.addLocation(102, "Kraków");
		MainActivity activity = AppLauncher.launch();
		TextView badge = activity.findViewById(R.id.Phone_Menu_Warnings_Circle_ImageView);
		// Warnings are refreshed directly; the badge turns visible once their data arrive.
		PogodaProcess.dataManager.refreshWarnings(null);
		AppLauncher.await("badge", () -> badge.getVisibility() == View.VISIBLE);
		// The badge text must be the count of visible warning entries written as a decimal number.
		assertEquals(String.valueOf(PogodaProcess.dataManager.getWeatherData().countVisibleEntries()), badge.getText().toString());
		tap(activity, R.id.Phone_Menu_Warnings_Button);
		assertTrue(top(activity) instanceof PhoneWarningsFragment);
		// Opening the warnings screen hides the badge as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void badgeStaysHiddenWithoutPro() {
		MainActivity activity = AppLauncher.launch();
		PogodaProcess.dataManager.refreshWarnings(null);
		// Waits for the warnings state flag, then reloads the menu so its badge logic runs on
		// loaded data.
		AppLauncher.await("warnings", AppUtils::getWarningsState);
		activity.getMenuFragment().loadData();
		AppLauncher.await("badge", () -> true);
		// Even with warnings loaded, the badge stays INVISIBLE without PRO.
		assertEquals(View.INVISIBLE, activity.<TextView>findViewById(R.id.Phone_Menu_Warnings_Circle_ImageView).getVisibility());
	}
}
