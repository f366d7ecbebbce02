package base.app.callbacks;

import android.graphics.Typeface;
import android.widget.EditText;

import com.syviria.tp.Fragments.MenuFragment;
import com.syviria.tp.Fragments.PhoneWeatherFragment;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.update.PriceInfo;
import com.syviria.tp.update.UpdateCallback;

/**
 * What the fragments, dialogs and other classes ask of the hosting activity (MainActivity).
 */
public interface ActivityCallbacks {

	/** Regulations screen until they are accepted, then the splash screen. */
	void showStartScreen();

	/** The regulations were accepted: leaves their screen and goes on to the splash screen. */
	void finishRegulations();

	void resetToWeather();

	void popFragment(boolean executePendingTransactions);

	/** Type 50 (Boolean payload) selects the locations menu item. */
	void showLocations(TypedItem item);

	/** Types 2 and 3 open the weather of a location; 51 (Boolean payload) selects the menu item. */
	boolean showWeather(TypedItem item);

	void showCalendar(TypedItem item);

	/** Type 72 opens the warnings list also over a warning detail. */
	void showWarnings(TypedItem item);

	/** Type 34: the chosen province with the places map. */
	boolean showWarningDetails(TypedItem item);

	/** Type 9 with a URL payload opens that article. */
	void showNews(TypedItem item);

	void showSettings(TypedItem item);

	void hideKeyboard(EditText editText);

	void showKeyboard(EditText editText);

	MenuFragment getMenuFragment();

	PhoneWeatherFragment getWeatherFragment();

	Typeface getBoldTypeface();

	Typeface getBookTypeface();

	Typeface getExtraBoldTypeface();

	Typeface getExtraLightTypeface();

	Typeface getLightTypeface();

	Typeface getMediumTypeface();

	Typeface getSemiBoldTypeface();

	/** Dialog by id, 0-13 (see MainActivity). */
	void dispatchDialog(int dialogId, TypedItem item);

	/** Null or another type: purchase dialog; 81 Google purchase; 82 Google cancel; 83 MT cancel. */
	void showDialog(TypedItem item);

	/** The purchase reminder offered to users without PRO. */
	void showPaymentReminder(TypedItem item);

	/** The last update and price document, or null. */
	PriceInfo getAdvertData();

	void setAdvertData(PriceInfo advertData);

	/** Loads the update and price document; with dialogEnabled a newer version shows the update dialog. */
	void checkForUpdate(boolean dialogEnabled, UpdateCallback callback);
}
