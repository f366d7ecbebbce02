package lib.common.lifecycle;

/**
 * Something that can let go of what it holds.
 */
public interface Dismissable {

	void dismiss();
}
