package com.syviria.tp.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;

import com.syviria.tp.StandInTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.ThreadPoolExecutor;

/** A widget test: the home screen's widget host, and the permissions the app asks for granted. */
public abstract class WidgetTestBase extends StandInTest {

	protected Application app;
	protected ShadowAppWidgetManager widgets;

	@Before
	public void setUpWidgetHost() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * The configuration screen's second subscription check (its receiver is registered twice, which
	 * Robolectric, unlike the platform, does not merge) must not run into the next test; this runs
	 * before the stand-ins stop.
	 */
	@After
	public void awaitSubscriptionChecks() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 200 && tasks.getActiveCount() > 0; i++) Thread.sleep(50);
	}
}
