/*
 * Keeps a ViewPager's pages but lets its swiping be switched off. When pagingEnabled is false,
 * both touch hooks return false at once, so the pager neither takes gestures away from its child
 * views nor scrolls on its own touches.
 */
package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off with setPagingEnabled(false).
 */
public class StoppedViewPager extends ViewPager {

    /**
     * Starts enabled, so the pager swipes normally until told otherwise.
     */
    private boolean pagingEnabled = true;

    public StoppedViewPager(Context context) {
        super(context);
    }

    public StoppedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
