/*
 * Checks that HttpClientProvider.pingUntilSuccess sends its fixed ping path and query to the
 * server that StandInTest starts.
 */
package com.syviria.tp.services;

import com.syviria.tp.Host;
import com.syviria.tp.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientProviderTest extends StandInTest {

	@Test
	public void pingGoesToTheServer() {
		HttpClientProvider.pingUntilSuccess();
		Host.await("ping", () -> server.requests().contains("/_1341997944116/redot.gif?l=20&id=YOUR_GEMIUS_ID"));
	}
}
