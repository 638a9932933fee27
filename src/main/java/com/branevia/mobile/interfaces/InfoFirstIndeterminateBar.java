/*
 * Custom view showing an indeterminate progress bar: a filled band grows outward from the
 * horizontal center to full width, then a second pass erases it from the center outward, and the
 * cycle repeats while running. Drawing goes into an offscreen bitmap through a Canvas made on each
 * size change, and onDraw only copies that bitmap to the screen. The two ValueAnimators chain each
 * other through their end listeners; isCleaning picks which paint each frame uses, and isRunning
 * decides whether the cycle continues or the view hides.
 */
package com.branevia.mobile.interfaces;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

/**
 * Draws a bar that grows from the center and animates in an infinite loop
 */
public class InfoFirstIndeterminateBar extends View {

    /**
     * Cached in onSizeChanged and read by every animation frame.
     */
    private int width;
    private int height;
    private int halfWidth;

    private ValueAnimator animatorPrimary;
    private ValueAnimator animatorSecondary;

    /**
     * Offscreen bitmap and the canvas that draws into it; both stay null until the first size
     * change.
     */
    private Bitmap mask;
    private Canvas overlay;

    private Paint primaryPaint;
    private Paint secondaryPaint;
    private Paint ditherPaint;

    /**
     * isRunning is cleared by dismiss or by a cancel; isCleaning is true only during the erase
     * pass.
     */
    private boolean isRunning;
    private boolean isCleaning;

    private int primaryColor;
    private int secondaryColor;

    public InfoFirstIndeterminateBar(Context context) {
        super(context);
        initialize();
    }

    public InfoFirstIndeterminateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public InfoFirstIndeterminateBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

        isRunning = false;
        isCleaning = false;

        /*
            Dithering is enabled when drawing the mask bitmap.
         */
        ditherPaint = new Paint(Paint.DITHER_FLAG);
        primaryColor = IFToolBox.getColor(getContext(), R.color.info_first_primary);

        //secondary color is fully transparent, so it clears the bar
        secondaryColor = 0;

        // The paints are created inside these methods after both colors are set, because
        // setPaintColor reads the color to choose the blend mode.
        initializePrimaryAnimation();
        initializeSecondaryAnimation();

    }

    private void initializePrimaryAnimation() {
        primaryPaint = new Paint();
        setPaintColor(primaryPaint, primaryColor);

        animatorPrimary = ValueAnimator.ofFloat(0, 1);
        // Grows the band over 750 ms after a 100 ms delay; each frame draws a band whose width is
        // the animated value times the view width.
        animatorPrimary.setStartDelay(100);
        animatorPrimary.setDuration(750);
        animatorPrimary.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorPrimary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                refresh((int)(value * width));
            }
        });
        animatorPrimary.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //stops cleaning the canvas and starts drawing primary color bars
                isCleaning = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling also reaches this end callback, so the erase pass starts after a
                // cancel as well.
                animatorSecondary.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void initializeSecondaryAnimation() {
        secondaryPaint = new Paint();
        setPaintColor(secondaryPaint, secondaryColor);

        animatorSecondary = ValueAnimator.ofFloat(0, 1);
        animatorSecondary.setDuration(500);
        animatorSecondary.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSecondary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                refresh((int)(value * width));
            }
        });
        animatorSecondary.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //starts cleaning the canvas
                isCleaning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // dismiss only clears the flag, so the current cycle finishes its erase before the
                // view hides.
                if(isRunning){
                    animatorPrimary.start();
                }
                else {
                    setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void refresh(int size) {

        // Frames that arrive before the first layout have no bitmap and are ignored.
        if(overlay == null){
            return;
        }

        // Centers the band on halfWidth; e.g. width 400 and value 0.5 give size 200 and a rect
        // from 100 to 300. An odd size loses one pixel to the shift.
        int halfSize = (size >> 1);
        overlay.drawRect(halfWidth - halfSize, 0, halfWidth + halfSize, height, isCleaning ? secondaryPaint : primaryPaint);
        invalidate();

    }

    private void setPaintColor(Paint paint, int color){
        // A color whose alpha byte is zero gets CLEAR mode so drawing erases pixels, e.g.
        // 0x00000000 clears while 0xFF2196F3 paints normally; plain transparent paint would leave
        // the bitmap unchanged.
        if((0xFF000000 & color) != 0){
            paint.setXfermode(null);
        }
        else {
            //clear canvas
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        halfWidth = w / 2;

        // A new blank bitmap replaces the old one, so any band drawn before a resize is lost.
        mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlay = new Canvas(mask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mask != null) {
            canvas.drawBitmap(mask, 0, 0, ditherPaint);
        }
    }

    public void dismiss() {
        isRunning = false;
    }

    public void start() {
        isRunning = true;
        setVisibility(View.VISIBLE);

        // Starts the cycle only when idle; calling start mid-cycle just sets the flag so the loop
        // keeps going.
        if(!animatorPrimary.isRunning() && !animatorSecondary.isRunning()) {
            animatorPrimary.start();
        }
    }

    public void setPrimaryColor(int primaryColor) {
        // Takes effect on the next frame drawn with this paint.
        this.primaryColor = primaryColor;
        setPaintColor(primaryPaint, primaryColor);
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        setPaintColor(secondaryPaint, secondaryColor);
    }
}
