package com.syviria.tp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the Android host does by itself and Robolectric leaves to the test: run the jobs the app
 * schedules, the services it starts and the alarms it sets, and run the main looper, until a condition holds.
 */
public final class Host {

	private static int startId;
	private static final ArrayList<Service> services = new ArrayList<>();

	private Host() {
	}

	public static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runJobs();
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void runJobs() {
		Application app = RuntimeEnvironment.getApplication();
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
			scheduler.cancel(job.getId());
			try {
				JobService service = Robolectric.setupService(
						(Class<JobService>) Class.forName(job.getService().getClassName()));
				service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
						false, false, false, null, null, null));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The alarm the app set next goes off, as the AlarmManager delivers it. */
	public static void fireNextAlarm() {
		AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		try {
			shadowOf(am).getNextScheduledAlarm().operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
	}

	/** True when no service start is pending and every service started here has stopped itself. */
	public static boolean servicesStopped() {
		Application app = RuntimeEnvironment.getApplication();
		services.removeIf(s -> s.getApplication() != app);
		for (Service s : services) {
			if (!shadowOf(s).isStoppedBySelf()) {
				return false;
			}
		}
		return shadowOf(app).peekNextStartedService() == null;
	}
}
