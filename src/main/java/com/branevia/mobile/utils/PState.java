package com.branevia.mobile.utils;

/**
 * Holds only a name. Unlike PCountry, there is no ISO code.
 */
public class PState extends PLocation{

    /**
     * Creates a state from its name only.
     *
     * @param name The state's name.
     */
    public PState(String name) {
        super(name);
    }
}
