package common.ui.listener;

/**
 * Called with the list position of the location the user picked.
 */
public interface LocationSelector {
    void selectLocation(int position);
}
