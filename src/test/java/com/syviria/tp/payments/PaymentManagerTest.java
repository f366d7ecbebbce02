/*
 * Checks when PaymentManager stops serving a stored operator state, and that a SIM outside mcc260
 * never reaches the operator server.
 */
package com.syviria.tp.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc260")
public class PaymentManagerTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		StandInPro.sim("26001", "260011234567890");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void storedStateServesTwentyReads() {
		StandInPro.buyAtOperator(server);
		StandInPro.unreachable(server);
		// With the read count saved at 20 and the server unreachable, one more check still returns
		// the stored PRO, while the next gives UNKNOWN and stores it.
		PaymentUtils.saveReadCount(20, Store.MT);
		assertEquals(ProState.PRO, StandInPro.check());
		assertEquals(ProState.UNKNOWN, StandInPro.check());
		assertEquals(ProState.UNKNOWN, PaymentUtils.loadAppState(Store.MT));
	}

	@Test
	@Config(qualifiers = "mcc234")
	public void withoutPolishOperatorTheOperatorIsNotAsked() {
		StandInPro.sim("23415", "234151234567890");
		StandInPro.payments();
		assertEquals(ProState.WITHOUT_PRO, StandInPro.check());
		// Under mcc234 no request reaches the server at all, and the state is WITHOUT_PRO.
		assertTrue(server.requests().isEmpty());
	}
}
