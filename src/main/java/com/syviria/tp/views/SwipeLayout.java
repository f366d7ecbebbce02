/*
 * Pages a horizontal scroller one screen at a time over a single LinearLayout child whose
 * RelativeLayout rows act as pages. On the first measure each row is sized to the display width
 * captured in init, and pageCount comes from the row count. Touches go through touchListener: a
 * fling recognized by GestureListener steps one page, otherwise lifting or cancelling snaps to the
 * nearest page. Every page move passes through setCurrentPage, which tells the SwipeListener
 * before storing the new index.
 */
package com.syviria.tp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import base.app.callbacks.SwipeListener;

public class SwipeLayout extends HorizontalScrollView {

    private static final String TAG = "SwipeLayout";
    private static final boolean DEBUG = false;

    private int currentPage = 0;
    /**
     * Stays 0 until the first measure finds rows; with 0, setNextScreen never moves and a left
     * fling computes page -1.
     */
    private int pageCount; // How many pages

    private volatile boolean pendingScroll = false;

    private static final int FLING_VELOCITY_THRESHOLD = 300;
    private static final int FLING_DISTANCE_THRESHOLD = 5;

    private volatile boolean initialized = false;
    /**
     * Read once in init, so rows keep this width even if the display size later changes.
     */
    private int screenWidth; // swipe size to next screens
    private int screenHeight;

    private GestureDetector gestureDetector;

    private SwipeListener swipeListener = null;

    public SwipeLayout(Context context) {
        super(context);

        init();
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public int getCurentPageNumber() {
        return this.currentPage;
    }

    // Listeners

    public void setSwipeListener(SwipeListener listener) {
        // The lock is the listener being replaced, the same monitor notifyPageChanged holds while
        // calling it.
        if (this.swipeListener != null)
            synchronized (swipeListener) {
                this.swipeListener = listener;
            }
        else
            this.swipeListener = listener;
    }

    public void clearSwipeListener() {
        if (this.swipeListener != null)
            synchronized (swipeListener) {
                this.swipeListener = null;
            }
    }

    // Just scroll
    public void scrollToPage(int p, boolean smooth) {
        // Uses this view's measured width, not screenWidth, so before the first layout the scroll
        // goes to x=0; p is not clamped to pageCount.
        setCurrentPage(p);
        int size = getMeasuredWidth();
        if (smooth) {
            smoothScrollTo(size * currentPage, 0);
        } else
            scrollTo(size * currentPage, 0);
    }

    public void setNextScreen(boolean smooth) {
        if (currentPage < pageCount - 1)
            scrollToPage(currentPage + 1, smooth);
    }

    public void setPreviousScreen(boolean smooth) {
        if (currentPage > 0)
            scrollToPage(currentPage - 1, smooth);
    }

    protected void init() {
        setOnTouchListener(touchListener);

        gestureDetector = new GestureDetector(getContext(),
                new GestureListener());

        // Init screen size
        initScreenSize();
        // Remove scrollbars
        this.setHorizontalScrollBarEnabled(false);
        this.setFadingEdgeLength(0);
        this.setHorizontalFadingEdgeEnabled(false);

    }

    private void initScreenSize() {
        WindowManager mAppManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = mAppManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // initialized turns true after the first pass whatever the children were, so rows added
        // later are not resized; any other child types throw ClassCastException at the casts.
        if (!initialized) {
            // Process views
            if (getChildCount() == 1) {
                LinearLayout list = (LinearLayout) getChildAt(0);
                int c = list.getChildCount();
                if (c > 0)
                    this.pageCount = c;

                for (int i = 0; i < c; i++) {
                    RelativeLayout row = (RelativeLayout) list.getChildAt(i);
                    // Set single screen width to all screens
                    if (row instanceof RelativeLayout) {
                        row.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        }
        initialized = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int sx;
            int size;
            boolean flingResult = false;
            // Returning true consumes the event, so HorizontalScrollView's own onTouchEvent does
            // not run; moves return false and still drag natively, while a recognized fling skips
            // the snap below.
            if (gestureDetector.onTouchEvent(event)) {
                // Possible flying? Continue paging
                flingResult = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Set next screen
                // Get scroller position
                sx = getScrollX();
                size = v.getMeasuredWidth();
                // Rounds to the nearest page: with width 1080, scrollX 1700 gives (1700+540)/1080
                // = 2 and scrollX 1500 gives 1.
                int p = (sx + size / 2) / size;

                // Set new current screen
                setCurrentPage(p);
                // Scroll to current screen
                int newX = currentPage * size;
                smoothScrollTo(newX, 0);

                flingResult = true;
            }
            return flingResult;
        }
    };

    private void setCurrentPage(int p) {
        // The listener is called only on a real change and before currentPage is stored, so
        // getCurentPageNumber inside the callback still returns the old page.
        if (this.currentPage != p)
            notifyPageChanged(p);
        this.currentPage = p;
    }

    private void notifyPageChanged(int p) {
        if (swipeListener != null)
            synchronized (swipeListener) {
                swipeListener.onPageChanged(p);
            }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end,
                float velocityX, float velocityY) {
            try {
                // Start X minus end X above 5 px means the finger moved left: next page, clamped
                // to the last; the mirror case steps back, clamped to 0. Both need horizontal
                // speed above 300 px per second.
                if ((start.getX() - end.getX()) > FLING_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > FLING_VELOCITY_THRESHOLD) {

                    int size = getMeasuredWidth();
                    int p = (currentPage < (pageCount - 1)) ? currentPage + 1
                            : (pageCount - 1);

                    setCurrentPage(p);
                    int newX = currentPage * size;
                    smoothScrollTo(newX, 0);

                    return true;

                } else if ((end.getX() - start.getX()) > FLING_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > FLING_VELOCITY_THRESHOLD) {

                    int size = getMeasuredWidth();
                    int p = (currentPage > 0) ? (currentPage - 1) : 0;
                    setCurrentPage(p);
                    int newX = currentPage * size;
                    smoothScrollTo(newX, 0);

                    return true;
                }
            } catch (Exception e) {
            }
            // Short or slow flings, and any exception above, return false, so the release falls
            // through to the snap in touchListener.
            return false;
        }

    }

}
