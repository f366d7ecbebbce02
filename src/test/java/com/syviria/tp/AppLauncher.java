package com.syviria.tp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.data.listeners.DataListener;

import com.syviria.tp.models.City;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.parsers.AdvertParser;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.refresh.RefreshScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Launches the app as its host does and lets the start chain run to the main layout (phone_main).
 * Starts no server: the caller starts StandInServer first. What it adds to Host is what a device
 * does by itself: its clock moves (the splash waits on delayed posts), its external storage is
 * mounted, its WebView reports a loaded page, a user answers the permission dialogs, and a new
 * test's process starts without the app singletons of the test before.
 */
public final class AppLauncher {

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<Activity, ActivityController<?>>();

	private static Application process;

	private AppLauncher() {
	}

	/**
	 * Each test's Application is a new process, but the JVM keeps the app's static singletons of
	 * the one before: the advert scheduler and parser (with the old activity as listener) are dropped.
	 */
	private static void newProcess() {
		try {
			Field scheduler = RefreshScheduler.class.getDeclaredField("instance");
			scheduler.setAccessible(true);
			if (scheduler.get(null) != null) {
				((RefreshScheduler) scheduler.get(null)).release();
				scheduler.set(null, null);
			}
			Field parser = AdvertParser.class.getDeclaredField("instance");
			parser.setAccessible(true);
			parser.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches MainActivity, allows the permissions, accepts the regulations if they show, and waits for phone_main. */
	public static MainActivity launch() {
		MainActivity activity = start().get();
		answerPermissions(activity, true);
		acceptRegulations(activity);
		await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
		return activity;
	}

	/**
	 * Launches as a PRO user: the test's own purchase on the billing stand-in, then launch(), until
	 * the app's own status check at start has found it.
	 */
	public static MainActivity launchPro() throws Exception {
		if (StandInPro.buyOnGooglePlay() != PaymentManager.ProState.PRO) {
			throw new AssertionError("the purchase did not make the user PRO");
		}
		MainActivity activity = launch();
		await("PRO", () -> PogodaProcess.paymentManager.getProState() == PaymentManager.ProState.PRO);
		return activity;
	}

	/** Builds MainActivity (setup: create, start, resume) on a device with mounted storage; nothing answered yet. */
	public static ActivityController<MainActivity> start() {
		return start(MainActivity.class, null);
	}

	/** Builds an activity from an intent (null: the default one) as start() does. */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (process != RuntimeEnvironment.getApplication()) {
			process = RuntimeEnvironment.getApplication();
			newProcess();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller;
	}

	/**
	 * Answers each permission dialog the activity opens, Allow or Deny, as a user would, until none
	 * is open. For an activity built by start() the system's dialog pauses it and resumes it after.
	 */
	public static void answerPermissions(Activity activity, boolean allow) {
		ActivityController<?> controller = CONTROLLERS.get(activity);
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest answered = null;
		ShadowActivity.PermissionsRequest request;
		while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
			answered = request;
			if (controller != null) {
				controller.pause();
			}
			int[] results = new int[request.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				if (allow) {
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
				}
				results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			if (controller != null) {
				controller.resume();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** On the regulations screen (if it shows): accepts them and waits for the splash. */
	public static void acceptRegulations(Activity activity) {
		if (pressAccept(activity)) {
			await("splash", () -> activity.findViewById(R.id.SplashScreen_ViewFlipper) != null);
		}
	}

	/** On the regulations screen: lets its page finish loading, ticks the box and presses Accept; false when it did not show. */
	public static boolean pressAccept(Activity activity) {
		await("regulations or splash", () -> activity.findViewById(R.id.SplashScreen_ViewFlipper) != null
				|| activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null
				|| loadedPage(activity.getWindow().getDecorView()) != null);
		WebView page = loadedPage(activity.getWindow().getDecorView());
		if (page == null) {
			return false;
		}
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		activity.findViewById(R.id.ViewRegulationsHeader_ReadTerms_CheckBox).performClick();
		activity.findViewById(R.id.ViewRegulationsHeader_Accept_Button).performClick();
		return true;
	}

	/**
	 * Adds a city through the app's DataManager (addLocationWithCallback) and waits until its load
	 * has finished; true when it loaded. RefreshService works only once the payment manager is
	 * initialised, which MainActivity does at its start, so before a launch this does it the same way.
	 */
	public static boolean addLocation(int cityId, String name) {
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		Host.await("database", () -> PogodaProcess.dataManager.getDatabase() != null
				&& PogodaProcess.dataManager.getDatabase().isReady());
		if (!PogodaProcess.paymentManager.initialized) {
			PogodaProcess.paymentManager.init();
		}
		PogodaProcess.dataManager.addLocationWithCallback(new City(cityId, name, "", "", false), new DataListener() {
			@Override
			public void onLoadStarted() {
			}

			@Override
			public void onLoadFinished(boolean success) {
				result.set(success);
			}

			@Override
			public void onDataLoaded(TypedItem item) {
			}
		}, false);
		Host.await("location " + name, () -> result.get() != null);
		return result.get();
	}

	/** Host.await with the main looper's clock moving 100 ms a round, as a device's does. */
	public static void await(String what, BooleanSupplier done) {
		Host.await(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	private static WebView loadedPage(View view) {
		if (view instanceof WebView) {
			return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null ? (WebView) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = loadedPage(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
