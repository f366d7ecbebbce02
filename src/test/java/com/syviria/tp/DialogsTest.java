/*
 * Checks that each dialog appears when its caller opens it on the launched main screen. It covers
 * the first-run order of cookies notice, home-screen shortcut and geolocation prompt, and the
 * no-network dialog on refresh. It also covers the no-location message when the calendar opens
 * with only a saved city, and the city-limit dialog that leads on to the subscription dialog.
 * Dialogs are found by their text through Screens, and buttons are pressed through press, which
 * lets the main looper run after each click.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.payments.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs of Dialogs, each opened by its caller. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends StandInTest {

	/**
	 * After the click, awaits a condition that is already true, only so that the main looper runs
	 * the work the click posted.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppLauncher.await("button", () -> true);
	}

	@Test
	public void firstRunAsksCookiesThenAddsHomeIconThenAsksGeolocation() {
		MainActivity activity = AppLauncher.launch();
		press(Screens.dialogWith(activity.getString(R.string.cookies_info)), DialogInterface.BUTTON_POSITIVE);
		press(Screens.dialogWith(activity.getString(R.string.home_screen_icon_dialog_text)), DialogInterface.BUTTON_POSITIVE);
		// The shortcut is found among the broadcasts the application sent, by the launcher's
		// install-shortcut action; get() fails the test when none was sent.
		Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals(activity.getString(R.string.app_name_alternative), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		assertTrue(Screens.dialogWith(activity.getString(R.string.add_geolocation_dialog_text)).isShowing());
	}

	@Test
	public void refreshWithoutNetworkShowsNoNetworkDialog() {
		MainActivity activity = AppLauncher.launch();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the connectivity service reports that there is no
		// connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MenuFragmentTest.tap(activity, R.id.Phone_Menu_Refresh_Button);
		assertTrue(Screens.dialogWith(activity.getString(R.string.no_net_dialog_title)).isShowing());
	}

	@Test
	public void calendarWithoutCurrentLocationShowsNoLocationDialog() {
		StandInPro.recordPurchase();
		// The city is added before launch and is not marked current, so no current location exists
		// when the calendar opens; the recorded purchase gives access to the calendar.
		AppLauncher.addLocation(102, "Kraków");
		MainActivity activity = AppLauncher.launch();
		MenuFragmentTest.tap(activity, R.id.Phone_Menu_Calendar_Button);
		AppLauncher.await("no-location dialog", () -> Screens.find(activity.getString(R.string.calendar_error_no_location)) != null);
	}

	@Test
	public void searchPastTheFreeLimitShowsCityLimitDialogLeadingToPurchase() {
		// Five saved cities are added before launch, so a search for one more goes past the free
		// limit.
		int[] ids = {101, 102, 103, 104, 105};
		for (int id : ids) {
			assertTrue(AppLauncher.addLocation(id, "M" + id));
		}
		MainActivity activity = AppLauncher.launch();
		MenuFragmentTest.tap(activity, R.id.Phone_Menu_Locations_Button);
		activity.<EditText>findViewById(R.id.Lokacje_TopSearch_Edit_EditText).setText("Zakopane");
		MenuFragmentTest.tap(activity, R.id.Lokacje_TopSearch_Search_ImageButton);
		press(Screens.dialogWith("Limit zapisanych miast"), DialogInterface.BUTTON_POSITIVE);
		// Pressing the limit dialog's positive button leaves the subscription dialog as the latest
		// dialog, and it is showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
