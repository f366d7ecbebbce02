/*
 * Runs an OAuth2 login in a WebView dialog, then posts a short message about a weather warning to
 * a social service's activity stream. show2 opens the dialog. Without a valid token it loads the
 * login page; onPageStarted catches the redirect that carries a code, and TokenTask exchanges that
 * code for a token. With a valid token it goes straight to the editor, whose post button runs
 * PublishTask to refresh, sign and send the message. Dismissing the dialog sets the shared
 * dismissed flag and cancels both tasks, which check isCancelled between network steps. One
 * instance is kept until reset().
 */
package com.syviria.tp.nk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.AppConfig;
import com.syviria.tp.Dialogs;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.BackgroundTask;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.services.ConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URI;

import base.app.callbacks.ActivityCallbacks;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public final class NkIntegration {
	private static final String LOG_TAG = "NkIntegration";
	private static NkIntegration instance;
	/**
	 * Gates only the exception logging in PublishTask.
	 */
	private static boolean debug = false;
	private final String blankUrl = "about:blank";
	private static String clientId = "YOUR_NK_CLIENT_ID";
	protected static String clientSecret = "YOUR_NK_CLIENT_SECRET";
	/**
	 * The OAuth callback URI.
	 */
	protected static String redirectUri = "http://localhost";

	/**
	 * The OAuth scope.
	 */
	protected static String scope = "BASIC_PROFILE_ROLE,CREATE_SHOUTS_ROLE";
	/**
	 * Warning being shared, set by show2; showEditView reads it for the texts and length limit,
	 * and PublishTask reads it for the post title and tracking.
	 */
	private IconInfo warning;

	private FragmentActivity activity;
	private Dialog dialog;
	private WebView webView;
	private View webViewRightMargin;
	private TextView warningTitle;
	private TextView warningLead;
	private SimpleDraweeView warningImage;
	private ProgressBar progressBar;
	private ProgressBar editProgressBar;
	private View webView_container;
	private RelativeLayout editLayout;
	private EditText editText;
	private View editView;
	/**
	 * Set true by the dismiss listener and false by show2; the redirect handler starts the token
	 * exchange only while it is false.
	 */
	private boolean dismissed;
	private String authHtml;
	protected String accessCode = null;
	protected OAuthService oauthService = null;
	/**
	 * Together with expiresAt this decides isTokenValid.
	 */
	protected Token accessToken = null;
	/**
	 * Refresh token taken from the token response; refreshToken() calls the token endpoint only
	 * when it is non-null.
	 */
	private String refreshToken;
	/**
	 * Absolute expiry in epoch milliseconds; it stays 0 when the token response had no raw body,
	 * and then isTokenValid reports false.
	 */
	private long expiresAt;
	private TokenTask tokenTask;
	private PublishTask publishTask;
	/**
	 * Snapshot of the edit box taken in publish() on the UI thread, read later by PublishTask on
	 * its worker thread.
	 */
	private String postMessage;

	private NkIntegration(FragmentActivity activity) {
		this.activity = activity;
		setupDialog();
	}

	/**
	 * Replaces any earlier dialog with a translucent, title-less one. Its dismissal marks the flow
	 * dismissed, stops page loading, cancels pending tasks and hides the keyboard. The activity
	 * must implement ActivityCallbacks, or the cast throws ClassCastException.
	 */
	private void setupDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
				if (webView != null) {
					webView.stopLoading();
				}
				if (tokenTask != null) {
					// Both tasks check isCancelled between steps, so cancelling here stops them at
					// their next check.
					tokenTask.cancel(false);
				}
				if (publishTask != null) {
					publishTask.cancel(false);
				}
				((ActivityCallbacks) activity).hideKeyboard(editText);
			}
		});
		ensureWebView();
	}

	/**
	 * Inflates the login layout once and reuses it, then sets it as the dialog content;
	 * runOnUiThread runs the work at once when already on the UI thread.
	 */
	private void ensureWebView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView_container == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(activity); 
					View layout = layoutInflater.inflate(R.layout.nk_integration, null);
					webView_container = layout;
					Button cb = (Button) layout.findViewById(R.id.button_cross_close);
					webView = (WebView) layout.findViewById(R.id.nk_webView);
					webViewRightMargin = (View) layout.findViewById(R.id.nk_webViewRigthMargin);
					progressBar = (ProgressBar) layout.findViewById(R.id.nk_progressBar);
					progressBar.getIndeterminateDrawable().setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Blanking the page before dismissing means a reopened dialog does not
							// show the old login page.
							clearWebView();
							dialog.dismiss();
						}
					});
				}
				dialog.setContentView(webView_container);
			}
		});
	}

	/**
	 * Swaps the dialog content to the message editor, inflating it on first use. Every call resets
	 * it: form visible, spinner hidden, text cleared. TokenTask calls it from a worker thread, so
	 * the work is posted to the UI thread.
	 */
	private void showEditView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (editView == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(activity); 
					View layout = layoutInflater.inflate(R.layout.nk_edit_text, null);
					editView = layout;
					Button cb = (Button) layout.findViewById(R.id.button_cross_close);
					editText = (EditText) layout.findViewById(R.id.nk_editText);
					editProgressBar = (ProgressBar) layout.findViewById(R.id.nk_progressBar);
					editProgressBar.getIndeterminateDrawable().setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
					warningImage = (SimpleDraweeView) layout.findViewById(R.id.nk_imageView);
					warningTitle = (TextView) layout.findViewById(R.id.nk_textView_title);
					warningLead = (TextView) layout.findViewById(R.id.nk_textView_lead);
					editLayout = (RelativeLayout) layout.findViewById(R.id.nk_edit_text_relative_layout);
					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					Button postButton = (Button) layout.findViewById(R.id.nk_bar_button_post);
					postButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ActivityCallbacks) activity).hideKeyboard(editText);
							// The keyboard is hidden first; then publish() snapshots the text and
							// starts PublishTask.
							publish();
						}
					});
				}
				dialog.setContentView(editView);
				editLayout.setVisibility(View.VISIBLE);
				editProgressBar.setVisibility(View.GONE);
				if (warning != null) {
					warningTitle.setText(warning.url);
					warningLead.setText(warning.title);
					warningImage.setImageURI(Uri.parse(warning.fileName));
					// Caps the typed message so resourcePath plus the message fits the
					// 500-character post title. For example, a 40-character resourcePath gives 500
					// - 40 - 5 = 455 characters.
					int maxLength=500-warning.resourcePath.length()-5;
					InputFilter[] FilterArray=new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					editText.setFilters(FilterArray);
				}
				// Cleared after the filter is set, so each opening starts empty even when the view
				// is reused.
				editText.setText("");
			} 
		});
	}

	/**
	 * Drops the singleton so the next getInstance builds a fresh dialog for the activity it is
	 * given.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * The activity argument is used only when no instance exists yet; later calls return the one
	 * bound to the first activity.
	 */
	public static NkIntegration getInstance(FragmentActivity activity) {
		if (instance == null) {
			instance = new NkIntegration(activity);
		}
		return instance;
	}

	/**
	 * Loads about:blank, which both redirect handlers skip, and hides the margin view until a real
	 * page finishes.
	 */
	private void clearWebView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(blankUrl);
				webViewRightMargin.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stores the warning and shows the dialog with the web view and spinner visible. It clears the
	 * dismissed flag, then starts login or opens the editor depending on isTokenValid.
	 */
	public void show2(IconInfo warning) {
		this.warning = warning;
		dialog.show();
		webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		dismissed = false;
		if (!isTokenValid()) {
			clearWebView();
			loadAuthPage();
		} else {
			showEditView();
		}
	}

	/**
	 * Authorization-code request URL built from the static client id, redirect URI and
	 * comma-separated scope, then passed through AppConfig.serverUrl.
	 */
	private static String buildAuthUrl() {
		return AppConfig.serverUrl("https://nk.pl/oauth2/login?client_id="+ clientId +"&response_type=code"
			+"&redirect_uri="+ redirectUri
			+"&scope="+ scope);
	}

	/**
	 * Installs a WebViewClient that watches each page for the OAuth redirect, then loads the login
	 * URL.
	 */
	private void loadAuthPage() {
		ensureWebView();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Local loads (data URLs and the about:blank from clearWebView) are skipped.
				// getQueryParameter throws UnsupportedOperationException on opaque URIs such as
				// mailto:, so such pages count as having no parameter.
				if (!url.startsWith("data") && !url.startsWith("about:blank")) {
					Uri uri = Uri.parse(url);
					String code = null;
					String error = null;
					try {
						code = uri.getQueryParameter("code");
					} catch (UnsupportedOperationException e) {}

					// A code parameter means the redirect arrived. Loading stops, the code is
					// stored for TokenTask, and the exchange starts only if the user has not
					// closed the dialog meanwhile.
					if (code != null) {
						accessCode = code;
						webView.stopLoading();
						clearWebView();
						progressBar.setVisibility(View.VISIBLE);
						if (!dismissed) {
							startTokenTask();
						}
					} else {
						try {
							error = uri.getQueryParameter("error");
						} catch (UnsupportedOperationException e) {}
						// access_denied means the user refused, so the dialog closes; any other
						// page, including other errors, stays visible.
						if (error != null && error.equalsIgnoreCase("access_denied")) {
							dialog.dismiss();
						} else {
							webView.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only an ordinary page with no code and no error ends the loading state. On a
				// redirect the spinner stays on through the token exchange.
				if (!url.startsWith("data") && !url.startsWith("about:blank")) {
					Uri uri = Uri.parse(url);
					String code = null;
					String error = null;
					try {
						code = uri.getQueryParameter("code");
					} catch (UnsupportedOperationException e) {}
					if (code == null) {
						try {
							error = uri.getQueryParameter("error");
						} catch (UnsupportedOperationException e) {}
						if (error == null) {
							progressBar.setVisibility(View.INVISIBLE);
							webViewRightMargin.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		webView.loadUrl(buildAuthUrl());
	}

	/**
	 * Built lazily once with NkApi as the Scribe provider, then reused for the token exchange,
	 * post signing and refresh signing.
	 */
	private OAuthService getOAuthService() {
		if (oauthService == null) {
			ServiceBuilder serviceBuilder = new ServiceBuilder()
			.provider(NkApi.class)
			.apiKey(clientId)
			.apiSecret(clientSecret)
			.callback(redirectUri);
			serviceBuilder = serviceBuilder.scope(scope);
			oauthService = serviceBuilder.build();
		}
		return oauthService;
	}

	/**
	 * A new task for each exchange; the field lets the dismiss listener cancel it.
	 */
	private void startTokenTask() {
		tokenTask = new TokenTask();
		tokenTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Called from PublishTask's worker thread, so the dismiss and the toast are posted to the UI
	 * thread.
	 */
	private void showSuccessToast() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				Toast t = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.nkPostToSledzikOk), Toast.LENGTH_LONG);
				t.show();
			}
		});
	}

	/**
	 * Used for failures of both the token exchange and the post. It closes the flow dialog on the
	 * UI thread, then shows a cancelable alert.
	 */
	private void showErrorDialog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				AlertDialog a = Dialogs.createDialogBuilder(activity).create();
				a.setTitle(activity.getString(R.string.error_title));
				a.setCanceledOnTouchOutside(true);
				a.setMessage(activity.getString(R.string.nkPostToSledzikError));
				a.show();
			}
		});
	}

	/**
	 * Exchanges accessCode for a token on a worker thread. From the raw JSON it keeps
	 * refresh_token and turns expires_in seconds into an absolute expiry; for example, "3600"
	 * gives now + 3,600,000 ms. Any exception, including a response without either key, shows the
	 * error dialog.
	 */
	private class TokenTask extends BackgroundTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			OAuthService service = getOAuthService();
			Verifier verifier = new Verifier(accessCode);
			try {
				if (!isCancelled()) {
					accessToken = service.getAccessToken(null, verifier);
					String rawJson = accessToken.getRawResponse();
					if (rawJson != null && rawJson.length() > 0) {
						JSONObject jobj = new JSONObject(rawJson);
						refreshToken = jobj.getString("refresh_token");
						int expiresIn = Integer.valueOf(jobj.getString("expires_in"));
						expiresAt = System.currentTimeMillis() + expiresIn*1000;
					} 
					// Rechecked after the network call so a dialog closed during the exchange does
					// not get the editor.
					if (!isCancelled()) {
						showEditView();
					}
				}
			} catch (Exception ex) {
				showErrorDialog();
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Must run on the UI thread, since it reads editText.
	 */
	private void publish() {
		postMessage = editText.getText().toString();
		publishTask = new PublishTask();
		publishTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Hides the form behind the spinner, then posts the message on a worker thread.
	 */
	private class PublishTask extends BackgroundTask<Void, Void, Void> {		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			editLayout.setVisibility(View.GONE);
			editProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!isCancelled()) {
					// Refreshes first so the signature below uses a live token; refreshToken does
					// nothing unless the stored expiry has passed.
					refreshToken();
					if (!isCancelled()) {
						OAuthService service = getOAuthService();
						OAuthRequest request = new OAuthRequest(Verb.POST, AppConfig.serverUrl("https://opensocial.nk-net.pl/v09/social/rest/activities/@me/@all/app.sledzik"));
						// The title is resourcePath alone or resourcePath + " - " + message. Past
						// 500 characters it is cut to the first 499: a 520-character title becomes
						// 499, while one of exactly 500 is kept.
						String title = warning.resourcePath;
						if (postMessage != null && postMessage.length()>0) {
							title = title + " - " + postMessage;
						}
						if (title.length()>500) {
							title = title.substring(0,499);
						}						
						// JSONObject.quote escapes quotes and backslashes so the message cannot
						// break the JSON body.
						String jsonMessage = "{\"title\":"+ JSONObject.quote(title) + "}";
						// oauth_body_hash: hash of the payload, Base64-encoded
						byte[] messageHash;
						try {
							messageHash = org.apache.commons.codec.digest.DigestUtils.sha1(jsonMessage);
							// The hash goes in as an OAuth parameter before signRequest, so the
							// signature covers it.
							request.addOAuthParameter("oauth_body_hash", new String(org.apache.commons.codec.binary.Base64.encodeBase64(messageHash)));
						} catch (Throwable e) {
							showErrorDialog();
							e.printStackTrace();
							return null;
						}
						request.addPayload(jsonMessage);
						request.addHeader("Content-Type", "application/json");
						service.signRequest(accessToken, request);
						if (!isCancelled()) {
							Response response = request.send();
							// Only HTTP 200 counts as success: two tracking events are dispatched
							// before the toast. Any other code shows the error dialog.
							if (response.getCode() == 200) {
								PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Sieci społecznościowe", "Nasza klasa", "Opublikowano wiadomość", 1L));
								PogodaProcess.statisticsManager.dispatch(TrackingEvent.socialEvent("Nasza klasa", "Opublikowano wiadomość", warning.url));
								showSuccessToast();
							} else {
								showErrorDialog();
							}
						}
					}
				}
			} catch (Exception ex) {
				showErrorDialog();
				if (debug) {
					Log.d(LOG_TAG, "Exception: ", ex);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * True only for a token with a known expiry that is still in the future.
	 */
	private boolean isTokenValid() {
		return accessToken != null && (expiresAt != 0l) && expiresAt > System.currentTimeMillis();
	}

	/**
	 * Posts a refresh grant to the token endpoint, signed with the current token, when the stored
	 * expiry has passed and a refresh token exists. A parseable reply replaces the token and the
	 * expiry. A null response, or a body lacking access_token or expires_in, leaves the old values
	 * in place.
	 */
	private void refreshToken() {
		if (expiresAt!=0l && expiresAt <= System.currentTimeMillis()) {
			if (refreshToken != null) {
				OAuthRequest refreshRequest = new OAuthRequest(Verb.POST, AppConfig.serverUrl("https://nk.pl/oauth2/token"));
				refreshRequest.addBodyParameter("client_id", clientId);
				refreshRequest.addBodyParameter("client_secret", clientSecret);
				refreshRequest.addBodyParameter("grant_type", "refresh_token");
				refreshRequest.addBodyParameter("scope", scope);
				refreshRequest.addBodyParameter("refresh_token", refreshToken);
				getOAuthService().signRequest(accessToken, refreshRequest);
				Response refreshResponse = refreshRequest.send();
				if (refreshResponse != null) {
					String rawJson = refreshResponse.getBody();
					try {
						JSONObject jobj = new JSONObject(rawJson);
						String token = jobj.getString("access_token");
						accessToken = new Token(token, "", rawJson);
						expiresAt = Integer.valueOf(jobj.getString("expires_in"))*1000 + System.currentTimeMillis();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Downloads the login page in 1000-byte chunks until read returns -1 and decodes it with the
	 * platform default charset into authHtml. It swaps the popup stylesheet link for a bundled raw
	 * resource, then calls loadAuthPage on the UI thread. Errors are only printed.
	 */
	private class PageLoadTask extends BackgroundTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ConnectionService lowConnection = new ConnectionService(new URI(buildAuthUrl()));
				InputStream inputStream = lowConnection.openStream(); 

				DataInputStream di= new DataInputStream(inputStream );
				int bytesRead = 0;
				int read = 1000;
				byte[] inData = new byte[read];
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream doos = new DataOutputStream(byteArrayOutputStream);
				do
				{
					bytesRead = di.read(inData);
					if(bytesRead != -1)
						doos.write(inData, 0, bytesRead);
				}while(bytesRead != -1);

				byte[] out1 = byteArrayOutputStream.toByteArray();
				authHtml = new String(out1);
				authHtml = authHtml.replace("href=\"https://nk.pl/style/popup:002c\">", "href=\"file:///android_res/raw/popup_002c.css\">");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadAuthPage();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Removes the WebView's session cookies, then syncs the store through CookieSyncManager, which
	 * is created first because sync needs an instance.
	 */
	private void clearCookies() {
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(webView.getContext());
		CookieManager.getInstance().removeSessionCookie();
		cookieSyncMngr.sync();
	}
}
