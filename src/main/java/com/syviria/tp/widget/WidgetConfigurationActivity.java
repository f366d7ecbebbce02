/*
 * Lets the user pick a saved location for a newly placed home-screen widget, and only offers the
 * choice once permissions and premium status allow it. On resume, unless a check is already
 * running, it asks for location, phone-state and storage permissions. Once all three are granted,
 * refreshState either asks a background service for the location list or, if a list is already
 * held, checks the premium state. The list arrives by broadcast and is stored in locations. It
 * then triggers a subscription check whose result picks one of four panels: location list, empty
 * state, no premium, or a loading/retry panel.
 */
package com.syviria.tp.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.ui.listener.LocationSelector;

import com.syviria.tp.Analytics;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.CheckResultListener;
import com.syviria.tp.payments.CheckSubscriptionsTask;
import com.syviria.tp.services.RefreshJobService;
import com.syviria.tp.services.RefreshService;

import java.util.ArrayList;

/**
 * selectLocation is not implemented here; each subclass supplies it and receives the list position
 * tapped in WidgetLocationAdapter.
 */
public abstract class WidgetConfigurationActivity extends Activity implements LocationSelector {

    protected static final String TAG = "WidgetConfigurationAct";
    protected static final boolean DEBUG = false;
    /**
     * Broadcast action that brings the location list to this screen, with the list under
     * EXTRA_LOCATIONS; locationsFilter matches it and WidgetBroadcastReceiver checks it again.
     */
    public static final String ACTION_CONFIGURATION_LOCATIONS = "com.syviria.tp.widget.intent.action.CONFIGURATION_ACTIVITY_LACATIONS";
    /**
     * Action passed to RefreshService, or put into the RefreshJobService extras, to ask for the
     * location list.
     */
    public static final String ACTION_REQUEST_LOCATIONS = "com.syviria.tp.widget.intent.action.REQUEST_LOKACJE";
    public static final String ACTION_REQUEST_CONFIGURATION = "com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY";
    /**
     * Same string as the platform's widget configure action; a launch with it, or with
     * ACTION_REQUEST_CONFIGURATION, makes refreshState create and register the receiver.
     */
    public static final String ACTION_APPWIDGET_CONFIGURE = "android.appwidget.action.APPWIDGET_CONFIGURE";
    public static final String EXTRA_LOCATIONS = "LOCATIONS";

    protected Typeface typeface;

    protected ListView listView;
    protected WidgetLocationAdapter adapter;
    protected TextView chooseCityTextView;

    protected View progressLayout;
    protected ProgressBar progressBar;
    protected TextView progressTextView;

    protected View noPremiumLayout;
    protected TextView noPremiumTextView;

    /**
     * One answer per permission: index 0 fine location, 1 phone state, 2 storage, matching request
     * codes 1 to 3 minus one. Null means no answer yet. The shown code only ever stores true,
     * because a denial goes straight to the exit dialog.
     */
    private Boolean[] permissionGranted = { null, null, null };
    /**
     * Limits the exit dialog to one showing even when several permission results come back denied.
     */
    private boolean permissionDialogShown = false;

    /**
     * Set only from the broadcast extra and null until then; hasLocations and the adapter treat
     * null as empty.
     */
    protected ArrayList<Location> locations;

    protected static final IntentFilter locationsFilter = new IntentFilter(ACTION_CONFIGURATION_LOCATIONS);

    protected WidgetBroadcastReceiver receiver;

    /**
     * Set by the first refreshState call, so receiver creation, the loading spinner, the first
     * screen tracking and payment manager init happen once per activity instance.
     */
    private boolean initialized = false;

    /**
     * True from the moment onResume starts the permission flow until refreshState finishes or the
     * exit button is pressed. Further resumes, such as returning from the system permission
     * prompt, therefore do not restart the flow.
     */
    private boolean checking = false;
    private View queryErrorLayout;
    private TextView queryErrorTextView;
    private TextView queryErrorRetryTextView;
    private ProgressBar queryErrorProgressBar;

    /**
     * Sets up the window and binds every panel's views; data loading waits for onResume and the
     * permission flow. The result is set to canceled first, so leaving before a subclass sets
     * RESULT_OK makes the widget host drop the new widget.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ustawienie wyniku
        setResult(RESULT_CANCELED);

        // removing title requests window feature before setContentView()
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getting appWidgetId
        if (getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not end onCreate, so the layout below is still inflated and bound
            // before the activity closes.
            finish();
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.widget_first_type_configuration);

        loadTypeface();

        this.listView = (ListView) findViewById(R.id.Widget_First_Type_Configuration_ListView);
        this.listView.setDividerHeight(0);

        this.chooseCityTextView = (TextView) findViewById(R.id.Widget_First_Type_Configuration_Choose_City_TextView);
        this.chooseCityTextView.setTypeface(typeface);
        this.progressLayout = findViewById(R.id.Widget_First_Type_Configuration_Progress_Include);
        this.progressBar = (ProgressBar) findViewById(R.id.Phone_Progress_Layout_ProgressBar);
        this.progressTextView = (TextView) findViewById(R.id.Phone_Progress_Layout_TextView);
        // The no-data text doubles as a button that opens the main app.
        this.progressTextView.setText(R.string.widget_configuration_activity_no_data);
        this.progressTextView.setOnClickListener(this.noDataClickListener);

        this.noPremiumLayout = findViewById(R.id.Widget_First_Type_Configuration_No_Premium_Include);
        this.noPremiumTextView = (TextView) findViewById(R.id.Phone_No_Premium_Layout_TextView);
        this.noPremiumTextView.setOnClickListener(this.noPremiumClickListener);

        this.queryErrorLayout = findViewById(R.id.Widget_First_Type_Configuration_Querry_Error_Include);
        this.queryErrorTextView = (TextView) findViewById(R.id.Phone_Premium_Querry_Error_Layout_TextView);
        // The first text of the query-error panel reruns the subscription check, and the second
        // opens the main app for the unknown premium state.
        this.queryErrorTextView.setOnClickListener(this.retryClickListener);
        this.queryErrorRetryTextView = (TextView) findViewById(R.id.Phone_Premium_Querry_Error_Layout_TextView2);
        this.queryErrorRetryTextView.setOnClickListener(this.unknownStateClickListener);
        this.queryErrorProgressBar = (ProgressBar) findViewById(R.id.Phone_Premium_Querry_Error_Layout_ProgressBar);
    }

    /**
     * Chooses the panel once all permissions are granted; the first call also does the one-time
     * setup. With locations held, the cached pro state picks the list, the no-premium panel or the
     * retry panel. Without locations, it requests a refresh and the screen waits for the
     * broadcast.
     */
    private void refreshState() {
        boolean firstCall = !initialized;
        if (!initialized) {
            initialized = true;
            // registering broadcast receiver
            if (ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())) {
                receiver = new WidgetBroadcastReceiver();
                getApplicationContext().registerReceiver(receiver, locationsFilter);
            } else if (ACTION_REQUEST_CONFIGURATION.equals(getIntent().getAction())) {
                receiver = new WidgetBroadcastReceiver();
                getApplicationContext().registerReceiver(receiver, locationsFilter);
            }

            // Shows the spinner of the query-error panel while data loads.
            showLoading(true);

            // tracking screen view
            Analytics.trackScreen("Widżet ekran konfiguracyjny", PogodaProcess.statisticsManager.getFlags("GemiusAudience"));

            // Initialized here on first use, before getProState is read below.
            if (!PogodaProcess.paymentManager.initialized) {
                PogodaProcess.paymentManager.init();
            }
        }

        if (hasLocations()) {
            // Check premium
            switch (PogodaProcess.paymentManager.getProState()) {
                case PRO: showLocationList(); break;
                case WITHOUT_PRO: showNoPremium(); break;
                // UNKNOWN shows the retry text and the open-app text instead of the spinner.
                case UNKNOWN: showLoading(false); break;
            }
        } else {
            // Request locations
            requestLocationRefresh();
        }

        // Ends the check begun in onResume, so the next resume runs the permission flow again.
        checking = false;
        // Registered again on every later call because onPause unregisters the receiver.
        if (!firstCall) {
            // Skipped on the first call because the block above has just registered the receiver.
            getApplicationContext().registerReceiver(receiver, locationsFilter);
        }
        // Runs on every call, unlike the first tracking call, which runs once.
        Analytics.trackScreen("Widżet ekran konfiguracyjny", PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
    }

    /**
     * Requests all three permissions at once, and marks each one that is already granted. If every
     * answer is then in and all are true, refreshState runs now; otherwise results come through
     * onRequestPermissionsResult. Example: location and storage granted but phone state missing
     * gives [true, null, true], and nothing more happens until the phone-state answer arrives.
     */
    private void startPermissionFlow() {
        requestLocationPermission();
        requestPhoneStatePermission();
        requestStoragePermission();

        if (permissionsAnswered()) {
            if (hasAllPermissions()) {
                refreshState();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are turned back into array indexes 0, 1 and 2 in
     * onRequestPermissionsResult, so changing one side means changing the other.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            permissionGranted[0] = true;
        }
    }

    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        } else {
            permissionGranted[1] = true;
        }
    }

    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            permissionGranted[2] = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission of a result is read, because each request above asks for
        // exactly one.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            // An empty permissions array comes from an interrupted request and is ignored, which
            // leaves that answer null.
            if (permissions.length > 0) {
                handlePermissionResult(grantResults, requestCode - 1, permissions[0]);
            }
        }
    }

    /**
     * A grant stores true at permissionCode, then either finishes the flow or restarts it to ask
     * again for permissions still at null; a denial or an empty grant array shows the exit dialog.
     * Example: a phone-state grant (code 2, index 1) turns [true, null, true] into [true, true,
     * true], and refreshState runs.
     */
    private void handlePermissionResult(int[] grantResults, int permissionCode, String permission) {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            permissionGranted[permissionCode] = true;
            if (permissionsAnswered()) {
                if (hasAllPermissions()) {
                    refreshState();
                } else {
                    showPermissionDeniedDialog();
                }
            } else {
                // Rerunning the flow requests again any permission still null and marks again
                // those already granted.
                startPermissionFlow();
            }
        } else {
            showPermissionDeniedDialog();
        }
    }

    /**
     * Shown at most once per activity instance. setCancelable(false) stops a back press from
     * dismissing it, and its only button ends the whole process with System.exit.
     */
    private void showPermissionDeniedDialog() {
        if (!permissionDialogShown) {
            permissionDialogShown = true;

            createDialogBuilder()
                    .setTitle("Brak uprawnień")
                    .setMessage("Niestety nie nadałeś wszyskich potrzebnych uprawnień.\nPrzejdź do ustawień aby je nadać w celu prawidłowego działania aplikacji")
                    .setPositiveButton("Zamknij", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checking = false;
                            System.exit(0);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Holo light theme from Honeycomb on, the default dialog theme below it.
     */
    public AlertDialog.Builder createDialogBuilder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT) : new AlertDialog.Builder(this);
    }

    /**
     * Unboxes each Boolean, so every caller first checks permissionsAnswered to rule out nulls.
     */
    private boolean hasAllPermissions() {
        return permissionGranted[0] && permissionGranted[1] && permissionGranted[2];
    }

    private boolean permissionsAnswered() {
        return (permissionGranted[0] != null) && (permissionGranted[1] != null) && (permissionGranted[2] != null);
    }

    /**
     * Runs a subscription check and, on each step it reports, reads the pro state again and swaps
     * the panel. PRO goes through showPremiumState, which picks the list or the empty state
     * depending on whether locations are held.
     */
    private void verifyPremium() {
        CheckResultListener listener = new CheckResultListener() {
            @Override
            public void onStepChanged(CheckSubscriptionsTask.CheckStep step) {
                switch (PogodaProcess.paymentManager.getProState()) {
                    case PRO: showPremiumState(); break;
                    case WITHOUT_PRO: showNoPremium(); break;
                    case UNKNOWN: showLoading(false); break;
                }
            }
        };
        CheckSubscriptionsTask task = new CheckSubscriptionsTask(false, false);
        task.setListener(listener);
        task.execute();
    }

    @Override
    protected void onResume() {
        if ((!checking)) {
            checking = true;
            startPermissionFlow();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (receiver != null) {
            // Unregistering a receiver that is not registered throws. This happens, for example,
            // on a pause after a resume whose permission flow has not reached refreshState; the
            // error is only logged.
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (Throwable e) {
                Log.e(WidgetConfigurationActivity.class.getSimpleName(), "Error", e);
            }
        }
        super.onPause();
    }

    private void loadTypeface() {
        AssetManager assets = getAssets();
        // Loaded once in onCreate and shared by the title and every list row.
        typeface = Typeface.createFromAsset(assets,"fonts/Dosis-Bold.ttf");
    }

    /**
     * Shows the no-data text without the spinner; tapping it opens the main app. Each show method
     * posts its work through runOnUiThread, so task callbacks can call it from any thread, and
     * does nothing once the activity is finishing.
     */
    private void showEmptyState() {
        if ((WidgetConfigurationActivity.this != null) && (!WidgetConfigurationActivity.this.isFinishing())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    progressTextView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    noPremiumLayout.setVisibility(View.GONE);
                    queryErrorLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showNoPremium() {
        if ((WidgetConfigurationActivity.this != null) && (!WidgetConfigurationActivity.this.isFinishing())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    noPremiumLayout.setVisibility(View.VISIBLE);
                    queryErrorLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds a new adapter on each call. The adapter reads locations live, and it is also the item
     * click listener.
     */
    private void showLocationList() {
        if ((WidgetConfigurationActivity.this != null) && (!WidgetConfigurationActivity.this.isFinishing())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new WidgetLocationAdapter();
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(adapter);
                    progressLayout.setVisibility(View.GONE);
                    queryErrorLayout.setVisibility(View.GONE);
                    noPremiumLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Null and empty lists both count as no locations, which sends refreshState to request a
     * refresh.
     */
    private boolean hasLocations() {
        return ((locations != null) && (locations.size() > 0));
    }

    /**
     * Returns INVALID_APPWIDGET_ID when the intent has no extras or no widget id extra.
     */
    protected final int getAppWidgetId() {
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return appWidgetId;
    }

    /**
     * An inner class, so it can hand the intent to the activity; the action check repeats what the
     * filter already matches.
     */
    public class WidgetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONFIGURATION_LOCATIONS.equals(intent.getAction())) {
                onLocationsReceived(intent);
            }
        }
    }

    /**
     * Replaces the held list with the extra, null if it is absent, then checks premium again; that
     * check decides whether the list is shown.
     */
    private void onLocationsReceived(Intent intent) {
        // parsing locations
        this.locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        verifyPremium();
    }

    private void requestLocationRefresh() {
        // requesting locations from service
        if (android.os.Build.VERSION.SDK_INT < (Build.VERSION_CODES.O)) {
            Intent locationIntent = new Intent(getApplicationContext(), RefreshService.class);
            locationIntent.setAction(WidgetConfigurationActivity.ACTION_REQUEST_LOCATIONS);
            getApplicationContext().startService(locationIntent);
        } else {
            ComponentName componentName = new ComponentName(getApplicationContext(), RefreshJobService.class);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("com.syviria.tp.widget.intent.action.ACTION", WidgetConfigurationActivity.ACTION_REQUEST_LOCATIONS);
            // Fixed job id 456, so scheduling again replaces a pending job with that id; the zero
            // override deadline lets the job run without waiting on other constraints.
            JobInfo jobInfo = new JobInfo.Builder(456, componentName)
                    .setOverrideDeadline(0)
                    .setExtras(bundle)
                    .build();
            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * Reads the activity's locations field on every call instead of keeping a copy, and passes
     * taps on to selectLocation with the row position.
     */
    public class WidgetLocationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            if (WidgetConfigurationActivity.this.locations != null) {
                return WidgetConfigurationActivity.this.locations.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position gives null, and getView then leaves the row's text and icon
            // as they were.
            if ((WidgetConfigurationActivity.this.locations != null) && (position < WidgetConfigurationActivity.this.locations.size())) {
                return WidgetConfigurationActivity.this.locations.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            if (WidgetConfigurationActivity.this.locations != null) {
                // The id is narrowed to int before being widened to long.
                return WidgetConfigurationActivity.this.locations.get(position).getId().intValue();
            } else {
                return (long) 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled; the holder kept in the tag saves repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = WidgetConfigurationActivity.this.getLayoutInflater().inflate(R.layout.widget_first_type_configuration_list_item, null);

                holder = new ViewHolder();
                holder.cityTextView = (TextView) convertView.findViewById(R.id.Widget_First_Type_Configuration_List_Item_City_TextView);
                holder.cityTextView.setTypeface(WidgetConfigurationActivity.this.typeface);
                holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.Widget_First_Type_Configuration_List_Item_RelativeLayout);

                convertView.setTag(holder);
                holder.geolocationIcon = (ImageView) convertView.findViewById(R.id.Widget_First_Type_Configuration_List_Item_Geolocation_Icon_ImageView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Striped rows: even positions 0, 2, 4 get the drawable and odd ones clear it, which
            // also resets a recycled view that had the stripe.
            if (position % 2 == 0) {
                holder.relativeLayout.setBackgroundResource(R.drawable.belka_miejscowosc_sztuczna);
            } else {
                holder.relativeLayout.setBackgroundResource(0);
            }

            Location location = (Location) getItem(position);

            if (location != null) {
                holder.cityTextView.setText(location.getName());
                // Set in both branches because a recycled row may still show the icon from an
                // earlier pinned location.
                if (location.getPinned()) {
                    holder.geolocationIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.geolocationIcon.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectLocation(position);
        }
    }

    /**
     * Opens this app's MainActivity by explicit component, with an action that names the no-data
     * case.
     */
    View.OnClickListener noDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
            intent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_NO_DATA");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Same launch as for no data, with an action that names the no-premium case.
     */
    View.OnClickListener noPremiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
            intent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_NO_PREMIUM");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Shows the spinner, then reruns the subscription check 200 ms later on the main thread,
     * posted through the progress layout's handler.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoading(true);
            progressLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyPremium();
                }
            }, 200);
        }
    };

    /**
     * Same launch as for no data, with an action that names the unknown premium state; it is
     * attached to the second text of the query-error panel.
     */
    private View.OnClickListener unknownStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
            intent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_PREMIUM_UNKNOWN_STATE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Shows the query-error panel and hides the progress and no-premium panels. With loading true
     * only its spinner shows; otherwise its two texts show, one to retry and one to open the app.
     */
    private void showLoading(final boolean loading) {
        if ((WidgetConfigurationActivity.this != null) && (!WidgetConfigurationActivity.this.isFinishing())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noPremiumLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    queryErrorLayout.setVisibility(View.VISIBLE);
                    if (loading) {
                        queryErrorProgressBar.setVisibility(View.VISIBLE);
                        queryErrorTextView.setVisibility(View.GONE);
                        queryErrorRetryTextView.setVisibility(View.GONE);
                    } else {
                        queryErrorProgressBar.setVisibility(View.GONE);
                        queryErrorTextView.setVisibility(View.VISIBLE);
                        queryErrorRetryTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The check runs on the UI thread, the thread where the broadcast receiver stores locations,
     * before showLocationList or showEmptyState posts again.
     */
    private void showPremiumState() {
        if ((WidgetConfigurationActivity.this != null) && (!WidgetConfigurationActivity.this.isFinishing())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hasLocations()) {
                        showLocationList();
                    } else {
                        showEmptyState();
                    }
                }
            });
        }
    }

    /**
     * Views of one inflated row, looked up once and kept in that row's tag.
     */
    private class ViewHolder {
        protected RelativeLayout relativeLayout;
        protected TextView cityTextView;
        protected ImageView geolocationIcon;
    }
}
