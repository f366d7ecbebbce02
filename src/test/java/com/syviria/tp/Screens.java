package com.syviria.tp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** Finds the app's alert dialogs by their title or message. */
final class Screens {

	private Screens() {
	}

	/** The last shown alert dialog whose title or message contains text, or null. */
	static AlertDialog find(String text) {
		AlertDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				if ((title != null && title.toString().contains(text)) || (message != null && message.toString().contains(text))) {
					found = (AlertDialog) dialog;
				}
			}
		}
		return found;
	}

	/** As find, failing when there is none. */
	static AlertDialog dialogWith(String text) {
		AlertDialog found = find(text);
		if (found == null) {
			throw new AssertionError("no dialog with " + text);
		}
		return found;
	}
}
