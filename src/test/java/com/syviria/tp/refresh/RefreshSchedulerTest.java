/*
 * Checks that the RefreshScheduler singleton asks the StandInServer for adverts (paths starting
 * with /ad.xml) only while the user is not PRO. The test first sees a fetch happen. It then makes
 * the user PRO through a recorded purchase and the app's CheckSubscriptionsTask, and expects a
 * restarted scheduler to add no advert requests.
 */
package com.syviria.tp.refresh;

import static org.junit.Assert.assertEquals;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.payments.CheckSubscriptionsTask;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshSchedulerTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		// Cancelling the singleton here stops its thread from running on into the next test, and
		// clearing purchases stops PRO from carrying over.
		RefreshScheduler.getInstance().cancel();
		BillingHelper.clearPurchases();
		server.stop();
	}

	private int advertRequests() {
		int count = 0;
		for (String request : server.requests()) {
			if (request.startsWith("/ad.xml")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void schedulerFetchesNoAdvertsForProUser() throws InterruptedException {
		RefreshScheduler scheduler = RefreshScheduler.getInstance();
		// without PRO it runs (once its thread is up)
		Host.await("advert fetch", () -> {
			// start sits inside the polled condition, so it is called again on every check until
			// an /ad.xml request arrives.
			scheduler.start();
			return advertRequests() > 0;
		});
		scheduler.cancel();

		PogodaProcess.paymentManager.init();
		StandInPro.recordPurchase();
		new CheckSubscriptionsTask(true, false).execute();
		Host.await("PRO", () -> PogodaProcess.paymentManager.getProState() == PaymentManager.ProState.PRO);

		int before = advertRequests();
		scheduler.start();
		// Half a second is the window in which a non-PRO scheduler would fetch; the count must not
		// change during it.
		Thread.sleep(500);
		assertEquals(before, advertRequests());
	}
}
