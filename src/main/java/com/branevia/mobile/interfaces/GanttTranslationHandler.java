package com.branevia.mobile.interfaces;

/**
 * Interface for the Gantt to send when it was translated (moved in the x or y axis in pixels)
 */
public interface GanttTranslationHandler {

    /**
     * deltaX and deltaY are pixel offsets of this translation.
     */
    void ganttDidTranslate(float deltaX, float deltaY);
}
