/*
 * An ImageViewWithLayoutFix that is focusable like a button and leaves alpha changes to the view
 * system.
 */
package com.syviria.tp;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButtonWithLayoutFix extends ImageViewWithLayoutFix {

    public ImageButtonWithLayoutFix(Context context) {
        this(context, null);
    }

    public ImageButtonWithLayoutFix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonWithLayoutFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
    }

    /**
     * Returning false means the view does not apply alpha to its image itself.
     */
    @Override
    protected boolean onSetAlpha(int alpha) {
        return false;
    }
}
