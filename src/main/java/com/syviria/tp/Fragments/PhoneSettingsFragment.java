/*
 * Builds a settings screen with four collapsible sections and keeps it in step with app state:
 * refresh mode and geolocation, per-province warnings, premium subscription, and about.
 * onCreateView binds the views and attaches the click and checked-change listeners. refresh() then
 * reads the saved refresh mode, geolocation flag, province mask and pro state from PogodaProcess
 * and pushes them into those views. onResume registers listeners on the payment and data managers,
 * and most of their callbacks hop to the UI thread and call refresh(); onStop and onDestroy remove
 * them again. A section asked for through handleParameter waits in pendingSection until the next
 * refresh() opens it, and every open or close reports a screen label through Analytics.
 */
package com.syviria.tp.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviria.tp.AccessUtils;
import com.syviria.tp.Analytics;
import com.syviria.tp.AppConfig;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.DeviceInfo;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.geolocation.NearestAreaListener;
import com.syviria.tp.geolocation.NearestAreaTask;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.AcquisitionListener;
import com.syviria.tp.payments.CancelListener;
import com.syviria.tp.payments.GooglePaymentImplementation;
import com.syviria.tp.payments.OnFinishListener;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.PaymentProvider;
import com.syviria.tp.payments.PaymentResultListener;
import com.syviria.tp.payments.PaymentUtils;
import com.syviria.tp.payments.PlusMtPayment;
import com.syviria.tp.payments.SubscriptionDialog;
import com.syviria.tp.payments.plus.SubscriptionResponse;
import com.syviria.tp.update.PriceInfo;
import com.syviria.tp.services.ProvinceSettings;
import com.syviria.tp.services.ProvinceSettings.Province;
import com.syviria.tp.update.UpdateCallback;

import app.data.listeners.LocationRemovedListener;
import base.app.callbacks.ActivityCallbacks;
import base.app.callbacks.FragmentCallbacks;

/**
 * The host activity must implement ActivityCallbacks, because the fragment casts getActivity() to
 * it for typefaces, dialogs, update checks and advert price data. A host without it fails with a
 * ClassCastException in onCreateView. refresh() is public and is the single place that turns
 * stored state into view state. The listeners below call it after payment, purchase and price
 * events, so any new view state belongs in refresh() or one of its helpers.
 */
public class PhoneSettingsFragment extends Fragment implements FragmentCallbacks
{
  private static final String   TAG                                                          = PhoneSettingsFragment.class.getSimpleName();
  private static final boolean  DEBUG                                                        = false;

  /**
   * Passed to geolocationRadioGroup.check() whenever geolocation is shown as on. The matching
   * RadioButton is also set with setChecked(true) right after, so the visible state does not rest
   * on this value alone.
   */
  private static final int      GEOLOCATION_ON_INDEX                                         = 0;
  /**
   * Used with geolocationRadioGroup.check() on every path that shows geolocation as off: in
   * refresh(), in locationListener and in the access and no-city branches of
   * geolocationOnClickListener. Each use is paired with geolocationOffRadio.setChecked(true).
   */
  private static final int      GEOLOCATION_OFF_INDEX                                        = 1;

  /**
   * Used by refresh() for both the AUTO mode and the unknown-mode fallback, each time paired with
   * autoRefreshRadio.setChecked(true).
   */
  private final static int      AUTO_REFRESH_INDEX                                           = 0;
  private final static int      MANUAL_REFRESH_INDEX                                         = 1;

  /**
   * showSection waits this many milliseconds before it reads a title button's getTop() and
   * smooth-scrolls to it. The wait is posted on premiumTitleButton, so the scroll runs on that
   * view's UI thread after toggleSection has already changed visibility.
   */
  private static final int      SCROLL_DELAY_MS                                              = 400;

  private static final String   LIGHT_ORANGE_HEX                                             = "ffaf00";
  private static final String   ORANGE_HEX                                                   = "FF9A00";

  /**
   * Read only by the delayed scroll runnables in showSection. They skip the scroll while it is
   * still null, so a section request handled before onCreateView opens nothing and scrolls
   * nowhere.
   */
  private ScrollView            settingsScrollView;
  private RadioGroup            timeRadioGroup;
  private RadioButton           autoRefreshRadio;
  private RadioButton           manualRefreshRadio;
  private RadioGroup            geolocationRadioGroup;
  private RadioButton           geolocationOnRadio;
  private RadioButton           geolocationOffRadio;
  private CheckBox              allProvincesCheckBox;
  /**
   * Holds 16 boxes indexed by Province ordinal, not by layout order. onCreateView must fill every
   * index 0 to 15, because refresh(), setAllProvinces() and allProvincesChecked() loop over all 16
   * and dereference each slot.
   */
  private CheckBox[]            provinceCheckBoxes;
  private Button                settingsTitleButton;
  private View                  settingsContentView;
  private Button                warningsTitleButton;
  private View                  warningsContentView;
  private Button                premiumTitleButton;
  private View                  premiumContentView;
  private View                  premiumGoogleView;
  private View                  premiumPlusView;
  private View                  premiumInactiveView;
  private TextView              googleActiveText1;
  private TextView              googleActiveText2;
  private TextView              googleActiveText3;
  private TextView              googleActiveText4;
  private TextView              plusMtActiveText1;
  private TextView              plusMtActiveText2;
  private TextView              plusMtActiveText3;
  private TextView              plusMtActiveText4;
  /**
   * plusMtResignProgressText and plusMtErrorProgressBar are shown together and hidden together,
   * always opposite plusMtCancelButton. cancelPlusDialogListener sets them at once;
   * updatePremiumViews later resets them from isResignInProgress().
   */
  private TextView              plusMtResignProgressText;
  private ProgressBar           plusMtErrorProgressBar;
  /**
   * Wraps the cancel controls of an active MT subscription. updatePremiumViews shows it for ACTIVE
   * and hides it for CANCELED.
   */
  private View                  plusMtResignContent;
  private TextView              inactiveText1;
  private TextView              inactiveText2;
  private TextView              inactiveText3;
  private TextView              inactiveText4;
  private TextView              inactiveText5;
  private TextView              inactiveTitlePrice;
  private TextView              inactiveMonthlyTitlePrice;
  private TextView              googleSubscriptionPrice;
  private TextView              plusMtSubscriptionPrice;
  private TextView              googleSubscriptionErrorText;
  private TextView              plusMtSubscriptionErrorText;
  private ImageView             plusMtSubscriptionLogo;
  /**
   * Together with inactiveTitleRow, only updateSubscriptionRows() changes its visibility, driven
   * by a feature flag and by whether the billing helper reports an operator.
   */
  private View                  googleSubscriptionRow;
  private View                  inactiveTitleRow;
  /**
   * Together with monthlyTitleRow, visible exactly when the billing helper reports an operator;
   * updateSubscriptionRows() sets both on each refresh().
   */
  private View                  plusMtSubscriptionRow;
  private View                  monthlyTitleRow;
  /**
   * refreshPriceClickListener shows it and hides plusMtSubscriptionPrice; priceRefreshListener
   * reverses both when the update check answers. The two views are meant to be visible one at a
   * time.
   */
  private ProgressBar           plusMtPriceProgressBar;
  private Button                googleCancelButton;
  private Button                plusMtCancelButton;
  private Button                googleContinueButton;
  private Button                plusMtContinueButton;
  private Button                googleBuyButton;
  private ProgressBar           googleBuyProgressBar;
  private Button                premiumPurchaseButton;
  /**
   * Swapped with plusMtContinueButton by updateInactivePremium: visible only while the MT provider
   * reports a purchase in progress.
   */
  private ProgressBar           plusMtButtonProgressBar;                                                       // ProgressBar for MT payment purchase
  private Button                aboutTitleButton;
  private View                  aboutContentView;

  /**
   * Set by handleParameter() and consumed and cleared by refresh(). A request that arrives while
   * the screen is already shown waits here until something next calls refresh().
   */
  private SettingsSection       pendingSection                                               = null;
  /**
   * Chooses the label that trackScreen() reports. toggleSection() sets it when a section opens.
   * updateCurrentSection() recomputes it when one closes, and it becomes null when all four are
   * closed. It starts as ABOUT, so a report made before any toggle uses the ABOUT label.
   */
  private SettingsSection       currentSection                                               = SettingsSection.ABOUT;

  /**
   * One value per collapsible section. It is also the payload type that handleParameter() expects,
   * so a caller opens a section by passing one of these values inside a TypedItem.
   */
  public enum SettingsSection
  {
    PREMIUM, SETTINGS, WARNINGS, ABOUT
  }

  /**
   * Shown only when the billing helper's operator is PLUS. Its visibility is recomputed each time
   * the premium title is clicked, not in refresh().
   */
  private LinearLayout          plusContainer;
  /**
   * Only a pinned location turns geolocation off, which saves the setting and moves the radios.
   * Null and unpinned locations are ignored. The getActivity() check happens before posting, and the views
   * are touched only inside runOnUiThread, whatever thread delivers the call.
   */
  private LocationRemovedListener locationListener                                           = new LocationRemovedListener()
                                                                                     {
                                                                                       @Override
                                                                                       public void onLocationRemoved(
                                                                                           final Location location)
                                                                                       {
                                                                                         // The check reads getActivity() before posting; the
                                                                                         // runnable then touches fragment views. The pinned
                                                                                         // test runs on the UI thread, so the prefs write and
                                                                                         // the radio update happen together.
                                                                                         if (getActivity() == null
                                                                                             || getActivity()
                                                                                                 .isFinishing())
                                                                                           return;

                                                                                         getActivity()
                                                                                             .runOnUiThread(new Runnable()
                                                                                             {
                                                                                               @Override
                                                                                               public void run()
                                                                                               {
                                                                                                 if (location == null
                                                                                                     || !location
                                                                                                         .getPinned())
                                                                                                   return;

                                                                                                 // The preference is written before the radios move.
                                                                                                 // Because the geolocation radios use click listeners
                                                                                                 // rather than checked-change listeners, setChecked
                                                                                                 // here does not start geolocationOffClickListener,
                                                                                                 // and the data manager is not asked to switch
                                                                                                 // locations.
                                                                                                 LocationPrefs
                                                                                                     .setGeolocationSettingsActive(false);
                                                                                                 geolocationRadioGroup
                                                                                                     .check(GEOLOCATION_OFF_INDEX);
                                                                                                 geolocationOffRadio
                                                                                                     .setChecked(true);
                                                                                               }
                                                                                             });
                                                                                       }
                                                                                     };

  /**
   * Added in onResume() only while the state is UNKNOWN. When it fires, the screen refreshes only if the
   * state is then UNKNOWN or WITHOUT_PRO; a PRO result does not refresh here.
   */
  private OnFinishListener      paymentListener                                              = new OnFinishListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onCompleted()
                                                                                               {
                                                                                                 if (getActivity() == null
                                                                                                     || getActivity()
                                                                                                         .isFinishing())
                                                                                                   return;

                                                                                                 getActivity()
                                                                                                     .runOnUiThread(new Runnable()
                                                                                                     {
                                                                                                       @Override
                                                                                                       public void run()
                                                                                                       {
                                                                                                         // A PRO result falls to default and does nothing
                                                                                                         // here. That refresh is left to acquisitionListener,
                                                                                                         // which calls refresh() on ACQUIRED and LOST events.
                                                                                                         switch (PogodaProcess.paymentManager
                                                                                                             .getProState())
                                                                                                         {
                                                                                                           case UNKNOWN:
                                                                                                           case WITHOUT_PRO:
                                                                                                             refresh();
                                                                                                             break;
                                                                                                           default:
                                                                                                             break;
                                                                                                         }
                                                                                                       }
                                                                                                     });
                                                                                               }
                                                                                             };

  /**
   * Runs on a user click only, so refresh() setting the radios from code never reaches it. The
   * clicked radio is already checked by the click itself, which is why the radios are not touched
   * here.
   */
  private View.OnClickListener  geolocationOffClickListener                                  = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 LocationPrefs
                                                                                                     .setGeolocationSettingsActive(false);

                                                                                                 // When no current location is held there is nothing
                                                                                                 // to switch away from, and only the saved flag
                                                                                                 // changes. Otherwise the data manager moves to its
                                                                                                 // static location.
                                                                                                 if (PogodaProcess.dataManager
                                                                                                     .hasCurrentLocation())
                                                                                                   PogodaProcess.dataManager
                                                                                                       .switchTo(PogodaProcess.dataManager
                                                                                                           .getStaticLocation());

                                                                                               }
                                                                                             };

  /**
   * Turning geolocation on has several outcomes. Without location access, the setting is saved as
   * off, both radios are set back to off and dispatchDialog(2, null) is called. With access and
   * tracking already running, nothing changes, not even the saved setting. Otherwise tracking
   * starts from the saved city when it is valid, or from the area NearestAreaTask finds. The
   * setting is saved as active only after addLocationWithCallback has been called, so a lookup that fails
   * never leaves it on.
   */
  private View.OnClickListener  geolocationOnClickListener                                   = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 // Access is checked first, so nothing below can add
                                                                                                 // a location without it.
                                                                                                 if (!AccessUtils.hasAccess())
                                                                                                 {
                                                                                                   LocationPrefs
                                                                                                       .setGeolocationSettingsActive(false);
                                                                                                   geolocationRadioGroup
                                                                                                       .check(GEOLOCATION_OFF_INDEX);
                                                                                                   geolocationOffRadio
                                                                                                       .setChecked(true);

                                                                                                   // The off radio is checked from code inside the on
                                                                                                   // radio's click, so the group layout is requested
                                                                                                   // again before the dialog is dispatched.
                                                                                                   geolocationRadioGroup
                                                                                                       .requestLayout();
                                                                                                   ((ActivityCallbacks) getActivity())
                                                                                                       .dispatchDialog(
                                                                                                           2,
                                                                                                           null);
                                                                                                 }
                                                                                                 else
                                                                                                 {
                                                                                                   // When a current location already exists, the whole
                                                                                                   // branch is skipped and the saved flag is not
                                                                                                   // written.
                                                                                                   if (!PogodaProcess.dataManager
                                                                                                       .hasCurrentLocation())
                                                                                                   {
                                                                                                     // The saved city is tried first; the area lookup
                                                                                                     // below runs only when it is not valid.
                                                                                                     City c = LocationPrefs
                                                                                                         .loadLastCity();
                                                                                                     if (c
                                                                                                         .isValid())
                                                                                                     {
                                                                                                       // The third argument is passed as true on both start
                                                                                                       // paths: here and in the area listener.
                                                                                                       PogodaProcess.dataManager
                                                                                                           .addLocationWithCallback(c,
                                                                                                               null,
                                                                                                               true);
                                                                                                       LocationPrefs
                                                                                                           .setGeolocationSettingsActive(true);
                                                                                                     }
                                                                                                     else
                                                                                                     {
                                                                                                       // Created per click and captures this fragment's
                                                                                                       // fields. It may run after the user has left the
                                                                                                       // screen, which is why getActivity() is null-checked
                                                                                                       // before each dialog below, though the radio fields
                                                                                                       // are still written.
                                                                                                       NearestAreaListener listener = new NearestAreaListener()
                                                                                                       {
                                                                                                         @Override
                                                                                                         public void onAreaResolved(
                                                                                                             City city)
                                                                                                         {
                                                                                                           // Access is checked a second time when the area
                                                                                                           // arrives. A result that comes back after access was
                                                                                                           // lost therefore turns the setting and radios off
                                                                                                           // instead of adding the city.
                                                                                                           if (!AccessUtils
                                                                                                               .hasAccess())
                                                                                                           {
                                                                                                             LocationPrefs
                                                                                                                 .setGeolocationSettingsActive(false);
                                                                                                             geolocationRadioGroup
                                                                                                                 .check(GEOLOCATION_OFF_INDEX);
                                                                                                             geolocationOffRadio
                                                                                                                 .setChecked(true);

                                                                                                             geolocationRadioGroup
                                                                                                                 .requestLayout();
                                                                                                             // Only the dialog depends on the activity; the
                                                                                                             // preference and the radios are reset even when
                                                                                                             // getActivity() is null by now.
                                                                                                             if (getActivity() != null)
                                                                                                             ((ActivityCallbacks) getActivity())
                                                                                                                 .dispatchDialog(2,
                                                                                                                     null);
                                                                                                             return;
                                                                                                           }

                                                                                                           // With no city, tracking does not start.
                                                                                                           // dispatchDialog(9, null) is called and the setting and
                                                                                                           // radios return to off.
                                                                                                           if (city == null)
                                                                                                           {
                                                                                                             if (getActivity() != null)
                                                                                                             ((ActivityCallbacks) getActivity())
                                                                                                                 .dispatchDialog(
                                                                                                                     9,
                                                                                                                     null);
                                                                                                             LocationPrefs
                                                                                                                 .setGeolocationSettingsActive(false);
                                                                                                             geolocationRadioGroup
                                                                                                                 .check(GEOLOCATION_OFF_INDEX);
                                                                                                             geolocationOffRadio
                                                                                                                 .setChecked(true);
                                                                                                             return;
                                                                                                           }

                                                                                                           // Reached only with access and a non-null city, the
                                                                                                           // one path where the lookup turns geolocation on.
                                                                                                           PogodaProcess.dataManager
                                                                                                               .addLocationWithCallback(city,
                                                                                                                   null,
                                                                                                                   true);
                                                                                                           LocationPrefs
                                                                                                               .setGeolocationSettingsActive(true);
                                                                                                         }
                                                                                                       };
                                                                                                       // A new task is built on each click that reaches
                                                                                                       // this branch. Two quick clicks start two lookups,
                                                                                                       // and each one may add a location and write the flag
                                                                                                       // when it resolves.
                                                                                                       NearestAreaTask findNearestAreaTask = new NearestAreaTask();
                                                                                                       findNearestAreaTask
                                                                                                           .setListener(listener);
                                                                                                       findNearestAreaTask
                                                                                                           .execute();
                                                                                                     }
                                                                                                   }
                                                                                                 }
                                                                                               }
                                                                                             };

  /**
   * Only the checked side writes. Moving from manual to auto fires this with true and
   * manualRefreshListener with false, so exactly one setRefreshMode call results. Because this is
   * a checked-change listener, refresh() calling setChecked(true) on an unchecked auto radio also
   * lands here and writes AUTO back. For an unknown stored mode, that turns the fallback into a
   * saved AUTO.
   */
  private CompoundButton.OnCheckedChangeListener autoRefreshListener                         = new CompoundButton.OnCheckedChangeListener()
                                                                                             {

                                                                                               @Override
                                                                                               public void onCheckedChanged(
                                                                                                   CompoundButton buttonView,
                                                                                                   boolean isChecked)
                                                                                               {
                                                                                                 if (isChecked)
                                                                                                 {
                                                                                                   PogodaProcess
                                                                                                       .getInstance()
                                                                                                       .setRefreshMode(AppConfig.RefreshMode.AUTO);
                                                                                                 }

                                                                                               }

                                                                                             };

  /**
   * Mirrors autoRefreshListener for MANUAL: the unchecked event is ignored, and a programmatic
   * check from refresh() writes the mode it just read.
   */
  private CompoundButton.OnCheckedChangeListener manualRefreshListener                       = new CompoundButton.OnCheckedChangeListener()
                                                                                             {

                                                                                               @Override
                                                                                               public void onCheckedChanged(
                                                                                                   CompoundButton buttonView,
                                                                                                   boolean isChecked)
                                                                                               {
                                                                                                 if (isChecked)
                                                                                                 {
                                                                                                   PogodaProcess
                                                                                                       .getInstance()
                                                                                                       .setRefreshMode(AppConfig.RefreshMode.MANUAL);
                                                                                                 }
                                                                                               }

                                                                                             };

  /**
   * Toggles open or closed on each click; the warnings title itself is hidden unless the pro state
   * is PRO, see updateWarningsButton().
   */
  private View.OnClickListener  warningsClickListener                                        = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 toggleSection(
                                                                                                     warningsContentView,
                                                                                                     warningsTitleButton,
                                                                                                     SettingsSection.WARNINGS);
                                                                                               }
                                                                                             };

  /**
   * Chooses which premium sub-view is visible before the section opens. For PRO, the current store
   * picks the GOOGLE or MT view; a store that is neither leaves all three as they were. UNKNOWN
   * and WITHOUT_PRO both show the inactive view. updatePlusContainer() runs on every click, even
   * when the click closes the section.
   */
  private View.OnClickListener  premiumClickListener                                         = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 switch (PogodaProcess.paymentManager
                                                                                                     .getProState())
                                                                                                 {
                                                                                                   case PRO:
                                                                                                     if (PogodaProcess.paymentManager
                                                                                                         .getCurrentStore()
                                                                                                         .equals(PaymentManager.Store.GOOGLE))
                                                                                                     {
                                                                                                       premiumGoogleView
                                                                                                           .setVisibility(
                                                                                                           View.VISIBLE);
                                                                                                       premiumPlusView
                                                                                                           .setVisibility(
                                                                                                           View.GONE);
                                                                                                       premiumInactiveView
                                                                                                           .setVisibility(
                                                                                                           View.GONE);

                                                                                                     }
                                                                                                     else if (PogodaProcess.paymentManager
                                                                                                         .getCurrentStore()
                                                                                                         .equals(PaymentManager.Store.MT))
                                                                                                     {
                                                                                                       premiumGoogleView
                                                                                                           .setVisibility(
                                                                                                           View.GONE);
                                                                                                       premiumPlusView
                                                                                                           .setVisibility(
                                                                                                           View.VISIBLE);
                                                                                                       premiumInactiveView
                                                                                                           .setVisibility(
                                                                                                           View.GONE);
                                                                                                     }
                                                                                                     break;
                                                                                                   case UNKNOWN:
                                                                                                   case WITHOUT_PRO:
                                                                                                     premiumInactiveView
                                                                                                         .setVisibility(View.VISIBLE);
                                                                                                     premiumGoogleView
                                                                                                         .setVisibility(View.GONE);
                                                                                                     premiumPlusView
                                                                                                         .setVisibility(View.GONE);
                                                                                                     break;
                                                                                                   default:
                                                                                                     break;
                                                                                                 }

                                                                                                 updatePlusContainer();

                                                                                                 toggleSection(
                                                                                                     premiumContentView,
                                                                                                     premiumTitleButton,
                                                                                                     SettingsSection.PREMIUM);
                                                                                               }
                                                                                             };

  /**
   * Hides the buy button and shows its progress bar before attaching the activity to the GOOGLE
   * store, so the button cannot be pressed twice while the attach is pending.
   */
  private View.OnClickListener  googleBuyClickListener                                       = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View view)
                                                                                               {
                                                                                                 googleBuyButton
                                                                                                     .setVisibility(View.GONE);
                                                                                                 googleBuyProgressBar
                                                                                                     .setVisibility(View.VISIBLE);

                                                                                                 // short delay so the progress bar is drawn before the purchase starts
                                                                                                 googleBuyProgressBar
                                                                                                     .postDelayed(
                                                                                                         new Runnable()
                                                                                                         {
                                                                                                           @Override
                                                                                                           public void run()
                                                                                                           {
                                                                                                             // getActivity() is read when the delayed runnable
                                                                                                             // runs, not at click time.
                                                                                                             PogodaProcess.paymentManager
                                                                                                                 .attachActivity(getActivity(), PaymentManager.Store.GOOGLE);
                                                                                                           }
                                                                                                         },
                                                                                                         200L);

                                                                                               }
                                                                                             };

  /**
   * Sends the user to the market page through PaymentUtils and changes no view state here.
   */
  private View.OnClickListener  startPurchaseClickListener                                   = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 PaymentUtils
                                                                                                     .openMarketPage(getActivity());
                                                                                               }
                                                                                             };

  /**
   * Passes a null second argument in the TypedItem. Unlike the MT cancel below, this fragment
   * supplies no dialog listener of its own for the answer.
   */
  private View.OnClickListener  cancelGoogleClickListener                                    = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .showDialog(
                                                                                                         new TypedItem(
                                                                                                             82,
                                                                                                             null));
                                                                                               }
                                                                                             };

  // "cancel" button click
  private View.OnClickListener  cancelPlusClickListener                                      = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .showDialog(
                                                                                                         new TypedItem(
                                                                                                             83,
                                                                                                             cancelPlusDialogListener));
                                                                                               }
                                                                                             };

  /**
   * The which argument is ignored, so any button the dialog routes here starts the MT detach. It
   * swaps the cancel button for the resign progress views right away. Those views stay until a
   * later refresh() runs updatePremiumViews and resets them from isResignInProgress().
   */
  private DialogInterface.OnClickListener cancelPlusDialogListener                           = new DialogInterface.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   DialogInterface dialog,
                                                                                                   int which)
                                                                                               {
                                                                                                 PogodaProcess.paymentManager
                                                                                                     .detachActivity(getActivity(),
                                                                                                         PaymentManager.Store.MT);
                                                                                                 plusMtCancelButton
                                                                                                     .setVisibility(View.GONE);
                                                                                                 plusMtResignProgressText
                                                                                                     .setVisibility(View.VISIBLE);
                                                                                                 plusMtErrorProgressBar
                                                                                                     .setVisibility(View.VISIBLE);
                                                                                               }
                                                                                             };

  /**
   * Refreshes only for the four listed reasons; any other reason falls to default and does
   * nothing. The whole body sits inside a catch-all, so a failure here never reaches the payment
   * manager that delivered the call.
   */
  private CancelListener        billingListener                                              = new CancelListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onCancelled(
                                                                                                   CancelListener.CancelReason reason)
                                                                                               {
                                                                                                 try
                                                                                                 {
                                                                                                   switch (reason)
                                                                                                   {
                                                                                                     case DELIVER_SMS_ERROR:
                                                                                                     case RESIGNED_CANCELLED:
                                                                                                     case SERVER_ERROR:
                                                                                                     case TIMEOUT:
                                                                                                     {
                                                                                                       if (getActivity() == null
                                                                                                           || getActivity()
                                                                                                               .isFinishing())
                                                                                                         return;

                                                                                                       getActivity()
                                                                                                           .runOnUiThread(
                                                                                                               new Runnable()
                                                                                                               {
                                                                                                                 @Override
                                                                                                                 public void run()
                                                                                                                 {
                                                                                                                   refresh();
                                                                                                                 }
                                                                                                               });
                                                                                                     }
                                                                                                     break;
                                                                                                     default:
                                                                                                       break;
                                                                                                   }
                                                                                                 }
                                                                                                 catch (Throwable t)
                                                                                                 {
                                                                                                 }
                                                                                               }
                                                                                             };

  /**
   * Both callbacks ignore their arguments and just refresh. Store, status and result are read back
   * from the payment manager inside refresh() rather than taken from the event.
   */
  private PaymentResultListener purchaseListener                                             = new PaymentResultListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onProviderChecked(
                                                                                                   PaymentManager.Store provider)
                                                                                               {
                                                                                                 if (getActivity() == null
                                                                                                     || getActivity()
                                                                                                         .isFinishing())
                                                                                                   return;

                                                                                                 getActivity()
                                                                                                     .runOnUiThread(new Runnable()
                                                                                                     {
                                                                                                       @Override
                                                                                                       public void run()
                                                                                                       {
                                                                                                         refresh();
                                                                                                       }
                                                                                                     });
                                                                                               }

                                                                                               @Override
                                                                                               public void onProviderResult(
                                                                                                   PaymentManager.Store caller,
                                                                                                   PaymentResultListener.ResultStatus resultStatus,
                                                                                                   Object result)
                                                                                               {
                                                                                                 if (getActivity() == null
                                                                                                     || getActivity()
                                                                                                         .isFinishing())
                                                                                                   return;

                                                                                                 getActivity()
                                                                                                     .runOnUiThread(new Runnable()
                                                                                                     {
                                                                                                       @Override
                                                                                                       public void run()
                                                                                                       {
                                                                                                         refresh();
                                                                                                       }
                                                                                                     });
                                                                                               }
                                                                                             };

  /**
   * Attached by updateInactivePremium as the default action of the GOOGLE row; it shows dialog
   * item 81 with no payload.
   */
  private View.OnClickListener  continueGoogleClickListener                                  = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .showDialog(
                                                                                                         new TypedItem(
                                                                                                             81,
                                                                                                             null));
                                                                                               }
                                                                                             };

  /**
   * Default action of the MT row. It goes through dispatchDialog rather than showDialog and passes
   * a null argument.
   */
  private View.OnClickListener  continuePlusClickListener                                    = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .dispatchDialog(
                                                                                                         10,
                                                                                                         null);
                                                                                               }
                                                                                             };

  /**
   * Attached in place of continuePlusClickListener when no advert price is known. It hides the
   * price and shows the spinner, then asks the host for an update check with priceRefreshListener
   * as the callback.
   */
  private View.OnClickListener  refreshPriceClickListener                                    = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View view)
                                                                                               {
                                                                                                 plusMtPriceProgressBar
                                                                                                     .setVisibility(View.VISIBLE);
                                                                                                 plusMtSubscriptionPrice
                                                                                                     .setVisibility(View.GONE);
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .checkForUpdate(
                                                                                                         false,
                                                                                                         priceRefreshListener);
                                                                                               }
                                                                                             };
  // "check" button click
  private View.OnClickListener  checkPlusClickListener                                       = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View view)
                                                                                               {
                                                                                                 TypedItem item = new TypedItem(
                                                                                                     101,
                                                                                                     SubscriptionDialog.SubscriptionScreen.ERROR_SCREEN);
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .showDialog(item);
                                                                                               }
                                                                                             };

  /**
   * Does the same as checkPlusClickListener, but is attached only when the GOOGLE provider reports
   * UNKNOWN.
   */
  private View.OnClickListener  checkGoogleClickListener                                     = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View view)
                                                                                               {
                                                                                                 TypedItem item = new TypedItem(
                                                                                                     101,
                                                                                                     SubscriptionDialog.SubscriptionScreen.ERROR_SCREEN);
                                                                                                 ((ActivityCallbacks) getActivity())
                                                                                                     .showDialog(item);
                                                                                               }
                                                                                             };

  /**
   * success is not read: the spinner is hidden and the price shown again either way. refresh()
   * then rebuilds the inactive premium view from whatever price data the host now holds. A
   * catch-all stops a failure in these steps from reaching the update code that calls back.
   */
  private UpdateCallback        priceRefreshListener                                         = new UpdateCallback()
                                                                                             {
                                                                                               @Override
                                                                                               public void onResult(
                                                                                                   boolean success)
                                                                                               {
                                                                                                 try
                                                                                                 {
                                                                                                   plusMtPriceProgressBar
                                                                                                       .setVisibility(View.GONE);
                                                                                                   plusMtSubscriptionPrice
                                                                                                       .setVisibility(View.VISIBLE);
                                                                                                   refresh();
                                                                                                 }
                                                                                                 catch (Throwable t)
                                                                                                 {

                                                                                                 }
                                                                                               }
                                                                                             };

  private View.OnClickListener  aboutClickListener                                           = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 toggleSection(
                                                                                                     aboutContentView,
                                                                                                     aboutTitleButton,
                                                                                                     SettingsSection.ABOUT);
                                                                                               }
                                                                                             };

  private View.OnClickListener  settingsClickListener                                        = new View.OnClickListener()
                                                                                             {
                                                                                               @Override
                                                                                               public void onClick(
                                                                                                   View v)
                                                                                               {
                                                                                                 toggleSection(
                                                                                                     settingsContentView,
                                                                                                     settingsTitleButton,
                                                                                                     SettingsSection.SETTINGS);
                                                                                               }
                                                                                             };

  /**
   * Serves all 16 province boxes and the all-provinces box. It first keeps the all-box in step
   * with the provinces, then saves only the box that was clicked.
   */
  View.OnClickListener provinceCheckListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Unchecking any box, the all-box included, clears the all-box. For the all-box itself this
      // leaves it as the click already left it.
      if (!((CheckBox) v).isChecked())
      {
        allProvincesCheckBox.setChecked(false);
      }

      // The all-box is excluded because its own click has not yet reached the province boxes. Take
      // all 16 checked and the all-box clicked off: allProvincesChecked() would still return true,
      // re-check the all-box, and the case below would then write true. Checking the 16th province
      // ticks the all-box here, but only that one province is saved.
      if (v.getId() != R.id.Phone_Settings_Warnings_CheckAllProvinces_ChechBox && allProvincesChecked())
      {
        allProvincesCheckBox.setChecked(true);
      }

      // Each province case saves only its own box, read through that province's ordinal. The view
      // id and the ordinal in a case must name the same province as the matching assignment in
      // onCreateView(), or the state of one box is saved under another province.
      switch (v.getId())
      {
        case R.id.Phone_Settings_Warnings_Dolnoslaskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.DOLNOSLOSKIE.ordinal()].isChecked(), Province.DOLNOSLOSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Kujawsko_Pomorskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.KUJAWSKO_POMORSKIE.ordinal()].isChecked(),
              Province.KUJAWSKO_POMORSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Lubelskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.LUBELSKIE.ordinal()].isChecked(), Province.LUBELSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Lubuskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.LUBUSKIE.ordinal()].isChecked(), Province.LUBUSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Lodzkie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.LODZKIE.ordinal()].isChecked(), Province.LODZKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Malopolskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.MALOPOLSKIE.ordinal()].isChecked(), Province.MALOPOLSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Mazowieckie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.MAZOWIECKIE.ordinal()].isChecked(), Province.MAZOWIECKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Opolskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.OPOLSKIE.ordinal()].isChecked(), Province.OPOLSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Podkarpackie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.PODKARPACKIE.ordinal()].isChecked(), Province.PODKARPACKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Podlaskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.PODLASKIE.ordinal()].isChecked(), Province.PODLASKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Pomorskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.POMORSKIE.ordinal()].isChecked(), Province.POMORSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Slaskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.SLASKIE.ordinal()].isChecked(), Province.SLASKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Swietokrzyskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.SWIETOKRZYSKIE.ordinal()].isChecked(), Province.SWIETOKRZYSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Warminsko_Mazurskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.WARMINSKO_MAZURSKIE.ordinal()].isChecked(),
              Province.WARMINSKO_MAZURSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Wielkopolskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.WIELKOPOLSKIE.ordinal()].isChecked(), Province.WIELKOPOLSKIE.ordinal());
          break;
        case R.id.Phone_Settings_Warnings_Zachodniopomorskie_ChechBox:
          ProvinceSettings.setProvinceChecked(getActivity().getApplicationContext(),
              provinceCheckBoxes[Province.ZACHODNIO_POMORSKIE.ordinal()].isChecked(),
              Province.ZACHODNIO_POMORSKIE.ordinal());
          break;
        // The 16 boxes are set first and then the all-provinces choice is saved. setChecked from
        // code does not fire this click listener again, so no per-province writes follow.
        case R.id.Phone_Settings_Warnings_CheckAllProvinces_ChechBox:
          setAllProvinces(allProvincesCheckBox.isChecked());
          ProvinceSettings.setAllProvinces(getActivity().getApplicationContext(), allProvincesCheckBox.isChecked());
          break;
        default:
          break;
      }
    }
  };

  /**
   * Compares the operator with PLUS by reference. Any other operator hides the container.
   */
  private void updatePlusContainer()
  {
    plusContainer
        .setVisibility(
            PogodaProcess.paymentManager.getBillingHelper().getOperator() == DeviceInfo.Operator.PLUS ? View.VISIBLE
                : View.GONE);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // Inflated with a null parent, so layout parameters on the root of phone_settings are not
    // resolved against container.
    View view = inflater.inflate(R.layout.phone_settings, null);

    settingsScrollView = (ScrollView) view.findViewById(R.id.Phone_Settings_Settings_Main_ScrollView);

    settingsTitleButton = (Button) view.findViewById(R.id.Phone_Settings_Settings_Title_Button);
    settingsTitleButton.setOnClickListener(settingsClickListener);
    // Each typeface comes from the host through ActivityCallbacks; the same cast is repeated for
    // every view below.
    settingsTitleButton.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
    settingsContentView = view.findViewById(R.id.Phone_Settings_Settings_Content_Include);

    warningsTitleButton = (Button) view.findViewById(R.id.Phone_Settings_Warnings_Title_Button);
    warningsTitleButton.setOnClickListener(warningsClickListener);
    warningsTitleButton.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
    warningsContentView = view.findViewById(R.id.Phone_Settings_Warnings_Content_Include);

    premiumTitleButton = (Button) view.findViewById(R.id.Phone_Settings_Premium_Title_Button);
    premiumTitleButton.setOnClickListener(premiumClickListener);
    premiumTitleButton.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
    premiumContentView = view.findViewById(R.id.Phone_Settings_Premium_Content);

    aboutTitleButton = (Button) view.findViewById(R.id.Phone_Settings_About_Title_Button);
    aboutTitleButton.setOnClickListener(aboutClickListener);
    aboutTitleButton.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());
    aboutContentView = view.findViewById(R.id.Phone_Settings_About_Content_Include);

    premiumGoogleView = view.findViewById(R.id.Phone_Settings_Premium_Active_Google_Include);
    premiumPlusView = view.findViewById(R.id.Phone_Settings_Premium_Active_Plus_Include);
    premiumInactiveView = view.findViewById(R.id.Phone_Settings_Premium_Inactive_Or_Unknown_Content_Include);

    googleActiveText1 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView1_Google);
    googleActiveText2 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView2_Google);
    googleActiveText3 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView3_Google);
    googleActiveText4 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView4_Google);
    googleCancelButton = (Button) view.findViewById(R.id.Phone_Settings_Premium_Active_Cancel_Button_Google);
    googleCancelButton.setOnClickListener(cancelGoogleClickListener);
    googleActiveText1.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleActiveText2.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleActiveText3.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleActiveText4.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleCancelButton.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    plusMtActiveText1 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView1_Plus_Mt);
    plusMtActiveText2 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView2_Plus_Mt);
    plusMtActiveText3 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView3_Plus_Mt);
    plusMtActiveText4 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Active_TextView4_Plus_Mt);

    plusMtCancelButton = (Button) view.findViewById(R.id.Phone_Settings_Premium_Active_Cancel_Button_Plus_Mt);
    plusMtResignProgressText = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Active_TextView_Resign_In_Progress_Plus_Mt);
    plusMtErrorProgressBar = (ProgressBar) view
        .findViewById(R.id.Phone_Settings_Premium_Active_Error_1_ProgressBar_Plus_Mt);
    plusMtResignContent = view.findViewById(R.id.Phone_Settings_Premium_Active_Resign_Content_Plus_Mt);

    plusMtCancelButton.setOnClickListener(cancelPlusClickListener);
    plusMtActiveText1.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtActiveText2.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtActiveText3.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtActiveText4.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtResignProgressText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtCancelButton.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    inactiveText1 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_TextView1);
    inactiveText2 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_TextView2);
    inactiveText3 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_TextView3);
    inactiveText4 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_TextView4);
    inactiveText5 = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_TextView5);

    googleSubscriptionRow = view.findViewById(R.id.Phone_Settings_Premium_Inactive_Google_Subscription_Row);
    inactiveTitleRow = view.findViewById(R.id.Phone_Settings_Premium_Inactive_Title_Row);

    plusMtSubscriptionRow = view.findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Row);
    monthlyTitleRow = view.findViewById(R.id.Phone_Settings_Premium_Inactive_Monthly_Title_Row);
    inactiveTitlePrice = (TextView) view.findViewById(R.id.Phone_Settings_Premium_Inactive_Title_Price);
    googleSubscriptionPrice = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Google_Subscription_Price);
    plusMtSubscriptionPrice = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Price);
    googleContinueButton = (Button) view.findViewById(R.id.Phone_Settings_Premium_Inactive_Google_Subscription_Continue);
    plusMtContinueButton = (Button) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Continue);

    inactiveMonthlyTitlePrice = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Monthly_Title_Price);
    plusMtPriceProgressBar = (ProgressBar) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Price_Progress_Bar);
    plusMtButtonProgressBar = (ProgressBar) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Button_Progress_Bar);

    plusMtSubscriptionErrorText = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Error_Text);
    googleSubscriptionErrorText = (TextView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Google_Subscription_Error_Text);
    plusMtSubscriptionLogo = (ImageView) view
        .findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Mt_Subscription_Logo_ImageView);

    inactiveText1.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    inactiveText2.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    inactiveText3.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    inactiveText4.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    inactiveText5.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    inactiveTitlePrice.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    inactiveMonthlyTitlePrice.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleSubscriptionPrice.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtSubscriptionPrice.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleContinueButton.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    plusMtContinueButton.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    plusMtSubscriptionErrorText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    googleSubscriptionErrorText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    TextView aboutText = (TextView) view.findViewById(R.id.Phone_Settings_About_Help1_TextView);
    aboutText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    aboutText = (TextView) view.findViewById(R.id.Phone_Settings_About_Help2a_TextView);
    aboutText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    // This view gets a LinkMovementMethod so its links respond to taps. stripUnderlines casts its
    // text to Spannable, so the text this view is given must already be spannable.
    aboutText = (TextView) view.findViewById(R.id.Phone_Settings_About_Help2b_TextView);

    aboutText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    aboutText.setMovementMethod(LinkMovementMethod.getInstance());
    aboutText.setLinkTextColor(getResources().getColor(R.color.orange));
    stripUnderlines(aboutText);

    aboutText = (TextView) view.findViewById(R.id.Phone_Settings_About_Help2c_TextView);
    aboutText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    aboutText = (TextView) view.findViewById(R.id.Phone_Settings_About_Help3_TextView);
    aboutText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    // Linkify turns recognized text into URL spans and makes the text spannable. It has to run
    // before stripUnderlines, which only replaces spans that already exist.
    Linkify.addLinks(aboutText, Linkify.ALL);
    aboutText.setLinkTextColor(getResources().getColor(R.color.orange));
    stripUnderlines(aboutText);

    TextView refreshText = (TextView) view.findViewById(R.id.Phone_Settings_Settings_Refresh_TextView);
    refreshText.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());

    timeRadioGroup = (RadioGroup) view.findViewById(R.id.Phone_Settings_Settings_Time_RadioGroup);
    autoRefreshRadio = (RadioButton) view.findViewById(R.id.Phone_Settings_Settings_Auto_Refresh_RadioButton);
    manualRefreshRadio = (RadioButton) view.findViewById(R.id.Phone_Settings_Settings_Manual_Refresh_RadioButton);
    // The listeners are attached before refresh() first sets the radios, so that first refresh()
    // already reaches them through setChecked.
    autoRefreshRadio.setOnCheckedChangeListener(autoRefreshListener);
    manualRefreshRadio.setOnCheckedChangeListener(manualRefreshListener);
    autoRefreshRadio.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    manualRefreshRadio.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    TextView geolocationText = (TextView) view.findViewById(R.id.Phone_Settings_Settings_Geolocation_TextView);
    geolocationText.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());

    geolocationRadioGroup = (RadioGroup) view.findViewById(R.id.Phone_Settings_Settings_Geolocation_RadioGroup);
    geolocationOnRadio = (RadioButton) view.findViewById(R.id.Phone_Settings_Settings_Geolocation_On_RadioButton);
    geolocationOffRadio = (RadioButton) view.findViewById(R.id.Phone_Settings_Settings_Geolocation_Off_RadioButton);
    geolocationOnRadio.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    geolocationOffRadio.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

    // Click listeners rather than checked-change listeners, so refresh() and the listeners above
    // can set these radios from code without starting a geolocation switch.
    geolocationOnRadio.setOnClickListener(geolocationOnClickListener);
    geolocationOffRadio.setOnClickListener(geolocationOffClickListener);

    allProvincesCheckBox = (CheckBox) view.findViewById(R.id.Phone_Settings_Warnings_CheckAllProvinces_ChechBox);
    allProvincesCheckBox.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    // The all-provinces box shares the province listener and is told apart by its view id.
    allProvincesCheckBox.setOnClickListener(provinceCheckListener);

    // The size 16 must cover every Province ordinal used below. A slot left unfilled makes the
    // loops that follow throw on a null box.
    provinceCheckBoxes = new CheckBox[16];

    provinceCheckBoxes[Province.DOLNOSLOSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Dolnoslaskie_ChechBox);
    provinceCheckBoxes[Province.KUJAWSKO_POMORSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Kujawsko_Pomorskie_ChechBox);
    provinceCheckBoxes[Province.LUBELSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Lubelskie_ChechBox);
    provinceCheckBoxes[Province.LUBUSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Lubuskie_ChechBox);
    provinceCheckBoxes[Province.LODZKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Lodzkie_ChechBox);
    provinceCheckBoxes[Province.MALOPOLSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Malopolskie_ChechBox);
    provinceCheckBoxes[Province.MAZOWIECKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Mazowieckie_ChechBox);
    provinceCheckBoxes[Province.OPOLSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Opolskie_ChechBox);
    provinceCheckBoxes[Province.PODKARPACKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Podkarpackie_ChechBox);
    provinceCheckBoxes[Province.PODLASKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Podlaskie_ChechBox);
    provinceCheckBoxes[Province.POMORSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Pomorskie_ChechBox);
    provinceCheckBoxes[Province.SLASKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Slaskie_ChechBox);
    provinceCheckBoxes[Province.SWIETOKRZYSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Swietokrzyskie_ChechBox);
    provinceCheckBoxes[Province.WARMINSKO_MAZURSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Warminsko_Mazurskie_ChechBox);
    provinceCheckBoxes[Province.WIELKOPOLSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Wielkopolskie_ChechBox);
    provinceCheckBoxes[Province.ZACHODNIO_POMORSKIE.ordinal()] = (CheckBox) view
        .findViewById(R.id.Phone_Settings_Warnings_Zachodniopomorskie_ChechBox);

    TextView titleTextView = (TextView) view
        .findViewById(R.id.Phone_Settings_Warnings_Select_Provinces_For_Notification_TextView);
    titleTextView.setTypeface(((ActivityCallbacks) getActivity()).getBoldTypeface());

    // Bound here but shown or hidden only by updatePlusContainer() when the premium title is
    // clicked.
    plusContainer = (LinearLayout) view.findViewById(R.id.Phone_Settings_Premium_Inactive_Plus_Container);

    // Every province box gets the same click listener, which works out the province from the view
    // id.
    for (int i = 0; i < 16; i++)
    {
      provinceCheckBoxes[i].setOnClickListener(provinceCheckListener);
    }

    for (int i = 0; i < 16; i++)
    {

      provinceCheckBoxes[i].setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
    }

    return view;
  }

  /**
   * Runs after onCreateView, so refresh() finds all views bound. If handleParameter set a section
   * earlier, that refresh() opens it: for WARNINGS, toggleSection makes currentSection WARNINGS
   * and reports it. The report below then uses the same label with the flags fetched under the key
   * passed here.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    refresh();

    trackScreen(PogodaProcess.statisticsManager.getFlags("GemiusAudience"));
  }

  /**
   * Back presses are left to the host.
   */
  @Override
  public boolean consumesBackPress()
  {
    return false;
  }

  /**
   * Reports false; this fragment updates itself through refresh() and its listeners.
   */
  @Override
  public boolean requiresRefresh()
  {
    return false;
  }

  /**
   * Removes the two listeners that onDestroy() does not remove, locationListener and paymentListener.
   * paymentListener is removed whether or not onResume() added it.
   */
  @Override
  public void onStop()
  {
    // Removed here, unlike the payment and purchase listeners, which stay registered until
    // onDestroy.
    PogodaProcess.dataManager.removeLocationListener(locationListener);

    PogodaProcess.paymentManager.removeRefreshListener(paymentListener);

    super.onStop();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Registers the cancel, location, acquisition and result listeners before super.onResume(). onDestroy() removes
   * the cancel, acquisition and result listeners; onStop() removes the location listener and
   * paymentListener. paymentListener is added only while the overall state is UNKNOWN.
   */
  @Override
  public void onResume()
  {
    // registers

    PogodaProcess.paymentManager.addResignListener(billingListener);

    PogodaProcess.dataManager.addLocationListener(locationListener);

    PogodaProcess.paymentManager.addProStateListener(acquisitionListener);
    PogodaProcess.paymentManager.addPaymentListener(purchaseListener);

    // Registered only when the overall state is UNKNOWN at resume time. A state already known then
    // gets no refresh from paymentListener during this visit.
    if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.UNKNOWN))
      PogodaProcess.paymentManager.addRefreshListener(paymentListener);

    // Each resume reports the screen again, with the label taken from currentSection.
    trackScreen(PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));

    // super.onResume() is called only after every listener is in place.
    super.onResume();
  }

  /**
   * Removes the listeners onResume() added, except the location listener and paymentListener, which onStop()
   * handles.
   */
  @Override
  public void onDestroy()
  {
    // unregisters

    PogodaProcess.paymentManager.removeResignListener(billingListener);

    PogodaProcess.paymentManager.removeProStateListener(acquisitionListener);
    PogodaProcess.paymentManager.removePaymentListener(purchaseListener);

    super.onDestroy();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
  }

  /**
   * Order matters. The warnings title, provinces, refresh mode and geolocation are set first; a
   * pending section is opened next; and the subscription rows and premium views are rebuilt last.
   * The premium branch therefore also fills the inner views of a premium section that showSection
   * has just opened. updateSubscriptionRows and updateInactivePremium dereference views without
   * null checks, so refresh() must not run before onCreateView.
   */
  public void refresh()
  {
    // Hides or shows the warnings title from the pro state before the province boxes are touched.
    updateWarningsButton();

    // Null before onCreateView has bound the views; the province part is then skipped.
    if (allProvincesCheckBox != null)
    {
      // setting up provinces for notification
      int checkedCount = ProvinceSettings.getCheckedMask(getActivity());
      // 65535: bits of all 16 provinces set
      boolean all = checkedCount == 65535;

      // Box i is the province whose ordinal is i, matching how the array is filled in onCreateView(). The
      // all-box follows the mask value itself, not the boxes: any mask other than exactly 65535,
      // for example 65534, leaves it unchecked. setChecked from code does not trigger
      // provinceCheckListener, so showing the saved state writes nothing back to ProvinceSettings.
      allProvincesCheckBox.setChecked(all);

      for (int i = 0; i < 16; i++)
      {
        // Box i is set from bit position i of the saved mask. Because setChecked does not fire the
        // click listener, nothing is saved back while the boxes are being set.
        provinceCheckBoxes[i].setChecked(ProvinceSettings.isBitSet(getActivity(), checkedCount, i));
      }
    }

    if (timeRadioGroup != null && autoRefreshRadio != null && manualRefreshRadio != null)
    {
      // Only AUTO and MANUAL get their own branch; any other stored value lands in the fallback
      // below.
      long mode = PogodaProcess.getInstance().getRefreshMode();

      if (mode == AppConfig.RefreshMode.AUTO)
      {
        timeRadioGroup.check(AUTO_REFRESH_INDEX);
        autoRefreshRadio.setChecked(true);
      }
      else
      {
        if (mode == AppConfig.RefreshMode.MANUAL)
        {
          timeRadioGroup.check(MANUAL_REFRESH_INDEX);
          manualRefreshRadio.setChecked(true);
        }
        else
        {// unknown mode falls back to auto refresh
          timeRadioGroup.check(AUTO_REFRESH_INDEX);
          autoRefreshRadio.setChecked(true);
        }
      }
    }

    if (geolocationRadioGroup != null && geolocationOnRadio != null && geolocationOffRadio != null)
    {
      // The stored flag alone decides the radios; no location access is checked here.
      if (LocationPrefs.isGeolocationSettingsActive())
      {
        geolocationRadioGroup.check(GEOLOCATION_ON_INDEX);
        geolocationOnRadio.setChecked(true);
      }
      else
      {
        geolocationRadioGroup.check(GEOLOCATION_OFF_INDEX);
        geolocationOffRadio.setChecked(true);
      }
    }

    // open section and scroll to it
    if (pendingSection != null)
    {
      // showSection works through toggleSection, so a section that is already open when this runs
      // is closed, not opened.
      showSection(pendingSection);
      // Cleared after use, so later refresh() calls from payment callbacks do not toggle the same
      // section again.
      pendingSection = null;
    }

    // Recomputed on every refresh(), so a change of operator shows up the next time any listener
    // refreshes.
    updateSubscriptionRows();

    // Any state other than the three listed leaves the premium views as they are.
    switch (PogodaProcess.paymentManager.getProState())
    {
      case PRO:
        updatePremiumViews();
        break;
      case UNKNOWN:
      case WITHOUT_PRO:
        updateInactivePremium();
        break;
      default:
        break;
    }
  }

  /**
   * The payload must be a SettingsSection, or the cast throws. A null item or payload leaves any
   * earlier request in place. The method returns true in every case, and the section opens only at
   * the next refresh().
   */
  @Override
  public boolean handleParameter(FragmentActivity activity, TypedItem item)
  {
    if (item != null && item.getPayload() != null)
    {
      pendingSection = (SettingsSection) item.getPayload();
    }

    return true;
  }

  /**
   * A null content view does nothing at all, not even a report. Closing a section lets
   * updateCurrentSection() pick the label from what is still open; opening one takes the given
   * section directly. Both paths report a screen, so every successful toggle makes one report.
   */
  private void toggleSection(View content, View title, SettingsSection section)
  {
    if (content != null)
    {
      if (content.getVisibility() == View.VISIBLE)
      {
        content.setVisibility(View.GONE);
        title.setBackgroundResource(R.drawable.settings_bar_inactive);
        updateCurrentSection();

        trackScreen(PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
      }
      else
      {
        content.setVisibility(View.VISIBLE);
        title.setBackgroundResource(R.drawable.settings_bar_active);
        currentSection = section;
        trackScreen(PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));

      }
    }
  }

  /**
   * Changes only the boxes. Setting them from code fires no click listener, so the caller must
   * save the choice itself.
   */
  private void setAllProvinces(boolean checked)
  {
    for (int i = 0; i < 16; i++)
    {
      provinceCheckBoxes[i].setChecked(checked);
    }
  }

  /**
   * Stops at the first unchecked box; true only when all 16 are checked.
   */
  private boolean allProvincesChecked()
  {
    boolean allChecked = true;
    for (int i = 0; i < 16; i++)
    {
      if (!provinceCheckBoxes[i].isChecked())
      {
        allChecked = false;
        break;
      }
    }
    return allChecked;
  }

  /**
   * ABOUT, WARNINGS and SETTINGS open their section and then scroll to its title after
   * SCROLL_DELAY_MS. PREMIUM only toggles, with no scroll and no inner view setup. Its inner views
   * are filled when refresh() goes on to the premium branch after calling this method.
   */
  private void showSection(SettingsSection section)
  {
    switch (section)
    {
      case ABOUT:
      {
        toggleSection(aboutContentView, aboutTitleButton, section);

        premiumTitleButton.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {

            // Skips the scroll when getActivity() returns null by then or the scroll view was never bound.
            if (getActivity() == null || settingsScrollView == null)
              return;

            // The title's getTop() is used as the scroll target, read when the delayed runnable
            // runs rather than when the section was toggled.
            settingsScrollView.smoothScrollTo(0, aboutTitleButton.getTop());

          }
        }, SCROLL_DELAY_MS);
      }
        break;
      case WARNINGS:
      {
        toggleSection(warningsContentView, warningsTitleButton, section);

        premiumTitleButton.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {

            if (getActivity() == null || settingsScrollView == null)
              return;

            settingsScrollView.smoothScrollTo(0, warningsTitleButton.getTop());

          }
        }, SCROLL_DELAY_MS);
      }
        break;
      case SETTINGS:
      {
        toggleSection(settingsContentView, settingsTitleButton, section);

        premiumTitleButton.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if (getActivity() == null || settingsScrollView == null)
              return;

            settingsScrollView.smoothScrollTo(0, settingsTitleButton.getTop());

          }
        }, SCROLL_DELAY_MS);
      }
        break;
      // Calling this method outside refresh() would leave the premium sub-views as they were,
      // since only refresh() fills them after this call.
      case PREMIUM:
        toggleSection(premiumContentView, premiumTitleButton, section);
        break;
      default:
        break;
    }
  }

  /**
   * Returns early if any of the three sub-views is unbound. A store that is neither GOOGLE nor MT
   * leaves the screen unchanged.
   */
  private void updatePremiumViews()
  {
    if (premiumGoogleView == null || premiumPlusView == null || premiumInactiveView == null)
      return;

    if (PogodaProcess.paymentManager.getCurrentStore().equals(PaymentManager.Store.GOOGLE))
    {
      String text1 = getString(R.string.settings_premium_active_text1);
      googleActiveText1.setText(text1);
      googleActiveText2.setText(R.string.settings_premium_active_text2b);

      premiumGoogleView.setVisibility(View.VISIBLE);
      premiumPlusView.setVisibility(View.GONE);
      premiumInactiveView.setVisibility(View.GONE);
    }
    else if (PogodaProcess.paymentManager.getCurrentStore().equals(PaymentManager.Store.MT))
    {
      // The MT provider must be a PlusMtPayment, or this cast throws out of refresh().
      PlusMtPayment mtPay = (PlusMtPayment) PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT);

      SubscriptionResponse.SubscriptionStatus status = mtPay.getPlusSubscriptionState();

      // Statuses other than ACTIVE and CANCELED change no text, but the MT view is still shown
      // below.
      switch (status)
      {
        case ACTIVE:
          plusMtResignContent.setVisibility(View.VISIBLE);
          plusMtActiveText2.setVisibility(View.VISIBLE);
          plusMtActiveText1
              .setText(getResources().getString(R.string.settings_premium_active_text1_plus_mt_active,PaymentUtils.getSmsLabel()));
          // If the resign check throws, the cancel button and progress views keep whatever state
          // they had before.
          try
          {
            if (!mtPay.isResignInProgress())
            {
              plusMtCancelButton.setVisibility(View.VISIBLE);
              plusMtResignProgressText.setVisibility(View.GONE);
              plusMtErrorProgressBar.setVisibility(View.GONE);
            }
            else
            // cancellation in progress
            {
              plusMtCancelButton.setVisibility(View.GONE);
              plusMtResignProgressText.setVisibility(View.VISIBLE);
              plusMtErrorProgressBar.setVisibility(View.VISIBLE);
            }
          }
          catch (Exception e)
          {
          }

          break;
        // Starts from the no-date text and replaces it only when the expiry lookup below succeeds.
        // Any exception there leaves the no-date text on screen.
        case CANCELED:

          plusMtResignContent.setVisibility(View.GONE);
          plusMtActiveText2.setVisibility(View.GONE);

          String expire = PogodaProcess.getInstance().getString(R.string.settings_premium_active_text1_plus_mt_canceled_no_date,PaymentUtils.getSmsLabel());

          if (status != null && !status.equals(SubscriptionResponse.SubscriptionStatus.UNKWNOWN))
          {
            try
            {
              SubscriptionResponse subsr = mtPay.getPlusStatus();

              String expireSuffix;
              // An expireDate below 100 is not formatted; the default expire string is used
              // instead. For example, 0 gives a space, the default string and a period. Any value
              // of 100 or more goes through PaymentUtils.formatDate.
              if (subsr.expireDate < 100)
                expireSuffix = " "
                    + PogodaProcess.getInstance().getString(R.string.settings_premium_active_text1_plus_mt_canceled_default_expire_date)
                    + ".";
              else
                expireSuffix = " " + PaymentUtils.formatDate(subsr.expireDate) + ".";

              expire = PogodaProcess.getInstance().getString(R.string.settings_premium_active_text1_plus_mt_canceled,PaymentUtils.getSmsLabel())
                  + expireSuffix;
            }
            catch (Exception e)
            {
            }
          }

          plusMtActiveText1.setText(expire);

          break;
        default:
          break;
      }

      // Set after the status switch, so the MT view is shown for every status once the store is
      // MT.
      premiumGoogleView.setVisibility(View.GONE);
      premiumPlusView.setVisibility(View.VISIBLE);
      premiumInactiveView.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the not-subscribed view. Both prices fall back to empty text on any exception. The
   * buttons are then reset to "continue" with their default listeners, before later branches may
   * replace text, listener or visibility.
   */
  private void updateInactivePremium()
  {
    String googlePrice = "";
    try
    {
      GooglePaymentImplementation googlePaymentImplementation = (GooglePaymentImplementation) PogodaProcess.paymentManager
          .getProvider(PaymentManager.Store.GOOGLE);

      // The GOOGLE provider must be a GooglePaymentImplementation. A failed cast or a null
      // provider lands in the catch, and the price shows as empty.
      googlePrice = googlePaymentImplementation.getPrice();
    }
    catch (Exception e)
    {
      googlePrice = "";
    }

    String plusMtPrice = "";

    try
    {
      ActivityCallbacks callbacks = (ActivityCallbacks) getActivity();

      // Takes the advertised subscription price from the host and appends the currency suffix.
      plusMtPrice = callbacks.getAdvertData().subscriptionPrice + " zł";
    }
    catch (Exception e)
    {
      plusMtPrice = "";
    }

    // Resetting text and listeners on each call stops a "refreshing price" or "check" state from
    // an earlier refresh() from sticking once the data is back.
    googleContinueButton.setText(R.string.settings_premium_inactive_button_continue);
    plusMtContinueButton.setText(R.string.settings_premium_inactive_button_continue);

    googleContinueButton.setOnClickListener(continueGoogleClickListener);
    plusMtContinueButton.setOnClickListener(continuePlusClickListener);

    // The prices and the inactive view are set only when all three sub-views are bound; the
    // buttons above are set regardless.
    if (premiumGoogleView != null && premiumPlusView != null && premiumInactiveView != null)
    {
      googleSubscriptionPrice.setText(googlePrice);
      plusMtSubscriptionPrice.setText(plusMtPrice);

      plusMtSubscriptionLogo.setImageResource(PaymentUtils.getSmsIconResId());

      premiumInactiveView.setVisibility(View.VISIBLE);
      premiumGoogleView.setVisibility(View.GONE);
      premiumPlusView.setVisibility(View.GONE);
    }

    ActivityCallbacks callbacks = (ActivityCallbacks) getActivity();
    PriceInfo priceInfo = callbacks.getAdvertData();

    // A missing or empty price replaces the MT button's action with a price refresh. For example,
    // subscriptionPrice "" has length 0, so the button shows the refreshing text and runs
    // refreshPriceClickListener.
    if (priceInfo == null || priceInfo.subscriptionPrice == null || priceInfo.subscriptionPrice.length() < 1)
    {
      plusMtContinueButton.setText(R.string.settings_premium_inactive_button_refreshing_price);
      plusMtContinueButton.setOnClickListener(refreshPriceClickListener);
    }

    PlusMtPayment mtUnit = (PlusMtPayment) PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT);

    // An MT purchase in progress hides the continue button behind a spinner and shows the awaiting
    // message. Otherwise the button is shown and the message hidden.
    if ((mtUnit != null) && mtUnit.isPurchaseInProgress())
    {
      plusMtSubscriptionErrorText.setVisibility(View.VISIBLE);
      plusMtSubscriptionErrorText
          .setText(R.string.subscripions_plus_mt_purchase_awaiting_dialog);

      plusMtContinueButton.setVisibility(View.GONE);
      plusMtButtonProgressBar.setVisibility(View.VISIBLE);
    }
    else
    {
      plusMtSubscriptionErrorText.setVisibility(View.GONE);

      plusMtContinueButton.setVisibility(View.VISIBLE);
      plusMtButtonProgressBar.setVisibility(View.GONE);
    }

    // The GOOGLE error text is hidden by default; only the UNKNOWN branch below can show it.
    googleSubscriptionErrorText.setVisibility(View.GONE);

    // Runs last, so it overrides the settings above. With an MT purchase in progress and the MT
    // provider UNKNOWN, the message becomes the unknown-state text. The button gets the check text
    // and listener but stays hidden behind the spinner.
    if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.UNKNOWN))
    {
      PaymentProvider googlePaymentProvider = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.GOOGLE);

      if ((googlePaymentProvider != null)
          && googlePaymentProvider.getStatus().equals(PaymentManager.ProState.UNKNOWN))
      {
        googleSubscriptionErrorText.setVisibility(View.VISIBLE);

        googleContinueButton.setText(R.string.settings_premium_inactive_button_check_unknown);
        googleContinueButton.setOnClickListener(checkGoogleClickListener);
      }

      PaymentProvider mtPaymentProvider = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT);

      if ((mtPaymentProvider != null) && mtPaymentProvider.getStatus().equals(PaymentManager.ProState.UNKNOWN))
      {
        plusMtSubscriptionErrorText.setVisibility(View.VISIBLE);
        plusMtSubscriptionErrorText
            .setText(R.string.settings_premium_inactive_system_uknown_state_text);

        plusMtContinueButton.setText(R.string.settings_premium_inactive_button_check_unknown);
        plusMtContinueButton.setOnClickListener(checkPlusClickListener);
      }
    }
  }

  /**
   * Keeps URLSpan's link behavior and changes only how it is drawn. super.updateDrawState runs
   * first and sets link color and underline, and the underline is then turned off.
   */
  private class URLSpanNoUnderline extends URLSpan
  {
    public URLSpanNoUnderline(String url)
    {
      super(url);
    }

    @Override
    public void updateDrawState(TextPaint drawState)
    {
      super.updateDrawState(drawState);
      drawState.setUnderlineText(false);
    }
  }

  /**
   * Replaces each URLSpan with a URLSpanNoUnderline over the same start and end, with span flags
   * 0. The text must be a Spannable, or the cast throws. Since the new span is also a URLSpan, a
   * second call would just replace them again.
   */
  private void stripUnderlines(TextView textView)
  {
    Spannable s = (Spannable) textView.getText();
    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
    for (URLSpan span : spans)
    {
      int start = s.getSpanStart(span);
      int end = s.getSpanEnd(span);
      s.removeSpan(span);
      span = new URLSpanNoUnderline(span.getURL());
      s.setSpan(span, start, end, 0);
    }
    // The edited spannable is set back on the view.
    textView.setText(s);
  }

  /**
   * Picks the label from currentSection and sends it with the given tracking id. A null section,
   * which happens once every section is closed, uses the default label.
   */
  private void trackScreen(int trackingID)
  {
    String curSection = "Ustawienia";
    if (currentSection != null)
    {
      switch (currentSection)
      {
        case PREMIUM:
          curSection = "Ustawienia: pro";
          break;
        case SETTINGS:
          curSection = "Ustawienia: ustawienia";
          break;
        case WARNINGS:
          curSection = "Ustawienia: ostrzeżenia";
          break;
        case ABOUT:
          curSection = "Ustawienia o aplikacji";
          break;
        default:
          curSection = "Ustawienia";
          break;
      }
    }
    Analytics.trackScreen(curSection, trackingID);
  }

  /**
   * Checks the sections in a fixed order: premium, settings, warnings, about. With premium and
   * about both open, closing settings gives PREMIUM. With everything closed the result is null.
   */
  private void updateCurrentSection()
  {
    if (premiumContentView.getVisibility() == View.VISIBLE)
    {
      currentSection = SettingsSection.PREMIUM;
    }
    else if (settingsContentView.getVisibility() == View.VISIBLE)
    {
      currentSection = SettingsSection.SETTINGS;
    }
    else if (warningsContentView.getVisibility() == View.VISIBLE)
    {
      currentSection = SettingsSection.WARNINGS;
    }
    else if (aboutContentView.getVisibility() == View.VISIBLE)
    {
      currentSection = SettingsSection.ABOUT;
    }
    else
    {
      currentSection = null;
    }
  }

  /**
   * GOOGLE rows are hidden only when HIDE_GOOGLE_ROWS is set and an operator exists. MT rows are
   * shown only when an operator exists. Checked case by case, at least one of the two row pairs is
   * visible: without an operator the GOOGLE rows show, and with one the MT rows show.
   */
  private void updateSubscriptionRows()
  {
    if (!AppConfig.FeatureFlags.HIDE_GOOGLE_ROWS || !PogodaProcess.paymentManager.getBillingHelper().hasOperator())
    {
      googleSubscriptionRow.setVisibility(View.VISIBLE);

      inactiveTitleRow.setVisibility(View.VISIBLE);
    }
    else
    {
      googleSubscriptionRow.setVisibility(View.GONE);
      inactiveTitleRow.setVisibility(View.GONE);
    }

    if (!PogodaProcess.paymentManager.getBillingHelper().hasOperator())
    {
      plusMtSubscriptionRow.setVisibility(View.GONE);
      monthlyTitleRow.setVisibility(View.GONE);
    }
    else
    {
      plusMtSubscriptionRow.setVisibility(View.VISIBLE);
      monthlyTitleRow.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the warnings title only for PRO. UNKNOWN and WITHOUT_PRO hide it, and any other state
   * leaves it as it was. Only the title button changes here; the warnings content view keeps its
   * visibility.
   */
  private void updateWarningsButton()
  {
    if (warningsTitleButton != null)
    {
      switch (PogodaProcess.paymentManager.getProState())
      {
        case UNKNOWN:
        case WITHOUT_PRO:
          warningsTitleButton.setVisibility(View.GONE);
        break;
        case PRO:
          warningsTitleButton.setVisibility(View.VISIBLE);
          break;
        default:
          break;
      }
    }
  }

  /**
   * ACQUIRED and LOST both lead to refresh(); any other event does nothing. Catch-alls around both
   * the posting and the runnable stop a failure from reaching the payment manager or the UI
   * thread.
   */
  private AcquisitionListener acquisitionListener = new AcquisitionListener()
  {
    @Override
    public void onAcquired(final PaymentManager.ProChangeEvent event, PaymentManager.Store store)
    {
      try
      {
        if (getActivity() == null || getActivity().isFinishing())
          return;

        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              if (event == PaymentManager.ProChangeEvent.ACQUIRED)
              {
                refresh();
              }
              else if (event == PaymentManager.ProChangeEvent.LOST)
              {
                refresh();
              }
            }
            catch (Throwable t)
            {
            }
          }
        });
      }
      catch (Throwable t)
      {
      }
    }
  };
}
