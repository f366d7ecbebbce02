/*
 * Opens SubscriptionDialog through the calendar item and checks both purchase rows. The Google row
 * reports a single ERROR to a payment listener and leaves the state without PRO, and no error
 * alert is shown. The operator row appears under one network configuration and subscriber id, and
 * leads through a confirmation dialog to an SMS intent that ends in that id. A last test counts
 * shown SubscriptionDialogs over 21 launches: none before launch 20, and exactly one from then on.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.PaymentResultListener;
import com.syviria.tp.payments.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The purchase dialog (SubscriptionDialog) opened from the menu without PRO, and the payment reminder. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest extends StandInTest {

	/**
	 * Set as the subscriber id; the SMS body must end with it.
	 */
	private static final String IMSI = "260011234567890";

	private static SubscriptionDialog openFromMenu(MainActivity activity) {
		MenuFragmentTest.tap(activity, R.id.Phone_Menu_Calendar_Button);
		// The cast fails if the latest dialog is of any other type.
		return (SubscriptionDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * ShadowDialog lists every dialog shown during the test, so this count can only grow across
	 * launches.
	 */
	private static int purchaseDialogsShown() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof SubscriptionDialog) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void googleRowRunsThePurchaseAndTheStateStaysUnpaid() {
		MainActivity activity = AppLauncher.launch();
		SubscriptionDialog dialog = openFromMenu(activity);
		assertTrue(dialog.findViewById(R.id.Phone_Subscriptions_Google_Subscription_Row).isShown());
		final List<PaymentResultListener.ResultStatus> results = new ArrayList<PaymentResultListener.ResultStatus>();
		// Each result status is recorded, so the test can require exactly one.
		PogodaProcess.paymentManager.addPaymentListener(new PaymentResultListener() {
			@Override
			public void onProviderChecked(PaymentManager.Store provider) {
			}

			@Override
			public void onProviderResult(PaymentManager.Store provider, ResultStatus status, Object obj) {
				results.add(status);
			}
		});
		dialog.findViewById(R.id.Phone_Subscriptions_Google_Subscription_Continue).performClick();
		// The purchase is taken as finished once the dialog no longer shows.
		AppLauncher.await("purchase", () -> !dialog.isShowing());
		// ERROR is the only result, the state stays without PRO, and no alert with that text may
		// appear.
		assertEquals(Arrays.asList(PaymentResultListener.ResultStatus.ERROR), results);
		assertEquals(PaymentManager.ProState.WITHOUT_PRO, PogodaProcess.paymentManager.getProState());
		assertNull(Screens.find("Wystąpił błąd"));
	}

	@Test
	@Config(qualifiers = "mcc260-mnc1")
	public void operatorRowAsksForConfirmationAndSendsThePurchaseSms() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId(IMSI);
		MainActivity activity = AppLauncher.launch();
		SubscriptionDialog dialog = openFromMenu(activity);
		assertTrue(dialog.findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Row).isShown());
		dialog.findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Continue).performClick();
		AppLauncher.await("confirmation", () -> !dialog.isShowing());
		// The confirmation text is HTML in resources; with the markup stripped, its first 20
		// characters are enough to find the dialog by message.
		String confirm = Html.fromHtml(activity.getString(R.string.subscripions_plus_mt_purchase_confirm_dialog)).toString();
		Screens.dialogWith(confirm.substring(0, 20)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.await("sms", () -> true);
		// The purchase leaves as a started SENDTO activity carrying the recipient number in its
		// data and the body in the sms_body extra.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:60101", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith(IMSI));
	}

	@Test
	public void paymentReminderShowsOnTheTwentiethLaunchOnce() {
		// This first launch counts as launch 1, so the loop covers launches 2 to 21.
		AppLauncher.launch();
		for (int launch = 2; launch <= 21; launch++) {
			MainActivity activity = AppLauncher.start().get();
			AppLauncher.answerPermissions(activity, true);
			AppLauncher.await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
			// Expected: 0 for launches 2 to 19, then 1 at 20 and still 1 at 21, since the list
			// keeps the launch-20 reminder; a second reminder at 21 would make it 2.
			assertEquals("launch " + launch, launch >= 20 ? 1 : 0, purchaseDialogsShown());
		}
	}
}
