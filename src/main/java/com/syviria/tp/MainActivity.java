/*
 * Runs the app's main screen: it gates startup on three runtime permissions, shows the regulations
 * and splash screens, then builds the phone layout and routes every navigation request to one
 * content fragment at a time. onResume calls requestAllPermissions, which calls initialize once
 * all three are granted; the splash then runs an update check, a subscription check through
 * finishStartup, and finally setupMainLayout. Each show* method first clears the screens with
 * resetToWeather and then pushes one fragment, so fragmentStack and the fragment manager's back
 * stack grow and shrink together. weatherFragment sits in the layout and is shown or hidden
 * instead of pushed, tracked by weatherShown. Banner ads, purchase results and widget or
 * notification intents all feed into the same navigation and dialog methods.
 */
package com.syviria.tp;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;
import app.data.listeners.LocationRemovedListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syviria.framework.tracking.StatisticsManager;
import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.Fragments.MenuFragment;
import com.syviria.tp.Fragments.PhoneNewsFragment;
import com.syviria.tp.Fragments.PhoneSettingsFragment;
import com.syviria.tp.Fragments.PhoneWeatherFragment;
import com.syviria.tp.Fragments.RegulationsFragment;
import com.syviria.tp.database.WeatherDbHelper;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.nk.NkIntegration;
import com.syviria.tp.models.Advert;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.parsers.AdvertParser;
import com.syviria.tp.payments.AcquisitionListener;
import com.syviria.tp.payments.CheckResultListener;
import com.syviria.tp.payments.CheckSubscriptionsTask;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.PaymentReminder;
import com.syviria.tp.payments.PaymentResultListener;
import com.syviria.tp.payments.PlusMtPayment;
import com.syviria.tp.payments.SubscriptionDialog;
import com.syviria.tp.payments.billing.BillingError;
import com.syviria.tp.refresh.RefreshScheduler;
import com.syviria.tp.services.HttpClientProvider;
import com.syviria.tp.services.WarningNotifier;
import com.syviria.tp.update.LoadUpdateAsyncTask;
import com.syviria.tp.update.PriceInfo;
import com.syviria.tp.update.UpdateCallback;
import com.syviria.tp.device.AppPackageUtils;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.device.StepStore;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetIntentReceiver;
import com.syviria.tp.widget.WidgetPreferences;

import java.util.Stack;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements ActivityCallbacks {
	private static final String TAG = "MainActivity";
	private static final boolean DEBUG_MODE = false;
	private static final String SMS_TYPE_PURCHASE = "PURCHASE";
	private static final String SMS_TYPE_RESIGN = "RESIGN";
	private static final String SMS_TYPE_NONE = "NONE";
	/**
	 * Delay before onNewIntent acts on an action, so the fragment transactions committed just
	 * before it have run.
	 */
	private static final int INTENT_HANDLE_DELAY_MS = 300;

	/**
	 * Actions that widgets and warning notifications put on their intents; onNewIntent dispatches
	 * on these exact strings.
	 */
	public static final String ACTION_START_FROM_WARNING_NOTIFICATIONS = "android.intent.action.START_ACTIVITY_FROM_WARNING_NOTIFICATIONS";
	public static final String ACTION_WIDGET_GO_TO_WEATHER_FOR_NOW = "android.intent.action.START_ACTIVITY_FROM_WIDGET_GO_TO_WEATHER_FOR_NOW";
	public static final String ACTION_WIDGET_GO_TO_WEATHER_FOR_HOURS = "android.intent.action.START_ACTIVITY_FROM_WIDGET_GO_TO_WEATHER_FOR_HOURS";
	public static final String ACTION_WIDGET_NO_PREMIUM = "android.intent.action.START_ACTIVITY_FROM_WIDGET_NO_PREMIUM";
	public static final String ACTION_WIDGET_CONFIG_NO_DATA = "android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_NO_DATA";
	public static final String ACTION_WIDGET_CONFIG_NO_PREMIUM = "android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_NO_PREMIUM";
	public static final String ACTION_WIDGET_CONFIG_PREMIUM_UNKNOWN_STATE = "android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_PREMIUM_UNKNOWN_STATE";

	public static int launchCount = 0;
	/**
	 * Keeps the permission-denied dialog to a single showing, even when several requests are
	 * refused one after another.
	 */
	private boolean permissionDialogShown = false;
	/**
	 * Set to true by loadPaymentsThenStart; retryListener reads it so that a retry does not start
	 * a second subscription check while this is set.
	 */
	private volatile boolean dataLoading = false;
	/**
	 * Lets onResume start the permission round only while false. initialize sets it back to false,
	 * so the next onResume runs requestAllPermissions again, and the close button also clears it
	 * before exiting.
	 */
	private boolean resumed = false;
	/**
	 * One slot each for location, phone state and storage, in that order, matching request codes 1
	 * to 3. null means no answer yet and true means granted; no shown code writes false, so a
	 * refused permission keeps its slot null.
	 */
	private Boolean[] permissionGranted = new Boolean[]{null, null, null};
	/**
	 * Limits the setup block in initialize to its first run, even though initialize is called
	 * again on every resume that finds all permissions granted.
	 */
	private boolean initialized = false;
	private StatisticsManager pendingEvent = null;

	/**
	 * Holds the content fragments in the order they were added; every push here goes with an
	 * addToBackStack, and every pop with a popBackStack or a back press, so its size follows the
	 * back stack.
	 */
	private Stack<Fragment> fragmentStack;
	private FrameLayout fragmentContainer;

	/**
	 * Comes from the phone_main layout rather than from a transaction; it is never put on
	 * fragmentStack and is only shown or hidden.
	 */
	private PhoneWeatherFragment weatherFragment;
	private MenuFragment menuFragment;

	private AdView adView;
	private ImageView advertImage;

	private Typeface boldTypeface;
	private Typeface bookTypeface;
	private Typeface extraBoldTypeface;
	private Typeface extraLightTypeface;
	private Typeface lightTypeface;
	private Typeface mediumTypeface;
	private Typeface semiBoldTypeface;

	private Dialogs dialogs;
	private ProgressBar splashProgressBar = null;
	private ViewFlipper splashFlipper;

	/**
	 * Read by advertOpenListener to pick the link it opens; filled through setAdvertData.
	 */
	private PriceInfo advertData = null;

	/**
	 * true while weatherFragment is hidden, which setupMainLayout sets after hiding it;
	 * showWeather sets it to false right after showing the fragment.
	 */
	private boolean weatherShown;

	/**
	 * Sets no layout; the first content view comes from initialize or showStartScreen, once
	 * onResume has found all permissions granted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called from requestAllPermissions and handlePermissionGrant whenever all three permissions
	 * are granted. The guarded block runs on the first call only, while the pinging, ad scheduling
	 * and listener registration below it run on every call.
	 */
	private void initialize() {
		resumed = false;
		if (!initialized) {
			initialized = true;
			// paymentManager lives in PogodaProcess, so it may already be set up by an earlier
			// activity in the same process; init runs only when it is not.
			if (!PogodaProcess.paymentManager.initialized) {
				PogodaProcess.paymentManager.init();
			}
			dialogs = new Dialogs(this);
			fragmentStack = new Stack<Fragment>();
			// When isAppInstalled returns true, only the splash layout and dialog 13, the
			// uninstall dialog, appear here, and the start screen is not reached from this call.
			if (AppPackageUtils.isAppInstalled(this)) {
				setContentView(R.layout.splash_screen);
				dispatchDialog(13, null);
			} else {
				showStartScreen();
			}

			getWindow().setFormat(1);
		}

		HttpClientProvider.pingUntilSuccess();

		// The scheduler only starts once AdvertParser has a listener, which setupMainLayout sets,
		// so on the first pass before the main layout exists this step does nothing. A PRO user
		// gets the ad views hidden instead.
		if (!AdvertParser.getInstance().hasNoListener()) {
			if (!PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
				RefreshScheduler.getInstance().start();
			} else {
				hideAdsIfPro();
			}
		}

		// Matched by removeProStateListener in onDestroy.
		PogodaProcess.paymentManager.addProStateListener(purchaseListener);

		// Blocks the calling thread in 100 ms sleeps until the Application object is available; an
		// interrupt is swallowed and the loop keeps polling.
		while (getApplication() == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Each request method either marks its slot granted or opens the system prompt with its own
	 * code. When all three were already granted, initialize runs at once; otherwise initialize
	 * waits for onRequestPermissionsResult.
	 */
	private void requestAllPermissions() {
		requestLocationPermission();
		requestPhoneStatePermission();
		requestStoragePermission();

		if (arePermissionsChecked() && areAllPermissionsGranted()) {
			initialize();
		}
	}

	private void requestLocationPermission() {
		boolean locationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!locationPermission) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		} else {
			permissionGranted[0] = true;
		}
	}

	private void requestPhoneStatePermission() {
		boolean phoneStatePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		if (!phoneStatePermission) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
		} else {
			permissionGranted[1] = true;
		}
	}

	private void requestStoragePermission() {
		boolean storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!storagePermission) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		} else {
			permissionGranted[2] = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Request code minus one gives the slot, for example code 2 for phone state updates
		// permissionGranted[1]. Each request carries a single permission, so only the first entry
		// and the first result are read.
		if ((requestCode == 1 || requestCode == 2 || requestCode == 3) && permissions.length > 0) {
			handlePermissionGrant(grantResults, requestCode - 1, permissions[0]);
		}
	}

	/**
	 * On a grant with all slots answered, setup continues; with some slot still null,
	 * requestAllPermissions asks again for whatever is missing. A refusal or an empty result goes
	 * straight to the denied dialog and leaves the slot null.
	 */
	private void handlePermissionGrant(int[] grantResults, int index, String permission) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionGranted[index] = true;
			if (arePermissionsChecked()) {
				if (areAllPermissionsGranted()) {
					initialize();
				} else {
					showPermissionDeniedDialog();
				}
			} else {
				requestAllPermissions();
			}
		} else {
			showPermissionDeniedDialog();
		}
	}

	/**
	 * The dialog cannot be cancelled, and its only button ends the whole process with
	 * System.exit(0), so the app does not run without the permissions.
	 */
	private void showPermissionDeniedDialog() {
		if (!permissionDialogShown) {
			permissionDialogShown = true;
			createDialogBuilder().setTitle("Brak uprawnień")
					.setMessage("Niestety nie nadałeś wszyskich potrzebnych uprawnień.\nPrzejdź do ustawień aby je nadać w celu prawidłowego działania aplikacji")
					.setPositiveButton("Zamknij", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resumed = false;
							System.exit(0);
						}
					}).setCancelable(false).show();
		}
	}

	/**
	 * Uses the Holo light dialog theme on API 11 and above, and the default theme below that.
	 */
	public AlertDialog.Builder createDialogBuilder() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT) : new AlertDialog.Builder(this);
	}

	private boolean areAllPermissionsGranted() {
		return permissionGranted[0] && permissionGranted[1] && permissionGranted[2];
	}

	private boolean arePermissionsChecked() {
		return permissionGranted[0] != null && permissionGranted[1] != null && permissionGranted[2] != null;
	}

	/**
	 * Until the regulations are accepted, the regulations fragment is shown; after that, startup
	 * goes straight to the splash screen.
	 */
	@Override
	public void showStartScreen() {
		if (!RegulationsFragment.hasAcceptedRegulations()) {
			showRegulationsScreen();
		} else {
			setupSplashScreen();
		}
	}

	/**
	 * The regulations fragment is added to both stacks so that finishRegulations can pop it.
	 * Appending the current time in milliseconds to the tag gives each added fragment a distinct
	 * tag; the same pattern is used in every show* method.
	 */
	protected void showRegulationsScreen() {
		setContentView(R.layout.phone_regulations_container);

		final RegulationsFragment screen = new RegulationsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.Phone_Regulations_FrameLayout, screen,
				screen.getClass().getName() + String.valueOf(System.currentTimeMillis()));
		transaction.addToBackStack(screen.getClass().getName());
		fragmentStack.push(screen);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Takes the regulations screen off both stacks and goes on to the splash screen.
	 */
	@Override
	public void finishRegulations() {
		if (!fragmentStack.isEmpty()) {
			fragmentStack.pop();
			getSupportFragmentManager().popBackStack();
		}
		setupSplashScreen();
	}

	/**
	 * The seven fonts are loaded here, so the typeface getters return null until the splash screen
	 * has been set up.
	 */
	public void setupSplashScreen() {
		setContentView(R.layout.splash_screen);

		boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Bold.ttf");
		bookTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Book.ttf");
		extraBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-ExtraBold.ttf");
		extraLightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-ExtraLight.ttf");
		lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Light.ttf");
		mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Medium.ttf");
		semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis-SemiBold.ttf");
		NkIntegration.reset();

		splashFlipper = (ViewFlipper) findViewById(R.id.SplashScreen_ViewFlipper);
		splashProgressBar = (ProgressBar) findViewById(R.id.SplashScreen_ProgressBar);

		// Delay in milliseconds before startAfterSplash when the splash animation has already been
		// shown once.
		final long animationTime = 5;

		// On the first launch the flipper waits SPLASH_SHOW_DELAY_MS, moves to its next view,
		// waits SPLASH_HIDE_DELAY_MS and then continues, marking the animation as shown. Later
		// launches skip the animation and continue after 5 ms.
		if (!AppUtils.isSplashScreenShown()) {
			splashFlipper.postDelayed(new Runnable() {

				@Override
				public void run() {
					splashFlipper.showNext();
					splashFlipper.postDelayed(new Runnable() {

						@Override
						public void run() {
							startAfterSplash();
							AppUtils.setSplashScreenShown(true);
						}
					}, AppConfig.RefreshMode.SPLASH_HIDE_DELAY_MS);
				}
			}, AppConfig.RefreshMode.SPLASH_SHOW_DELAY_MS);

		} else {
			splashFlipper.postDelayed(new Runnable() {

				@Override
				public void run() {
					startAfterSplash();
				}
			}, animationTime);

		}
		// A stale database starts a full refresh in parallel with the splash, unless a refresh is
		// already running.
		if (WeatherDbHelper.isNeedToRefresh() && !WeatherDbHelper.isRefreshing()) {
			PogodaProcess.dataManager.refreshAll();
		}
	}

	/**
	 * The payment manager sees every activity result first; only results it does not consume go on
	 * to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!PogodaProcess.paymentManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns before setupMainLayout has created fragmentContainer; setupMainLayout later replays
	 * getIntent() through this method, so a launch intent is still handled once the main layout
	 * exists.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		if (this == null || isFinishing() || fragmentContainer == null) {
			return;
		}
		fragmentContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (intent != null && intent.getAction() != null) {
					if (ACTION_WIDGET_GO_TO_WEATHER_FOR_NOW.equals(intent.getAction())) {
						openWeatherForNow(intent);
					} else if (ACTION_WIDGET_GO_TO_WEATHER_FOR_HOURS.equals(intent.getAction())) {
						openWeatherForHours(intent);
					} else if (ACTION_WIDGET_NO_PREMIUM.equals(intent.getAction())) {
						handleWidgetRequest(intent);
					} else if (ACTION_WIDGET_CONFIG_NO_DATA.equals(intent.getAction())) {
						openLocationsScreen(intent);
					} else if (ACTION_WIDGET_CONFIG_NO_PREMIUM.equals(intent.getAction())) {
						showWidgetNoPremiumDialog(intent);
					} else if (ACTION_WIDGET_CONFIG_PREMIUM_UNKNOWN_STATE.equals(intent.getAction())) {
						showWidgetErrorDialog(intent);
					} else if (ACTION_START_FROM_WARNING_NOTIFICATIONS.equals(intent.getAction())) {
						// A warnings intent is ignored when the stored intent time is later than
						// the warnings time, or when WARNINGS_COUNT is missing (default -2) or
						// negative. After opening the screen, the count is set to -2 and the
						// intent time to now plus 1 ms, so replaying the same intent later does
						// nothing.
						try {
							if (AppUtils.getWarningsIntentTime() > AppUtils.getWarningsTime() ||
									intent.getIntExtra("WARNINGS_COUNT", -2) <= -1) {
								return;
							}

							openWarningsScreen(intent);

							intent.putExtra("WARNINGS_COUNT", -2);
							setIntent(intent);

							AppUtils.setWarningsIntentTime(System.currentTimeMillis() + 1);
						} catch (Exception ex) {
						}
					} else if (android.content.Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
						// Matches the action case-insensitively and opens the news screen only for
						// URLs that contain the fixed news path text.
						String url = intent.getDataString();
						if (url != null && url.length() > 0 && url.contains("twojapogoda.pl/wiadomosci")) {
							openNewsUrl(url);
						}
					}
				}
			}
		}, INTENT_HANDLE_DELAY_MS);
	}

	/**
	 * Type 9 with a non-null payload makes showNews select the news menu item and open a new news
	 * fragment even if one is on top.
	 */
	private void openNewsUrl(String url) {
		showNews(new TypedItem(9, url));
	}

	/**
	 * Reads the widget id from the extras (default -1) and the widget's stored location. The first
	 * showWeather call shows that location with a [id, 0] payload; the second, type 51 with true,
	 * only selects the weather menu item, since the first call emptied fragmentStack and no
	 * PhoneWeatherFragment blocks it.
	 */
	private void openWeatherForNow(Intent intent) {
		int appWidgetId = -1;
		if (intent != null && intent.getExtras() != null) {
			appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			final int widgetType = intent.getExtras().getInt("WIDGET_TYPE_KEY", -1);
			if (widgetType > -1) {
				final String widgetValue = WidgetConstants.WidgetType.values()[widgetType].name();
			}
		}
		final Location intentLocation = WidgetPreferences.loadLocation(this, appWidgetId, -1);
		if (intentLocation != null && intentLocation.getId() != null) {
			final TypedItem typedItem = new TypedItem(2,
					new Object[]{Integer.valueOf(intentLocation.getId()), Integer.valueOf(0)});
			showWeather(typedItem);
			showWeather(new TypedItem(51, Boolean.valueOf(true)));
		}
	}

	/**
	 * A visible location opens the forecast stored for the widget under
	 * INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY as a type 3 item, and nothing happens if no forecast
	 * is stored. A location that is not visible falls back to the same type 2 view as
	 * openWeatherForNow.
	 */
	private void openWeatherForHours(Intent intent) {
		int appWidgetId = -1;
		if (intent != null && intent.getExtras() != null) {
			appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			final int widgetType = intent.getExtras().getInt("WIDGET_TYPE_KEY", -1);
			if (widgetType > -1) {
				final String widgetValue = WidgetConstants.WidgetType.values()[widgetType].name();
			}
		}

		final Location intentLocation = WidgetPreferences.loadLocation(this, appWidgetId, -1);
		if (intentLocation == null || intentLocation.getId() == null || intent == null) {
			return;
		}
		if (intentLocation.getVisible()) {
			final int forecastNumber = intent.getIntExtra("INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY", -1);
			final Forecast intentForecast = WidgetPreferences.loadForecast(this, appWidgetId, forecastNumber);
			if (intentForecast != null) {
				final TypedItem typedItem = new TypedItem(3,
						new Object[]{intentLocation.getId(), Integer.valueOf(1), intentForecast});
				showWeather(typedItem);
				showWeather(new TypedItem(51, Boolean.valueOf(true)));
			}
		} else {
			final TypedItem typedItem = new TypedItem(2,
					new Object[]{Integer.valueOf(intentLocation.getId()), Integer.valueOf(0)});
			showWeather(typedItem);
			showWeather(new TypedItem(51, Boolean.valueOf(true)));
		}
	}

	/**
	 * Users in the UNKNOWN or WITHOUT_PRO state get the purchase dialog. PRO users trigger a
	 * widget sync on the UI thread, but only when both the widget id and the widget type extras
	 * are present (neither equal to -1).
	 */
	private void handleWidgetRequest(Intent intent) {
		if (this == null || isFinishing()) {
			return;
		}

		switch (PogodaProcess.paymentManager.getProState()) {
			case UNKNOWN:
			case WITHOUT_PRO:
				showDialog(null);
				break;
			case PRO:
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				final int widgetType = intent.getIntExtra("WIDGET_TYPE_KEY", -1);
				if (this == null || isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (appWidgetId > -1 && widgetType > -1) {
							WidgetIntentReceiver.requestSync(MainActivity.this, appWidgetId, widgetType);
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Type 50 with true makes showLocations select the locations menu item with its second
	 * argument set to true.
	 */
	private void openLocationsScreen(Intent intent) {
		final TypedItem prepareWidgetData = new TypedItem(50, new Boolean(true));
		showLocations(prepareWidgetData);
	}

	private void showWidgetNoPremiumDialog(Intent intent) {
		TypedItem typedItem = null;
		showDialog(typedItem);
	}

	/**
	 * Type 101 has no branch of its own in showDialog, so this item reaches showPurchaseDialog
	 * together with the error screen value.
	 */
	private void showWidgetErrorDialog(Intent intent) {
		TypedItem typedItem = new TypedItem(101, SubscriptionDialog.SubscriptionScreen.ERROR_SCREEN);
		showDialog(typedItem);
	}

	/**
	 * Type 72 sets fromDetails in showWarnings, which lets a warnings list replace a warning
	 * details screen on top of the stack.
	 */
	private void openWarningsScreen(Intent intent) {
		final TypedItem item = new TypedItem(72, null);
		showWarnings(item);
	}

	/**
	 * Stops ad rotation while paused; on return, onResume leads to initialize, which starts the
	 * scheduler again for users who are not PRO.
	 */
	@Override
	protected void onPause() {
		RefreshScheduler.getInstance().cancel();
		hideAdsIfPro();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Because initialize clears resumed, each resume with all permissions granted runs initialize
	 * again. Exceptions thrown by the framework's onResume are swallowed. A pending SMS payment
	 * result is shown only once the payment manager is initialized.
	 */
	@Override
	protected void onResume() {
		if (!resumed) {
			resumed = true;
			requestAllPermissions();
		}
		try {
			super.onResume();
		} catch (Throwable tex) {
		}


		if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
			handlePendingSmsType();
		}
	}

	/**
	 * The SMS type is stored under a fixed key in the SMS_TYPE_SEND preferences; the default NONE
	 * means there is no result to show.
	 */
	private void handlePendingSmsType() {
		String smsType = getSharedPreferences("SMS_TYPE_SEND", Context.MODE_PRIVATE).getString("com.syviria.tp.payments.SMS_TYPE", SMS_TYPE_NONE);
		if (!SMS_TYPE_NONE.equals(smsType)) {
			handleSmsResult(smsType);
		}
	}

	/**
	 * Only PURCHASE and RESIGN show a dialog, and any other stored value is ignored. The MT
	 * provider is cast to PlusMtPayment, so it has to be of that type.
	 */
	private void handleSmsResult(String smsType) {
		final PlusMtPayment paymentProvider = (PlusMtPayment) PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT);

		switch (smsType) {
			case SMS_TYPE_PURCHASE:
				paymentProvider.showPurchaseResultDialog(this, PlusMtPayment.PurchaseResult.PURCHASED);
				break;
			case SMS_TYPE_RESIGN:
				paymentProvider.showResignResultDialog(this, PlusMtPayment.ResignResult.RESIGNED_OK);
				break;
		}
	}

	@Override
	protected void onStart() {
		PogodaProcess.statisticsManager.onLifecycle(StatisticsManager.LifecycleEvent.ACTIVITY_ON_START, this);
		super.onStart();
	}

	/**
	 * NkIntegration is reset both here and in setupSplashScreen.
	 */
	@Override
	protected void onStop() {
		PogodaProcess.statisticsManager.onLifecycle(StatisticsManager.LifecycleEvent.ACTIVITY_ON_STOP, this);
		super.onStop();
		NkIntegration.reset();
	}

	/**
	 * Unregisters the listener that initialize adds, closes any open dialogs, and then shuts down
	 * the shared payment manager.
	 */
	@Override
	protected void onDestroy() {
		PogodaProcess.paymentManager.removeProStateListener(purchaseListener);
		super.onDestroy();

		if (dialogs != null) {
			dialogs.dismissAll();
		}
		PogodaProcess.paymentManager.destroy();
	}

	/**
	 * Because super is not called, the fragment manager writes no state to outState, so a
	 * recreated activity restores no fragments; this matches the new, empty fragmentStack that
	 * initialize creates.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// intentionally does not call super
	}

	/**
	 * Shows the progress bar after 10 ms and starts the update check. When the callback reports
	 * false, startup goes on to the subscription check; when it reports true, the update task's
	 * dialog listeners decide what happens next.
	 */
	protected void startAfterSplash() {
		if (splashProgressBar != null) {
			splashProgressBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					setProgressVisibility(View.VISIBLE);
				}
			}, 10);
		}

		final UpdateCallback updateCallback = a -> {
			if (!a) {
				loadPaymentsThenStart(null);
			}
		};
		if (AppConfig.FeatureFlags.ANIMATE_SPLASH) {
			checkForUpdate(true, updateCallback);
		} else {
			checkForUpdate(true, updateCallback);
		}
	}

	/**
	 * item is passed unchanged to setupMainLayout. Every step change reported by the subscription
	 * task calls finishStartup, which builds the main layout.
	 */
	protected void loadPaymentsThenStart(final TypedItem item) {
		dataLoading = true;
		if (splashProgressBar != null) {
			splashProgressBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					setProgressVisibility(View.VISIBLE);
				}
			}, 100);
		}

		final CheckResultListener listener = new CheckResultListener() {

			@Override
			public void onStepChanged(CheckSubscriptionsTask.CheckStep checkStep) {
				finishStartup(item);
			}
		};

		CheckSubscriptionsTask task = new CheckSubscriptionsTask(true, false);
		task.setListener(listener);
		task.execute();
	}

	/**
	 * Users in the WITHOUT_PRO state have their location list trimmed before the layout is built.
	 * The pro status label stays at its default for a PRO state from a store other than GOOGLE or
	 * MT. Any exception skips the layout.
	 */
	private void finishStartup(final TypedItem item) {
		try {
			if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.WITHOUT_PRO)) {
				PogodaProcess.dataManager.trimLocations();
			}
			String proStatus = "Nieznany";
			switch (PogodaProcess.paymentManager.getProState()) {
				case UNKNOWN:
					proStatus = "Nieznany";
					break;
				case PRO:
					if (PogodaProcess.paymentManager.getCurrentStore().equals(PaymentManager.Store.GOOGLE)) {
						proStatus = "Pro (Google)";
					} else if (PogodaProcess.paymentManager.getCurrentStore().equals(PaymentManager.Store.MT)) {
						proStatus = "Pro (Mt)";
					}
					break;
				case WITHOUT_PRO:
					proStatus = "Bez pro";
					break;
			}
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.metricEvent(2, proStatus, "Aplikacja", "Start", "Dane płatności", 1));

			if (this == null || isFinishing()) {
				return;
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setProgressVisibility(View.INVISIBLE);
					setupMainLayout(item);
				}
			});
		} catch (Throwable tex) {
		}
	}

	/**
	 * Replaces the splash with phone_main. weatherFragment comes from that layout and is hidden at
	 * once, so the first screen is chosen by the code below.
	 */
	protected void setupMainLayout(final TypedItem item) {
		setContentView(R.layout.phone_main);

		PaymentReminder.showReminder(this);

		weatherFragment = (PhoneWeatherFragment) getSupportFragmentManager().findFragmentById(R.id.Phone_Main_Weather_Fragment);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(weatherFragment);
		transaction.commitAllowingStateLoss();
		weatherShown = true;
		menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.Phone_Main_MenuFragment);
		fragmentContainer = (FrameLayout) findViewById(R.id.Phone_Main_FragmentContainer_FrameLayout);

		// locationAddListener is told about locations that could not be added, and shows a toast
		// on the UI thread.
		PogodaProcess.dataManager.addLocationListener(locationAddListener);

		/*
		 * Advert
		 */
		adView = (AdView) findViewById(R.id.adView);
		BannerAdListener listener = new BannerAdListener();
		adView.setAdListener(listener);
		advertImage = (ImageView) findViewById(R.id.advert);
		advertImage.setOnClickListener(advertClickListener);
		AdvertParser.getInstance().setListener(advertChangeListener);

		// Starts the ad rotation that drives advertChangeListener.
		RefreshScheduler.getInstance().start();

		PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Sieć komórkowa", "Uruchomienie aplikacji",
				StepStore.getNetworkType(getApplicationContext()), 1));
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Ustawienia", "Odświeżanie danych",
				Analytics.getRefreshMode(), 1));

		if (item != null) {
			item.getType();
		} else {
			// Weather for the current location (geolocated, else home) opens only when locations exist and no data refresh
			// is pending. Otherwise the locations screen opens.
			boolean update = WeatherDbHelper.isNeedToRefresh();

			// Example: with 3 locations, 3 weather items and no refresh pending, the geolocated
			// location opens if there is one, else the active location. If the chosen location has
			// no id, the locations screen opens instead.
			if (hasLocations() && !update) {
				final Location currentLocation = PogodaProcess.dataManager.hasCurrentLocation() ? PogodaProcess.dataManager.getCurrentLocation() : PogodaProcess.dataManager.getActiveLocation();
				if (currentLocation != null && currentLocation.getId() != null) {
					final TypedItem typedItem = new TypedItem(2,
							new Object[]{Integer.valueOf(currentLocation.getId()), Integer.valueOf(0)});
					showWeather(typedItem);
					if (menuFragment != null) {
						menuFragment.selectItem(MenuItem.MenuItemType.WEATHER, false);
					}
				} else {
					if (menuFragment != null) {
						menuFragment.selectItem(MenuItem.MenuItemType.LOCATIONS, false);
					}
					showLocations(null);
				}
			} else {
				if (menuFragment != null) {
					menuFragment.selectItem(MenuItem.MenuItemType.LOCATIONS, false);
				}
				showLocations(null);
			}
		}

		// The cookies dialog comes first. showAddHomeIconDialog runs only when showCookiesDialog
		// returns false, and showAddGeolocationDialog only when both return false.
		if (!dialogs.showCookiesDialog() && !dialogs.showAddHomeIconDialog()) {
			dialogs.showAddGeolocationDialog(null);
		}

		// Replays any launch intent that is not MAIN after 200 ms; onNewIntent adds its own 300
		// ms, so a widget or notification action runs about 500 ms after the layout is set.
		fragmentContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				final Intent intent = getIntent();
				if (intent != null && intent.getAction() != null &&
						!intent.getAction().equalsIgnoreCase("android.intent.action.MAIN")) {
					onNewIntent(intent);
				}
			}
		}, 200);
	}

	/**
	 * Pops as many entries as both the fragment manager and fragmentStack allow, keeping the two
	 * stacks in step. Capping at fragmentStack.size() keeps Stack.pop() from throwing
	 * EmptyStackException; for example, if getBackStackEntryCount() gives 3 and the stack holds 1,
	 * the loop runs once.
	 */
	@Override
	public void resetToWeather() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int stackDepth = fragmentManager.getBackStackEntryCount();
		int fragmentCount = fragmentStack.size();
		stackDepth = Math.min(stackDepth, fragmentCount);

		// All removals and the weather hide go into one transaction and are committed together,
		// while each popBackStack call queues the removal of one back stack entry.
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < stackDepth; i++) {
			fragmentManager.popBackStack();
			transaction.remove(fragmentStack.pop());
		}

		// weatherShown is set to false only right after transaction.show(weatherFragment) in
		// showWeather, and set back to true here and in popFragment with
		// transaction.hide(weatherFragment). That change has to be undone before any other screen is
		// put on top.
		if (!weatherShown) {
			weatherShown = true;
			transaction.hide(weatherFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Right after showWeather, the first call only undoes the weatherFragment change and pops
	 * nothing. Later calls pop one fragment, and only when both getBackStackEntryCount() and
	 * fragmentStack report at least one entry.
	 */
	@Override
	public void popFragment(boolean executePendingTransactions) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int stackDepth = fragmentManager.getBackStackEntryCount();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (!weatherShown) {
			weatherShown = true;
			transaction.hide(weatherFragment);
		} else if (stackDepth > 0 && fragmentStack.size() > 0) {
			// onBackPressed passes false because its call to super.onBackPressed pops the back
			// stack entry itself; with true, this method pops that entry.
			if (executePendingTransactions) {
				fragmentManager.popBackStack();
			}

			transaction.remove(fragmentStack.pop());
		}

		transaction.commitAllowingStateLoss();
	}

	@Override
	public void showLocations(final TypedItem intent) {
		com.syviria.tp.Fragments.PhoneLocationFragment newFragment;
		// Does nothing when a locations fragment is already on top.
		if (fragmentStack == null || fragmentStack.isEmpty() || fragmentStack.peek() == null ||
				!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneLocationFragment)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			newFragment = new com.syviria.tp.Fragments.PhoneLocationFragment();
			// Each show* method empties the stack with resetToWeather before pushing, so after a
			// successful call fragmentStack holds just the new screen. If handleParameter returns
			// false, the current screens are left as they are.
			if (newFragment.handleParameter(this, intent)) {
				resetToWeather();

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment, newFragment.getClass().getName() +
						String.valueOf(System.currentTimeMillis()));

				transaction.addToBackStack(newFragment.getClass().getName());
				fragmentStack.push(newFragment);
				transaction.commitAllowingStateLoss();


				if (menuFragment == null) {
					return;
				}

				if (intent == null) {
					return;
				}

				// Only a type 50 item with a true Boolean payload selects the locations menu item
				// with its second argument set to true; any other item leaves the menu as it is.
				if (intent.getType() == 50) {
					boolean isGoToWeatherForNow = (Boolean) intent.getPayload();

					if (isGoToWeatherForNow) {
						menuFragment.selectItem(MenuItem.MenuItemType.LOCATIONS, true);
					}
				}
			}
		}
	}

	@Override
	public boolean showWeather(final TypedItem item) {
		// Without locations, a toast appears, menu item 2 is deactivated and the locations screen
		// opens, or is only selected in the menu if it is already on top; the method then returns
		// false.
		if (!hasLocations()) {
			showNoLocationError(2);
			if (fragmentStack == null ||
					fragmentStack.isEmpty() ||
					fragmentStack.peek() == null ||
					!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneLocationFragment)) {
				showLocations(new TypedItem(50, Boolean.valueOf(true)));
			} else if (menuFragment != null) {
				menuFragment.selectItem(MenuItem.MenuItemType.LOCATIONS, false);
			}
			return false;
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Returns false when any stacked fragment is a PhoneWeatherFragment, wherever it is in
			// the stack.
			if (fragmentStack != null && !fragmentStack.isEmpty()) {
				for (Fragment fragment : fragmentStack) {
					if (fragment != null && (fragment instanceof PhoneWeatherFragment)) {
						return false;
					}
				}
			}

			// Example: TypedItem(51, true) only selects the weather menu item and returns true.
			// Any other item goes to weatherFragment.handleParameter; if that accepts it, the
			// screens are cleared, the fragment is shown and weatherShown becomes false.
			if (item != null && item.getType() == 51 && (Boolean) item.getPayload()) {
				if (menuFragment != null) {
					menuFragment.selectItem(MenuItem.MenuItemType.WEATHER, true);
				}
				return true;
			} else if (weatherFragment != null &&
					weatherFragment.handleParameter(this, item)) {

				resetToWeather();

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.show(weatherFragment);
				transaction.commitAllowingStateLoss();
				weatherShown = false;
				return true;

			}
		}
		return false;
	}

	/**
	 * Users who are not PRO get the purchase dialog. PRO users without locations are sent to the
	 * locations screen, with menu item 3 deactivated.
	 */
	@Override
	public void showCalendar(final TypedItem intent) {
		if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
			if (!hasLocations()) {
				showNoLocationError(3);
				if (fragmentStack == null ||
						fragmentStack.isEmpty() ||
						fragmentStack.peek() == null ||
						!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneLocationFragment)) {
					showLocations(new TypedItem(50, Boolean.valueOf(true)));
				} else if (menuFragment != null) {
					menuFragment.selectItem(MenuItem.MenuItemType.LOCATIONS, false);
				}
			} else {
				if (fragmentStack == null ||
						fragmentStack.isEmpty() ||
						fragmentStack.peek() == null ||
						!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.CalendarFragment)) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					final com.syviria.tp.Fragments.CalendarFragment newFragment = new com.syviria.tp.Fragments.CalendarFragment();
					if (newFragment.handleParameter(this, intent)) {
						resetToWeather();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment,
								newFragment.getClass().getName() + String.valueOf(System.currentTimeMillis()));
						transaction.addToBackStack(newFragment.getClass().getName());
						fragmentStack.push(newFragment);
						transaction.commitAllowingStateLoss();
					}
				}
			}
		} else {
			showDialog(null);
		}
	}

	@Override
	public void showWarnings(TypedItem intent) {
		if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
			boolean fromDetails = intent != null && intent.getType() == 72;

			// Example: with a PhoneWarningFragment on top, a type 72 item pushes a new warnings
			// list, while a null item pushes nothing. With a PhoneWarningsFragment on top, nothing
			// is pushed in either case.
			if (fragmentStack == null ||
					fragmentStack.isEmpty() ||
					fragmentStack.peek() == null ||
					(!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneWarningsFragment)) &&
							(!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneWarningFragment) || fromDetails)) {

				FragmentManager fragmentManager = getSupportFragmentManager();
				final com.syviria.tp.Fragments.PhoneWarningsFragment newFragment = new com.syviria.tp.Fragments.PhoneWarningsFragment();
				if (newFragment.handleParameter(this, intent)) {
					resetToWeather();
					if (menuFragment != null) {
						menuFragment.selectItem(MenuItem.MenuItemType.WARNINGS, true);
					}
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment,
							newFragment.getClass().getName() + String.valueOf(System.currentTimeMillis()));
					transaction.addToBackStack(newFragment.getClass().getName());
					fragmentStack.push(newFragment);
					transaction.commitAllowingStateLoss();
				}
			}
			// For PRO users, the warnings state is cleared, the menu reloads and the notification
			// is cancelled even when no fragment was pushed.
			AppUtils.setWarningsState(false);
			if (menuFragment != null) {
				menuFragment.loadData();
			}
			WarningNotifier.cancelWarningNotification(this);
		} else {
			showDialog(null);
		}
	}

	/**
	 * Has no PRO check. Returns true only when a details fragment was pushed; the warnings state
	 * is then cleared as in showWarnings.
	 */
	@Override
	public boolean showWarningDetails(final TypedItem intent) {
		if (fragmentStack == null ||
				fragmentStack.isEmpty() ||
				fragmentStack.peek() == null ||
				!(fragmentStack.peek() instanceof com.syviria.tp.Fragments.PhoneWarningFragment)) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			final com.syviria.tp.Fragments.PhoneWarningFragment newFragment = new com.syviria.tp.Fragments.PhoneWarningFragment();
			if (newFragment.handleParameter(this, intent)) {
				resetToWeather();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment,
						newFragment.getClass().getName() + String.valueOf(System.currentTimeMillis()));
				transaction.addToBackStack(newFragment.getClass().getName());
				fragmentStack.push(newFragment);
				transaction.commitAllowingStateLoss();
				AppUtils.setWarningsState(false);
				if (menuFragment != null) {
					menuFragment.loadData();
				}
				WarningNotifier.cancelWarningNotification(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public void showNews(TypedItem intent) {
		// A type 9 item with a payload also forces a new news fragment below, even when a news
		// fragment is already on top.
		if (intent != null && intent.getPayload() != null && intent.getType() == 9) {
			if (menuFragment != null) {
				menuFragment.selectItem(MenuItem.MenuItemType.NEWS, true);
			}
		}

		if (fragmentStack == null ||
				fragmentStack.isEmpty() ||
				fragmentStack.peek() == null ||
				!(fragmentStack.peek() instanceof PhoneNewsFragment) ||
				(intent != null && intent.getPayload() != null && intent.getType() == 9)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			final PhoneNewsFragment newFragment = new PhoneNewsFragment();
			if (newFragment.handleParameter(this, intent)) {
				resetToWeather();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment,
						newFragment.getClass().getName() + String.valueOf(System.currentTimeMillis()));
				transaction.addToBackStack(newFragment.getClass().getName());
				fragmentStack.push(newFragment);
				transaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void showSettings(TypedItem intent) {
		if (fragmentStack == null ||
				fragmentStack.isEmpty() ||
				fragmentStack.peek() == null ||
				!(fragmentStack.peek() instanceof PhoneSettingsFragment)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			final PhoneSettingsFragment newFragment = new PhoneSettingsFragment();
			if (newFragment.handleParameter(this, intent)) {
				resetToWeather();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.Phone_Main_FragmentContainer_FrameLayout, newFragment, newFragment.getClass().getName() +
						String.valueOf(System.currentTimeMillis()));
				transaction.addToBackStack(newFragment.getClass().getName());
				fragmentStack.push(newFragment);
				transaction.commitAllowingStateLoss();

				// The settings menu item is selected only after the fragment was accepted and
				// pushed.
				if (menuFragment != null) {
					menuFragment.selectItem(MenuItem.MenuItemType.SETTINGS, true);
				}
			}
		}
	}

	@Override
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm;
		try {
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Throwable tex) {
		}
	}

	/**
	 * Toggles the soft keyboard in forced mode for the window; editText itself is not used.
	 */
	@Override
	public void showKeyboard(EditText editText) {
		InputMethodManager imm;
		try {
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Throwable tex) {
		}
	}

	@Override
	public MenuFragment getMenuFragment() {
		return menuFragment;
	}

	/**
	 * The last remaining screen is never popped: with one fragment left, or none, the task moves
	 * to the back instead. The top fragment may consume the press first, which requires every
	 * stacked fragment to implement FragmentCallbacks. Before initialize, fragmentStack is null
	 * and the default handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (fragmentStack != null) {
			if (fragmentStack.size() == 0) {
				moveTaskToBack(true);
				return;
			} else {
				if (((FragmentCallbacks) fragmentStack.peek()).consumesBackPress()) {
					return;
				} else if (fragmentStack.size() == 1) {
					moveTaskToBack(true);
					return;
				}

				popFragment(false);
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed;
		// The search key asks every stacked fragment for requiresRefresh. The call comes before ||
		// eventConsumed, so later fragments are still asked after one returns true.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && fragmentStack != null && !fragmentStack.isEmpty() && fragmentStack.size() > 0) {
			eventConsumed = false;
			for (final Fragment fragment : fragmentStack) {
				eventConsumed = ((FragmentCallbacks) fragment).requiresRefresh() || eventConsumed;
			}
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}

		return eventConsumed;
	}

	@Override
	public Typeface getBoldTypeface() {
		return boldTypeface;
	}

	@Override
	public Typeface getBookTypeface() {
		return bookTypeface;
	}

	@Override
	public Typeface getExtraBoldTypeface() {
		return extraBoldTypeface;
	}

	@Override
	public Typeface getExtraLightTypeface() {
		return extraLightTypeface;
	}

	@Override
	public Typeface getLightTypeface() {
		return lightTypeface;
	}

	@Override
	public Typeface getMediumTypeface() {
		return mediumTypeface;
	}

	@Override
	public Typeface getSemiBoldTypeface() {
		return semiBoldTypeface;
	}

	@Override
	public PhoneWeatherFragment getWeatherFragment() {
		return weatherFragment;
	}

	/**
	 * Maps ids 0 to 13 onto the dialogs and ignores any other id. Case 4 needs a String payload in
	 * item, and all cases need dialogs, which exists only after initialize.
	 */
	@Override
	public void dispatchDialog(final int dialogId, TypedItem item) {
		switch (dialogId) {
			case 0:
				dialogs.showInvalidDataWarning();
				break;
			case 1:
				dialogs.showNoLocationDialog();
				break;
			case 2:
				dialogs.showNoNetworkDialog();
				break;
			case 3:
				dialogs.showCookiesDialog();
				break;
			case 4:
				dialogs.showNewsNotFound((String) item.getPayload());
				break;
			case 5:
				dialogs.showCityLimitDialog();
				break;
			case 6:
				dialogs.showGooglePurchaseError(item);
				break;
			case 7:
				dialogs.showAddHomeIconDialog();
				break;
			case 8:
				dialogs.showAddGeolocationDialog(item);
				break;
			case 9:
				dialogs.showGeolocationSettingsError(item);
				break;
			case 10:
				dialogs.showMtPurchaseConfirm(item, false);
				break;
			case 11:
				dialogs.showLocationError(item);
				break;
			case 12:
				dialogs.showRegulationsSaveError(item);
				break;
			case 13:
				dialogs.showUninstallDialog(item);
				break;
			default:
				break;
		}
	}

	private boolean hasLocations() {
		// Both the location count and the weather item count must be positive. For example, 5
		// locations with no weather items give false.
		return PogodaProcess.dataManager.getLocationCount().intValue() > 0 && PogodaProcess.dataManager.getWeatherItemCount().intValue() > 0;
	}

	/**
	 * menuItem is the index passed to deactivateItem: showWeather passes 2 and showCalendar passes
	 * 3. A failing toast does not stop the menu update.
	 */
	private void showNoLocationError(int menuItem) {
		try {
			Toast.makeText(this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
		} catch (Throwable tex) {
		}

		if (menuFragment != null) {
			menuFragment.deactivateItem(menuItem);
		}
	}

	/**
	 * A null item opens the purchase dialog. Types 81, 82 and 83 start a purchase in the GOOGLE
	 * store, or open the GOOGLE or MT cancel dialogs, and type 83 needs an OnClickListener
	 * payload. Any other type is passed to the purchase dialog, and every exception is swallowed.
	 */
	@Override
	public void showDialog(TypedItem item) {
		try {
			if (dialogs != null) {
				if (item == null) {
					dialogs.showPurchaseDialog(null);
				} else if (item.getType() == 81) {
					dialogs.startGooglePurchase();
				} else if (item.getType() == 82) {
					dialogs.showGoogleCancelDialog();
				} else if (item.getType() == 83) {
					dialogs.showMtCancelDialog((DialogInterface.OnClickListener) item.getPayload());
				} else {
					dialogs.showPurchaseDialog(item);
				}
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * The reminder is the purchase dialog.
	 */
	@Override
	public void showPaymentReminder(TypedItem item) {
		showDialog(item);
	}

	private void setProgressVisibility(int visibility) {
		try {
			if (splashProgressBar != null) {
				splashProgressBar.setVisibility(visibility);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Does nothing before setupMainLayout has found the two ad views, or when the state is not
	 * PRO.
	 */
	private void hideAdsIfPro() {
		try {
			if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO) &&
					advertImage != null && adView != null) {
				advertImage.setVisibility(View.GONE);
				adView.setVisibility(View.GONE);
			}
		} catch (Throwable th) {
		}
	}

	@Override
	public PriceInfo getAdvertData() {
		return advertData;
	}

	@Override
	public void setAdvertData(PriceInfo advertData) {
		this.advertData = advertData;
	}

	/**
	 * Runs the toast on the UI thread. A pinned location also turns the geolocation setting off.
	 */
	private LocationRemovedListener locationAddListener = new LocationRemovedListener() {
		@Override
		public void onLocationRemoved(final Location location) {
			if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (location != null && location.getPinned()) {
							LocationPrefs.setGeolocationSettingsActive(false);
							Toast.makeText(MainActivity.this, "Dodawanie bieżącej lokacji nie powiodło się.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(MainActivity.this, "Dodawanie lokacji nie powiodło się.", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Used as the update task's positive listener. With advertData set, it opens advertData.link
	 * and finishes the activity, also when starting the link fails; without it, startup continues
	 * with the subscription check.
	 */
	private DialogInterface.OnClickListener advertOpenListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (advertData != null) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(advertData.link));
					startActivity(i);
					finish();
				} catch (Exception e) {
					finish();
				}
			} else {
				loadPaymentsThenStart(null);
			}
		}
	};

	/**
	 * Used as the update task's negative listener; it retries startup only while dataLoading is
	 * false.
	 */
	private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!dataLoading) {
				loadPaymentsThenStart(null);
			}
		}
	};

	private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * The banner becomes visible only once an ad has loaded; loaded and opened banners are each
	 * reported to statistics.
	 */
	public class BannerAdListener extends AdListener {
		@Override
		public void onAdLoaded() {
			try {
				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
				}
			} catch (Throwable th) {
			}
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Reklama", "Admob (Google)", "Wyświetlenie", 1));
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Reklama", "Admob (Google)", "Kliknięcie w banner", 1));
			super.onAdOpened();
		}
	}

	/**
	 * Only the first advert responds to a click, and only after its image has downloaded.
	 */
	private View.OnClickListener advertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Vector<Advert> adverts = AdvertParser.getInstance().getAdverts();
			if (adverts == null || adverts.isEmpty()) {
				return;
			}

			Advert advert = adverts.elementAt(0);

			if (advert.getBitmap() == null) {
				return;
			}

			advert.openLink(MainActivity.this);
			PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Reklama", "AdOcean", "Kliknięcie w banner", 1));
		}
	};

	/**
	 * Called back after an advert image has downloaded; it switches views on the UI thread, hiding
	 * the banner so the downloaded image replaces it.
	 */
	private Advert.ImageCallback advertLoadListener = new Advert.ImageCallback() {

		@Override
		public void onImageDownloaded(final Bitmap bitmap, final Advert advert) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bitmap != null) {
						if (adView != null) {
							adView.setVisibility(View.GONE);
						}

						advertImage.setImageBitmap(bitmap);
						advertImage.setVisibility(View.VISIBLE);
						PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Reklama", "AdOcean", "Wyświetlenie", 1));
					}
				}
			});
		}
	};

	/**
	 * PRO users stop the rotation and get the ads hidden. With no adverts, the banner view loads a
	 * new ad on the UI thread unless it is already visible. Otherwise the image of the first
	 * advert is downloaded.
	 */
	private AdvertParser.AdvertListener advertChangeListener = new AdvertParser.AdvertListener() {

		@Override
		public void onDownloaded() {
			if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
				RefreshScheduler.getInstance().cancel();
				hideAdsIfPro();
				return;
			}

			final Vector<Advert> adverts = AdvertParser.getInstance().getAdverts();
			if (adverts == null || adverts.isEmpty()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (adView.getVisibility() != View.VISIBLE) {
							advertImage.setVisibility(View.GONE);

							AdRequest.Builder builder = new AdRequest.Builder();
							adView.loadAd(builder.build());
						}
					}
				});
				return;
			}

			Advert advert = adverts.get(0);
			advert.downloadImage(advertLoadListener);

		}
	};

	/**
	 * ACQUIRED stops ad rotation, hides both ad views and reports the purchase for the GOOGLE or
	 * MT store. LOST starts the rotation again. Both run on the UI thread.
	 */
	private AcquisitionListener purchaseListener = new AcquisitionListener() {

		@Override
		public void onAcquired(final PaymentManager.ProChangeEvent acquisitionResult, final PaymentManager.Store store) {
			try {
				if (MainActivity.this == null || MainActivity.this.isFinishing()) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (acquisitionResult == PaymentManager.ProChangeEvent.ACQUIRED) {
								RefreshScheduler.getInstance().cancel();
								if (advertImage != null) {
									advertImage.setVisibility(View.GONE);
								}
								if (adView != null) {
									adView.setVisibility(View.GONE);
								}
								if (store == PaymentManager.Store.GOOGLE) {
									PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Subskrypcja", "In-app-purchase (Google)", "Wykupienie", 1));
								} else if (store == PaymentManager.Store.MT) {
									PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Subskrypcja", "MT (Plus)", "Wykupienie", 1));
								}
							} else if (acquisitionResult == PaymentManager.ProChangeEvent.LOST) {
								RefreshScheduler.getInstance().start();
							}
						} catch (Exception ex) {
						}
					}
				});
			} catch (Exception ex) {
			}
		}
	};

	public PaymentResultListener googlePaymentListener = new PaymentResultListener() {

		@Override
		public void onProviderChecked(PaymentManager.Store provider) {
		}

		@Override
		public void onProviderResult(PaymentManager.Store provider, PaymentResultListener.ResultStatus status, Object obj) {
			// The listener is added for one purchase and removed at the first provider result,
			// before filtering by store.
			PogodaProcess.paymentManager.removePaymentListener(this);
			if (!PaymentManager.Store.GOOGLE.equals(provider)) {
				return;
			}

			// NOT_SUPPORTED and ERROR open dialog 6 with a type 150 item that carries the billing
			// code; the code is -1 when obj is not a BillingError. No dialog opens when the code
			// is 1.
			switch (status) {
				case NOT_SUPPORTED:
				case ERROR:
					int billingResponseCode = -1;
					try {
						if (obj != null && obj instanceof BillingError) {
							BillingError error = (BillingError) obj;
							error.logError();
							billingResponseCode = error.getErrorCode();
						}
						TypedItem item = new TypedItem(150, Integer.valueOf(billingResponseCode));
						if (billingResponseCode != 1) {
							dispatchDialog(6, item);
						}
					} catch (Exception ex) {
					}
					break;
				default:
					break;
			}
		}
	};

	public PaymentResultListener mtPaymentListener = new PaymentResultListener() {

		@Override
		public void onProviderChecked(PaymentManager.Store provider) {
		}

		@Override
		public void onProviderResult(PaymentManager.Store provider, PaymentResultListener.ResultStatus status, Object obj) {
			// Like googlePaymentListener, this removes itself on the first result from any store;
			// it takes no further action.
			PogodaProcess.paymentManager.removePaymentListener(this);
			if (!PaymentManager.Store.MT.equals(provider)) {
				return;
			}

			switch (status) {
				default:
					break;
			}
		}
	};

	/**
	 * The update task reports through callback and wires its dialog buttons as follows: positive
	 * opens the advert link, negative retries startup, and force finishes the activity.
	 */
	@Override
	public void checkForUpdate(boolean fromSplash, UpdateCallback callback) {
		LoadUpdateAsyncTask task = new LoadUpdateAsyncTask(this, fromSplash);
		task.setUpdateCallback(callback);
		task.setPositiveListener(advertOpenListener);
		task.setNegativeListener(retryListener);
		task.setForceListener(exitListener);
		task.execute();
	}
}
