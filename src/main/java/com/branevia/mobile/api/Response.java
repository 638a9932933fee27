/*
 * Holds one call's typed payload together with its success or failure status.
 */
package com.branevia.mobile.api;

public class Response<DataType> {
    public DataType response;
    public RequestStatus status;

    public enum RequestStatus {
        SUCCESS_NO_DATA, SUCCESS, FAILURE
    }
}
