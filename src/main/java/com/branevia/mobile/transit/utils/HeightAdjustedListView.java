/*
 * A ListView that can cap its own height: the cap comes from a layout attribute or from
 * setMaxHeight, and onMeasure lowers the height offered by the parent to that cap before the
 * normal ListView measuring runs.
 */
package com.branevia.mobile.transit.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.branevia.mobile.R;

public class HeightAdjustedListView extends ListView {

    /**
     * Height cap in pixels; 0 or less means no cap, and Integer.MAX_VALUE (the default when the
     * attribute is absent) is never below a real spec size, so it also caps nothing.
     */
    private int maxHeight;

    public HeightAdjustedListView(Context context) {
        this(context, null);
    }

    public HeightAdjustedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public HeightAdjustedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HeightAdjustedListView);
            // Reads the first entry of the HeightAdjustedListView styleable as a pixel dimension.
            maxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
            a.recycle();
        } else {
            maxHeight = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is replaced and the mode is kept, e.g. AT_MOST 800 with maxHeight 300
        // becomes AT_MOST 300, while AT_MOST 200 is left alone because 300 is not below 200.
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < h) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Takes effect on the next measure pass; this method does not request a new layout.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
