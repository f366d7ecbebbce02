/*
 * Fetches the update description in the background and, on the UI thread, hands it to the hosting
 * activity and may show an update dialog. doInBackground downloads and parses the XML through
 * UpdateParser, and any failure yields null. onPostExecute then records the time, shows the normal
 * or forced dialog with the listeners set earlier, and tells the callback whether a dialog
 * appeared. The setters must be called before execute, because the listeners and callback are read
 * only when the result arrives.
 */
package com.syviria.tp.update;

import android.app.Activity;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;

import base.app.callbacks.ActivityCallbacks;
import com.syviria.tp.update.UpdateCallback;

import com.syviria.tp.AppConfig;
import com.syviria.tp.R;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoadUpdateAsyncTask extends AsyncTask<Void, Integer, PriceInfo> {

	private static final String TAG = LoadUpdateAsyncTask.class.getSimpleName();
	private static final boolean DEBUG = false;

	private UpdateCallback updateCallback;
	private boolean enabled = false;
	/**
	 * Must implement ActivityCallbacks, because applyUpdateInfo casts it whenever a result
	 * arrives.
	 */
	private Activity activity = null;
	private OnClickListener positiveListener = null;
	private OnClickListener negativeListener = null;
	private OnClickListener forceListener = null;

	public LoadUpdateAsyncTask(Activity activity, boolean enabled) {
		super();
		this.activity = activity;
		this.enabled = enabled;
	}

	public void setUpdateCallback(UpdateCallback updateCallback) {
		this.updateCallback = updateCallback;
	}

	public void setPositiveListener(OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setNegativeListener(OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setForceListener(OnClickListener forceListener) {
		this.forceListener = forceListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Downloads update info in the background.
	 *
	 */
	@Override
	protected PriceInfo doInBackground(Void... args) {
		return fetchUpdateInfo(args);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		handleProgress(values);
	}

	@Override
	protected void onPostExecute(PriceInfo info) {
		applyUpdateInfo(info);
	}

	/**
	 * Uses a 5000 ms connect timeout and a 5500 ms read timeout, and the feature flag picks which
	 * of the two update documents is requested. Any network or parse exception is swallowed and
	 * gives null, and the finally block shuts the connection manager down whether or not the
	 * request succeeded.
	 */
	protected PriceInfo fetchUpdateInfo(Void... args) {
		PriceInfo result = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet();

			HttpParams params = client.getParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 5500;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			get.setParams(params);

			String priceUrl = AppConfig.FeatureFlags.plusBuild ? UpdateParser.PLUS_URL : UpdateParser.GOOGLE_PLAY_URL;
			get.setURI(new URI(AppConfig.serverUrl(priceUrl)));

			HttpResponse response = client.execute(get);

			UpdateParser parser = new UpdateParser();
			InputStream content = response.getEntity().getContent();
			try {
				result = parser.parse(content);
			} finally {
				content.close();
			}
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	protected void handleProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	protected void applyUpdateInfo(PriceInfo result) {
		boolean showed = false;
		if (result != null) {
			// Recorded whenever a result was parsed, even if no dialog follows;
			// shouldShowUpdateDialog measures its one-day interval from this time.
			UpdateDialogs.saveLastShownTime(System.currentTimeMillis());
			ActivityCallbacks callbacks = (ActivityCallbacks) activity;
			callbacks.setAdvertData(result);
			// A dialog needs the document active, the task enabled and a version above 325; then a
			// forceUpdateVersion of 325 or more picks the forced variant. Example: version 330
			// with forceupdateversion 325 forces the update, while 330 with 300 shows the normal
			// dialog.
			if (result.active && enabled && result.version > 325) {
				if (result.forceUpdateVersion >= 325) {
					// force update dialog with a close-app button
					result.button2Text = activity.getString(R.string.closeApp);
					UpdateDialogs.showUpdateDialog(activity, result, positiveListener, forceListener);
					showed = true;
				} else {
					// normal update dialog
					UpdateDialogs.showUpdateDialog(activity, result, positiveListener, negativeListener);
					showed = true;
				}
			}
		}
		// Receives false for a null result or when the conditions above were not met.
		if (updateCallback != null) {
			updateCallback.onResult(showed);
		}
		super.onPostExecute(result);
	}
}
