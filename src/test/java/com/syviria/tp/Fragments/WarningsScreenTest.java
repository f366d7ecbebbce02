/*
 * Robolectric tests of the warnings screen opened from the menu. With PRO it lists provinces, each
 * row showing the names of its current warnings, and clicking a row opens a pager with one page
 * per warning; back returns to the list. Without PRO the menu opens SubscriptionDialog instead,
 * and no warnings request is recorded. The expected names, texts and validity times come from the
 * warnings data answered by the inherited server.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.tp.AppLauncher;
import com.syviria.tp.StandInTest;
import com.syviria.tp.MainActivity;
import com.syviria.tp.R;
import com.syviria.tp.payments.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class WarningsScreenTest extends StandInTest {

	/**
	 * The activity launched by the test that is running; each test sets it first.
	 */
	private MainActivity activity;

	/** PRO as a test may set it: a purchase on the billing stand-in, found by the app's own check at start. */
	@Test
	public void provincesListAndDetailsPager() throws Exception {
		activity = AppLauncher.launchPro();
		activity.findViewById(R.id.Phone_Menu_Warnings_Button).performClick();
		// Waits until the list has drawn children, not merely exists, so the adapter has been
		// filled before it is read.
		AppLauncher.await("provinces", () -> activity.findViewById(R.id.Phone_Warnings_ListView) != null
				&& ((ListView) activity.findViewById(R.id.Phone_Warnings_ListView)).getChildCount() > 0);
		ListView list = activity.findViewById(R.id.Phone_Warnings_ListView);
		// The list has 16 provinces. Row 5 is Małopolskie with two warnings joined by a comma, row
		// 10 has one warning, and row 0 has none, so its from text is the none string.
		assertEquals(16, list.getAdapter().getCount());
		View row = list.getAdapter().getView(5, null, list);
		assertEquals("Małopolskie", text(row, R.id.phone_warnings_list_item_province_name));
		assertEquals("Silny wiatr, Intensywne opady deszczu", text(row, R.id.phone_warnings_list_item_curent_warnings));
		assertEquals("Mazowieckie", text(list.getAdapter().getView(6, null, list), R.id.phone_warnings_list_item_province_name));
		assertEquals("Gęsta mgła", text(list.getAdapter().getView(10, null, list), R.id.phone_warnings_list_item_curent_warnings));
		assertEquals(activity.getString(R.string.warnings_list_item_warning_from_none),
				text(list.getAdapter().getView(0, null, list), R.id.phone_warnings_list_item_warning_from));

		// Clicking row 5 opens the details pager, and the wait for 2 children matches its two
		// warnings.
		list.performItemClick(row, 5, 0);
		AppLauncher.await("details", () -> activity.findViewById(R.id.Phone_Warning_ViewPager) != null
				&& ((ViewPager) activity.findViewById(R.id.Phone_Warning_ViewPager)).getChildCount() == 2);
		ViewPager pager = activity.findViewById(R.id.Phone_Warning_ViewPager);
		assertEquals(2, pager.getAdapter().getCount());
		View page = page(pager, "Silny wiatr");
		// Expected dates are built from today in Europe/Warsaw and printed in LocalDate's ISO
		// form, so the warning runs from 06:00 today to 06:00 tomorrow.
		LocalDate today = LocalDate.now(ZoneId.of("Europe/Warsaw"));
		assertEquals("Małopolskie", text(page, R.id.Phone_Warning_Item_Province_Text_View));
		assertEquals("Obowiązuje: od " + today + " 06:00 do " + today.plusDays(1) + " 06:00",
				text(page, R.id.Phone_Warning_Item_Warning_Date));
		assertEquals("Wiatr w porywach do 75 km/h.", text(page, R.id.Phone_Warning_Item_Warning_Description));
		assertEquals("Łamanie gałęzi, zrywanie linii energetycznych.", text(page, R.id.Phone_Warning_Item_Warning_Threats));
		assertEquals("Nie przebywaj pod drzewami.", text(page, R.id.Phone_Warning_Item_Warning_Recommendations));
		assertEquals("Lokalne podtopienia.", text(page(pager, "Intensywne opady deszczu"), R.id.Phone_Warning_Item_Warning_Threats));
		// Row 0, a province with no warnings, is disabled in the adapter, so it cannot open a
		// pager.
		assertFalse(list.getAdapter().isEnabled(0));

		// Back from the pager removes it and shows the provinces list again.
		activity.onBackPressed();
		AppLauncher.await("provinces again", () -> activity.findViewById(R.id.Phone_Warning_ViewPager) == null
				&& activity.findViewById(R.id.Phone_Warnings_ListView) != null);
	}

	@Test
	public void withoutProTheMenuOpensThePurchaseDialog() {
		activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_Warnings_Button).performClick();
		// Without PRO the purchase dialog opens, the list never appears and no /v1/warnings
		// request is recorded.
		AppLauncher.await("purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, activity.findViewById(R.id.Phone_Warnings_ListView));
		assertFalse(server.requests().contains("/v1/warnings"));
	}

	/** The pager's page whose warning has this name. */
	private static View page(ViewPager pager, String name) {
		// Pages are matched by their warning name text rather than by index, because the test does
		// not rely on the order of the pager's children.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (name.equals(text(pager.getChildAt(i), R.id.Phone_Warning_Item_Warning_Name))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + name);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
