package com.branevia.mobile.utils;

/**
 * Base of the places a profile address names (PCountry, PState): holds the display name.
 */
public class PLocation {
    protected String name;

    public PLocation() {
    }

    public PLocation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
