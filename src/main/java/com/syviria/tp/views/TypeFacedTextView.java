/*
 * A TextView subclass whose three constructors each run the parent constructor and then
 * applyTypeface with the given context; applyTypeface has an empty body, so text is drawn as a
 * plain TextView draws it.
 */
package com.syviria.tp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypeFacedTextView extends TextView {

    private static final String TAG = "SwipeLayout";
    private static final boolean DEBUG = true;

    public TypeFacedTextView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    public TypeFacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public TypeFacedTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
    }
}
