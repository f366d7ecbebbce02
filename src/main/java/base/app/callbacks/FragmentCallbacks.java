package base.app.callbacks;

import android.support.v4.app.FragmentActivity;

import com.syviria.tp.models.TypedItem;

/**
 * What the activity (and a parent fragment) asks of a screen fragment.
 */
public interface FragmentCallbacks {

	/** Back key: true when the fragment handled it. */
	boolean consumesBackPress();

	/** Search key: true when the fragment handled it. */
	boolean requiresRefresh();

	/** Hands the fragment the item it is opened or updated with; false refuses it. */
	boolean handleParameter(FragmentActivity activity, TypedItem item);
}
