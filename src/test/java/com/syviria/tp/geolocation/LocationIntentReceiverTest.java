/*
 * Checks that a second position about 0.002° of latitude (roughly 220 m) from the first schedules
 * no job and leaves the stored last position at the first one.
 */
package com.syviria.tp.geolocation;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;

import com.syviria.tp.Host;
import com.syviria.tp.services.DataTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationIntentReceiverTest extends DataTestBase {

	@Test
	public void aMoveUnder500MetresAsksForNoRefresh() {
		JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		position(52.2300, 21.0100);
		ShadowLooper.idleMainLooper();
		assertEquals(1, jobs.getAllPendingJobs().size());
		// The first position schedules one job; running it empties the queue, so zero pending jobs
		// after the second position means it asked for nothing.
		Host.runJobs();
		position(52.2320, 21.0100);
		ShadowLooper.idleMainLooper();
		assertEquals(0, jobs.getAllPendingJobs().size());
		assertEquals(52.2300, LocationPrefs.loadLastPosition().latitude, 0);
	}
}
