/*
 * Checks which advert view the main layout shows for a user without PRO, against the server
 * inherited from StandInTest. The served own advert shows with the banner gone, the banner shows
 * when the server serves no advert, and both are gone once a purchase is recorded and a
 * subscription check runs. AppLauncher.await polls while the main clock moves, because the views
 * change only after asynchronous loads.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.payments.CheckSubscriptionsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads in phone_main for a user without PRO: the AdMob banner, the app's own served advert. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends StandInTest {

	@Test
	public void ownAdvertShowsAndItsClickOpensItsLink() {
		MainActivity activity = AppLauncher.launch();
		View advert = activity.findViewById(R.id.advert);
		AppLauncher.await("advert", () -> advert.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		advert.performClick();
		// The click starts an activity whose data is the server's click address, built from its
		// base URL.
		assertEquals(server.baseUrl() + "/advert/click", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bannerShowsWhenNoOwnAdvertIsServed() {
		server.setAdverts(false);
		MainActivity activity = AppLauncher.launch();
		AppLauncher.await("banner", () -> activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.advert).getVisibility());
	}

	@Test
	public void adsHideWhenProComes() {
		server.setAdverts(false);
		MainActivity activity = AppLauncher.launch();
		View banner = activity.findViewById(R.id.adView);
		AppLauncher.await("banner", () -> banner.getVisibility() == View.VISIBLE);
		StandInPro.recordPurchase();
		// The purchase is only recorded; running this check task is what the test waits on for the
		// app to hide its ads.
		new CheckSubscriptionsTask(false, true).execute();
		AppLauncher.await("ads hidden", () -> banner.getVisibility() == View.GONE);
		assertEquals(View.GONE, activity.findViewById(R.id.advert).getVisibility());
	}
}
