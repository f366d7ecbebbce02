/*
 * Exercises the five home-screen widget types through Robolectric's AppWidgetManager, held in the
 * widgets field, with the StandInServer supplying the data. It covers configuration screens, drawn
 * views, taps, refresh, deletion and the paths with no PRO or no data. Each Type bundles the
 * provider, screen, layout and view ids for one widget type, and TYPES runs the same checks over
 * all five. Tests that need PRO record a purchase before anything else. The view helpers judge
 * visibility by walking the inflated widget view, because it is not attached to a window.
 */
package com.syviria.tp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.Host;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.CheckSubscriptionsTask;
import com.syviria.tp.widget.fifth.WidgetFifthTypeConfigurationActivity;
import com.syviria.tp.widget.fifth.WidgetFifthTypeProvider;
import com.syviria.tp.widget.fourth.WidgetFourthTypeConfigurationActivity;
import com.syviria.tp.widget.fourth.WidgetFourthTypeProvider;
import com.syviria.tp.widget.second.WidgetSecondTypeConfigurationActivity;
import com.syviria.tp.widget.second.WidgetSecondTypeProvider;
import com.syviria.tp.widget.third.WidgetThirdTypeConfigurationActivity;
import com.syviria.tp.widget.third.WidgetThirdTypeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The widget jobs of the issue, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest extends WidgetTestBase {

	/**
	 * One widget type: its provider, configuration screen, first layout, a view only its main layout
	 * has and the loading cover that its main view hides once filled.
	 */
	static final class Type {
		final Class<? extends AppWidgetProvider> provider;
		final Class<? extends WidgetConfigurationActivity> configuration;
		final int layout;
		final int main;
		final int cover;
		/**
		 * The exact text the type's no-premium view shows. FIFTH's is shorter than the shared
		 * NO_PREMIUM.
		 */
		final String noPremium;

		Type(Class<? extends AppWidgetProvider> provider, Class<? extends WidgetConfigurationActivity> configuration,
				int layout, int main, int cover, String noPremium) {
			this.provider = provider;
			this.configuration = configuration;
			this.layout = layout;
			this.main = main;
			this.cover = cover;
			this.noPremium = noPremium;
		}
	}

	/**
	 * Shared by the first four types. theNoPremiumTapOpensThePurchase loops over only those four
	 * because FIFTH's text differs.
	 */
	static final String NO_PREMIUM = "Widżet dostępny w wersji PRO. Dotknij, aby dowiedzieć się więcej.";
	static final Type FIRST = new Type(WidgetFirstTypeProvider.class, WidgetFirstTypeConfigurationActivity.class,
			R.layout.widget_first_type_main, R.id.Widget_First_Type_Top_LinearLayout,
			R.id.Widget_First_Type_Main_Progress_Bar_RelativeLayout, NO_PREMIUM);
	static final Type SECOND = new Type(WidgetSecondTypeProvider.class, WidgetSecondTypeConfigurationActivity.class,
			R.layout.widget_second_type_main, R.id.Widget_Second_Type_Main_Content_LinearLayout,
			R.id.Widget_Second_Type_Main_Progress_Bar_RelativeLayout, NO_PREMIUM);
	static final Type THIRD = new Type(WidgetThirdTypeProvider.class, WidgetThirdTypeConfigurationActivity.class,
			R.layout.widget_third_type_main, R.id.Widget_Third_Type_Bottom_LinearLayout,
			R.id.Widget_Third_Type_Main_Progress_Bar_RelativeLayout, NO_PREMIUM);
	static final Type FOURTH = new Type(WidgetFourthTypeProvider.class, WidgetFourthTypeConfigurationActivity.class,
			R.layout.widget_fourth_type_main, R.id.Widget_Fourth_Type_Bottom_LinearLayout,
			R.id.Widget_Fourth_Type_Main_Progress_Bar_RelativeLayout, NO_PREMIUM);
	/**
	 * FIFTH uses the homescreen variant of its layout, and its cover is the ProgressBar itself,
	 * not a RelativeLayout around it.
	 */
	static final Type FIFTH = new Type(WidgetFifthTypeProvider.class, WidgetFifthTypeConfigurationActivity.class,
			R.layout.widget_fifth_type_main_homescreen, R.id.Widget_Fifth_Type_Main_LinearLayout,
			R.id.Widget_Fifth_Type_ProgressBar, "Widżet dostępny w wersji PRO.");
	static final Type[] TYPES = {FIRST, SECOND, THIRD, FOURTH, FIFTH};

	/** The daily rows the server sends for Warszawa, today first: max, min, sign. */
	static final String[][] DAYS = {{"14", "4", "slonce"}, {"12", "5", "burza"}, {"10", "3", "chmury"},
			{"8", "2", "deszcz"}, {"1", "-4", "snieg"}, {"3", "-2", "chmury"}};

	/**
	 * Runs the payment manager's init, then adds Warszawa (id 101) with no callback. It polls
	 * until both getCalendar(101) and getWarning(101) are non-null, because with a null callback
	 * nothing else signals the end.
	 */
	private void addWarszawa() {
		PogodaProcess.paymentManager.init();
		PogodaProcess.dataManager.addLocationWithCallback(new City(101, "Warszawa", "mazowieckie", "Polska", false), null, true);
		Host.await("the forecast of Warszawa", () -> PogodaProcess.dataManager.getCalendar(101) != null
				&& PogodaProcess.dataManager.getWarning(101) != null);
	}

	/** Runs the app's own subscription check and waits for its end. */
	private static void checkSubscriptions() {
		// An array lets the listener lambda set done. Any step reported by the task counts as the
		// end.
		final boolean[] done = {false};
		CheckSubscriptionsTask task = new CheckSubscriptionsTask(false, false);
		task.setListener(step -> done[0] = true);
		task.execute();
		Host.await("the subscription check", () -> done[0]);
	}

	/** Configures a new widget of the type through its configuration screen, picking the first row. */
	private Activity configure(Type type, int id) {
		// The intent carries the widget id the way a host's configure request does. setup takes
		// the screen through create, start and resume.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity screen = Robolectric.buildActivity(type.configuration, intent).setup().get();
		// All five configuration screens are read through the first type's ListView and row ids,
		// so every type's layout must use those ids.
		ListView list = screen.findViewById(R.id.Widget_First_Type_Configuration_ListView);
		// The list fills in the background, so the wait requires it to be shown, to have an
		// adapter and to hold at least one row.
		Host.await("the list of locations", () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("Warszawa", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.Widget_First_Type_Configuration_List_Item_City_TextView)).getText().toString());
		// Clicking row 0 picks Warszawa. The caller then checks the result code and the widget
		// view.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return screen;
	}

	/** Texts of the shown TextViews under root (the widget views are not attached to a window). */
	private static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not VISIBLE is skipped with its whole subtree, so only visible texts are
		// collected. A no-premium view with one visible TextView, for example, yields "[text]".
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/**
	 * isShown returns false for a view with no window. This helper instead climbs from the found
	 * view to root, failing at the first one that is not VISIBLE, and checks root last.
	 */
	private static boolean shown(View root, int id) {
		View v = root.findViewById(id);
		if (v == null) return false;
		for (; v != root; v = (View) v.getParent()) if (v.getVisibility() != View.VISIBLE) return false;
		return root.getVisibility() == View.VISIBLE;
	}

	private static int drawable(View root, int id) {
		ImageView image = root.findViewById(id);
		// Gives the resource id the image's drawable was created from, or 0 if it has none, for
		// comparison with res(name).
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static int res(String name) {
		// Looks up a drawable by name in the app's package, where a missing name gives 0.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.syviria.tp");
	}

	/** The temperature digits: c1 (hidden for one digit), c2 and the minus sign. */
	private static void assertDigits(View root, String value, int c1, int c2, int minus) {
		// For "-4": the minus is shown, c2 shows c4 and c1 is hidden. For "14": there is no minus,
		// c2 shows c4 and c1 shows c1.
		String digits = value.replace("-", "");
		assertEquals(value.startsWith("-"), shown(root, minus));
		assertEquals(res("c" + digits.charAt(digits.length() - 1)), drawable(root, c2));
		assertEquals(digits.length() > 1, shown(root, c1));
		if (digits.length() > 1) assertEquals(res("c" + digits.charAt(0)), drawable(root, c1));
	}

	/** The manifest's provider entry points at an appwidget-provider with the type's configuration screen. */
	private void assertProviderInfo(Type type) throws Exception {
		// Reads the appwidget-provider meta-data of the type's receiver in the manifest. The
		// configure attribute must name the type's screen and initialLayout must be its first
		// layout, and the screen must be declared as an activity.
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
				new ComponentName(app, type.provider), PackageManager.GET_META_DATA);
		XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips the start of the document and any other events up to the first start tag.
		while (xml.next() != XmlResourceParser.START_TAG) { }
		assertEquals("appwidget-provider", xml.getName());
		String ns = "http://schemas.android.com/apk/res/android";
		assertEquals(type.configuration.getName(), xml.getAttributeValue(ns, "configure"));
		assertEquals(type.layout, xml.getAttributeResourceValue(ns, "initialLayout", 0));
		assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, type.configuration), 0));
	}

	/**
	 * The saved daily forecast holds max, min and sign in its sunrise, sunset and moon-phase
	 * fields, which is how it lines up with a DAYS row.
	 */
	private static void assertDay(Forecast saved, String[] served) {
		assertEquals(served[0], saved.getSunrise());
		assertEquals(served[1], saved.getSunset());
		assertEquals(served[2], saved.getMoonPhase());
	}

	@Test
	public void configuringEachTypeDrawsItsMainViewWithTheServedForecast() throws Exception {
		// The purchase comes first. Without it the configuration screen shows its no-premium text
		// and sets no list adapter.
		StandInPro.recordPurchase();
		addWarszawa();
		// now is the first slot of Warszawa's calendar. Every type's saved forecast 0 must carry
		// its moon phase, the field the "_big" icon name is built from.
		Forecast now = PogodaProcess.dataManager.getCalendar(101).getFirstSlot();
		for (Type type : TYPES) {
			assertProviderInfo(type);
			int id = widgets.createWidget(type.provider, type.layout);
			Activity screen = configure(type, id);
			// A finished configuration returns RESULT_OK with the same widget id and closes the
			// screen.
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertTrue(screen.isFinishing());
			View view = widgets.getViewFor(id);
			assertTrue(type.configuration.getSimpleName(), shown(view, type.main));
			assertFalse(type.configuration.getSimpleName(), shown(view, type.cover));
			assertEquals("Warszawa", WidgetPreferences.loadLocation(app, id, -1).getName());
			Forecast saved = WidgetPreferences.loadForecast(app, id, 0);
			assertEquals(now.getMoonPhase(), saved.getMoonPhase());
			// FIRST draws the current digits from sunrise. Its days 1 to 5 match DAYS[1] to
			// DAYS[5], so its rows begin after today: item 1 shows burza (DAYS[1]) and item 4
			// shows snieg (DAYS[4]).
			if (type == FIRST) {
				assertEquals(now.getSunrise(), saved.getSunrise());
				assertEquals(res(now.getMoonPhase() + "_big"), drawable(view, R.id.Widget_First_Type_Top_Now_Weather_Icon_ImageView));
				assertDigits(view, now.getSunrise(), R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView,
						R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, R.id.Widget_First_Type_Top_Right_TempStatus_TempMinus_ImageView);
				for (int day = 1; day <= 5; day++) assertDay(WidgetPreferences.loadForecast(app, id, day), DAYS[day]);
				assertEquals(res("burza_small"), drawable(view, R.id.Widget_First_Type_Bottom_Item_1_ImageView_Middle));
				assertEquals(res("snieg_small"), drawable(view, R.id.Widget_First_Type_Bottom_Item_4_ImageView_Middle));
				assertTrue(shown(view, R.id.Widget_First_Type_Bottom_LinearLayout));
			} else if (type == SECOND) {
				// SECOND saves the slot's detail fields. Its wind arrow drawable is named from
				// getHumidity, and its digits show the feels-like value.
				assertEquals(now.getFeelsLike(), saved.getFeelsLike());
				assertEquals(now.getCloudCover(), saved.getCloudCover());
				assertEquals(now.getDewPoint(), saved.getDewPoint());
				assertEquals(now.getPrecipitation(), saved.getPrecipitation());
				assertEquals(now.getVisibility(), saved.getVisibility());
				assertEquals(now.getWindDirection(), saved.getWindDirection());
				assertEquals(now.getWindSpeed(), saved.getWindSpeed());
				assertEquals(res("wind_" + now.getHumidity()), drawable(view, R.id.Widget_Second_Type_Right_Row_2_Wind_Arrow_ImageView));
				assertDigits(view, now.getFeelsLike(), R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView,
						R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, R.id.Widget_Second_Type_Right_TempStatus_TempMinus_ImageView);
				assertNotNull(((ImageView) view.findViewById(R.id.Widget_Second_Type_Right_Row_9_Right_Text_ImageView)).getDrawable());
			} else if (type == THIRD) {
				// THIRD saves DAYS[0] to DAYS[4], so its rows begin with today: item 1 shows
				// slonce (DAYS[0]) and item 4 shows deszcz (DAYS[3]).
				for (int day = 1; day <= 5; day++) assertDay(WidgetPreferences.loadForecast(app, id, day), DAYS[day - 1]);
				assertEquals(res("slonce_small"), drawable(view, R.id.Widget_Third_Type_Bottom_Item_1_ImageView_Middle));
				assertEquals(res("deszcz_small"), drawable(view, R.id.Widget_Third_Type_Bottom_Item_4_ImageView_Middle));
			} else if (type == FOURTH) {
				// FOURTH shows only the current icon and the digits, taken from the same fields
				// FIRST uses.
				assertEquals(res(now.getMoonPhase() + "_big"), drawable(view, R.id.Widget_Fourth_Type_Now_Weather_Icon_ImageView));
				assertDigits(view, now.getSunrise(), R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView,
						R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, R.id.Widget_Fourth_Type_Right_TempStatus_TempMinus_ImageView);
			} else {
				// FIFTH also saves the pressure and must draw its bottom-line image.
				assertEquals(now.getPressure(), saved.getPressure());
				assertEquals(res(now.getMoonPhase() + "_big"), drawable(view, R.id.Widget_Fifth_Type_Top_Now_Weather_Icon_ImageView));
				assertNotNull(((ImageView) view.findViewById(R.id.Widget_Fifth_Type_Bottom_Line_ImageView)).getDrawable());
			}
		}
	}

	@Test
	public void configuringWithoutLocationsShowsNoData() throws Exception {
		StandInPro.recordPurchase();
		// No location has been added. The screen shows the no-data text, registers one receiver
		// for ACTION_CONFIGURATION_LOCATIONS and keeps RESULT_CANCELED. A tap on the text starts
		// ACTION_WIDGET_CONFIG_NO_DATA.
		int id = widgets.createWidget(FIRST.provider, FIRST.layout);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity screen = Robolectric.buildActivity(FIRST.configuration, intent).setup().get();
		TextView noData = screen.findViewById(R.id.Phone_Progress_Layout_TextView);
		Host.await("the no-data text", noData::isShown);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WidgetConfigurationActivity.ACTION_CONFIGURATION_LOCATIONS)).size());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		noData.performClick();
		assertEquals(MainActivity.ACTION_WIDGET_CONFIG_NO_DATA, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void configuringWithARefusedPermissionShowsTheClosingDialog() {
		// With READ_PHONE_STATE denied, the screen asks for it with request code 2. Answering
		// DENIED shows a dialog that cannot be cancelled, titled "Brak uprawnień" with a "Zamknij"
		// button.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		Activity screen = Robolectric.buildActivity(FIRST.configuration, intent).setup().get();
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
				new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Brak uprawnień", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Zamknij", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void withoutProEachTypeDrawsItsNoPremiumView() {
		addWarszawa();
		// No purchase is recorded before the check, so every widget redrawn below shows only its
		// type's noPremium text.
		checkSubscriptions();
		for (Type type : TYPES) {
			int id = widgets.createWidget(type.provider, type.layout);
			// Each widget gets Warszawa as its saved location and is then redrawn through
			// onAppWidgetOptionsChanged.
			WidgetPreferences.saveLocation(PogodaProcess.dataManager.getSortedLocations().get(0), app, id, -1);
			widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, new Bundle());
			assertEquals(type.provider.getSimpleName(), "[" + type.noPremium + "]", texts(widgets.getViewFor(id)));
		}
	}

	@Test
	public void theRefreshButtonShowsRefreshingAndRedrawsWhenTheServiceIsDone() throws Exception {
		StandInPro.recordPurchase();
		addWarszawa();
		int id = widgets.createWidget(FIRST.provider, FIRST.layout);
		configure(FIRST, id);
		int requests = server.requests().size();
		// The tap on the refresh mask sets the widget state to refreshing and shows the start
		// progress image instead of the stop one. The test then waits until the state clears, the
		// server's last request is a forecast and the main view shows again.
		widgets.getViewFor(id).findViewById(R.id.Widget_First_Type_Refresh_Button_Mask).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(WidgetPreferences.getWidgetState(app, id));
		assertTrue(shown(widgets.getViewFor(id), R.id.Phone_Progress_Layout_ProgressBar_Start));
		assertFalse(shown(widgets.getViewFor(id), R.id.Phone_Progress_Layout_ProgressBar_Stop));
		Host.await("the end of the refresh", () -> !WidgetPreferences.getWidgetState(app, id));
		assertTrue(server.requests().size() > requests);
		assertTrue(server.requests().get(server.requests().size() - 1).startsWith("/v1/forecasts"));
		assertTrue(shown(widgets.getViewFor(id), R.id.Phone_Progress_Layout_ProgressBar_Stop));
		assertFalse(shown(widgets.getViewFor(id), R.id.Phone_Progress_Layout_ProgressBar_Start));
		assertTrue(shown(widgets.getViewFor(id), FIRST.main));
	}

	@Test
	public void tapsOnTheMainViewOpenTheWeatherNowAndHoursOfTheWidget() throws Exception {
		StandInPro.recordPurchase();
		addWarszawa();
		int id = widgets.createWidget(FIRST.provider, FIRST.layout);
		configure(FIRST, id);
		// The looper is idled after each tap so that the started activity is recorded. The top
		// opens the weather for now, and the bottom opens the hours from forecast number 1.
		widgets.getViewFor(id).findViewById(R.id.Widget_First_Type_Top_LinearLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent now = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_WIDGET_GO_TO_WEATHER_FOR_NOW, now.getAction());
		assertEquals(MainActivity.class.getName(), now.getComponent().getClassName());
		assertEquals(id, now.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		widgets.getViewFor(id).findViewById(R.id.Widget_First_Type_Bottom_LinearLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent hours = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_WIDGET_GO_TO_WEATHER_FOR_HOURS, hours.getAction());
		assertEquals(id, hours.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(1, hours.getIntExtra(WidgetPreferences.intentFromWidgetForecastNumberKey, -1));
	}

	@Test
	public void theNoPremiumTapOpensThePurchase() {
		// With no purchase and no configuration, a fresh widget of each of the first four types
		// shows NO_PREMIUM. Its tap starts MainActivity with ACTION_WIDGET_NO_PREMIUM and the
		// widget id.
		for (Type type : new Type[]{FIRST, SECOND, THIRD, FOURTH}) {
			int id = widgets.createWidget(type.provider, type.layout);
			assertEquals("[" + NO_PREMIUM + "]", texts(widgets.getViewFor(id)));
			widgets.getViewFor(id).findViewById(R.id.Widget_NoData_LinearLayout).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.ACTION_WIDGET_NO_PREMIUM, intent.getAction());
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	@Test
	public void deletingAWidgetClearsItsSavedPreferences() {
		addWarszawa();
		for (Type type : TYPES) {
			int id = widgets.createWidget(type.provider, type.layout);
			WidgetPreferences.saveLocation(PogodaProcess.dataManager.getSortedLocations().get(0), app, id, -1);
			// Each type's preferences are filled through FIRST's utilities. The deleted broadcast
			// to the type's own provider must clear them, leaving no location prefs and an empty
			// moon phase in forecast 0.
			WidgetFirstTypeUtils.cacheForecast(app, id, 101);
			widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			assertFalse(type.provider.getSimpleName(), WidgetFirstTypeUtils.hasLocationPrefs(app, id));
			assertEquals(type.provider.getSimpleName(), "", WidgetPreferences.loadForecast(app, id, 0).getMoonPhase());
		}
	}

	@Test
	public void bootCompletedInitializesPayments() {
		// Before the broadcast the payment manager is not initialized. BOOT_COMPLETED, delivered
		// once the main looper is idled, leaves it initialized.
		assertFalse(PogodaProcess.paymentManager.initialized);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PogodaProcess.paymentManager.initialized);
	}

	@Test
	public void withoutProTheConfigurationScreenShowsNoPremiumAndItsTapOpensTheApp() {
		addWarszawa();
		// Without a recorded purchase the screen shows its no-premium text and no list adapter.
		// Tapping the text starts ACTION_WIDGET_CONFIG_NO_PREMIUM.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		Activity screen = Robolectric.buildActivity(FIRST.configuration, intent).setup().get();
		TextView noPremium = screen.findViewById(R.id.Phone_No_Premium_Layout_TextView);
		Host.await("the no-premium text", noPremium::isShown);
		assertNull(((ListView) screen.findViewById(R.id.Widget_First_Type_Configuration_ListView)).getAdapter());
		noPremium.performClick();
		assertEquals(MainActivity.ACTION_WIDGET_CONFIG_NO_PREMIUM, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void aWidgetWhoseLocationLeftTheAppShowsNoDataAndItsTapReopensItsConfiguration() throws Exception {
		StandInPro.recordPurchase();
		addWarszawa();
		int id = widgets.createWidget(THIRD.provider, THIRD.layout);
		configure(THIRD, id);
		// Renaming the saved location to Gdańsk means it no longer matches the app's Warszawa, so
		// the redraw shows only the no-data text. A tap then reopens THIRD's configuration screen
		// for this widget.
		Location other = WidgetPreferences.loadLocation(app, id, -1);
		other.setName("Gdańsk");
		WidgetPreferences.saveLocation(other, app, id, -1);
		widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, new Bundle());
		assertEquals("[Brak danych. Dotknij, aby wybrać miejscowość.]", texts(widgets.getViewFor(id)));
		widgets.getViewFor(id).findViewById(R.id.Widget_NoData_LinearLayout).performClick();
		Intent[] started = {null};
		// The started activity appears after a delay, so getNextStartedActivity is polled, and the
		// array keeps the intent the poll found.
		Host.await("the configuration screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(THIRD.configuration.getName(), started[0].getComponent().getClassName());
		assertEquals(WidgetConfigurationActivity.ACTION_REQUEST_CONFIGURATION, started[0].getAction());
		assertEquals(id, started[0].getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Once the app's only location is removed, the same tap starts
		// ACTION_WIDGET_CONFIG_NO_DATA instead of the configuration screen.
		PogodaProcess.dataManager.removeLocation(PogodaProcess.dataManager.getSortedLocations().get(0));
		widgets.getViewFor(id).findViewById(R.id.Widget_NoData_LinearLayout).performClick();
		Host.await("the app", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(MainActivity.ACTION_WIDGET_CONFIG_NO_DATA, started[0].getAction());
	}

	@Test
	public void theHostsUpdateSyncsTheWidgetAndRefreshesIt() throws Exception {
		StandInPro.recordPurchase();
		addWarszawa();
		int id = widgets.createWidget(SECOND.provider, SECOND.layout);
		configure(SECOND, id);
		// Forecast 0 is cleared first, so the moon phase read afterwards must come from the
		// update's sync, not from the configuration.
		WidgetPreferences.clearForecast(app, id, 0);
		int requests = server.requests().size();
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		// The update counts as done once the server has seen a new request, the refreshing state
		// is off and the stop progress image is shown again.
		Host.await("the sync and the refresh", () -> server.requests().size() > requests && !WidgetPreferences.getWidgetState(app, id)
				&& shown(widgets.getViewFor(id), R.id.Phone_Progress_Layout_ProgressBar_Stop));
		assertEquals(PogodaProcess.dataManager.getCalendar(101).getFirstSlot().getMoonPhase(),
				WidgetPreferences.loadForecast(app, id, 0).getMoonPhase());
		assertTrue(shown(widgets.getViewFor(id), SECOND.main));
	}
}
