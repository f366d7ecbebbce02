package com.syviria.tp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that ImageButtonWithLayoutFix builds on; no layout names it.
 */
public class ImageViewWithLayoutFix extends ImageView {

	public ImageViewWithLayoutFix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
