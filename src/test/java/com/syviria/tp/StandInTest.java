package com.syviria.tp;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.payments.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Before;

/**
 * A test against the stand-in servers: started before each test and stopped after it, with any
 * purchase the test recorded on the billing stand-in dropped, since those are static.
 */
public abstract class StandInTest {

	protected StandInServer server;

	@Before
	public void startStandIns() {
		server = StandInServer.start();
	}

	@After
	public void stopStandIns() {
		BillingHelper.clearPurchases();
		server.stop();
	}
}
