/*
 * Draws the row of clock-time labels above a gantt chart, one every MINUTES_PER_LABEL minutes,
 * shifted with the chart's horizontal scroll. The owner sets the time range in seconds, scale
 * factor, padding, interval and first label time through the setters. ganttDidTranslate() stores
 * the scroll offset, and onDraw() translates the canvas by it before calling drawLabels(). Each
 * label is centred on its fraction of the minTime–maxTime range times screen width and
 * scaleFactor, plus padding.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.interfaces.GanttTranslationHandler;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*
    A custom view that handles the drawing of the time labels that are shown on the upper
    portion of the gantt view. Labels appear every MINUTES_PER_LABEL minutes and follow
    the horizontal translation of the gantt.
 */

public class GanttLabelView extends View implements GanttTranslationHandler {

    private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private ScreenMetrics screen;
    private float pixelDensity;
    private float screenWidth;
    private long minTime;
    private long maxTime;
    private float scaleFactor;
    private int MINUTES_PER_LABEL;
    private float X_PADDING;
    private TimeZone timeZone;
    private OperatorSettings operatorSettings;
    private long closestIntervalTime;

    float translationX = 0.0f;
    float translationY = 0.0f;

    public GanttLabelView(Context context) {
        super(context);
        init();
    }

    public GanttLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GanttLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Skipped when isInEditMode() is true. At run time the context must be an Activity for the
        // cast to succeed.
        if (!isInEditMode()) {
            operatorSettings = IFToolBox.getOperatorSettings(getContext());
            timeZone = TimeZone.getTimeZone(operatorSettings.getTimeZone());
            screen = ViewUtils.getScreenMetrics(((Activity) getContext()));
            pixelDensity = screen.getDensity();
            // Multiplying the width in density-independent units by the density turns it back into
            // the pixels the label positions use.
            screenWidth = screen.getWidth() * pixelDensity;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save/restore keeps the translation from affecting later drawing on the same canvas.
        canvas.save();

        canvas.translate(translationX, translationY);
        drawLabels(canvas, closestIntervalTime);


        // restore the canvas
        canvas.restore();
    }

    /**
     * Only the horizontal offset is kept, so labels follow sideways scrolling but not vertical
     * movement. The new offset is applied at the next onDraw().
     */
    @Override
    public void ganttDidTranslate(float translationX, float translationY) {
        this.translationX = translationX;

    }

    /*
        Draws the label for closestIntervalTime (only if it is in the visible area),
        then one label every MINUTES_PER_LABEL minutes after it until maxTime is passed.
     */
    public void drawLabels(Canvas canvas, long closestIntervalTime) {

        long firstLabelValue = closestIntervalTime;

        //position of the first label based on percentage of full-width
        float percentageOfFullDisplay = getNormalizedValue(firstLabelValue - minTime, 0, maxTime - minTime);
        // Example: minTime 0, maxTime 3600, first label 1800, screenWidth 1080, scaleFactor 2 and
        // X_PADDING 20 give 0.5 × 1080 × 2 + 20 = 1100 px. A label 60 px wide then starts at x
        // 1070.
        float position = percentageOfFullDisplay * screenWidth * scaleFactor + X_PADDING;

        if (textPaint != null) {
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_header_text));
            textPaint.setStyle(Paint.Style.FILL);
            //textSize is 12dp
            textPaint.setTextSize(12 * pixelDensity);
            textPaint.setTextAlign(Paint.Align.LEFT);

            //center the text in the relevant x region by measuring and moving it over by half it's width
            String timeLabel = getTimeLabel(firstLabelValue);
            float labelWidth = textPaint.measureText(timeLabel);
            //draw the time label 10px below center.
            int yCoord = getMeasuredHeight() / 2 + 10;

            // Only this first label is skipped when its anchor is at or left of x 0. The labels
            // that follow are drawn wherever they fall.
            if (position > 0) {
                    canvas.drawText(getTimeLabel(firstLabelValue), position - (labelWidth / 2), yCoord, textPaint);
            }


            //now we handle the regular labels
            long time = firstLabelValue;
            long seconds;
            float normalizedValue;
            String label;
            // MINUTES_PER_LABEL must be positive. With 0 the time never advances and the loop
            // never ends.
            seconds = MINUTES_PER_LABEL * 60;
            // The step comes before the draw, so the labels here start one interval after
            // firstLabelValue, and the last one may lie past maxTime. Example: with maxTime 2.5
            // intervals after the first label, labels are drawn at +1, +2 and +3 intervals.
            while (time < maxTime) {
                time += seconds;
                normalizedValue = getNormalizedValue(time - minTime, 0, maxTime - minTime);
                label = getTimeLabel(time);
                labelWidth = textPaint.measureText(label);
                canvas.drawText(label, normalizedValue * screenWidth * scaleFactor + X_PADDING - (labelWidth / 2), yCoord, textPaint);
            }
        }


    }

    /**
     * Callers subtract minTime as a long before the float conversion, which keeps large
     * epoch-second values precise. maxTime must exceed minTime, or the result is not finite.
     */
    private float getNormalizedValue(float timeValue, float min, float max) {
        return (timeValue - min) / (max - min);
    }

    private String getTimeLabel(long time) {
        Calendar c = new GregorianCalendar();
        // Epoch seconds are converted to milliseconds for Calendar, and the label is formatted as
        // 12-hour time in the operator's time zone.
        c.setTimeInMillis(time * 1000);
        SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm a", Locale.US);
        simpleDate.setTimeZone(timeZone);
        return simpleDate.format(c.getTime());
    }


    public ScreenMetrics getScreen() {
        return screen;
    }

    public void setScreen(ScreenMetrics screen) {
        this.screen = screen;
    }

    public void setPixelDensity(float pixelDensity) {
        this.pixelDensity = pixelDensity;
    }

    public void setScreenWidth(float screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setX_PADDING(float x_PADDING) {
        X_PADDING = x_PADDING;
    }

    public void setMINUTES_PER_LABEL(int minutes_per_label) {
        MINUTES_PER_LABEL = minutes_per_label;
    }

    public void setClosestIntervalTime(long closestIntervalTime) {
        this.closestIntervalTime = closestIntervalTime;
    }
}
