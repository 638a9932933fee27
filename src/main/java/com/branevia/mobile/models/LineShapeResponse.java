/*
 * Wraps the array of LineShape entries carried under the JSON key "data".
 */
package com.branevia.mobile.models;

public class LineShapeResponse {
    LineShape[] data;

    public LineShape[] getData() {
        return data;
    }

    public void setData(LineShape[] data) {
        this.data = data;
    }
}
