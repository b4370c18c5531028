/*
 * Claims any touch gesture that starts in the top-right corner of this layout, a square 42 dp on
 * each side, and hands every event of that gesture straight to the first child.
 * onInterceptTouchEvent sets isIntercepting on such an ACTION_DOWN, after which onTouchEvent
 * forwards each event to getChildAt(0) and reports it consumed; the flag is cleared on ACTION_UP
 * or ACTION_CANCEL. Touches elsewhere follow the normal FrameLayout dispatch.
 */
package com.zalvono.moments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalvono.moments.util.Utils;

/**
 * This is a frameLayout ignoring click event to let its child can be clicked when the child can't
 * match parent because its child would be out of screen when scrolling.
 */
public class StickyHeaderFrameLayout extends FrameLayout {
    public static final int STICKY_HEADER_WIDTH_IN_DP = 42;
    public static final int STICKY_HEADER_HEIGHT_IN_DP = 42;

    /**
     * True from the corner ACTION_DOWN until that gesture's ACTION_UP or ACTION_CANCEL; both touch
     * methods read and clear it.
     */
    private boolean isIntercepting = false;

    public StickyHeaderFrameLayout(Context context) {
        super(context);
    }

    public StickyHeaderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StickyHeaderFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isConsumed = true;
        if (isIntercepting) {
            int action = ev.getActionMasked();
            // Requires at least one child; the child's own return value is ignored and the event
            // always counts as consumed.
            getChildAt(0).onTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                isIntercepting = false;
            }
        } else {
            isConsumed = super.onTouchEvent(ev);
        }
        return isConsumed;
    }

    /**
     * Stop right top of sticky header touch event
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        int width = Utils.dp2px(STICKY_HEADER_WIDTH_IN_DP, getContext());
        int height = Utils.dp2px(STICKY_HEADER_HEIGHT_IN_DP, getContext());
        // If dp2px turns 42 dp into 126 px, then on a 1080 px wide layout a down at x >= 954 and y
        // <= 126 starts interception; a down while already intercepting does not re-trigger it.
        boolean isPadding = (!isIntercepting && action == MotionEvent.ACTION_DOWN && ev.getX() >= getWidth() - width && ev.getY() <= height);
        if (isPadding) {
            isIntercepting = true;
        } else if (isIntercepting && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            isIntercepting = false;
        }

        return !isIntercepting ? super.onInterceptTouchEvent(ev) : true;
    }
}
