/*
 * A ListView subclass that only forwards the three standard View constructors, so it can be built
 * in code or inflated from XML with attributes and a style.
 */
package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The cuisine list.
 */
public class OverScrollListView extends ListView {

    public OverScrollListView(Context context) {
        super(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
