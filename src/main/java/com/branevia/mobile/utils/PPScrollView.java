/*
 * Caps a scroll view's height at 200 density-independent pixels. Shorter content keeps its own
 * height, and taller content scrolls inside the cap.
 */
package com.branevia.mobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView {

    public static final int maxHeight = 200;

    public PPScrollView(Context context) {
        super(context);
    }

    public PPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an AT_MOST limit, so at density 2.0 the cap is
        // 200 × 2 = 400 px. dpToPx drops any fraction by casting to int.
        int newHeight = MeasureSpec.makeMeasureSpec(dpToPx(this.getResources(), maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeight);
    }

    private int dpToPx(final Resources r, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
