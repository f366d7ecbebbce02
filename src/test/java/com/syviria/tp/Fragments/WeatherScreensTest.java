/*
 * Robolectric tests of the weather screen, which has one pager page per location and Now, Hours
 * and Days tabs on each page. This class starts its own StandInServer in setUp, clears billing
 * purchases there, and stops the server in tearDown. Expected values are read from the data file
 * rather than written into the tests: served re-reads stubs/data/forecast.txt, keeps rows of kind
 * H for hours or D for days, and applies the per-city temperature shift from shift. time and date
 * turn each row's day offset and hour into Europe/Warsaw times. The view helpers find the page the
 * pager shows by its scroll position, the list of the visible tab, and the temperature drawn with
 * digit images.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.AppLauncher;
import com.syviria.tp.Host;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.City;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.SubscriptionDialog;
import com.syviria.tp.payments.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** The weather screen (issue 7): Now, Hours and Days tabs of each location, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {

	private static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");
	/**
	 * Started for every test and stopped after it, so its requests() list only holds the running
	 * test's requests.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		// Clears recorded purchases so a PRO state cannot carry over from another test; the Days
		// tests expect to start without PRO.
		BillingHelper.clearPurchases();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void nowTabShowsTheCurrentServedHour() {
		// The Now item shows the hour row in progress: the temperature from column 5, the big icon
		// from column 3, the description from column 14, and the title TERAZ:.
		View page = currentPage(launch(new int[]{101}, new String[]{"Warszawa"}));
		String[] row = currentHour(0);
		View now = page.findViewById(R.id.Phone_Weather_Now_Swipe_3_Item_1);
		assertEquals(row[5], shownTemperature(now));
		assertEquals(row[3] + "_big", drawableName(now.findViewById(R.id.TerazItem_Top_Weather_ImageView)));
		assertEquals(row[14], text(now, R.id.TerazItem_Top_TempStatus_Descr_TextView));
		assertEquals("TERAZ:", text(page, R.id.Phone_WeatherItem_TopText_Title_TextView));
	}

	@Test
	public void hoursTabListsTheServedHoursInTimeOrder() {
		MainActivity activity = launch(new int[]{102}, new String[]{"Kraków"});
		activity.findViewById(R.id.Phone_Weather_Hours_Button).performClick();
		await(activity, "hours", () -> visibleList(currentPage(activity)) != null);
		ListView list = visibleList(currentPage(activity));
		// Hours are listed from three hours ago onward. For example, at 14:30 the cutoff is 11:30,
		// so the 12:00 row is listed and the 11:00 row is not.
		long from = System.currentTimeMillis() - 3 * 3600000L;
		List<String[]> expected = new ArrayList<>();
		for (String[] r : served("H", 1)) {
			if (time(r) >= from) expected.add(r);
		}
		assertEquals(expected.size(), list.getAdapter().getCount());
		for (int i = 0; i < expected.size(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			String[] r = expected.get(i);
			// Each row shows column 2 plus .00 as the hour, the day as dd.MM, the temperature with
			// ºC, the description and the small icon.
			assertEquals(r[2] + ".00", text(v, R.id.Phone_HoursItem_Hour_TextView));
			assertEquals(date(r), text(v, R.id.Phone_HoursItem_Date_TextView));
			assertEquals(r[5] + "ºC", text(v, R.id.Phone_HoursItem_Temp_TextView));
			assertEquals(r[14], text(v, R.id.Phone_HoursItem_TempDescription_TextView));
			assertEquals(r[3] + "_small", drawableName(v.findViewById(R.id.Phone_HoursItem_Image_ImageView)));
		}
	}

	@Test
	public void daysTabStopsAtSevenWithoutProAndItsFooterOpensThePurchase() {
		MainActivity activity = launch(new int[]{101}, new String[]{"Warszawa"});
		activity.findViewById(R.id.Phone_Weather_Days_Button).performClick();
		await(activity, "days", () -> visibleList(currentPage(activity)) != null);
		ListView list = visibleList(currentPage(activity));
		// Without PRO there are 7 day rows and one footer. The footer is adapter position 7, after
		// the days, and clicking it opens SubscriptionDialog.
		assertDays(list, 7, 0);
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(7, null, list).performClick();
		await(activity, "purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof SubscriptionDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void swipingThePagerShowsTheSecondLocationAndTheButtonsSwitchTabs() {
		MainActivity activity = launch(new int[]{101, 102}, new String[]{"Warszawa", "Kraków"});
		View first = currentPage(activity);
		// The test does not assume which location the pager shows first; the other name and each
		// page's shift are worked out from the shown name.
		String name = shownName(activity);
		String other = name.equals("Kraków") ? "Warszawa" : "Kraków";
		activity.findViewById(R.id.Phone_Weather_Days_Button).performClick();
		await(activity, "days", () -> visibleList(first) != null);
		assertDays(visibleList(first), 7, shift(name));

		swipeToTheOtherPage(activity);
		await(activity, "second page", () -> other.equals(shownName(activity)));
		View second = currentPage(activity);
		assertDays(visibleList(second), 7, shift(other));

		// The Now button on the second page shows its Now pages with the current hour shifted for
		// that city, marks the Now button selected and leaves no visible list.
		activity.findViewById(R.id.Phone_Weather_Now_Button).performClick();
		await(activity, "now", () -> second.findViewById(R.id.Phone_Weather_Now_Swipe_3).isShown());
		assertEquals(currentHour(shift(other))[5], shownTemperature(second.findViewById(R.id.Phone_Weather_Now_Swipe_3_Item_1)));
		assertTrue(activity.findViewById(R.id.Phone_Weather_Now_Button).isSelected());
		assertEquals(null, visibleList(second));
	}

	@Test
	public void aLocationWhoseForecastFailedShowsAnEmptyPageAndGoes() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppLauncher.addLocation(101, "Warszawa"));
		// City 999 is added through DataManager with no callback, after Warszawa was added through
		// AppLauncher.
		PogodaProcess.dataManager.addLocationWithCallback(new City(999, "Atlantyda", "", "", false), null, false);
		// Its forecast request is still on its way while the app opens; the server does not know the city.
		Intent request = shadowOf(app).getNextStartedService();
		MainActivity activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_Weather_Button).performClick();
		await(activity, "weather", () -> currentPage(activity) != null);
		activity.findViewById(R.id.Phone_Weather_Days_Button).performClick();
		await(activity, "days", () -> visibleList(currentPage(activity)) != null);
		// The empty page need not come first, so the test swipes when the shown page has a name.
		if (!"".equals(shownName(activity))) swipeToTheOtherPage(activity);
		// Its page has no name, no Now pages and no days.
		await(activity, "its page", () -> "".equals(shownName(activity)));
		View page = currentPage(activity);
		assertEquals(null, page.findViewById(R.id.Phone_Weather_Now_Swipe_3));
		// The days list holds footer rows only, with no day rows.
		assertEquals(0, visibleList(page).getAdapter().getCount() - visibleList(page).getFooterViewsCount());

		// The refresh that opening the screen started has failed for it too; then its own request ends.
		app.startService(request);
		ViewPager pager = activity.findViewById(R.id.Phone_Weather_ViewPager);
		// After the kept request is started again, the failed location is dropped, leaving
		// Warszawa as the only page with its 7 days.
		await(activity, "Warszawa alone", () -> pager.getAdapter().getCount() == 1 && "Warszawa".equals(shownName(activity)));
		assertDays(visibleList(currentPage(activity)), 7, 0);
	}

	@Test
	public void aPurchaseWhileTheDaysShowRemovesTheFooterAndShowsAllDays() {
		MainActivity activity = launch(new int[]{101}, new String[]{"Warszawa"});
		activity.findViewById(R.id.Phone_Weather_Days_Button).performClick();
		await(activity, "days", () -> visibleList(currentPage(activity)) != null);
		ListView list = visibleList(currentPage(activity));
		// recordPurchase followed by checkStore for GOOGLE makes the payment manager see PRO while
		// the days list is showing. The same list object then loses its footer and shows 10 days.
		StandInPro.recordPurchase();
		PogodaProcess.paymentManager.checkStore(PaymentManager.Store.GOOGLE);
		await(activity, "footer removed", () -> list.getFooterViewsCount() == 0);
		assertDays(list, 10, 0);
	}

	@Test
	public void aRefreshOnTheDaysTabLeavesTheNowPagesHidden() {
		MainActivity activity = launch(new int[]{101}, new String[]{"Warszawa"});
		activity.findViewById(R.id.Phone_Weather_Days_Button).performClick();
		await(activity, "days", () -> visibleList(currentPage(activity)) != null);
		View page = currentPage(activity);
		// The request count is taken before the refresh, so the wait can tell that a new request
		// was sent; it also waits until DataManager stops refreshing.
		int requests = server.requests().size();
		activity.findViewById(R.id.Phone_Menu_Refresh_Button).performClick();
		await(activity, "refresh", () -> server.requests().size() > requests && !PogodaProcess.dataManager.isRefreshing());
		// After the refresh redraws the page, the Now pages stay hidden and the days list stays
		// shown.
		assertFalse(page.findViewById(R.id.Phone_Weather_Now_Swipe_3).isShown());
		assertTrue(visibleList(page).isShown());
	}

	@Test
	public void onTheNowTabASwipeTurnsTheNowPagesNotTheLocations() {
		MainActivity activity = launch(new int[]{101, 102}, new String[]{"Warszawa", "Kraków"});
		View page = currentPage(activity);
		String name = shownName(activity);
		// On the Now tab, a forward swipe on the pager turns to the NOC: Now page while the
		// location name stays the same.
		swipe(activity.findViewById(R.id.Phone_Weather_ViewPager), true);
		await(activity, "night page", () -> "NOC:".equals(text(page, R.id.Phone_WeatherItem_TopText_Title_TextView)));
		assertEquals(name, shownName(activity));
	}

	// --- helpers

	private MainActivity launch(int[] ids, String[] names) {
		// Adds each city before launching, so ids and names must be the same length. The wait ends
		// only once the shown page has its Now pages.
		for (int i = 0; i < ids.length; i++) {
			assertTrue(AppLauncher.addLocation(ids[i], names[i]));
		}
		MainActivity activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_Weather_Button).performClick();
		await(activity, "weather", () -> currentPage(activity) != null
				&& currentPage(activity).findViewById(R.id.Phone_Weather_Now_Swipe_3) != null);
		return activity;
	}

	/** AppLauncher.await, where the screen also draws its frames: the pager's scroll moves on as on a device. */
	private static void await(MainActivity activity, String what, java.util.function.BooleanSupplier done) {
		// Calls computeScroll before each check. currentPage compares a page's getLeft with
		// getScrollX, which reaches a page's edge only as the scroll advances.
		AppLauncher.await(what, () -> {
			View pager = activity.findViewById(R.id.Phone_Weather_ViewPager);
			if (pager != null) pager.computeScroll();
			return done.getAsBoolean();
		});
	}

	/** The page that fills the pager now, or null. */
	private static View currentPage(MainActivity activity) {
		ViewPager pager = activity.findViewById(R.id.Phone_Weather_ViewPager);
		// Returns the page whose left edge equals the scroll offset. In the middle of a scroll no
		// page matches and the result is null; for example, with pages at 0 and 1080 and a scrollX
		// of 540.
		if (pager == null || !pager.isShown()) return null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		return null;
	}

	/** The location name in the header of the page shown. */
	private static String shownName(MainActivity activity) {
		View page = currentPage(activity);
		return page == null ? null : text(page, R.id.Phone_WeatherItem_TopText_Value_TextView);
	}

	/** The list of the Hours or Days tab shown on the page, or null. */
	private static ListView visibleList(View page) {
		// Tab content sits in a frame container. Only a child marked VISIBLE counts, so a hidden
		// tab's list gives null even though it exists.
		android.view.ViewGroup box = page.findViewById(R.id.Phone_WeatherItem_FragmentContainer_FrameLayout);
		for (int i = 0; i < box.getChildCount(); i++) {
			ListView l = box.getChildAt(i).findViewById(R.id.Phone_WeatherHoursDays_Listview);
			if (l != null && box.getChildAt(i).getVisibility() == View.VISIBLE) return l;
		}
		return null;
	}

	private static void assertDays(ListView list, int rows, int shift) {
		// The rows count excludes footers. Each of the first rows day entries must match the
		// served date, the column 5 and column 6 temperatures, and the description.
		List<String[]> days = served("D", shift);
		assertEquals(rows, list.getAdapter().getCount() - list.getFooterViewsCount());
		for (int i = 0; i < rows; i++) {
			View v = list.getAdapter().getView(i, null, list);
			assertEquals(date(days.get(i)), text(v, R.id.Phone_DaysItem_Date_TextView));
			assertEquals(days.get(i)[5] + "ºC", text(v, R.id.Phone_DaysItem_Temp_TextView));
			assertEquals(days.get(i)[6] + "ºC", text(v, R.id.Phone_DaysItem_Right_Temp_TextView));
			assertEquals(days.get(i)[14], text(v, R.id.Phone_DaysItem_TempDescription_TextView));
		}
	}

	/** Rows of forecast.txt of one kind, temperatures shifted as the server does for a city. */
	private static List<String[]> served(String kind, int shift) {
		List<String[]> rows = new ArrayList<>();
		try {
			// The path is relative to the working directory. Splitting with limit -1 keeps
			// trailing empty fields, so an empty hour field is still present.
			for (String line : new String(Files.readAllBytes(Paths.get("stubs/data/forecast.txt")), StandardCharsets.UTF_8).split("\n")) {
				String[] r = line.trim().split(";", -1);
				if (!r[0].equals(kind)) continue;
				// Columns 4 to 6 get the shift; for example, 12 becomes 13 for Kraków. parseInt
				// throws if any of them is not a number.
				for (int i = 4; i <= 6; i++) r[i] = String.valueOf(Integer.parseInt(r[i]) + shift);
				rows.add(r);
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return rows;
	}

	/** The served hour row in progress now. */
	private static String[] currentHour(int shift) {
		// Keeps the last H row, in file order, whose time has passed. It is null when every row
		// lies in the future.
		String[] current = null;
		for (String[] r : served("H", shift)) {
			if (time(r) <= System.currentTimeMillis()) current = r;
		}
		return current;
	}

	private static long time(String[] r) {
		// Column 1 is a day offset from today and column 2 the hour; an empty hour counts as
		// midnight.
		LocalDate day = LocalDate.now(ZONE).plusDays(Integer.parseInt(r[1]));
		int hour = r[2].isEmpty() ? 0 : Integer.parseInt(r[2]);
		return ZonedDateTime.of(day.atTime(hour, 0), ZONE).toInstant().toEpochMilli();
	}

	private static String date(String[] r) {
		LocalDate day = LocalDate.now(ZONE).plusDays(Integer.parseInt(r[1]));
		// Formats the day as dd.MM, so the 5th of March becomes 05.03.
		return String.format("%02d.%02d", day.getDayOfMonth(), day.getMonthValue());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String drawableName(View image) {
		// getCreatedFromResId gives the resource the drawable was loaded from, which is then
		// turned into its entry name.
		int id = shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
		return image.getResources().getResourceEntryName(id);
	}

	/** The temperature drawn by the minus and digit images (c0..c9). */
	private static String shownTemperature(View now) {
		StringBuilder sb = new StringBuilder();
		// Appends a minus when its image is visible, then each visible digit image's resource name
		// without its first letter; c1 then c5 give 15, or -15 with the minus.
		if (now.findViewById(R.id.TerazItem_Top_TempMinus_ImageView).getVisibility() == View.VISIBLE) sb.append('-');
		for (int id : new int[]{R.id.TerazItem_Top_TempC1_ImageView, R.id.TerazItem_Top_TempC2_ImageView}) {
			View digit = now.findViewById(id);
			if (digit.getVisibility() == View.VISIBLE) sb.append(drawableName(digit).substring(1));
		}
		return sb.toString();
	}

	private static int shift(String city) {
		// Temperature shift per city, 1 for Kraków and 0 for every other city, as served applies
		// it.
		return city.equals("Kraków") ? 1 : 0;
	}

	/** Of two pages, swipes from the one shown to the other. */
	private static void swipeToTheOtherPage(MainActivity activity) {
		ViewPager pager = activity.findViewById(R.id.Phone_Weather_ViewPager);
		// Swipes forward from item 0 and back from any other item, so it alternates correctly only
		// between two pages.
		swipe(pager, pager.getCurrentItem() == 0);
	}

	/** A finger drawn across the middle of the view: right to left (to the next page), or back. */
	private static void swipe(View v, boolean toNext) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The finger moves across the middle height from 80% to 10% of the width to reach the next
		// page, swapped to go back; for a width of 1000 it goes from x 800 to x 100.
		float y = at[1] + v.getHeight() / 2f, x0 = at[0] + v.getWidth() * 0.8f, x1 = at[0] + v.getWidth() * 0.1f;
		if (!toNext) {
			float x = x0;
			x0 = x1;
			x1 = x;
		}
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		// Sends down, ten moves 10 ms apart, and up at 110 ms, all dispatched to the root view so
		// the pager receives them through normal touch routing.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
	}
}
