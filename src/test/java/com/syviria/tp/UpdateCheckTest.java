/*
 * Walks the app's start through the permission answer and the regulations until the update check
 * has run, with the server's update document set first, then checks the dialog that follows and
 * where each of its buttons leads. The tests pair setUpdate(326, 0) with the dialog whose buttons
 * open a link or say later, setUpdate(326, 325) with the one whose second button closes the app,
 * and setUpdate(324, 0) with no dialog.
 */
package com.syviria.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check of the start (LoadUpdateAsyncTask on the served update document). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends StandInTest {

	/**
	 * The steps must come in this order; the wait ends once getAdvertData is no longer null, which
	 * these tests take as the end of the update check.
	 */
	private MainActivity startToUpdateCheck() {
		MainActivity activity = AppLauncher.start().get();
		AppLauncher.answerPermissions(activity, true);
		AppLauncher.acceptRegulations(activity);
		AppLauncher.await("update check", () -> activity.getAdvertData() != null);
		return activity;
	}

	@Test
	public void newerVersionShowsUpdateDialogWhoseButtonOpensTheLink() {
		server.setUpdate(326, 0);
		MainActivity activity = startToUpdateCheck();
		AlertDialog dialog = Screens.dialogWith("Dostępna jest nowa wersja aplikacji.");
		assertTrue(dialog.isShowing());
		assertEquals("Później", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button both finishes the activity and starts one viewing the server's
		// /aktualizacja link, so the started intent is read only after the finish.
		Host.await("finish", activity::isFinishing);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.baseUrl() + "/aktualizacja", opened.getDataString());
	}

	@Test
	public void laterOnTheUpdateDialogGoesOnToTheMainLayout() {
		server.setUpdate(326, 0);
		MainActivity activity = startToUpdateCheck();
		Screens.dialogWith("Dostępna jest nowa wersja aplikacji.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button in this mode lets the start go on, so the main fragment container
		// appearing is the pass condition.
		AppLauncher.await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
	}

	@Test
	public void forcedUpdateClosesTheAppOnItsSecondButton() {
		server.setUpdate(326, 325);
		MainActivity activity = startToUpdateCheck();
		AlertDialog dialog = Screens.dialogWith("Dostępna jest nowa wersja aplikacji.");
		assertEquals(activity.getString(R.string.closeApp), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.await("finish", activity::isFinishing);
	}

	@Test
	public void olderVersionShowsNothing() {
		server.setUpdate(324, 0);
		MainActivity activity = startToUpdateCheck();
		// Waiting for the main layout first keeps the absence check from passing only because the
		// dialog had not been built yet.
		AppLauncher.await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
		assertNull(Screens.find("Dostępna jest nowa wersja aplikacji."));
	}
}
