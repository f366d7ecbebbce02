/*
 * Checks when WarningNotifier posts a warning notification and which count its tap intent carries.
 * notificationsAfterWarnings runs a refresh, waits for the warnings callback and for the services
 * to stop, then returns how many notifications are posted. Provinces are enabled first, because
 * notifications follow only the enabled ones.
 */
package com.syviria.tp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.services.ProvinceSettings.Province;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarningNotifierTest extends DataTestBase {

	private static int notificationsAfterWarnings(Runnable refresh) {
		Finish warnings = new Finish();
		PogodaProcess.dataManager.addNewsCallback(warnings);
		refresh.run();
		// The wait also covers services stopping, so a notification posted after the warnings load
		// has already been counted.
		Host.await("warnings and what follows", () -> warnings.success != null && Host.servicesStopped());
		assertTrue(warnings.success);
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size();
	}

	@Test
	public void noNotificationWithoutPro() {
		// becomePro is not called, so warnings loaded through refreshWarnings with a null callback
		// post nothing even with a province enabled.
		enableProvinces(Province.MALOPOLSKIE);
		// as the warnings screen asks for them
		assertEquals(0, notificationsAfterWarnings(() -> PogodaProcess.dataManager.refreshWarnings(null)));
	}

	@Test
	public void noNotificationWhenTheEnabledProvincesHaveNoWarnings() {
		// Under PRO, with only provinces the server has no warnings for, refreshAll posts nothing.
		enableProvinces(Province.DOLNOSLOSKIE, Province.LODZKIE);
		becomePro();
		assertEquals(0, notificationsAfterWarnings(() -> PogodaProcess.dataManager.refreshAll()));
	}

	/** A new warning count while the earlier notification was never tapped: tapping opens the app with the new count. */
	@Test
	public void aLaterNotificationOpensWithItsOwnCount() {
		becomePro();
		Context app = RuntimeEnvironment.getApplication();
		WarningNotifier.showWarningNotification(app, 2);
		// After two calls and no tap, the notification read at index 0 carries 5, the later count,
		// in its intent.
		WarningNotifier.showWarningNotification(app, 5);
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(5, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("WARNINGS_COUNT", 0));
	}
}
