package com.branevia.mobile.transit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

/**
 * This class provides the basic blocks for creating background shapes to views.
 * This will create a rectangular shapes with different dynamic options like
 * round corners and borders.
 */
public class BackgroundShape extends Drawable {


    /**
     * Pass this as radius to get fully rounded ends. draw replaces it with half of the shorter
     * side, so 120x40 gives a radius of 20. Only the rounded-rect paths read radius; a Shape
     * ignores it.
     */
    public final static int MAKE_CIRCLE = -1;

    /*
        Debugging tag.
     */
    private static final String TAG = "BackgroundShape";

    /*
        Object responsible for drawing the shape in the Canvas and
        handling its properties.
     */
    private ShapeDrawable artist;

    /*
        Secondary object responsible for drawing the shape in the Canvas and
        handling its properties.
     */
    private ShapeDrawable strokeArtist;

    /*
        Define the style and the properties of the shape.
     */
    private Paint frontPainter;

    /*
        Define the style and the properties of the shape.
     */
    private Paint backPainter;

    /*
        Shape object to be drawed in background of views.
     */
    private Shape shape;


    /**
     * The shape is well defined using the instance of Shape.
     */
    private boolean hasShape;


    /**
     * There are a primary and secondary layers of shapes when
     * it's true and has only one layer when is false.
     */
    private boolean hasTwoLayers;


    /**
     * The default dimension of the shape is the same of the one in
     * bounds if hasDefinedDimenssion is false.
     */
    private boolean hasDefinedDimenssion;

    private RectF paddingFront;
    private RectF paddingBack;
    private int radius;
    private int width;
    private int height;

    /**
     * The back layer fills the whole area and the fore layer is inset by bordersize on every side,
     * so the back color shows as a border of that width.
     */
    public BackgroundShape(Shape shape, int foreColor, int backColor, int bordersize) {
        init(shape, -1, -1, backColor, new RectF(0, 0, 0, 0), foreColor,
                new RectF(bordersize, bordersize, bordersize, bordersize), 0);
    }

    public BackgroundShape(Shape shape, int backColor) {
        init(shape, -1, -1, backColor, new RectF(0, 0, 0, 0), 0, null, 0);
    }

    public BackgroundShape(int backColor) {
        this(null, backColor);
    }

    /**
     * With hasTwoLayers false, foreColor becomes the single fill and backColor and bordersize are
     * unused.
     */
    public BackgroundShape(int foreColor, int backColor, int bordersize, boolean hasTwoLayers) {

        if (hasTwoLayers)
            init(null, -1, -1, backColor, new RectF(0, 0, 0, 0), foreColor,
                    new RectF(bordersize, bordersize, bordersize, bordersize), 0);
        else
            init(null, -1, -1, foreColor, new RectF(0, 0, 0, 0), 0, null, 0);
    }

    public BackgroundShape(int backColor, int radius) {
        init(null, -1, -1, backColor, new RectF(0, 0, 0, 0), 0, null, radius);
    }

    public BackgroundShape(int foreColor, int backColor, int bordersize, int radius, boolean hasTwoLayers) {

        if (hasTwoLayers)
            init(null, -1, -1, backColor, new RectF(0, 0, 0, 0), foreColor,
                    new RectF(bordersize, bordersize, bordersize, bordersize), radius);
        else
            init(null, -1, -1, foreColor, new RectF(0, 0, 0, 0), 0, null, radius);
    }

    /**
     * Each RectF holds insets from the four edges, not coordinates, and a null rect means no
     * inset. This constructor always produces two layers.
     */
    public BackgroundShape(int backColor, RectF backRect, int foreColor, RectF foreRect, int radius) {
        init(null, -1, -1, backColor, (backRect == null) ? new RectF(0, 0, 0, 0) : backRect,
                foreColor, (foreRect == null) ? new RectF(0, 0, 0, 0) : foreRect, radius);
    }

    /**
     * Constructor of the class with defined dimensions.
     *
     * @param width     is the desired width.
     * @param height    is the desired height.
     * @param backColor the main color in the background.
     * @param backRect  the dimenssions of the rect in background surrounding the shape.
     * @param foreColor the main color in the front.
     * @param foreRect  the dimenssions of the front rect surrounding the shape.
     * @param radius    the radius of the back rect.
     */
    public BackgroundShape(int width, int height, int backColor, RectF backRect, int foreColor,
                           RectF foreRect, int radius) {

        init(null, width, height, backColor, backRect, foreColor, foreRect, radius);
    }

    /**
     * Constructor of the class with defined dimensions and a single layer.
     *
     * @param width     is the desired width.
     * @param height    is the desired height.
     * @param backColor the main color in the background.
     * @param radius    the radius of the back rect.
     */
    public BackgroundShape(int width, int height, int backColor, int radius) {

        init(null, width, height, backColor, new RectF(0, 0, 0, 0), 0, null, radius);
    }

    /**
     * This init method is just a way to the whole constructor
     * call this method make the job.
     */
    public void init(Shape shape, int width, int height, int backColor, RectF backRect, int foreColor, RectF foreRect, int radius) {

        // A non-positive width or height means the drawable's own bounds are used at draw time.
        // The other constructors pass -1 for that.
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            this.hasDefinedDimenssion = true;
        } else hasDefinedDimenssion = false;

        backPainter = new Paint();
        backPainter.setStyle(Paint.Style.FILL);
        backPainter.setStrokeWidth(0);
        backPainter.setColor(backColor);
        backPainter.setAntiAlias(true);

        frontPainter = new Paint();
        frontPainter.setStyle(Paint.Style.FILL);
        frontPainter.setColor(foreColor);
        frontPainter.setStrokeWidth(0);
        frontPainter.setAntiAlias(true);

        this.paddingFront = foreRect;
        this.paddingBack = backRect;

        // Two layers are drawn exactly when a fore inset rect is given. Otherwise only the back
        // paint is used.
        hasTwoLayers = (foreRect != null) ? true : false;

        if (shape == null) hasShape = false;

        else {
            if (hasTwoLayers) {
                this.shape = shape;
                artist = new ShapeDrawable(this.shape);
                strokeArtist = new ShapeDrawable(this.shape);
                // Paint.set copies the settings, so each ShapeDrawable owns its own Paint from
                // here on. In two-layer mode artist paints the front and strokeArtist paints the
                // back.
                artist.getPaint().set(frontPainter);
                strokeArtist.getPaint().set(backPainter);
            } else {
                this.shape = shape;
                artist = new ShapeDrawable(this.shape);
                artist.getPaint().set(backPainter);
            }
            hasShape = true;
        }

        this.radius = radius;
    }

    /**
     * Draws the shape, or rounded rects when no shape is set, in one or two layers.
     */
    @Override
    public void draw(Canvas canvas) {

        //Bounds size, used when no specific dimensions are defined.
        int bounds_width = getBounds().width();
        int bounds_height = getBounds().height();
        // Local copy so the MAKE_CIRCLE sentinel is resolved again on every draw.
        int radius = this.radius;

        if (hasShape) {
            if (hasTwoLayers) {
                if (hasDefinedDimenssion) {
                    // Insets become bounds as left/top offsets and right/bottom distances from the
                    // far edge. Width 100 with a right inset of 4 gives a right edge of 96.
                    artist.setBounds((int) paddingFront.left, (int) paddingFront.top,
                            (int) (width - paddingFront.right), (int) (height - paddingFront.bottom));
                    strokeArtist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (width - paddingBack.right), (int) (height - paddingBack.bottom));
                } else {
                    artist.setBounds((int) paddingFront.left, (int) paddingFront.top,
                            (int) (bounds_width - paddingFront.right), (int) (bounds_height - paddingFront.bottom));
                    strokeArtist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (bounds_width - paddingBack.right), (int) (bounds_height - paddingBack.bottom));
                }
                // The back layer is drawn first so the front layer covers it. The rounded-rect
                // branch below keeps the same order.
                strokeArtist.draw(canvas);
                artist.draw(canvas);
            } else {
                if (hasDefinedDimenssion)
                    artist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                            (int) (width - paddingBack.right), (int) (height - paddingBack.bottom));
                else artist.setBounds((int) paddingBack.left, (int) paddingBack.top,
                        (int) (bounds_width - paddingBack.right), (int) (bounds_height - paddingBack.bottom));

                artist.draw(canvas);
            }
        } else if (hasTwoLayers) {
            RectF foreRect;
            RectF backRect;
            if (hasDefinedDimenssion) {
                foreRect = new RectF(paddingFront.left, paddingFront.top,
                        width - paddingFront.right, height - paddingFront.bottom);
                backRect = new RectF(paddingBack.left, paddingBack.top,
                        width - paddingBack.right, height - paddingBack.bottom);
                if (radius == MAKE_CIRCLE) {
                    radius = (width < height) ? width / 2 : height / 2;
                }
            } else {
                foreRect = new RectF(paddingFront.left, paddingFront.top,
                        bounds_width - paddingFront.right, bounds_height - paddingFront.bottom);
                backRect = new RectF(paddingBack.left, paddingBack.top,
                        bounds_width - paddingBack.right, bounds_height - paddingBack.bottom);
                if (radius == MAKE_CIRCLE) {
                    radius = (bounds_width < bounds_height) ? bounds_width / 2 : bounds_height / 2;
                }
            }
            canvas.drawRoundRect(backRect, radius, radius, backPainter);
            canvas.drawRoundRect(foreRect, radius, radius, frontPainter);
        } else {
            RectF backRect;
            if (hasDefinedDimenssion) {
                backRect = new RectF(paddingBack.left, paddingBack.top,
                        width - paddingBack.right, height - paddingBack.bottom);
                if (radius == MAKE_CIRCLE) {
                    radius = (width < height) ? width / 2 : height / 2;
                }
            } else {
                backRect = new RectF(paddingBack.left, paddingBack.top,
                        bounds_width - paddingBack.right, bounds_height - paddingBack.bottom);
                if (radius == MAKE_CIRCLE) {
                    radius = (bounds_width < bounds_height) ? bounds_width / 2 : bounds_height / 2;
                }
            }
            canvas.drawRoundRect(backRect, radius, radius, backPainter);
        }
    }

    //Drawn around the view to make like a shadow with a round corner.
    public static BackgroundShape cardBack(Context context) {

        int color = IFToolBox.getColor(context, R.color.info_first_card_shadow);
        int off = IFToolBox.getPX(context, 2);
        int on = IFToolBox.getPX(context, 2);

        // The back rect is inset from left/top and the front from right/bottom, so the back color
        // shows along the right and bottom edges like a drop shadow. With 100x50 bounds and off =
        // on = 4, back is (4,4,100,50) and front is (0,0,96,46).
        RectF backRect = new RectF(off, on, 0, 0);
        RectF foreRect = new RectF(0, 0, off, on);

        return new BackgroundShape(color, backRect, Color.WHITE, foreRect, 0);
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            frontPainter.setAlpha(alpha);
            backPainter.setAlpha(alpha);
            if (artist != null) artist.setAlpha(alpha);
            if (strokeArtist != null) strokeArtist.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        frontPainter.setColorFilter(cf);
        backPainter.setColorFilter(cf);
        if (artist != null) artist.setColorFilter(cf);
        if (strokeArtist != null) strokeArtist.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Corners outside the rounded rect stay transparent and the colors may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

}
