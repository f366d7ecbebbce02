/*
 * Builds and shows the app's alert dialogs for one activity: network and location notices,
 * first-run prompts, subscription and payment messages, and error notices. Several dialogs are
 * kept in fields, and those guarded by isShowing do nothing when called while their previous
 * dialog is still visible. dismissAll closes the stored dialogs and clears every reference. Button
 * handlers call back into the activity through ActivityCallbacks or MainActivity casts, into
 * PogodaProcess's dataManager and paymentManager, and into the preference helpers. The first-run
 * path runs from the cookies notice to the home-screen icon prompt and then to the geolocation
 * prompt, and each step is gated by a stored shown flag.
 */
package com.syviria.tp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import base.app.callbacks.ActivityCallbacks;

import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.geolocation.NearestAreaListener;
import com.syviria.tp.geolocation.NearestAreaTask;
import com.syviria.tp.models.City;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.PaymentUtils;
import com.syviria.tp.payments.SubscriptionDialog;
import com.syviria.tp.device.AppPackageUtils;
import com.syviria.tp.device.AppUtils;

public class Dialogs {

    /**
     * The activity every dialog is built on. Button handlers cast it to ActivityCallbacks, and the
     * payment handlers cast it to MainActivity, so it must be both for those paths. dismissAll
     * sets it to null.
     */
    private Activity activity;

    /**
     * One slot shared by the invalid-data, no-location, store-cancel, purchase-error and
     * news-not-found dialogs. Each of them does nothing while this dialog is showing, and
     * showLocationError checks it as well.
     */
    private AlertDialog messageDialog;
    /**
     * Guarded the same way as messageDialog, so a second purchase request while the subscription
     * dialog is visible is ignored.
     */
    private SubscriptionDialog purchaseDialog;
    private AlertDialog noNetworkDialog;
    private AlertDialog locationDialog;
    private AlertDialog locationErrorDialog;
    /**
     * Held in a field because the checkbox listener in showMtCheckboxDialog reads it to enable the
     * positive button.
     */
    private AlertDialog confirmDialog;

    public final static int DIALOG_KIND_0 = 0;
    public final static int DIALOG_KIND_1 = 1;
    public final static int DIALOG_KIND_2 = 2;
    public final static int DIALOG_KIND_3 = 3;
    public final static int DIALOG_KIND_4 = 4;
    public final static int DIALOG_KIND_5 = 5;
    public final static int DIALOG_KIND_6 = 6;
    public final static int DIALOG_KIND_7 = 7;
    public final static int DIALOG_KIND_8 = 8;
    public final static int DIALOG_KIND_9 = 9;
    public final static int DIALOG_KIND_10 = 10;
    public final static int DIALOG_KIND_11 = 11;
    public final static int DIALOG_KIND_12 = 12;
    public final static int DIALOG_KIND_13 = 13;

    private final static String LOG_TAG = "Dialogs";
    private final static boolean DEBUG_ENABLED = false;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    public void showNoNetworkDialog(){
        // A fresh dialog is built only when there is none or the previous one was dismissed; while
        // one is visible the call is a no-op.
        if(noNetworkDialog == null || !noNetworkDialog.isShowing()) {
            noNetworkDialog = createDialogBuilder(activity).create();
            noNetworkDialog.setTitle(R.string.no_net_dialog_title);
            noNetworkDialog.setCanceledOnTouchOutside(true);
            String msg = activity.getResources().getString(R.string.no_net_dialog_text);
            noNetworkDialog.setMessage(msg);
            noNetworkDialog.show();
        }
    }

    public void showInvalidDataWarning() {
        // Posted to the UI thread so worker threads can call it. The messageDialog guard is also
        // read there, on the same thread that shows dialogs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(messageDialog == null || !messageDialog.isShowing()) {
                    messageDialog = createDialogBuilder(activity).create();
                    messageDialog.setTitle("Uwaga");
                    messageDialog.setCanceledOnTouchOutside(true);
                    String msg = activity.getString(R.string.bledneDane_Warning);
                    messageDialog.setMessage(msg);
                    messageDialog.show();

                    // Runs only when the warning itself was shown. It then asks the activity to
                    // show its locations with a TypedItem of type 50 and payload true.
                    TypedItem typedItem = new TypedItem(50, new Boolean(true));
                    ((ActivityCallbacks) activity).showLocations(typedItem);
                }
            }
        });
    }

    public void showNoLocationDialog() {
        // Same flow as showInvalidDataWarning with the no-location message, including the
        // follow-up showLocations call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(messageDialog == null || !messageDialog.isShowing()) {
                    messageDialog = createDialogBuilder(activity).create();
                    messageDialog.setTitle("Uwaga");
                    messageDialog.setCanceledOnTouchOutside(true);
                    String msg = activity.getString(R.string.calendar_error_no_location);
                    messageDialog.setMessage(msg);
                    messageDialog.show();

                    TypedItem typedItem = new TypedItem(50, new Boolean(true));
                    ((ActivityCallbacks) activity).showLocations(typedItem);
                }
            }
        });
    }

    public boolean showCookiesDialog() {
        boolean ret = false;

        // Returns true only when the notice is shown now. Once AppUtils records it as shown, the
        // method returns false at once.
        if(!AppUtils.areCookiesShown()){
            AlertDialog dialog;

            String msg = activity.getString(R.string.cookies_info);
            SpannableString s = new SpannableString(msg);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the text into URL spans. The LinkMovementMethod set below makes them clickable.
            Linkify.addLinks(s, Linkify.ALL);
            AlertDialog.Builder builder = createDialogBuilder(activity);

            builder.setMessage(s)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The flag is stored only on OK, so leaving through the close-app
                            // button shows the notice again on the next start.
                            AppUtils.setCookiesShown(true);

                            // Continues the first-run chain with the home-icon prompt. If that
                            // prompt was already shown, the geolocation prompt opens directly.
                            boolean shown = showAddHomeIconDialog();
                            if(!shown) {
                                showAddGeolocationDialog(null);
                            }
                        }
                    })
                    .setNegativeButton(R.string.closeApp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });

            dialog = builder.create();
            // show() comes before findViewById because the message TextView exists only once the
            // dialog is shown. setCancelable(false) leaves the two buttons as the only way out.
            dialog.show();
            dialog.setCancelable(false);

            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            // Black text suits the Holo light theme that createDialogBuilder uses from Honeycomb
            // on; older themes get the platform's secondary text colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                textView.setTextColor(activity.getResources().getColor(android.R.color.secondary_text_dark_nodisable));
            }
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            ret = true;
        }

        return ret;
    }

    public void showPurchaseDialog(TypedItem typedItem) {
        // Defaults to the buy screen. An item of type 101 with a non-null payload overrides it,
        // and that payload must be a SubscriptionDialog.SubscriptionScreen for the cast to
        // succeed.
        SubscriptionDialog.SubscriptionScreen screenToDisplay = SubscriptionDialog.SubscriptionScreen.BUY_SCREEN;

        if(typedItem != null) {
            if (typedItem.getType() == 101 && typedItem.getPayload() != null) {
                screenToDisplay = (SubscriptionDialog.SubscriptionScreen) typedItem.getPayload();
            }
        }

        if (purchaseDialog == null || !purchaseDialog.isShowing()) {
            purchaseDialog = new SubscriptionDialog(activity, screenToDisplay);
            purchaseDialog.show();
        }
    }

    public void startGooglePurchase() {
        // Needs the activity to be a MainActivity. The listener is added before the activity is
        // attached to the payment manager for the GOOGLE store.
        PogodaProcess.paymentManager.addPaymentListener(((MainActivity) activity).googlePaymentListener);
        PogodaProcess.paymentManager.attachActivity(activity, PaymentManager.Store.GOOGLE);
    }

    public void showGoogleCancelDialog() {
        if (messageDialog == null || !messageDialog.isShowing()) {
            AlertDialog.Builder builder = createDialogBuilder(activity);
            // The message shown is the one set on the created dialog below, which replaces this
            // builder message.
            builder.setMessage(R.string.go)
                    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The positive button opens the web store page; the negative one only
                            // closes the dialog.
                            PaymentUtils.openWebStorePage(activity);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            messageDialog = builder.create();

            String msg = activity.getString(R.string.subscripions_google_cancel_dialog_text1);

            String title = activity.getString(R.string.subscripions_google_cancel_dialog_title);
            messageDialog.setTitle(title);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setMessage(msg);
            messageDialog.show();
        }
    }

    /**
     * The caller supplies the action for the send button; cancel just closes the dialog.
     */
    public void showMtCancelDialog(DialogInterface.OnClickListener clickListener) {
        if (messageDialog == null || !messageDialog.isShowing()) {
            AlertDialog.Builder builder = createDialogBuilder(activity);
            builder.setMessage(R.string.send)
                    .setPositiveButton(R.string.send, clickListener)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            messageDialog = builder.create();

            String msg = activity.getString(R.string.subscripions_plus_mt_cancel_dialog_text1);

            String title = activity.getString(R.string.subscripions_plus_mt_cancel_dialog_title);
            messageDialog.setTitle(title);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setMessage(msg);
            messageDialog.show();
        }
    }

    public void showGooglePurchaseError(TypedItem typedItem) {
        if (messageDialog == null || !messageDialog.isShowing()) {
            AlertDialog.Builder builder;
            // Stays -1 when no type 150 item is given, which leads to the general payment error
            // text.
            int errorCode = -1;
            String msg = "";

            if(typedItem != null) {
                if (typedItem.getType() == 150) {
                    // Type 150 items must carry an Integer payload, since it is cast and unboxed
                    // into an int.
                    errorCode = (Integer) typedItem.getPayload();
                }
            }

            builder = createDialogBuilder(activity);
            builder.setMessage(R.string.subscripions_google_no_supported_button_positive)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            messageDialog = builder.create();

            // Only error code 7 selects the first text; every other code, including the default
            // -1, gets the second.
            if(errorCode == 7){
                msg = "Wystąpił błąd zakupu, prawdopodobnie posiadasz już subskrypcję TwojaPogoda PRO. \n\n" +
                        "Spróbuj uruchomić ponownie aplikację i sprawdź swoje ustawienia w sklepie Google Play.";
            }else {
                msg = "Wystąpił błąd płatności, transakcja nie została przeprowadzona. \n\n" +
                        "W razie powtarzających się problemów spróbuj uruchomić ponownie aplikację i sprawdź swoje ustawienia w Google Play.";
            }

            String title = "Twoja Pogoda";
            messageDialog.setTitle(title);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setMessage(msg);
            messageDialog.show();
        }
    }

    public void showNewsNotFound(String data) {
        if (messageDialog == null || !messageDialog.isShowing()) {
            AlertDialog.Builder builder = createDialogBuilder(activity);
            builder.setMessage(R.string.open);
            messageDialog = builder.create();

            String title = activity.getString(R.string.open_news_dialog_title);
            messageDialog.setTitle(title);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setMessage("Nie znaleziono wiadomości.");
            messageDialog.show();
        }
    }

    /**
     * Unlike most dialogs here it is neither stored nor guarded, so each call shows a new one. The
     * forward button asks the activity to show its dialog with a null item.
     */
    public void showCityLimitDialog() {
        AlertDialog dialog;
        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setMessage("Dalej")
                .setPositiveButton("Dalej", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((ActivityCallbacks) activity).showDialog(null);
                    }
                })
                .setNegativeButton(R.string.subscripions_google_confirm_dialog_negative_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();
        String title = "Wyszukiwanie miejscowości";
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMessage("Limit zapisanych miast został przekroczony. Aby dodać nieograniczoną liczbę lokacji musisz mieć aktywną sybskrybcję TwojaPogoda PRO. Kliknij dalej aby dowiedzieć się więcej.");
        dialog.show();
    }

    public boolean showAddHomeIconDialog() {
        boolean ret = false;
        // Returns true only when the prompt is shown. Both buttons then open the geolocation
        // prompt, so the first-run chain continues whichever is chosen.
        if(!AppUtils.isHomeScreenIconShown()){
            AlertDialog dialog;
            AlertDialog.Builder builder = createDialogBuilder(activity);

            builder.setMessage(R.string.add)
                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppUtils.addHomeScreenShortcut(activity);
                            showAddGeolocationDialog(null);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showAddGeolocationDialog(null);
                        }
                    });

            dialog = builder.create();
            // Neither a touch outside nor the back key closes it, so one of the two buttons must
            // be pressed.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.home_screen_icon_dialog_text));
            dialog.show();

            // The flag is stored as soon as the dialog appears rather than on a button press, so
            // the prompt is not offered again whichever way it ends.
            AppUtils.setHomeScreenIconShown(true);

            ret = true;
        }
        return ret;
    }

    /**
     * Shown once unless the item has type 300, which forces it. It is skipped while the data
     * manager is refreshing or AccessUtils reports no access. Returns true only if shown.
     */
    public boolean showAddGeolocationDialog(final TypedItem typedItem) {
        boolean ret = false;
        boolean forceDisplay = false;

        if(typedItem != null) {
            if (typedItem.getType() == 300) {
                forceDisplay = true;
            }
        }

        // The refresh and access checks apply on every call, so even a forced request is skipped
        // while data is refreshing or access is missing.
        if((!LocationPrefs.isGeoDialogShown() || forceDisplay) && !PogodaProcess.dataManager.isRefreshing() && AccessUtils.hasAccess()) {
            final City city = LocationPrefs.loadLastCity();

            // With a valid last city named Gdańsk, the text is the resource string followed by "
            // (Gdańsk)?" and then the fixed hint sentence. Without a valid city, only "?" and the
            // hint are appended.
            String messageText = activity.getString(R.string.add_geolocation_dialog_text) + "?";
            if(city != null && city.isValid()) {
                messageText = activity.getString(R.string.add_geolocation_dialog_text) + " (" + city.getName() + ")?";
            }
            messageText += " Możesz ją też dodać później w ustawieniach.";

            AlertDialog.Builder builder = createDialogBuilder(activity);

            builder.setMessage(R.string.add)
                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A valid stored city is added directly and geolocation is switched
                            // on. Otherwise the nearest area is resolved in the background by
                            // NearestAreaTask.
                            if(city != null && city.isValid()) {
                                PogodaProcess.dataManager.addLocationWithCallback(city, null, true);
                                LocationPrefs.setGeolocationSettingsActive(true);
                            }else {
                                NearestAreaListener listener = new NearestAreaListener() {
                                    @Override
                                    public void onAreaResolved(City city) {
                                        // Access is checked again because this runs after the
                                        // background lookup. Missing access dispatches dialog 2,
                                        // no city dispatches dialog 9, and both cases turn
                                        // geolocation off. A found city is added just like a
                                        // stored one.
                                        if (!AccessUtils.hasAccess()) {
                                            LocationPrefs.setGeolocationSettingsActive(false);
                                            ((ActivityCallbacks) activity).dispatchDialog(2, null);
                                        } else if (city == null) {
                                            ((ActivityCallbacks) activity).dispatchDialog(9, null);
                                            LocationPrefs.setGeolocationSettingsActive(false);
                                        } else {
                                            PogodaProcess.dataManager.addLocationWithCallback(city, null, true);
                                            LocationPrefs.setGeolocationSettingsActive(true);
                                        }
                                    }
                                };
                                NearestAreaTask task = new NearestAreaTask();
                                task.setListener(listener);
                                task.execute();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Stored so that dismissAll can close it. Cancelling only closes the dialog; the shown
            // flag set below stays.
            locationDialog = builder.create();
            locationDialog.setCanceledOnTouchOutside(true);
            locationDialog.setMessage(messageText);
            locationDialog.show();

            // Set whenever the dialog is shown, forced displays included.
            LocationPrefs.setGeoDialogShown(true);

            ret = true;
        }

        return ret;
    }

    public boolean showGeolocationSettingsError(TypedItem typedItem) {
        boolean ret = false;
        AlertDialog dialog;
        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setMessage(R.string.ok);

        // With a null listener, the neutral button just closes the dialog. The method always shows
        // the dialog and always returns true.
        builder.setNeutralButton(R.string.ok, null);

        dialog = builder.create();

        String title = "Ustawienia";
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMessage(activity.getString(R.string.add_geolocation_dialog_error_text));
        dialog.show();
        ret = true;

        return ret;
    }

    public boolean showMtPurchaseConfirm(TypedItem typedItem, boolean showCheckbox) {
        // The checkbox variant keeps the purchase button disabled until the box is ticked; the
        // other variant is a plain yes/no confirmation.
        if(showCheckbox) {
            return showMtCheckboxDialog(typedItem);
        }else {
            return showMtConfirmDialog(typedItem);
        }
    }

    private boolean showMtConfirmDialog(TypedItem typedItem) {
        boolean ret = false;

        AlertDialog dialog;

        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setMessage(R.string.yes).setTitle(R.string.app_name)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same steps as startGooglePurchase, but for the MT store with
                        // mtPaymentListener, and it also needs a MainActivity.
                        PogodaProcess.paymentManager.addPaymentListener(((MainActivity) activity).mtPaymentListener);
                        PogodaProcess.paymentManager.attachActivity(activity, PaymentManager.Store.MT);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        String msg = activity.getString(R.string.subscripions_plus_mt_purchase_confirm_dialog);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // The message is HTML, so its links become URL spans that removeUrlUnderlines restyles
        // below.
        dialog.setMessage(Html.fromHtml(msg));
        dialog.show();

        // Looked up after show(), when the message view exists.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            textView.setTextColor(activity.getResources().getColor(R.color.black));
        } else {
            textView.setTextColor(activity.getResources().getColor(android.R.color.secondary_text_dark_nodisable));
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Must come after setMovementMethod, which leaves the TextView holding its text as a
        // Spannable; removeUrlUnderlines relies on that cast.
        removeUrlUnderlines(textView);

        ret = true;

        return ret;
    }

    private boolean showMtCheckboxDialog(TypedItem typedItem) {
        boolean ret = false;

        View checkboxLayout = View.inflate(activity, R.layout.phone_dialog_checkbox, null);

        CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.phone_dialog_checkbox_checkbox);

        // The confirm button is only enabled while the checkbox is checked
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // confirmDialog is assigned below before the dialog is shown, so it is already
                    // set by the time the user can tick the box.
                    confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }else {
                    confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setMessage(R.string.confirm)
                .setTitle(R.string.app_name)
                .setView(checkboxLayout)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PogodaProcess.paymentManager.addPaymentListener(((MainActivity) activity).mtPaymentListener);
                        PogodaProcess.paymentManager.attachActivity(activity, PaymentManager.Store.MT);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        String msg = activity.getString(R.string.subscripions_plus_mt_purchase_confirm_dialog);
        confirmDialog = builder.create();
        confirmDialog.setCanceledOnTouchOutside(true);
        // Plain text here, unlike the HTML-rendered message in showMtConfirmDialog.
        confirmDialog.setMessage(msg);
        confirmDialog.show();
        // Disabled after show() so the dialog starts in the unchecked state that the checkbox
        // listener expects.
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        ret = true;

        return ret;
    }

    public boolean showLocationError(TypedItem typedItem) {
        boolean ret = false;

        // Returns false without showing anything while messageDialog is visible. The error dialog
        // itself is stored in locationErrorDialog.
        if(messageDialog != null && messageDialog.isShowing()){
            ret = false;
        }else {
            locationErrorDialog = createDialogBuilder(activity).create();
            locationErrorDialog.setTitle("Błąd");
            locationErrorDialog.setCanceledOnTouchOutside(true);
            String msg = "Wystąpił błąd podczas próby wyszukania lokalizacji. " +
                    "Sprawdź połączenie z siecią, a następnie spróbuj ponownie.";
            locationErrorDialog.setMessage(msg);
            locationErrorDialog.show();
            ret = true;
        }

        return ret;
    }

    public boolean showRegulationsSaveError(TypedItem typedItem) {
        boolean ret = false;
        AlertDialog dialog;
        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setMessage(R.string.regulations_save_failed_dialog_close_button).setTitle(R.string.app_name)
                .setPositiveButton(R.string.regulations_save_failed_dialog_close_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
        dialog = builder.create();
        // It cannot be cancelled, and its only button finishes the activity. The method always
        // returns true.
        dialog.setTitle(R.string.app_name);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        String text = activity.getString(R.string.regulations_save_failed_dialog_main_text);
        dialog.setMessage(text);
        dialog.show();
        ret = true;

        return ret;
    }

    /**
     * Closes each stored dialog that is visible, then clears all references, the activity
     * included, so this instance must not be used to show dialogs afterwards. Dialogs that are not
     * kept in fields, such as the cookies or uninstall dialogs, are not closed here.
     */
    public void dismissAll() {
        if ((messageDialog != null) && (messageDialog.isShowing())) {
            messageDialog.dismiss();
        }
        if ((purchaseDialog != null) && (purchaseDialog.isShowing())) {
            purchaseDialog.dismiss();
        }
        if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
            noNetworkDialog.dismiss();
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
            locationErrorDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        activity = null;
        messageDialog = null;
        purchaseDialog = null;
        noNetworkDialog = null;
        locationDialog = null;
        locationErrorDialog = null;
        confirmDialog = null;
    }

    /**
     * Cannot be cancelled, so whichever button is pressed, the activity goes on to its start
     * screen. Always returns true.
     */
    public boolean showUninstallDialog(TypedItem typedItem) {
        boolean ret = false;
        AlertDialog.Builder builder = createDialogBuilder(activity);

        builder.setMessage(R.string.uninstall_app_dialog_button_1)
                .setPositiveButton(R.string.uninstall_app_dialog_button_1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The start screen is requested right after uninstallApp returns, in the
                        // same click handler.
                        AppPackageUtils.uninstallApp(activity);
                        ((ActivityCallbacks) activity).showStartScreen();
                    }
                })
                .setNegativeButton(R.string.uninstall_app_dialog_button_2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((ActivityCallbacks) activity).showStartScreen();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(activity.getString(R.string.uninstall_app_dialog_text));
        dialog.show();
        ret = true;

        return ret;
    }

    /**
     * Every dialog here is built with this, and it is also public for other callers. From
     * Honeycomb on it applies the Holo light theme, which is why the message text is set to black
     * in the link dialogs.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }else {
            builder = new AlertDialog.Builder(context);
        }
        return builder;
    }

    /**
     * Makes the same theme choice as createDialogBuilder, for progress dialogs.
     */
    public static ProgressDialog createProgressDialog(Context context){
        ProgressDialog dialog;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        }else {
            dialog = new ProgressDialog(context);
        }
        return dialog;
    }

    private void removeUrlUnderlines(TextView textView) {
        // Each link span is swapped for one over the same range and URL but drawn without an
        // underline. For example, a link on characters 10 to 20 is removed and a
        // URLSpanNoUnderline is set on 10 to 20 with flags 0. The text is then set again.
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's click handling and link colour, and turns underlining off after the parent
     * has styled the paint.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
