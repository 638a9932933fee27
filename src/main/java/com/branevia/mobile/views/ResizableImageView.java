/*
 * Only a bitmap set through setImageBitmap drives the custom height; setting a drawable or a
 * resource clears it, so measuring falls back to the normal ImageView rules.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that keeps the width of its measure spec and scales its height
 * to the aspect ratio of the bitmap set on it.
 */
public class ResizableImageView extends ImageView {

    /**
     * The bitmap whose aspect ratio sets the height; null means default measuring.
     */
    private Bitmap mBitmap;

    public ResizableImageView(Context c) {
        super(c);
    }

    public ResizableImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBitmap != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 300 and an 800x600 bitmap give 300 * 600 / 800 = 225;
            // integer division drops any fraction.
            int height = width * mBitmap.getHeight() / mBitmap.getWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // ImageView.setImageBitmap goes through setImageDrawable, which this class overrides to
        // clear mBitmap, so the field is assigned only after the super call.
        super.setImageBitmap(bm);
        mBitmap = bm;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mBitmap = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mBitmap = null;
        super.setImageResource(resId);
    }
}
