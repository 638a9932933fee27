package com.branevia.mobile.views;

/**
 * Exactly two constants, so any value that is not BACK is FORWARD.
 */
public enum FlowDirection {
    /*
        The two possible values for moving between screens via Flow.
     */
    BACK,
    FORWARD
}
