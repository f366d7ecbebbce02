/*
 * Runs the app from its launcher intent against a freshly started server and records two stages of
 * its start. First comes the first screen, either the regulations or whatever follows them. Second
 * comes the screen reached after accepting and a fixed number of extra rounds. show prints the
 * visible texts and the start of the last loaded web page of the view tree, and saves a PNG of the
 * window with any showing dialog drawn centred over a darkened activity.
 */
package com.syviria.tp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syviria.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README "Start"): runs the app as its host does, with the stand-in servers,
 * and shows each screen of its start as text and as a PNG in target/: first the regulations, then,
 * once a user has accepted them, the screen the start chain ends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		// Set before the activity is created, so anything reading this property during start sees
		// the server's URL.
		System.setProperty(AppConfig.SERVER_PROPERTY, server.baseUrl());
		try {
			// The launcher intent names the activity class, so the run starts whichever activity
			// the manifest declares for launch.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = AppLauncher.start(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).get();
			AppLauncher.answerPermissions(activity, true);
			// Either the regulations layout is absent, meaning the start moved past it, or its
			// accept button exists; both mean the first screen is ready.
			AppLauncher.await("first screen", () -> activity.findViewById(R.id.Phone_Regulations_FrameLayout) == null
					|| activity.findViewById(R.id.ViewRegulationsHeader_Accept_Button) != null);
			show(activity, "start-1");
			AppLauncher.acceptRegulations(activity);
			AppLauncher.await("main layout", () -> activity.findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout) != null);
			// A one-element array lets the lambda count its own calls; the condition first holds
			// on its 26th evaluation.
			int[] rounds = {0};
			AppLauncher.await("background work", () -> ++rounds[0] > 25);
			show(activity, "start-2");
		} finally {
			// Stopped in finally, so a failed step does not leave the server running.
			server.stop();
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + name + " ===");
		print(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("--- okno dialogowe ---");
			print(window);
			// A translucent black fill over the whole bitmap darkens the activity before the
			// dialog is drawn.
			canvas.drawColor(0x99000000);
			// Centres the dialog: a 1080-wide root with a 900-wide dialog shifts it right by (1080
			// - 900) / 2 = 90.
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// Written under target/ relative to the working directory, replacing a file of the same
		// name.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden branch prints
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// A TextView with empty text prints nothing, since it matches no later branch.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			// Markup is stripped and whitespace runs become single spaces before the cut to 300
			// characters plus an ellipsis.
			String page = Html.fromHtml(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).toString()
					.replaceAll("\\s+", " ").trim();
			System.out.println(page.length() > 300 ? page.substring(0, 300) + "..." : page);
		} else if (view instanceof ViewGroup) {
			// Children print depth first in their layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
