package com.syviria.tp.services;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientProviderTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pingGoesToTheServer() {
		HttpClientProvider.pingUntilSuccess();
		Host.await("ping", () -> server.requests().contains("/_1341997944116/redot.gif?l=20&id=YOUR_GEMIUS_ID"));
	}
}
