/*
 * Extends the React Native scroll view with two behaviours. It can jump once to the bottom of its
 * content on the first layout after a flag is set. When over-scroll is turned off, it also
 * declines to take over a vertical drag that would go past either end, so those touch events stay
 * with the child.
 */
package com.valrolia.story.react.view;

import android.view.MotionEvent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactScrollView;

public class ScrollView extends ReactScrollView {

    /**
     * Set from JS. It is cleared after the bottom jump and by any touch, so a later layout never
     * pulls the view away from where the user dragged it.
     */
    private boolean mInvertInitOffset = false;
    private float mStartY;

    public ScrollView(ReactContext context) {
        super(context);
    }

    public ScrollView(ReactContext context, FpsListener fpsListener) {
        super(context, fpsListener);
    }

    public void setInvertInitOffset(boolean invert) {
        mInvertInitOffset = invert;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The jump needs a child to measure, so the flag stays pending until content exists. On
        // the pass that jumps, the parent's onLayout is not called.
        if (mInvertInitOffset && getChildCount() > 0) {
            // Start scrolled to the bottom of the content
            scrollTo(0, getChildAt(0).getHeight() - getHeight());
            mInvertInitOffset = false;
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch cancels a pending bottom jump.
        mInvertInitOffset = false;
        // The edge check below applies only when over-scroll is disabled; otherwise the base class
        // decides.
        if (getOverScrollMode() != OVER_SCROLL_NEVER) {
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // The drag direction is measured against this down position for every later move of
            // the gesture.
            mStartY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            int moveY = (int) ev.getY();
            if (getChildCount() < 1) return false;

            int contentHeight = getChildAt(0).getHeight(); // 内容高度
            int scrollViewHeight = getHeight(); // scrollview的高度
            int maxScroll = contentHeight - scrollViewHeight; // 最大可滚动距离
            int scrollOffset = getScrollY(); // 当前滚动偏移

            if (moveY < mStartY) { // 向上滑动
                // Returning false means the scroll view does not intercept, so the child keeps the
                // events. Example: content 1500, view 600 gives maxScroll 900, and at scrollY 900
                // an upward finger move is not taken.
                if (scrollOffset >= maxScroll) { // 已经到达底部，禁止向上滚动
                    return false;
                }
            } else if (moveY > mStartY) { // 向下滑动
                if (scrollOffset <= 0) { // 已经在顶部，禁止向下滚动
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
