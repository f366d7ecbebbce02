/*
 * Robolectric tests for the settings screen of MainActivity, opened from its menu. Each test
 * launches the app, using launchPro where a purchase is needed, opens settings and clicks a
 * section's title button before using the radio buttons or checkboxes inside it. Results are read
 * back from app state: PogodaProcess's refresh mode, LocationPrefs, DataManager's locations,
 * ProvinceSettings' mask, and the newest alert via alertMessage. The geolocation tests set a
 * passive-provider fix with fix first, and expect the fix at 50.05, 19.93 to become the city
 * Kraków, whose forecast is then requested from the inherited server.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syviria.tp.AppConfig;
import com.syviria.tp.StandInTest;
import com.syviria.tp.AppLauncher;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.models.Location;
import com.syviria.tp.services.ProvinceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the menu: refresh mode, geolocation, alert provinces, premium, about. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsFragmentTest extends StandInTest {

	/**
	 * Launches a new activity and opens settings. A second call gives a second activity, which is
	 * how refreshModeIsSavedAndReadBack checks that the saved value is read back.
	 */
	private static MainActivity openSettings() {
		MainActivity activity = AppLauncher.launch();
		openSettings(activity);
		return activity;
	}

	/**
	 * Waits for the settings title button, the first view the tests click, so lookups that follow
	 * do not return null.
	 */
	private static void openSettings(MainActivity activity) {
		activity.findViewById(R.id.Phone_Menu_Settings_Button).performClick();
		AppLauncher.await("settings screen", () -> activity.findViewById(R.id.Phone_Settings_Settings_Title_Button) != null);
	}

	/**
	 * Sets only the last known location of the passive provider on the shadow LocationManager; no
	 * location updates are delivered. Code that reads the last known fix sees these coordinates.
	 */
	private static void fix(double latitude, double longitude) {
		android.location.Location fix = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
	}

	@Test
	public void refreshModeIsSavedAndReadBack() {
		MainActivity activity = openSettings();
		// Opens the section by clicking its title before the radio buttons inside it are clicked.
		activity.findViewById(R.id.Phone_Settings_Settings_Title_Button).performClick();
		activity.findViewById(R.id.Phone_Settings_Settings_Manual_Refresh_RadioButton).performClick();
		// The click saves the mode at once: the process-wide refresh mode changes without the
		// screen being left.
		assertEquals(AppConfig.RefreshMode.MANUAL, PogodaProcess.getInstance().getRefreshMode());

		// A second activity opened afterwards shows Manual checked and Auto unchecked, so the
		// screen reads the mode back from saved state.
		MainActivity again = openSettings();
		assertTrue(((RadioButton) again.findViewById(R.id.Phone_Settings_Settings_Manual_Refresh_RadioButton)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.Phone_Settings_Settings_Auto_Refresh_RadioButton)).isChecked());

		again.findViewById(R.id.Phone_Settings_Settings_Auto_Refresh_RadioButton).performClick();
		assertEquals(AppConfig.RefreshMode.AUTO, PogodaProcess.getInstance().getRefreshMode());
	}

	@Test
	public void geolocationOnTracksTheNearestCityAndOffGoesBackToTheStaticOne() {
		PhoneLocationFragmentTest.add(101, "Warszawa");
		// The fix must be set before geolocation is turned on; with no fix, the error alert shows
		// instead, as the test without a fix checks.
		fix(50.05, 19.93);
		MainActivity activity = openSettings();
		activity.findViewById(R.id.Phone_Settings_Settings_Title_Button).performClick();

		activity.findViewById(R.id.Phone_Settings_Settings_Geolocation_On_RadioButton).performClick();
		AppLauncher.await("tracking", () -> PogodaProcess.dataManager.hasCurrentLocation());
		// The tracked location is the city for the fix, and the wait that follows confirms its
		// forecast is requested by id 102.
		assertEquals("Kraków", PogodaProcess.dataManager.getCurrentLocation().getName());
		assertTrue(LocationPrefs.isGeolocationSettingsActive());
		AppLauncher.await("tracked city's forecast", () -> server.requests().contains("/v1/forecasts?city=102"));

		// Turning geolocation off clears the preference at once, but the tracked location goes
		// away later. Hence the wait for both no current location and exactly one location left.
		activity.findViewById(R.id.Phone_Settings_Settings_Geolocation_Off_RadioButton).performClick();
		assertFalse(LocationPrefs.isGeolocationSettingsActive());
		AppLauncher.await("tracking stopped", () -> !PogodaProcess.dataManager.hasCurrentLocation()
				&& PogodaProcess.dataManager.getLocationCount() == 1);
		Location left = PogodaProcess.dataManager.getSortedLocations().get(0);
		assertEquals("Warszawa", left.getName());
		// Warszawa, the only location left, is also the static location.
		assertEquals(left, PogodaProcess.dataManager.getStaticLocation());
	}

	@Test
	public void geolocationOnWithoutNetworkStaysOff() {
		MainActivity activity = openSettings();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is cut before the On click, so the no-network dialog shows, and the
		// preference, the radio group and DataManager all stay off.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.Phone_Settings_Settings_Title_Button).performClick();
		activity.findViewById(R.id.Phone_Settings_Settings_Geolocation_On_RadioButton).performClick();

		assertEquals(activity.getString(R.string.no_net_dialog_text), alertMessage());
		assertGeolocationOff(activity);
	}

	@Test
	public void geolocationOnWithoutAFixShowsTheErrorAndStaysOff() {
		MainActivity activity = openSettings();
		activity.findViewById(R.id.Phone_Settings_Settings_Title_Button).performClick();
		activity.findViewById(R.id.Phone_Settings_Settings_Geolocation_On_RadioButton).performClick();

		// Without a fix, turning geolocation on shows the geolocation error text. The wait
		// compares the whole message, not a substring.
		String error = activity.getString(R.string.add_geolocation_dialog_error_text);
		AppLauncher.await("geolocation error", () -> error.equals(alertMessage()));
		assertGeolocationOff(activity);
	}

	/**
	 * Returns null while no alert has been shown, so the await that uses it keeps polling instead
	 * of throwing.
	 */
	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Checks the three places that show geolocation is off: the saved preference, the Off radio
	 * button being checked, and no tracked location in DataManager.
	 */
	private static void assertGeolocationOff(MainActivity activity) {
		assertFalse(LocationPrefs.isGeolocationSettingsActive());
		assertTrue(((RadioButton) activity.findViewById(R.id.Phone_Settings_Settings_Geolocation_Off_RadioButton)).isChecked());
		assertFalse(PogodaProcess.dataManager.hasCurrentLocation());
	}

	@Test
	public void alertProvinceBoxesAreSavedAndAllSetsAll() throws Exception {
		// launchPro is required because without PRO the warnings section title is hidden, as the
		// premium test checks.
		MainActivity activity = AppLauncher.launchPro();
		openSettings(activity);
		View title = activity.findViewById(R.id.Phone_Settings_Warnings_Title_Button);
		assertEquals(View.VISIBLE, title.getVisibility());
		title.performClick();

		CheckBox all = activity.findViewById(R.id.Phone_Settings_Warnings_CheckAllProvinces_ChechBox);
		// All provinces start checked. Unchecking Małopolskie clears only the bit at its ordinal:
		// the mask is 0xFFFF with that one bit cleared, and the all box turns off.
		assertTrue(all.isChecked());
		activity.findViewById(R.id.Phone_Settings_Warnings_Malopolskie_ChechBox).performClick();
		int malopolskie = 1 << ProvinceSettings.Province.MALOPOLSKIE.ordinal();
		assertEquals(0xFFFF & ~malopolskie, ProvinceSettings.getCheckedMask(activity));
		assertFalse(all.isChecked());

		// Clicking the unchecked all box checks every province, giving mask 0xFFFF and checking
		// their boxes again; a second click clears the mask to 0.
		all.performClick();
		assertEquals(0xFFFF, ProvinceSettings.getCheckedMask(activity));
		assertTrue(((CheckBox) activity.findViewById(R.id.Phone_Settings_Warnings_Malopolskie_ChechBox)).isChecked());
		all.performClick();
		assertEquals(0, ProvinceSettings.getCheckedMask(activity));
	}

	@Test
	public void googleProShowsTheActiveGooglePanel() throws Exception {
		MainActivity activity = AppLauncher.launchPro();
		openSettings(activity);
		activity.findViewById(R.id.Phone_Settings_Premium_Title_Button).performClick();

		// With a Google purchase, the premium section shows the active Google panel with its first
		// text and hides the inactive panel.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Phone_Settings_Premium_Active_Google_Include).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Or_Unknown_Content_Include).getVisibility());
		assertEquals(activity.getString(R.string.settings_premium_active_text1),
				((TextView) activity.findViewById(R.id.Phone_Settings_Premium_Active_TextView1_Google)).getText().toString());
	}

	@Test
	@Config(qualifiers = "mcc260-mnc1")
	public void premiumShowsTheUnpaidPanelWithPricesAndAboutShowsItsTexts() {
		MainActivity activity = AppLauncher.launch();
		// A plain launch, so no purchase exists. Waits for advert data before opening settings, so
		// that the inactive panel can show its subscription price.
		AppLauncher.await("price", () -> activity.getAdvertData() != null);
		openSettings(activity);
		// Without PRO the warnings section title is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.Phone_Settings_Warnings_Title_Button).getVisibility());
		activity.findViewById(R.id.Phone_Settings_Premium_Title_Button).performClick();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Or_Unknown_Content_Include).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Phone_Settings_Premium_Active_Google_Include).getVisibility());
		// Under this test's configuration qualifier, the subscription row, its price text 6,15 zł
		// and the container around it are all shown.
		assertEquals("6,15 zł", ((TextView) activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Price)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Row).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Container).getVisibility());
		// The billing stand-in gives no price list, so the Google price stays empty.
		assertEquals("", ((TextView) activity.findViewById(R.id.Phone_Settings_Premium_Inactive_Google_Subscription_Price)).getText().toString());

		// The About section shows the help text from its string resource, and the second help view
		// reads regulamin.
		activity.findViewById(R.id.Phone_Settings_About_Title_Button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Phone_Settings_About_Content_Include).getVisibility());
		assertEquals(activity.getString(R.string.settings_about_help1),
				((TextView) activity.findViewById(R.id.Phone_Settings_About_Help1_TextView)).getText().toString());
		assertEquals("regulamin", ((TextView) activity.findViewById(R.id.Phone_Settings_About_Help2b_TextView)).getText().toString());
	}
}
