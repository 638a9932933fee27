/*
 * Makes a ListView grow to show every row instead of scrolling inside itself. On each draw where
 * the adapter's row count has changed, it resets its own layout height to the paddings plus one
 * row height and one divider per row, taking the first visible child as the height of every row.
 * If rows exist but none is laid out yet, it falls back to WRAP_CONTENT and waits for a later
 * draw.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class IFExtendingListView extends ListView {
	
	/**
	 * Row count the height was last computed for; left unchanged on the WRAP_CONTENT path so the
	 * next draw computes the height again.
	 */
	private int old_count = 0;
    private ViewGroup.LayoutParams params;

    public IFExtendingListView(Context context) {
    	
        super(context);
    
    }

    public IFExtendingListView(Context context, AttributeSet attrs) {
    
        super(context, attrs);
    
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
        if (getCount() != old_count) {
    
            params = getLayoutParams();            
            if (getCount() > 0 && getChildCount() == 0) {
                // No row is laid out yet: let the list measure one, then size it on the next draw.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
            old_count = getCount();
            // old_count already holds the new count here, so an empty list gets padding only; e.g.
            // padding 8 and 8, three rows 40 tall with divider 2 gives 16 + 3 * 42 = 142.
            params.height = getPaddingBottom() + getPaddingTop() + getCount() * (old_count > 0 ? getChildAt(0).getHeight() + getDividerHeight() : 0);
            }
            setLayoutParams(params);
            
        }
        
        super.onDraw(canvas);
        
    }
    
}
