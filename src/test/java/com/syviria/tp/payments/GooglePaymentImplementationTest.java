/*
 * Checks that a recorded Google purchase of an unrelated product gives WITHOUT_PRO; tearDown
 * clears the recorded purchases so they cannot reach other tests.
 */
package com.syviria.tp.payments;

import static org.junit.Assert.assertEquals;

import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentImplementationTest {

	@After
	public void tearDown() {
		BillingHelper.clearPurchases();
	}

	@Test
	public void purchaseOfAnotherProductIsNotPro() {
		BillingHelper.recordPurchase("inny_produkt");
		StandInPro.payments();
		assertEquals(ProState.WITHOUT_PRO, StandInPro.check());
	}
}
