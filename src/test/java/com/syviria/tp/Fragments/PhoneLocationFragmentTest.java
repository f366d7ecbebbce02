/*
 * Robolectric tests that drive the locations screen of MainActivity through its views. Each test
 * launches the app with AppLauncher, may seed cities with add, and opens the screen from the menu.
 * It then types, clicks, long-presses or cuts connectivity, and polls with AppLauncher.await until
 * the list, a results dialog or an alert reaches the expected state. The private helpers read the
 * screen back: list and row give the adapter's Location items, awaitResults and awaitAlert return
 * the newest dialog, and searched scans the requests recorded by the inherited server for an
 * autocomplete call. Several checks rely on what that server answers, such as exactly one match
 * for KRA being Kraków with id 102.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.tp.AppLauncher;
import com.syviria.tp.StandInTest;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastUtils;
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.payments.SubscriptionDialog;
import com.syviria.tp.services.WeatherSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** The locations screen, opened from the menu: search, add, delete, home, the free limit. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocationFragmentTest extends StandInTest {

	/** Adds a city through DataManager once its database is open, as the running app has it. */
	static void add(int id, String name) {
		// assertTrue fails the test at once if AppLauncher reports the city was not added, so a
		// wrong row count later is not blamed on the screen.
		assertTrue(AppLauncher.addLocation(id, name));
	}

	/**
	 * Launches a new activity and opens the locations screen from the menu button, then polls
	 * until the items list exists, so callers can look up list(activity) without getting null.
	 */
	private static MainActivity openLocations() {
		MainActivity activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_Locations_Button).performClick();
		AppLauncher.await("locations screen", () -> activity.findViewById(R.id.Lokacje_Items_ListView) != null);
		return activity;
	}

	/**
	 * Only sets the search field's text and does not search, so a test can trigger the search with
	 * whichever control it is exercising.
	 */
	private static void type(MainActivity activity, String text) {
		((EditText) activity.findViewById(R.id.Lokacje_TopSearch_Edit_EditText)).setText(text);
	}

	/**
	 * Types the query and then clicks the view with id button1, the default trigger; other tests
	 * use the top image button or the search key instead.
	 */
	private static void search(MainActivity activity, String text) {
		type(activity, text);
		activity.findViewById(R.id.button1).performClick();
	}

	/**
	 * Results appear in a dialog rather than on the screen itself. The wait ends only when the
	 * newest dialog is showing and contains the results list, so an alert dialog keeps it going;
	 * the method then returns that list.
	 */
	private static ListView awaitResults() {
		AppLauncher.await("search results", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.Lokacje_SearchResult_ListView) != null);
		return ShadowDialog.getLatestDialog().findViewById(R.id.Lokacje_SearchResult_ListView);
	}

	/**
	 * Matches a substring of the newest alert's message, so callers can pass a fragment of a
	 * longer Polish text. String.valueOf turns a null message into the text null, which simply
	 * does not match.
	 */
	private static String awaitAlert(String expected) {
		AppLauncher.await("alert " + expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(expected));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static ListView list(MainActivity activity) {
		return activity.findViewById(R.id.Lokacje_Items_ListView);
	}

	/**
	 * Casts the adapter item, so it needs the list's adapter to hold Location objects.
	 */
	private static Location row(MainActivity activity, int position) {
		return (Location) list(activity).getAdapter().getItem(position);
	}

	/**
	 * Builds a fresh view for position 0 with no recycled view. It therefore reflects the
	 * adapter's current data even when the list has not laid out any children.
	 */
	private static View rowView(MainActivity activity) {
		return list(activity).getAdapter().getView(0, null, list(activity));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the exact count, not a minimum: a list that overshoots, such as 3 rows when 2 are
	 * expected, keeps the wait going.
	 */
	private static int awaitRows(MainActivity activity, int count) {
		AppLauncher.await(count + " rows", () -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count);
		return list(activity).getAdapter().getCount();
	}

	/**
	 * Finds a row by name because these tests do not fix the list order. Fails the test when no
	 * row has that name.
	 */
	private static int position(MainActivity activity, String name) {
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			if (name.equals(row(activity, i).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Calls the list's long-click listener directly, passing a null view and id 0. This reaches
	 * the context panel only as long as the listener reads nothing but the position.
	 */
	private static void longPress(MainActivity activity, String name) {
		ListView list = list(activity);
		int position = position(activity, name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	/**
	 * True when any recorded request path starts with the autocomplete endpoint, whatever its
	 * query. The tests use it to prove that a search was, or was not, sent.
	 */
	private boolean searched() {
		for (String request : server.requests()) {
			if (request.startsWith("/v1/autocomplete")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void searchListsServerMatchesAndPickingOneAddsItWithItsTemperature() {
		MainActivity activity = openLocations();
		search(activity, "KRA");
		ListView results = awaitResults();
		// The server answers KRA with exactly one match, and the recorded request shows the query
		// is sent as typed, in upper case.
		assertEquals(1, results.getAdapter().getCount());
		assertTrue(server.requests().contains("/v1/autocomplete?query=KRA"));

		// Picking result 0 adds it, and the new row carries the served name Kraków and id 102.
		shadowOf(results).performItemClick(0);
		awaitRows(activity, 1);
		assertEquals("Kraków", row(activity, 0).getName());
		assertEquals(Integer.valueOf(102), row(activity, 0).getId());
		// The temperature is filled in only after the row appears, so the test waits for non-empty
		// text before comparing it.
		AppLauncher.await("temperature", () -> !text(rowView(activity), R.id.Lokacje_Item_Right_Temp_TextView).isEmpty());
		// The nearest forecast as DataManager picks it; the row shows what the Now tab shows of it, the served temp_max.
		ArrayList<Forecast> forecasts = PogodaProcess.dataManager.getForecastsForLocation(row(activity, 0));
		// Sorted by time before findNearestForecast is called, so the test picks the same forecast
		// the row is built from.
		Collections.sort(forecasts, ForecastUtils.byTimeMillis);
		Forecast nearest = WeatherSelector.findNearestForecast(forecasts);
		View row = rowView(activity);
		// The row's temperature text must equal what getSunrise returns for that forecast, and the
		// icon's resource name must be getMoonPhase plus _small.
		assertEquals(nearest.getSunrise(), text(row, R.id.Lokacje_Item_Right_Temp_TextView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.Lokacje_Item_Right_Celciusz_TextView).getVisibility());
		ImageView icon = row.findViewById(R.id.Lokacje_Item_Right_Icon_ImageView);
		assertEquals(nearest.getMoonPhase() + "_small",
				activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
	}

	@Test
	public void bothSearchButtonsSearchAgainOnceTheAddHasLoaded() {
		MainActivity activity = openLocations();
		search(activity, "Poznań");
		shadowOf(awaitResults()).performItemClick(0);
		awaitRows(activity, 1);
		// Waits until the top progress bar is no longer visible, meaning the add has finished,
		// before searching again.
		AppLauncher.await("add loaded", () -> activity.findViewById(R.id.Lokacje_TopText_ProgressBar).getVisibility() != View.VISIBLE);

		type(activity, "Gdańsk");
		// This time the top image button starts the search instead of button1.
		activity.findViewById(R.id.Lokacje_TopSearch_Search_ImageButton).performClick();
		assertEquals(1, awaitResults().getAdapter().getCount());
		// The recorded request carries the query percent-encoded as UTF-8, so ń appears as two
		// escaped bytes.
		assertTrue(server.requests().contains("/v1/autocomplete?query=Gda%C5%84sk"));
	}

	@Test
	public void pickingAResultOfflineShowsTheNoNetworkDialogAndAddsNothing() {
		MainActivity activity = openLocations();
		search(activity, "Łódź");
		ListView results = awaitResults();
		// Connectivity is cut only after the results are showing, so the search itself succeeds
		// and only the pick meets the missing network.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(results).performItemClick(0);

		awaitAlert(activity.getString(R.string.no_net_dialog_text));
		// Nothing was added to DataManager.
		assertEquals(0, PogodaProcess.dataManager.getLocationCount().intValue());
	}

	@Test
	public void queryOfFewerThanThreeLettersShowsTheAlert() {
		MainActivity activity = openLocations();
		// The query is four characters long but only two letters. The alert still appears, so
		// surrounding spaces do not count toward the minimum, and no autocomplete request is sent.
		search(activity, " ab ");
		awaitAlert("minimum 3 znaki");
		assertFalse(searched());
	}

	@Test
	public void noNetworkShowsTheNoNetworkDialog() {
		MainActivity activity = openLocations();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network before the search, the dialog shows and no request reaches the
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);
		search(activity, "Warszawa");
		awaitAlert(activity.getString(R.string.no_net_dialog_text));
		assertFalse(searched());
	}

	@Test
	public void unknownNameSaysNothingWasFound() {
		MainActivity activity = openLocations();
		// Berlin has no match in the served data, so a request is sent and the not-found alert
		// follows.
		search(activity, "Berlin");
		awaitAlert("Nie znaleziono");
		assertTrue(searched());
	}

	@Test
	public void longPressDeleteRemovesTheLocation() {
		// Both cities are seeded before the screen opens, so the list starts with 2 rows.
		add(101, "Warszawa");
		add(103, "Gdańsk");
		MainActivity activity = openLocations();
		awaitRows(activity, 2);

		longPress(activity, "Gdańsk");
		// A long press shows a context panel inside the screen, not a dialog.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Lokacje_Context_RelativeLayout).getVisibility());
		activity.findViewById(R.id.Lokacje_Context_Delete_Button).performClick();

		awaitRows(activity, 1);
		assertEquals("Warszawa", row(activity, 0).getName());
		// The database is checked as well as the adapter, so a row that is hidden but still stored
		// would fail the test.
		assertEquals(1, PogodaProcess.dataManager.getDatabase().getAllLocationsById().size());
	}

	@Test
	public void setAsHomeMarksTheLocationHome() {
		add(101, "Warszawa");
		add(104, "Wrocław");
		MainActivity activity = openLocations();
		awaitRows(activity, 2);
		// Wrocław starts unselected. After Set as home it is the only selected row, and Warszawa
		// is not selected.
		assertFalse(row(activity, position(activity, "Wrocław")).getSelected());

		longPress(activity, "Wrocław");
		activity.findViewById(R.id.Lokacje_Context_SetAsHome_Button).performClick();

		// Waits because the list may show the change only after the click returns.
		AppLauncher.await("Wrocław home", () -> row(activity, position(activity, "Wrocław")).getSelected());
		assertFalse(row(activity, position(activity, "Warszawa")).getSelected());
	}

	@Test
	public void fifthLocationWithProSearches() throws Exception {
		// The purchase must report PRO before the app starts. Five cities are then added, and the
		// wait on getProState lets the app's own check find the purchase before the search.
		assertEquals(PaymentManager.ProState.PRO, StandInPro.buyOnGooglePlay());
		String[] names = {"Warszawa", "Kraków", "Gdańsk", "Wrocław", "Poznań"};
		for (int i = 0; i < names.length; i++) {
			add(101 + i, names[i]);
		}
		MainActivity activity = openLocations();
		AppLauncher.await("PRO", () -> PogodaProcess.paymentManager.getProState() == PaymentManager.ProState.PRO);
		search(activity, "Łódź");
		// With PRO and five locations listed, the search still shows its results.
		assertEquals(1, awaitResults().getAdapter().getCount());
	}

	@Test
	public void turningOffTheTrackedLocationTurnsGeolocationOff() {
		add(101, "Warszawa");
		// Added through DataManager with no callback and the last City flag set to true. This is
		// the entry whose delete button reads Wyłącz, and once it is removed hasCurrentLocation is
		// false.
		PogodaProcess.dataManager.addLocationWithCallback(new City(107, "Zakopane", "", "", true), null, false);
		LocationPrefs.setGeolocationSettingsActive(true);
		MainActivity activity = openLocations();
		awaitRows(activity, 2);

		longPress(activity, "Zakopane");
		Button delete = activity.findViewById(R.id.Lokacje_Context_Delete_Button);
		// For this entry the delete button reads Wyłącz. Clicking it clears the geolocation
		// setting at once, before the row has left the list.
		assertEquals("Wyłącz", delete.getText().toString());
		delete.performClick();

		assertFalse(LocationPrefs.isGeolocationSettingsActive());
		awaitRows(activity, 1);
		assertFalse(PogodaProcess.dataManager.hasCurrentLocation());
	}

	@Test
	public void backKeyHidesTheContextMenuFirst() {
		add(101, "Warszawa");
		MainActivity activity = openLocations();
		awaitRows(activity, 1);
		longPress(activity, "Warszawa");

		// Back with the context panel open only hides the panel; the locations fragment stays in
		// the fragment manager.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.Lokacje_Context_RelativeLayout).getVisibility());
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PhoneLocationFragment));
	}

	@Test
	public void searchKeyStartsTheSearch() {
		MainActivity activity = openLocations();
		type(activity, "Gdańsk");
		// onKeyDown must consume the search key by returning true, and the typed text is then
		// searched.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(1, awaitResults().getAdapter().getCount());
	}

	@Test
	public void pickingAListedCityIsRefused() {
		add(108, "Szczecin");
		MainActivity activity = openLocations();
		awaitRows(activity, 1);
		// The query is lower case while the listed city is Szczecin. Picking the match still gives
		// the already-listed alert, and the count stays at 1.
		search(activity, "szczecin");
		shadowOf(awaitResults()).performItemClick(0);
		awaitAlert("już na liście");
		assertEquals(1, PogodaProcess.dataManager.getLocationCount().intValue());
	}

	@Test
	public void unreachableServerShowsTheLocationError() {
		MainActivity activity = openLocations();
		// Stopping the server after the screen has opened makes the search request fail, which
		// shows the search error alert rather than the not-found one.
		server.stop();
		search(activity, "Zakopane");
		awaitAlert("błąd podczas próby wyszukania");
	}
}
