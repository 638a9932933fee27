package com.branevia.mobile.models;

/**
 * One transit operator as the server lists it (Gson model): id, name and icon URL.
 */
public class Operator {
    public Integer id;
    public String icon;
    public String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
