/*
 * Draws a scrollable horizontal timeline of routes as a custom view. Each route gets one row whose
 * bar runs from its first departure to its last arrival, placed on a time axis from minTime to
 * maxTime. The bar is split into step segments plus clock segments for waits, and it sits over
 * grid lines drawn every MINUTES_PER_LABEL minutes. setRoutes must run before anything is drawn:
 * it sorts the list, then init filters it, finds the time range and stores normalized times on
 * each route. Each onDraw rebuilds the rows list and the scroll bounds. The drag, tap and
 * accessibility code all read rows, so row i always belongs to routes.get(i).
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.utils.TransitUtils;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class GanttView extends View {


    GanttViewTouchHelper ganttViewTouchHelper;
    /**
     * Largest positive horizontal translation in pixels, so the content can be pulled right by at
     * most 60 px; drag clamping also pins it here when the chart is narrower than the screen.
     */
    private  int X_ALLOWED_REVERSE = 60;
    private int X_PADDING = 60;

    private int Y_PADDING = 50;
    private int PADDING_TOP = 50;
    /**
     * Filled from ScreenMetrics in init; text sizes, bar height and row spacing are multiplied by
     * it.
     */
    private float pixelDensity = 0.0F;
    List<GMRoute> routes;
    private final Rect textBounds = new Rect();
    private final float GANTT_SEGMENT_RADIUS = 8.0f;
    private int MINUTES_PER_LABEL = 15;
    private int GANTT_CELL_MARGIN_RIGHT = 5;
    private final int GANTT_CELL_HEIGHT = 30;
    private final int MINUTES_PER_SCREEN = 60;
    /**
     * Both bounds are epoch seconds: drawGrid multiplies by 1000 for Calendar, and departure times
     * are likewise multiplied by 1000 for DateUtils.
     */
    private long minTime;
    private long maxTime;
    /**
     * Number of screen widths the whole time span covers, so that one hour maps to one screen
     * width; see getScaleFactorForTimes.
     */
    private float scaleFactor = 1.0f;
    float screenWidth = 0.0f;
    ScreenMetrics screen;
    /**
     * Content extents used to clamp dragging; onDraw resets them on every frame and
     * adjustGanttScrollBounds only ever grows them.
     */
    private float ganttWidth;
    private float ganttHeight;
    Callback callBack;
    /**
     * Bar rectangles in untranslated content coordinates, so hit tests subtract the current
     * translation first.
     */
    List<RectF> rows = new ArrayList<>();
    boolean initialRenderComplete = false;

    RectF ganttBody = new RectF();
    Paint ganttPaint = new Paint();
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint segmentPaint = new Paint();
    Paint gridPaint = new Paint();
    Typeface normal;
    Typeface bold;
    private GanttLabelView labelView;

    /**
     * Current pan offset; onDraw applies it to the canvas and forwards it to the label view.
     */
    private float translationX = 0.0f;
    private float translationY = 0.0f;
    // These two variables keep track of the X and Y coordinate of the finger when it first
    // touches the screen
    private float startX = 0f;
    private float startY = 0f;
    /**
     * Translation at the end of the previous gesture, so that a new drag continues from where the
     * last one stopped.
     */
    private float previousTranslateX = 0.0f;
    private float previousTranslateY = 0.0f;

    // Declare an instance of the Mode enum (either none or dragging).
    Mode mode;
    /**
     * Set once the finger has moved more than 20 px from where it went down; it separates a drag
     * from a tap on ACTION_UP.
     */
    boolean dragged = false;

    private enum Mode {
        NONE,
        DRAG
    }

    public GanttView(Context context) {
        super(context);
    }

    public GanttView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public GanttView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }

    /**
     * Order matters here: routes without a departure are filtered out first, because the min/max
     * search, normalization and labels all dereference the first leg's departure time. The time
     * range must be known before the scale factor and normalized times are computed. The context
     * must be an Activity, otherwise the cast throws.
     */
    private void init() {
        screen = ViewUtils.getScreenMetrics((Activity) getContext());
        pixelDensity = screen.getDensity();
        screenWidth = screen.getWidth() * pixelDensity;
        initialRenderComplete = false;

        filterRoutes();
        long[] minAndMax = getMinAndMaxTimes();
        minTime = minAndMax[0];
        maxTime = minAndMax[1];
        scaleFactor = getScaleFactorForTimes(minTime, maxTime);
        getNormalizedRouteTimes();

        ganttPaint.setColor(ContextCompat.getColor(getContext(), R.color.ganttBg));
        ganttPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.info_first_secondary_darker));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);


        normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        ganttViewTouchHelper = new GanttViewTouchHelper(this);
        // The count in the description is taken after filtering, so it matches the number of rows
        // drawn.
        setContentDescription(StringUtil.getString(R.string.ac_route_gantt, routes.size()));
        ViewCompat.setAccessibilityDelegate(this, ganttViewTouchHelper);
    }


    /**
     * Keeps only routes whose first leg has a departure time. The sorted order from setRoutes is
     * preserved, and the result is a new list, so the caller's list is not shortened.
     */
    private void filterRoutes() {
        ArrayList filteredRoutes = new ArrayList();

        for (GMRoute route : routes) {
            if (route.getLegs()[0].getDepartureTime() != null) {
                filteredRoutes.add(route);
            }
        }
        routes = new ArrayList<>(filteredRoutes);
    }

    /**
     * Stores each route's departure and arrival as fractions of the span. Example: with minTime
     * 1000 and maxTime 4600, a departure at 1900 becomes 900/3600 = 0.25. The subtraction happens
     * in long before the float conversion, which keeps epoch-second precision. A zero span divides
     * by zero in float arithmetic, giving NaN or infinity rather than an exception.
     */
    private void getNormalizedRouteTimes() {
        for (GMRoute route : routes) {
            float nDepartureTime = getNormalizedValue(route.getLegs()[0].getDepartureTime().getValue() - minTime,
                    0,
                    maxTime - minTime);
            float nArrivalTime = getNormalizedValue(route.getLegs()[route.getLegs().length - 1]
                            .getArrivalTime().getValue() - minTime,
                    0,
                    maxTime - minTime);
            route.setnArrivalTime(nArrivalTime);
            route.setnDepartureTime(nDepartureTime);
        }
    }

    private float getNormalizedValue(float timestamp, float min, float max) {
        return (timestamp - min) / (max - min);
    }

    /**
     * Converts the span from seconds to hours. A 9000 s span is 2.5 hours, so the factor is 2.5
     * and the chart is 2.5 screen widths wide. A 1800 s span gives 0.5, which leaves the factor at
     * 1 so the whole span fits one screen width.
     */
    private float getScaleFactorForTimes(long minTime, long maxTime) {
        float scaleFactor = 1.0f;
        float delta = (maxTime - minTime) / 60.0f / 60.0f;
        if (delta > 1) {
            scaleFactor = delta;
        }
        return scaleFactor;
    }

    /**
     * x arrives already multiplied by pixelDensity; dividing it back out and adding 200 gives the
     * horizontal drag limit with some trailing room. Neither extent ever shrinks within one frame.
     */
    private void adjustGanttScrollBounds(float x, float y) {
        if (x > ganttWidth) {
            ganttWidth = x / pixelDensity + 200.0f;
        }
        if (y > ganttHeight) {
            ganttHeight = y / pixelDensity;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // routes stays null until setRoutes is called, so nothing is drawn before that.
        if (routes != null) {
            //clear rows
            ganttWidth = 0.0f;
            ganttHeight = 0.0f;
            rows.clear();
            // save and restore keep the translation confined to this frame's drawing.
            canvas.save();
            canvas.translate(translationX, translationY);

            // The label view is handed the same scale, range and padding on every frame, plus the
            // current pan, so its time labels line up with the grid.
            if (labelView != null) {
                labelView.setScreen(screen);
                labelView.setPixelDensity(pixelDensity);
                labelView.setScreenWidth(screenWidth);
                labelView.setMinTime(minTime);
                labelView.setMaxTime(maxTime);
                labelView.setScaleFactor(scaleFactor);
                labelView.setX_PADDING(X_PADDING);
                labelView.setMINUTES_PER_LABEL(MINUTES_PER_LABEL);
                labelView.invalidate();
                labelView.ganttDidTranslate(translationX, translationY);
            }

            // The grid is drawn before the bars, so the bars paint over the lines.
            drawGrid(canvas);

            // The first row's top edge is 100 px; this starting offset is not density scaled.
            int currentOffset = Y_PADDING + PADDING_TOP;
            for (GMRoute route : routes) {
                // Example: with nDeparture 0.25, nArrival 0.75, screenWidth 1080 and scale 2.5,
                // the bar is 0.5 × 2700 = 1350 px wide and starts at 0.25 × 2700 + 60 = 735.
                float cellWidth = (route.getnArrivalTime() - route.getnDepartureTime()) * screenWidth * scaleFactor;
                float left = route.getnDepartureTime() * screenWidth * scaleFactor + X_PADDING;
                int adjustedOffest = currentOffset;

                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_text));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(10.0f * pixelDensity);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTypeface(normal);
                ganttBody.set(left, adjustedOffest, left + cellWidth, (int) (adjustedOffest + (GANTT_CELL_HEIGHT * pixelDensity)));
                // A copy is stored because ganttBody is reused for every row.
                rows.add(new RectF(ganttBody));
                canvas.drawRect(ganttBody, ganttPaint);

                String leaveTime = getLeaveLabelTextForRoute(route);
                String travelTime = getDurationLabelTextForRoute(route);
                Rect bounds = new Rect();
                // Only the first character is measured; its height pushes the duration label below
                // the bar, because drawText positions text by its baseline.
                textPaint.getTextBounds(leaveTime, 0, 1, bounds);
                float offsetFromTop = bounds.height();
                canvas.drawText(leaveTime, left, adjustedOffest - 14.0f, textPaint);
                canvas.drawText(travelTime, left, adjustedOffest + ganttBody.height() + 14.0f + offsetFromTop, textPaint);
                buildGanttSegmentsForRoute(canvas, ganttBody, route);
                // Rows are spaced Y_PADDING × 1.4 × density apart, e.g. 50 × 1.4 × 3 = 210 px on a
                // density-3 screen.
                currentOffset = (int) (adjustedOffest + Y_PADDING * 1.4 * pixelDensity);
                adjustGanttScrollBounds((left + cellWidth) * pixelDensity, currentOffset);
            }
            canvas.restore();
        }
    }

    /**
     * Lays out segments left to right from the bar's left edge. Each segment's width is its share
     * of its leg's duration, and a 5 px margin separates segments. left is not reset between legs,
     * so the legs' segments follow each other in one chain.
     */
    private void buildGanttSegmentsForRoute(Canvas canvas, RectF ganttBody, GMRoute route) {
        RectF segmentBody = new RectF();
        float left = ganttBody.left;

        for (int i = 0; i < route.getLegs().length; i++) {
            GMRoute.Leg leg = route.getLegs()[i];
            long start = leg.getDepartureTime().getValue();
            // For every leg, the running end time restarts from that leg's departure.
            long lastStepEnd = start;
            for (int j = 0; j < leg.getSteps().length; j++) {
                GMRoute.Step step = leg.getSteps()[j];
                segmentBody = drawGanttSegment(canvas, step.getDuration().getValue(), leg.getDuration().getValue(),
                        step, segmentBody, ganttBody, left);
                left = left + (segmentBody.right - segmentBody.left) + GANTT_CELL_MARGIN_RIGHT;
                lastStepEnd = lastStepEnd + step.getDuration().getValue();
                // A wait segment is inserted only before a TRANSIT step that has transit details,
                // and only when that step departs after the running end time.
                if (j + 1 < leg.getSteps().length && leg.getSteps()[j + 1].getTravelMode().equals("TRANSIT")
                        && leg.getSteps()[j + 1].getTransitDetails() != null) {
                    long nextTransitStart = leg.getSteps()[j + 1]
                            .getTransitDetails()
                            .getDepartureTime()
                            .getValue();
                    if (nextTransitStart > lastStepEnd) {
                        long gap = nextTransitStart - lastStepEnd;
                        // A null step makes getStyleForStep pick the clock icon, which marks the
                        // waiting time.
                        segmentBody = drawGanttSegment(canvas, gap, leg.getDuration().getValue(),
                                null, segmentBody, ganttBody, left);
                        left = left + (segmentBody.right - segmentBody.left) + GANTT_CELL_MARGIN_RIGHT;
                        lastStepEnd = lastStepEnd + gap;
                    }
                }
            }
        }
    }

    private RectF drawGanttSegment(Canvas canvas, long stepDuration, long totalDuration,
                                   GMRoute.Step step, RectF segmentBody, RectF ganttBody, float left) {
        // Example: a 600 s step in a 2400 s leg gives a ratio of 0.25, so on a 1350 px bar the
        // segment is 337.5 px wide. The passed segmentBody is overwritten and returned, so one
        // rectangle serves every segment.
        float ratio = (float) (stepDuration / (double) (totalDuration));
        float width = ratio * (ganttBody.right - ganttBody.left);
        float height = GANTT_CELL_HEIGHT * pixelDensity;
        SegmentStyle segmentStyle = getStyleForStep(step);
        segmentBody.set(left, ganttBody.top, left + width, ganttBody.bottom);

        segmentPaint.setColor(segmentStyle.getColor());
        segmentPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(segmentBody, GANTT_SEGMENT_RADIUS, GANTT_SEGMENT_RADIUS, segmentPaint);

        // Text or an icon is drawn only when the segment is wider than the bar is tall.
        if (width > height) {
            boolean drawnText = false;
            if (segmentStyle.getText() != null) {
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_segment_text));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(12.0f * pixelDensity);
                textPaint.setTypeface(bold);
                textPaint.getTextBounds(segmentStyle.getText(), 0, segmentStyle.getText().length(), textBounds);
                // The line name must fit with a margin of one density unit. When it doesn't,
                // drawnText stays false and the code falls back to the icon below.
                if (textBounds.width() + pixelDensity < width) {
                    // Text bounds are measured relative to the text origin, so subtracting their
                    // exact center from the segment center centers the text in both directions.
                    canvas.drawText(segmentStyle.getText(), segmentBody.centerX() - textBounds.exactCenterX(),
                            segmentBody.centerY() - textBounds.exactCenterY(), textPaint);
                    drawnText = true;
                }
            }


            // An imageId of 0 means the style has no icon.
            if (!drawnText && segmentStyle.getImageId() != 0) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), segmentStyle.getImageId());
                // The icon is a square 65% of the bar height, centered in the segment. Example: a
                // 90 px bar gives a 58 px icon offset 29 px from the center.
                int imageSize = (int) (height * 0.65);
                int imagePadding = imageSize / 2;
                int imageLeftPos =  (int) (segmentBody.left + width/2 - imagePadding);
                int imageTopPos  = (int) ((int) ganttBody.top + height/2 - imagePadding);
                drawable.setBounds(
                        imageLeftPos,
                        imageTopPos,
                        imageLeftPos + imageSize,
                        imageTopPos +imageSize
                );
                drawable.draw(canvas);
            }
        }
        return segmentBody;
    }

    /**
     * A null step is a waiting gap and gets the clock icon with the default color. TRANSIT gets
     * the primary color, and also the line's short name and a vehicle icon when a line is present.
     * DRIVING and WALKING get fixed icons. Any other mode keeps the default color and no icon.
     */
    private SegmentStyle getStyleForStep(GMRoute.Step step) {
        int segmentColor = ContextCompat.getColor(getContext(), R.color.info_first_gantt_time_label_bg);
        String text = null;
        int imageId = 0;

        if (step != null) {

            if (step.getTravelMode().equals("TRANSIT")) {
                segmentColor = ContextCompat.getColor(getContext(), R.color.ganttPrimary);
                    if (step.getTransitDetails() != null && step.getTransitDetails().getLine() != null) {
                        text = step.getTransitDetails().getLine().getShortName();
                        imageId = TransitUtils.getTransitImageForType(step.getTransitDetails().getLine().getVehicle().getType(), false);
                    }
            } else if (step.getTravelMode().equals("DRIVING")) {
                segmentColor = ContextCompat.getColor(getContext(), R.color.ganttPrimary);
                imageId = R.drawable.transit_drive;
            } else if (step.getTravelMode().equals("WALKING")) {
                segmentColor = ContextCompat.getColor(getContext(), R.color.info_first_gantt_time_label_bg);
                imageId = R.drawable.transit_walk;
            }
        } else {
            imageId = R.drawable.clock;
        }
        return new SegmentStyle(imageId, segmentColor, text);
    }

    /**
     * Rounds the earliest departure, in the device's default time zone, to the nearest
     * MINUTES_PER_LABEL mark; the grid lines and the label view both start from that mark.
     */
    private void drawGrid(Canvas canvas) {
        long minTime = this.minTime;

        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTimeInMillis(minTime * 1000);
        Calendar closestInterval = getClosestIntervalForTime(calendar, MINUTES_PER_LABEL);
        long closestIntervalStart = closestInterval.getTimeInMillis() / 1000;
        drawGridLines(canvas, closestIntervalStart);
    }

    private void drawGridLines(Canvas canvas, long closestIntervalStart) {
        long minTime = this.minTime;
        long maxTime = this.maxTime;
        // The first mark may round back to before minTime, which gives a negative normalized value
        // and can put x left of the view; such a line is skipped below.
        float x = getNormalizedValue(closestIntervalStart - minTime, 0, maxTime - minTime) *
                (screenWidth) *
                scaleFactor + X_PADDING;
        long incrementSeconds = MINUTES_PER_LABEL * 60;

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.info_first_gantt_cell_time_label));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(12.0f * pixelDensity);
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (labelView != null) {
            // The label view gets the same rounded start, so its labels sit on these lines.
            labelView.setClosestIntervalTime(closestIntervalStart);
        }

        if (x > 0) {
            canvas.drawLine(x, 0, x, screen.getScreenHeight() * pixelDensity, gridPaint);
        }
        long time = closestIntervalStart;
        // time is incremented before each line is drawn, so the last line drawn is the first mark
        // at or after maxTime. Every line spans the screen height scaled by density.
        while (time < this.maxTime) {
            time += incrementSeconds;
            x = getNormalizedValue(time - minTime, 0, maxTime - minTime) *
                    (screenWidth) *
                    scaleFactor + X_PADDING;
            canvas.drawLine(x, 0, x, screen.getScreenHeight() * pixelDensity, gridPaint);
        }
    }

    /**
     * Rounds to the nearest interval mark and changes the passed calendar in place; seconds are
     * left untouched. With 15-minute intervals, the half interval is 7 through integer division.
     * So minute 20 (remainder 5) goes back to 15, while minute 22 (remainder 7, not below 7) goes
     * forward 8 to 30.
     */
    private Calendar getClosestIntervalForTime(Calendar calendar, int intervalMinutes) {
        float nowMinutes = calendar.get(Calendar.MINUTE) % intervalMinutes;
        int halfInterval = intervalMinutes / 2;
        if (nowMinutes == 0) {
            return calendar;
        } else {
            if (nowMinutes < halfInterval) {
                calendar.add(Calendar.MINUTE, -((int) nowMinutes));
            } else {
                calendar.add(Calendar.MINUTE, (int) (intervalMinutes - nowMinutes));
            }
            return calendar;
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events go to the touch helper first, so explore-by-touch can pick rows as virtual
        // views.
        return ganttViewTouchHelper.dispatchHoverEvent(event) ||
                super.dispatchHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Mask out the pointer index to get the action type
        int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;

        // List of switch cases to check which movement the user made
        switch (maskedAction) {

                /*
                ACTION_DOWN captures the position of the first finger if the user makes a two-finger
                gesture. If the user only uses one finger, then this is the only data that gets captured.
                */
            case MotionEvent.ACTION_DOWN: {
                // The previous translation is subtracted here, so during a move ev.getX() - startX
                // equals the old translation plus the finger's travel.
                startX = ev.getX() - previousTranslateX;
                startY = ev.getY() - previousTranslateY;
                mode = Mode.DRAG;
                break;
            }

            /*
            ACTION_POINTER_UP is fired when a non-primary finger leaves the screen; the current
            translation is kept as the starting point for further dragging.
             */
            case MotionEvent.ACTION_POINTER_UP: {
                mode = Mode.DRAG;
                previousTranslateX = translationX;
                previousTranslateY = translationY;
                break;
            }

            case MotionEvent.ACTION_UP:
                // Only a gesture that never passed the drag threshold counts as a tap. The touch
                // point is converted to content coordinates by removing the translation. On a hit
                // the method returns false at once, so the reset lines below do not run for that
                // gesture.
                if (!dragged) {
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).contains((int) ev.getX() - translationX, (int) ev.getY() - translationY)) {
                            GMRoute selectedRoute = routes.get(i);
                            if (callBack != null) {
                                callBack.onRouteSelected(selectedRoute);
                            }
                            return false;
                        }
                    }
                }
                dragged = false;
                mode = Mode.NONE;
                previousTranslateX = translationX;
                previousTranslateY = translationY;
                break;
            case MotionEvent.ACTION_MOVE:


                float translationNextX = ev.getX() - startX;
                float translationNextY = ev.getY() - startY;

                // Keeps horizontal panning between -ganttWidth and 60 px, and pins it at 60
                // whenever the content is narrower than the screen.
                if (translationNextX > X_ALLOWED_REVERSE || ganttWidth < (screen.getWidth() * pixelDensity)) {
                    translationNextX = X_ALLOWED_REVERSE;
                }
                if (translationNextX < -ganttWidth) {
                    translationNextX = -ganttWidth;
                }
                // Vertical panning can only move content up, down to -ganttHeight.
                if (translationNextY > 0) {
                    translationNextY = 0.0f;
                }
                if (translationNextY < -ganttHeight) {
                    translationNextY = -ganttHeight;
                }

                translationX = translationNextX;
                translationY = translationNextY;
                // startX + previousTranslateX is the original touch-down x, so delta is the
                // finger's straight-line travel. Example: from (100,100) to (115,115) is about
                // 21.2 px, which marks the gesture as a drag.
                double delta = Math.sqrt(Math.pow(ev.getX() - (startX + previousTranslateX), 2.0) +
                        Math.pow(ev.getY() - (startY + previousTranslateY), 2.0));
                if (delta > 20.0) {
                    dragged = true;
                }

        }

        // This indicates that we have changed the translation of the image.
        if (mode == Mode.DRAG && dragged) {
            invalidate();
        }

        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The caller's list is sorted in place by first-leg departure; routes with a null departure
     * compare as equal to any other. init then replaces the field with a filtered copy and
     * recomputes everything, so this can be called again with new data.
     */
    public void setRoutes(List<GMRoute> routes) {
        this.routes = routes;
        Collections.sort(this.routes, new Comparator<GMRoute>() {
            @Override
            public int compare(GMRoute r1, GMRoute r2) {
                if (r1.getLegs()[0].getDepartureTime() != null &&
                        r2.getLegs()[0].getDepartureTime() != null) {
                    long t1 = r1.getLegs()[0].getDepartureTime().getValue();
                    long t2 = r2.getLegs()[0].getDepartureTime().getValue();
                    if (t1 < t2) {
                        return -1;
                    } else if (t1 > t2) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        init();
        invalidate();
    }

    /**
     * Returns the earliest first-leg departure and the latest last-leg arrival. An empty list
     * yields Long.MAX_VALUE and 0. As a side effect, each route's duration is set, and the
     * duration label reads it.
     */
    private long[] getMinAndMaxTimes() {

        long samlestTime = Long.MAX_VALUE;
        long longestTime = 0;

        for (GMRoute route : routes) {
            if (route.getLegs()[0].getDepartureTime() == null) continue;

            long start = route.getLegs()[0].getDepartureTime().getValue();
            int legNum = route.getLegs().length;
            long end = route.getLegs()[legNum - 1].getArrivalTime().getValue();

            route.setDuration(end - start);

            if (end > longestTime) {
                longestTime = end;
            }
            if (start < samlestTime) {
                samlestTime = start;
            }
        }
        return new long[]{samlestTime, longestTime};
    }

    private String getLeaveLabelTextForRoute(GMRoute route) {
        // Whole minutes until departure, truncated by integer division. One minute or less shows
        // the "leave now" text; anything else is formatted with a relative time span in the
        // country locale.
        int timeUntilDepartureMinutes = (int) (route.getLegs()[0].getDepartureTime().getValue() - Calendar.getInstance().getTimeInMillis() / 1000) / 60;
        CharSequence relativeTimeString = DateUtils.getRelativeTimeSpanString(route.getLegs()[0].getDepartureTime().getValue() * 1000,
                Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        if (timeUntilDepartureMinutes <= 1) {
            return StringUtil.getString(R.string.info_first_gantt_leave_now);

        } else {
            return StringUtil.getString(CountryHelper.getLocale(getContext()), R.string.info_first_gantt_leave, relativeTimeString);
        }
    }

    private String getDurationLabelTextForRoute(GMRoute route) {
        // Seconds are truncated to whole minutes, e.g. 1790 s shows as 29.
        long minutes = route.getDuration() / 60;
        return Long.toString(minutes) + " minutes";
    }

    public void setCallBack(Callback callBack) {
        this.callBack = callBack;
    }

    /**
     * Receives the route picked either by a tap on its bar or by an accessibility click.
     */
    public interface Callback {
        void onRouteSelected(GMRoute route);
    }

    /**
     * Holds what one segment needs: its fill color, an optional line label and an optional icon
     * resource, where 0 means none.
     */
    static class SegmentStyle {
        int imageId;
        public int color;
        public String text;


        SegmentStyle(int imageId, int color, String text) {
            this.imageId = imageId;
            this.color = color;
            this.text = text;
        }

        int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Exposes each drawn row as a virtual view whose id is its index in rows and routes.
     */
    class GanttViewTouchHelper extends ExploreByTouchHelper {


        public GanttViewTouchHelper(View host) {
            super(host);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {

            for (int i = 0; i < rows.size(); i++) {
                // Uses the same hit test as ACTION_UP, with the translation removed before
                // checking the rows.
                if (rows.get(i).contains((int) x - translationX, y - translationY)) {
                    return i;
                }

            }
            return INVALID_ID;
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
            // Every row is reported, including rows panned off screen.
            for (int i = 0; i < rows.size(); i++) {
                virtualViewIds.add(i);
            }
        }

        private String getDescriptionForIndex(int index) {
            GMRoute route = routes.get(index);
            // Positions spoken to the user start at 1.
            int routePosition = index + 1;
            String leaveTime = getLeaveLabelTextForRoute(route);
            String duration = getDurationLabelTextForRoute(route);

            return StringUtil.getString(R.string.ac_route_gantt_item, routePosition, leaveTime, duration);

        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            event.setContentDescription(getDescriptionForIndex(virtualViewId));
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId,
                                                    AccessibilityNodeInfoCompat node) {
            node.setContentDescription(getDescriptionForIndex(virtualViewId));
            node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);

            // The bounds come from the stored row rectangle, shifted by the current translation
            // and rounded outward to whole pixels.
            Rect bounds = new Rect();
            RectF row = new RectF(rows.get(virtualViewId));
            row.offset(translationX, translationY);
            row.roundOut(bounds);
            node.setBoundsInParent(bounds);
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {

            switch (action) {
                // A click is consumed only when a callback is set; otherwise the method falls
                // through and returns false.
                case AccessibilityNodeInfoCompat.ACTION_CLICK: {
                    if (callBack != null) {
                        callBack.onRouteSelected(routes.get(virtualViewId));
                        ganttViewTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                        return true;
                    }

                }
            }
            return false;
        }
    }

    public GanttLabelView getLabelView() {
        return labelView;
    }

    /**
     * The label view may be attached at any time; onDraw checks for null and pushes the current
     * state to it on every frame.
     */
    public void setLabelView(GanttLabelView labelView) {
        this.labelView = labelView;
    }

}
