/*
 * Checks that taps on a first-type widget open MainActivity on the tab and location the widget
 * stands for. proWidgetOnKrakow buys PRO, adds two locations and configures a widget on Kraków
 * through its configuration screen. tap clicks one widget view and returns the intent the app
 * started, and open gets MainActivity past permissions and regulations. A tap reaches the app
 * either through newIntent, while the activity is stopped, or as the starting intent of a fresh
 * activity. currentPage, shownName and hoursList read whatever page the ViewPager has on screen.
 */
package com.syviria.tp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.tp.AppLauncher;
import com.syviria.tp.Host;
import com.syviria.tp.MainActivity;
import com.syviria.tp.R;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.payments.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Taps on a first-type widget reach MainActivity as the host delivers them (singleTask, FLAG_ACTIVITY_NEW_TASK). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTapsTest extends WidgetTestBase {

	@Test
	public void theNowTapBringsTheRunningAppToTheNowTabOfTheWidgetsLocation() throws Exception {
		int id = proWidgetOnKrakow();
		ActivityController<MainActivity> main = open(null);
		MainActivity activity = main.get();
		// Warszawa, added first, must be showing before the tap, so Kraków showing afterwards can
		// only come from the tap.
		AppLauncher.await("the weather of Warszawa", () -> "Warszawa".equals(shownName(activity)));
		// Stopping first makes the tap arrive through newIntent, as it would for a running
		// singleTask activity.
		main.pause().stop();
		Intent tap = tap(id, R.id.Widget_First_Type_Top_LinearLayout);
		main.newIntent(tap).restart().resume();
		AppLauncher.await("the Now tab of Kraków", () -> "Kraków".equals(shownName(activity))
				&& currentPage(activity).findViewById(R.id.Phone_Weather_Now_Swipe_3).isShown());
		assertTrue(activity.findViewById(R.id.Phone_Weather_Now_Button).isSelected());
	}

	@Test
	public void theHoursTapStartsTheAppOnTheHoursTabOfTheWidgetsLocation() throws Exception {
		int id = proWidgetOnKrakow();
		Intent tap = tap(id, R.id.Widget_First_Type_Bottom_LinearLayout);
		// Here the tap intent starts the activity itself, rather than reaching one that is already
		// running.
		MainActivity activity = open(tap).get();
		AppLauncher.await("the Hours tab of Kraków", () -> "Kraków".equals(shownName(activity)) && hoursList(activity) != null);
		assertTrue(activity.findViewById(R.id.Phone_Weather_Hours_Button).isSelected());
		ListView list = hoursList(activity);
		// Row 0 is asked of the adapter directly, so the check does not wait on the list's layout.
		assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.Phone_HoursItem_Hour_TextView));
	}

	@Test
	public void theNoPremiumTapOpensThePurchaseDialog() {
		// No purchase and no configuration here, unlike proWidgetOnKrakow; the tap goes to the
		// widget's no-data view.
		int id = widgets.createWidget(WidgetFirstTypeProvider.class, R.layout.widget_first_type_main);
		ActivityController<MainActivity> main = open(null);
		// Rules out a dialog left from the plain start, so the later await proves the tap opened
		// it.
		assertFalse(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		main.pause().stop();
		Intent tap = tap(id, R.id.Widget_NoData_LinearLayout);
		main.newIntent(tap).restart().resume();
		AppLauncher.await("the purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof SubscriptionDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	// --- helpers

	/** As PRO (the test's own purchase), Warszawa and Kraków in the app and a first-type widget configured on Kraków. */
	private int proWidgetOnKrakow() throws Exception {
		StandInPro.buyOnGooglePlay();
		assertTrue(AppLauncher.addLocation(101, "Warszawa"));
		assertTrue(AppLauncher.addLocation(102, "Kraków"));
		int id = widgets.createWidget(WidgetFirstTypeProvider.class, R.layout.widget_first_type_main);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity screen = Robolectric.buildActivity(WidgetFirstTypeConfigurationActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.Widget_First_Type_Configuration_ListView);
		// The loop below walks exactly two rows, so the adapter must hold both added locations
		// first.
		Host.await("the list of locations", () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("Kraków".equals(((TextView) row.findViewById(R.id.Widget_First_Type_Configuration_List_Item_City_TextView)).getText().toString())) {
				// A row built by the adapter is not a laid-out child, but performItemClick still
				// passes position i to the item listener.
				list.performItemClick(row, i, i);
			}
		}
		// RESULT_OK shows that choosing Kraków finished the configuration.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return id;
	}

	/** Taps a view of the widget; returns the activity start it makes, as the host gets it. */
	private Intent tap(int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		// Running the main looper's pending work lets the click's activity start be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from outside another activity needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started;
	}

	/** Starts MainActivity with the intent (null: the launcher's) and lets it reach its main layout. */
	private static ActivityController<MainActivity> open(Intent intent) {
		ActivityController<MainActivity> controller = AppLauncher.start(MainActivity.class, intent);
		AppLauncher.answerPermissions(controller.get(), true);
		AppLauncher.acceptRegulations(controller.get());
		AppLauncher.await("main layout", () -> controller.get().findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
		return controller;
	}

	private static View currentPage(MainActivity activity) {
		ViewPager pager = activity.findViewById(R.id.Phone_Weather_ViewPager);
		// A null result makes the callers' awaits keep polling until the pager shows.
		if (pager == null || !pager.isShown()) return null;
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// After computeScroll, the child on screen is the one whose left edge equals the
			// scroll offset; with 480-pixel pages and the second page selected, scrollX is 480, so
			// the child at left 480 is returned.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		return null;
	}

	private static String shownName(MainActivity activity) {
		View page = currentPage(activity);
		return page == null ? null : ((TextView) page.findViewById(R.id.Phone_WeatherItem_TopText_Value_TextView)).getText().toString();
	}

	/** The Hours list shown on the current page, or null. */
	private static ListView hoursList(MainActivity activity) {
		View page = currentPage(activity);
		if (page == null) return null;
		ViewGroup box = page.findViewById(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout);
		for (int i = 0; i < box.getChildCount(); i++) {
			ListView l = box.getChildAt(i).findViewById(R.id.Phone_WeatherHoursDays_Listview);
			// The container may hold several fragments' views, and only one that is shown counts.
			if (l != null && box.getChildAt(i).isShown()) return l;
		}
		return null;
	}
}
