/*
 * Shows the bundled regulations page with a header holding a checkbox and accept and cancel
 * buttons, and records acceptance in shared preferences. Accepting starts a new thread that needs
 * StorageChecker to report READ_AND_WRITE and RegulationsManager to load; only then is version 1
 * saved and finishRegulations posted to the UI thread, and every other outcome posts dialog 12
 * through reportError. Cancel finishes the activity, and the static helpers let other code ask
 * whether a saved version of at least 1 exists.
 */
package com.syviria.tp.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.framework.regulations.BaseRegulationsFragment;
import com.syviria.framework.utils.net.Response;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.RegulationsManager;
import com.syviria.tp.StorageChecker;
import com.syviria.tp.models.TypedItem;

import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

/**
 * A regulations fragment that displays regulations info and accept button.
 *
 */
public class RegulationsFragment extends BaseRegulationsFragment implements FragmentCallbacks {

    private static final String PREFS_FILE = "SHOWN_REGULATIONS_VERSION_FILE"; //NON-NLS
    /**
     * getSavedRegulationsVersion reads this key with a default of -1, which means nothing was ever
     * accepted.
     */
    private static final String PREF_KEY = "SHOWN_REGULATIONS_VERSION_KEY"; //NON-NLS
    /**
     * getUrl returns this, so the base class loads the raw resource through the android_res
     * scheme.
     */
    public static final String REGULATIONS_URL = "file:///android_res/raw/tp_regulamin.html"; //NON-NLS

    @Override
    public void onResume() {
        trackRegulationsScreen();
        super.onResume();
    }

    @Override
    public boolean handleResponse(Response response) { return false; }

    @Override
    public boolean isRefreshEnabled() { return false; }

    @Override
    public boolean isShareEnabled() { return false; }

    @Override
    protected void onAccept() {
        // storage access is checked before the regulations are loaded
        try {
            // The storage check and loading run on a separate thread; the UI is reached only
            // through the runOnUiThread calls in reportError and onRegulationsAccepted.
            final Runnable checker = new Runnable() {
                public void run() {
                    try {
                        final StorageChecker checker = new StorageChecker();
                        switch (checker.check()) {
                            case READ_AND_WRITE:
                                // getActivity() may already be null on this thread; the resulting
                                // exception is caught and reportError then does nothing.
                                RegulationsManager.load(getActivity().getApplicationContext());
                                if (!RegulationsManager.isLoaded()) {
                                    reportError();
                                } else {
                                    // Saved before navigating, so hasAcceptedRegulations is
                                    // already true when finishRegulations runs.
                                    saveRegulationsVersion(1);
                                    onRegulationsAccepted();
                                }
                                break;
                            default:
                                reportError();
                                break;
                        }
                    } catch (Throwable tr) {
                        reportError();
                    }
                }
            };
            final Thread checkThread = new Thread(checker);
            checkThread.start();
        } catch (Throwable tr) {
            reportError();
        }
    }

    @Override
    protected void onCancel() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    protected String getUrl() {
        return REGULATIONS_URL;
    }

    @Override
    protected View createViewBefore(LayoutInflater inflater) {
        View viewRoot = inflater.inflate(R.layout.view_regulations_header, null);
        // These fields come from the base class; the checkbox and accept button both start
        // disabled, and nothing in this class enables them beyond the listeners it assigns.
        agreeCheckBox = (CheckBox) viewRoot.findViewById(R.id.ViewRegulationsHeader_ReadTerms_CheckBox);
        agreeCheckBox.setEnabled(false);
        acceptButton = (Button) viewRoot.findViewById(R.id.ViewRegulationsHeader_Accept_Button);
        cancelButton = (Button) viewRoot.findViewById(R.id.ViewRegulationsHeader_Cancel_Button);

        agreeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        // The checkbox text is a formatted string with the regulations version filled in.
        agreeCheckBox.setText(getResources().getString(R.string.regulations_fragment_checkbox_text, RegulationsManager.getVersion()));
        acceptButton.setOnClickListener(acceptClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        acceptButton.setEnabled(false);

        return viewRoot;
    }

    @Override
    protected View createViewAfter(LayoutInflater inflater) {
        return null;
    }

    public static int getSavedRegulationsVersion() {
        SharedPreferences pref = PogodaProcess.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return pref.getInt(PREF_KEY, -1);
    }

    public static void saveRegulationsVersion(int version) {
        SharedPreferences pref = PogodaProcess.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_KEY, version);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    public static boolean hasAcceptedRegulations() {
        int version = getSavedRegulationsVersion();

        // Example: with nothing saved the default -1 gives false; after onAccept saves 1 it gives
        // true.
        return version >= 1;
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public boolean requiresRefresh() {
        return false;
    }

    public void loadData() {
    }

    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem data) {
       return false;
    }

    /**
     * Can be called from any thread. It posts navigation with 12 and drops any Throwable. Nothing
     * happens when getActivity() is null or finishing.
     */
    private void reportError() {
        try {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((ActivityCallbacks) getActivity()).dispatchDialog(12, null);
                        } catch (Throwable tr) {
                        }
                    }
                });
            }
        } catch (Throwable tr) {
        }
    }

    private void onRegulationsAccepted() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again inside the runnable because it may detach between
                    // posting and running.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ((ActivityCallbacks) activity).finishRegulations();
                    }
                }
            });
        }
    }

    private void trackRegulationsScreen() {
        // Sent on every resume, not only the first.
        PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Regulamin"));
    }
}
