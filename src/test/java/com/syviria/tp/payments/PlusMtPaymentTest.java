/*
 * Checks the operator provider PlusMtPayment against a server started per test, with an activity
 * to receive the SMS intents. The cases are a purchase reply without an active status on the
 * server, a cancel while the server reports inactive, and the number and status path used for
 * network 26003.
 */
package com.syviria.tp.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.Host;
import com.syviria.tp.R;
import com.syviria.tp.payments.PaymentManager.ProChangeEvent;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc260")
public class PlusMtPaymentTest {

	private static final String IMSI = "260011234567890";
	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() {
		server = StandInServer.start();
		StandInPro.sim("26001", IMSI);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void replyWithoutActiveServiceGivesNoPro() {
		PaymentManager payments = StandInPro.payments();
		PlusMtPayment mt = (PlusMtPayment) payments.getProvider(Store.MT);
		payments.attachActivity(activity, Store.MT);
		StandInPro.receiveSms("60101", activity.getString(R.string.subscripions_plus_mt_purchase_response_purchased));
		// The purchased reply alone gives no PRO: after the first status poll the state stays
		// UNKNOWN, both live and stored, and the purchase stays in progress.
		Host.await("the first status poll", () -> mt.purchaseQueryCount == 1);
		assertEquals(ProState.UNKNOWN, payments.getProState());
		assertEquals(ProState.UNKNOWN, PaymentUtils.loadAppState(Store.MT));
		assertTrue(mt.isPurchaseInProgress());
	}

	@Test
	public void cancelInTestPeriodLosesPro() {
		PaymentManager payments = StandInPro.payments();
		StandInPro.buyAtOperator(server);
		final List<Object> events = new ArrayList<>();
		payments.addResignListener(events::add);
		payments.addProStateListener((event, store) -> events.add(event));
		payments.detachActivity(activity, Store.MT);
		server.setOperatorStatus(IMSI, "inactive");
		StandInPro.receiveSms("60101", activity.getString(R.string.subscripions_plus_mt_purchase_response_resigned_2));
		// An inactive status with the resigned_2 reply gives RESIGNED_INACTIVE and then a LOST
		// state event, in that order, and stores WITHOUT_PRO, unlike the canceled case where PRO
		// remains.
		Host.await("the status after the cancel", () -> events.size() == 2);
		assertEquals(Arrays.asList(CancelListener.CancelReason.RESIGNED_INACTIVE, ProChangeEvent.LOST), events);
		assertEquals(ProState.WITHOUT_PRO, payments.getProState());
		assertEquals(ProState.WITHOUT_PRO, PaymentUtils.loadAppState(Store.MT));
	}

	@Test
	public void otherOperatorsUseTheirNumberAndStatusPath() {
		StandInPro.sim("26003", "260031234567890");
		PaymentManager payments = StandInPro.payments();
		assertEquals(ProState.PRO, StandInPro.buyAtOperator(server));
		// The second request made during the purchase carries the IMSI of network 26003 in its
		// status path.
		assertTrue(server.requests().get(1).startsWith("/Subscriptions/STP/260031234567890/status?ts="));
		payments.attachActivity(activity, Store.MT);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		// Network 26003 gets 60103 as number and a body starting with START, where 26001 uses
		// 60101 and a bare STP.
		assertEquals("smsto:60103", sms.getDataString());
		assertEquals("START STP imsi:260031234567890", sms.getStringExtra("sms_body"));
	}
}
