package com.syviria.tp.payments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.payments.billing.util.BillingHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * For tests: the host's SIM, the operator's reply SMS, and the two ways a test makes the user PRO
 * by its own call on a stand-in, each followed by the app's own status check. The configuration
 * must carry the Polish MCC (qualifiers "mcc260"), as a phone with a Polish SIM has it.
 */
public final class StandInPro {

	private StandInPro() {
	}

	/** The host's SIM: operator code (e.g. "26001" for Plus) and subscriber id (IMSI). */
	public static void sim(String operator, String imsi) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator(operator);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** PaymentManager as the app has it: created by PogodaProcess, init() as MainActivity calls it. */
	public static PaymentManager payments() {
		if (!PogodaProcess.paymentManager.initialized) {
			PogodaProcess.paymentManager.init();
		}
		return PogodaProcess.paymentManager;
	}

	/** The app's status check as it runs at start (CheckSubscriptionsTask), to its end. */
	public static PaymentManager.ProState check() {
		final CheckSubscriptionsTask task = new CheckSubscriptionsTask(true, false);
		task.execute();
		Host.await("status check", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		return PogodaProcess.paymentManager.getProState();
	}

	/** Google Play: the stand-in records a purchase of the app's own SKU; then the app's check. */
	public static PaymentManager.ProState buyOnGooglePlay() throws Exception {
		recordPurchase();
		payments();
		return check();
	}

	/** The billing stand-in records a purchase of the app's own SKU; nothing asks the app yet. */
	public static void recordPurchase() {
		try {
			Field sku = GooglePaymentImplementation.class.getDeclaredField("PRO_SKU");
			sku.setAccessible(true);
			BillingHelper.recordPurchase((String) sku.get(null));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Operator: the status server answers active for the SIM's IMSI; then the app's check. */
	public static PaymentManager.ProState buyAtOperator(StandInServer server) {
		server.setOperatorStatus(payments().getBillingHelper().getImsi(), "active");
		return check();
	}

	/** The status server stops answering: the app's server setting still points at its port. */
	public static void unreachable(StandInServer server) {
		String base = server.baseUrl();
		server.stop();
		System.setProperty(StandInServer.PROPERTY, base);
	}

	/** An incoming SMS as the host delivers it: SMS_RECEIVED with one GSM SMS-DELIVER pdu. */
	public static void receiveSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		boolean international = from.startsWith("+");
		String digits = international ? from.substring(1) : from;
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0); // protocol id
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
	}
}
