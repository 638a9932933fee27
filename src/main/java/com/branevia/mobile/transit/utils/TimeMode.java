/*
 * Declares three constants, LEAVE_AT, ARRIVE_BY and LEAVE_NOW, with no behaviour.
 */
package com.branevia.mobile.transit.utils;

public enum TimeMode {
    LEAVE_AT, ARRIVE_BY, LEAVE_NOW,
}
