package com.syviria.tp.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that hands horizontal drags to nested pagers and SwipeLayouts.
 */
public class ModifiedViewPager extends ViewPager {

    public ModifiedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }




    public ModifiedViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Claiming these children can scroll makes this pager yield the drag to them, whatever
        // their scroll position.
        if (v != this && (v instanceof ViewPager || v instanceof SwipeLayout)) {
            // A hidden one (another tab's) keeps its old bounds and scroll range: it takes no drag.
            return v.isShown();
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
