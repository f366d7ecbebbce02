package app.ui.listener;

/**
 * Receives a text to show, e.g. the label of the page now on screen.
 */
public interface TextListener {

	void onTextChanged(String text);
}
