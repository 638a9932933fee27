package com.branevia.mobile.utils.ui;

/**
 * Screen size in dp (whole numbers) and the display density, as ViewUtils.getScreenMetrics
 * measures them.
 */
public class ScreenMetrics {
    private final int width;
    private final int screenHeight;
    private final float density;

    public ScreenMetrics(int width, int screenHeight, float density) {
        this.width = width;
        this.screenHeight = screenHeight;
        this.density = density;
    }

    public int getWidth() {
        return width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getDensity() {
        return density;
    }
}
