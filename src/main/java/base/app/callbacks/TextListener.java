package base.app.callbacks;

/**
 * Hears a new text to show (the label of the current weather page).
 */
public interface TextListener {

	void onTextChanged(String text);
}
