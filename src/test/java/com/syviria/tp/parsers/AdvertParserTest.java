/*
 * Drives the shared AdvertParser instance against a server started per test, with a listener that
 * sets a flag when the download ends, and checks the parsed adverts, the hit request and the image
 * download. Because the instance and advertUrl outlive a test, tearDown puts the URL back and
 * removes the listener.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.Host;
import com.syviria.tp.models.Advert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdvertParserTest {

	/**
	 * Read when the class loads, before any test changes advertUrl, so tearDown can restore it.
	 */
	private static final String ADVERT_URL = AdvertParser.advertUrl;

	private StandInServer server;
	private final AtomicBoolean downloaded = new AtomicBoolean();

	@Before
	public void setUp() {
		server = StandInServer.start();
		AdvertParser.getInstance().setListener(() -> downloaded.set(true));
	}

	@After
	public void tearDown() {
		AdvertParser.advertUrl = ADVERT_URL;
		AdvertParser.getInstance().setListener(null);
		server.stop();
	}

	/**
	 * Matches by prefix, so whatever follows the given start of a request, such as the value after
	 * unused=, is not compared.
	 */
	private boolean requested(String start) {
		for (String request : server.requests()) {
			if (request.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void servedAdvertIsParsedHitAndItsImageDownloaded() {
		AdvertParser.getInstance().downloadAdverts();
		Host.await("advert document", downloaded::get);

		assertTrue(requested("/ad.xml?id=AD_ID_PLACEHOLDER&unused="));
		Vector<Advert> adverts = AdvertParser.getInstance().getAdverts();
		assertEquals(1, adverts.size());
		// The hit request is awaited rather than asserted at once, since it may arrive after the
		// listener has fired.
		Host.await("on_emitted hit", () -> requested("/advert/hit"));

		AtomicReference<Bitmap> image = new AtomicReference<>();
		adverts.get(0).downloadImage((bitmap, advert) -> image.set(bitmap));
		Host.await("advert image", () -> image.get() != null);
		assertTrue(requested("/advert/image.png?unused="));
		assertNotNull(adverts.get(0).getBitmap());
	}

	@Test
	public void documentWithoutAdvertGivesNoAdvert() {
		AdvertParser.advertUrl = "http://tp.hit.stat24.com/v1/calendar?id=AD_ID_PLACEHOLDER";
		AdvertParser.getInstance().downloadAdverts();
		Host.await("document", downloaded::get);

		assertTrue(AdvertParser.getInstance().getAdverts().isEmpty());
	}
}
