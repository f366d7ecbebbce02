/*
 * Runs PaymentManager with a SIM of network 26001 under mcc260 and a server started per test,
 * checking how the PRO state is found, stored and lost for the operator (Store.MT) and for Google.
 * Operator status comes from the server by IMSI; while it cannot be reached, a stored state is
 * used until the last query is too old or the operator changes. Operator purchase and cancel go
 * out as SMS to 60101 and take effect only after the matching reply from that number.
 */
package com.syviria.tp.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.Host;
import com.syviria.tp.R;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.Store;
import com.syviria.tp.payments.billing.util.BillingHelper;
import com.syviria.tp.payments.plus.SubscriptionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc260")
public class PaymentJobsTest {

	/**
	 * The IMSI the server answers for and the SMS bodies carry; it must match the one given to
	 * StandInPro.sim.
	 */
	private static final String IMSI = "260011234567890";
	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		StandInPro.sim("26001", IMSI);
	}

	@After
	public void tearDown() {
		server.stop();
		BillingHelper.clearPurchases();
	}

	@Test
	public void statusCheck() {
		StandInPro.payments();
		assertEquals(ProState.WITHOUT_PRO, StandInPro.check());
		// The same check turns to PRO once the server reports this IMSI as active, and the result
		// is stored for Store.MT.
		server.setOperatorStatus(IMSI, "active");
		assertEquals(ProState.PRO, StandInPro.check());
		assertEquals(ProState.PRO, PaymentUtils.loadAppState(Store.MT));
	}

	@Test
	public void statusCheckWithServerUnreachable() {
		StandInPro.buyAtOperator(server);
		StandInPro.unreachable(server);
		assertEquals(ProState.PRO, StandInPro.check());
		// 8 × 86,400,000 ms is eight days: the first check served PRO from storage while the
		// server was unreachable, but with the last query this old it answers UNKNOWN.
		PaymentUtils.saveLastQueryTime(System.currentTimeMillis() - 8 * 86400000L, Store.MT);
		assertEquals(ProState.UNKNOWN, StandInPro.check());
	}

	@Test
	public void operatorChangeResetsStoredState() {
		StandInPro.buyAtOperator(server);
		StandInPro.unreachable(server);
		// Switching the network code to 3 voids the stored operator state: both the check and the
		// stored value become UNKNOWN.
		RuntimeEnvironment.setQualifiers("mcc260-mnc3");
		assertEquals(ProState.UNKNOWN, StandInPro.check());
		assertEquals(ProState.UNKNOWN, PaymentUtils.loadAppState(Store.MT));
	}

	@Test
	public void googlePurchase() throws Exception {
		PaymentManager payments = StandInPro.payments();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<PaymentResultListener.ResultStatus> results = new ArrayList<>();
		payments.addPaymentListener(new PaymentResultListener() {
			@Override
			public void onProviderResult(Store store, ResultStatus status, Object result) {
				results.add(status);
			}

			@Override
			public void onProviderChecked(Store store) {
			}
		});
		payments.attachActivity(activity, Store.GOOGLE);
		// Attaching for Google reports ERROR to the listener once, and no PRO follows until a
		// purchase is made.
		assertEquals(Arrays.asList(PaymentResultListener.ResultStatus.ERROR), results);
		assertEquals(ProState.WITHOUT_PRO, StandInPro.check());
		assertEquals(ProState.PRO, StandInPro.buyOnGooglePlay());
		assertEquals(Store.GOOGLE, payments.getCurrentStore());
	}

	@Test
	public void operatorPurchase() {
		PaymentManager payments = StandInPro.payments();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		payments.attachActivity(activity, Store.MT);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:60101", sms.getDataString());
		assertEquals("STP imsi:" + IMSI, sms.getStringExtra("sms_body"));

		server.setOperatorStatus(IMSI, "active");
		String reply = activity.getString(R.string.subscripions_plus_mt_purchase_response_purchased);
		// not the operator: the app stays registered for the reply and asks nothing
		StandInPro.receiveSms("+48600111222", reply);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent("android.provider.Telephony.SMS_RECEIVED")));
		assertEquals(ProState.UNKNOWN, payments.getProState());

		// Only the reply from 60101 sets PRO, after the server says active; it is awaited since
		// the status comes back asynchronously.
		StandInPro.receiveSms("60101", reply);
		Host.await("PRO after the operator's reply", () -> payments.getProState() == ProState.PRO);
		assertEquals(Store.MT, payments.getCurrentStore());
		assertEquals(ProState.PRO, PaymentUtils.loadAppState(Store.MT));
	}

	@Test
	public void operatorCancel() {
		PaymentManager payments = StandInPro.payments();
		StandInPro.buyAtOperator(server);
		final List<CancelListener.CancelReason> reasons = new ArrayList<>();
		payments.addResignListener(reasons::add);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		payments.detachActivity(activity, Store.MT);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("smsto:60101", sms.getDataString());
		// Detaching for the operator sends the cancel SMS to the same number, its body starting
		// with STOP.
		assertTrue(sms.getStringExtra("sms_body").startsWith("STOP "));

		server.setOperatorStatus(IMSI, "canceled");
		StandInPro.receiveSms("60101", activity.getString(R.string.subscripions_plus_mt_purchase_response_resigned_1));
		Host.await("the status after the cancel", () -> !reasons.isEmpty());
		assertEquals(Arrays.asList(CancelListener.CancelReason.RESIGNED_CANCELLED), reasons);
		// After a canceled status and the resigned_1 reply, the reason is RESIGNED_CANCELLED, yet
		// PRO remains and the provider's subscription state reads CANCELED.
		assertEquals(ProState.PRO, payments.getProState());
		assertEquals(SubscriptionResponse.SubscriptionStatus.CANCELED,
				((PlusMtPayment) payments.getProvider(Store.MT)).getPlusSubscriptionState());
	}
}
