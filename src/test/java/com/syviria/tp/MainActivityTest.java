/*
 * Drives MainActivity through AppLauncher, from a fresh start or with a location saved first, and
 * checks where the start chain stops. A first launch ends on the locations screen, and one saved
 * location ends on weather. Cancelling the regulations, or failing to save them, finishes the
 * activity, and a second start skips them. An installed package with the app's name brings an
 * uninstall prompt, and refused permissions bring a dialog. Each test gets a fresh server from
 * StandInTest, which records every request path.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.syviria.tp.Fragments.PhoneLocationFragment;
import com.syviria.tp.Fragments.RegulationsFragment;
import com.syviria.tp.device.AppPackageUtils;
import com.syviria.tp.payments.PaymentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The start of the app: permissions, regulations, splash, update and subscription checks, first screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

	/**
	 * Null means no fragment sits in the main container; the weather test expects exactly that
	 * while the weather fragment is visible.
	 */
	private static Fragment topScreen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.Phone_Main_FragmentContainer_FrameLayout);
	}

	@Test
	public void firstLaunchWithoutLocationEndsOnLocations() {
		MainActivity activity = AppLauncher.start().get();
		AppLauncher.answerPermissions(activity, true);
		AppLauncher.acceptRegulations(activity);
		assertTrue(RegulationsFragment.hasAcceptedRegulations());
		AppLauncher.await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);

		// The update check must have fetched the Google Play update file; the check searches every
		// path the server recorded, in any order.
		assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("/androidupdate_google_play.xml")));
		assertNotNull(activity.getAdvertData());
		// No purchase is recorded in this test, so the payment state must end without PRO.
		assertEquals(PaymentManager.ProState.WITHOUT_PRO, PogodaProcess.paymentManager.getProState());
		assertNotNull(activity.getMenuFragment());
		assertTrue(topScreen(activity) instanceof PhoneLocationFragment);
	}

	@Test
	public void launchWithOneLocationShowsItsWeather() {
		// addLocation returns whether the location was stored; it is stored before launch so the
		// start chain finds one location.
		assertTrue(AppLauncher.addLocation(102, "Kraków"));
		MainActivity activity = AppLauncher.launch();
		// Weather is MainActivity's own fragment, not one pushed into the main container, hence
		// the null check after it.
		AppLauncher.await("weather", () -> activity.getWeatherFragment().isVisible());
		assertNull(topScreen(activity));
	}

	@Test
	public void cancelOnRegulationsFinishes() {
		MainActivity activity = AppLauncher.start().get();
		AppLauncher.answerPermissions(activity, true);
		// The cancel button exists only once the work after the permission answer has run, so it
		// is awaited rather than looked up at once.
		AppLauncher.await("regulations", () -> activity.findViewById(R.id.ViewRegulationsHeader_Cancel_Button) != null);
		activity.findViewById(R.id.ViewRegulationsHeader_Cancel_Button).performClick();
		// Finishing is checked without waiting, so the cancel must finish the activity within the
		// click itself.
		assertTrue(activity.isFinishing());
		assertFalse(RegulationsFragment.hasAcceptedRegulations());
	}

	@Test
	public void acceptedRegulationsAreNotAskedAgain() {
		// The first run is finished right after it completes; what it saved must carry the second
		// start past the regulations.
		AppLauncher.launch().finish();
		MainActivity second = AppLauncher.start().get();
		AppLauncher.answerPermissions(second, true);
		AppLauncher.await("splash", () -> second.findViewById(R.id.SplashScreen_ViewFlipper) != null);
		// Once the splash exists, the regulations accept button must never have been inflated.
		assertNull(second.findViewById(R.id.ViewRegulationsHeader_Accept_Button));
	}

	@Test
	public void regulationsThatCannotBeSavedShowTheSaveErrorWhichCloses() {
		MainActivity activity = AppLauncher.start().get();
		AppLauncher.answerPermissions(activity, true);
		// Storage is unmounted after the permission answer but before accepting, so only saving
		// the acceptance sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppLauncher.pressAccept(activity);
		String text = activity.getString(R.string.regulations_save_failed_dialog_main_text);
		AppLauncher.await("save error", () -> Screens.find(text) != null);
		assertFalse(RegulationsFragment.hasAcceptedRegulations());
		// Host.await runs jobs, services and the main looper in rounds until the activity is
		// finishing, for up to 20 seconds.
		Screens.find(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await("finish", activity::isFinishing);
	}

	@Test
	public void oldAppInstalledAsksToUninstallThenGoesOnToTheRegulations() {
		PackageInfo old = new PackageInfo();
		old.packageName = AppPackageUtils.APP_PACKAGE;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = AppPackageUtils.APP_PACKAGE;
		// The package is registered under AppPackageUtils.APP_PACKAGE before start, so the
		// uninstall dialog is already showing when permissions are answered; dialogWith throws if
		// it is not.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		MainActivity activity = AppLauncher.start().get();
		AppLauncher.answerPermissions(activity, true);
		AlertDialog dialog = Screens.dialogWith(activity.getString(R.string.uninstall_app_dialog_text));
		// Declining the uninstall must still let the start go on to the regulations.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppLauncher.await("regulations", () -> activity.findViewById(R.id.ViewRegulationsHeader_Accept_Button) != null);
	}

	@Test
	public void refusedPermissionShowsNoPermissionsDialog() {
		MainActivity activity = AppLauncher.start().get();
		// A refused answer stops the chain before the regulations layout is added, which the null
		// check confirms.
		AppLauncher.answerPermissions(activity, false);
		assertTrue(Screens.dialogWith("Brak uprawnień").isShowing());
		assertNull(activity.findViewById(R.id.Phone_Regulations_FrameLayout));
	}
}
