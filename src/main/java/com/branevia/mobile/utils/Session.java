/*
 * Holds the user's email, phone number, phone prefix and chosen verification method in static
 * fields, so every caller in the process reads and writes one shared copy. Nothing here is
 * persisted or validated, and each getter returns null until its setter has run.
 */
package com.branevia.mobile.utils;

import com.branevia.mobile.api.API;

public class Session {
    public static final int PICK_CARD = 114;
    public static final int ADD_PAYMENT_CARD = 112;
    public static final int ADD_ZONE_CASH = 116;
    public static final int PICK_ZONE_CASH = 115;
    /**
     * These static fields have no synchronization, so a value set on one thread is not guaranteed
     * to be visible on another.
     */
    private static String email;
    private static String phoneNumber;
    private static String phonePrefix;
    private static API.VerificationMethod verificationMethod;
    public static final int VALIDATION_CODE = 122;
    public static final int SCAN_CARD = 117;

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static String getPhonePrefix() {
        return phonePrefix;
    }

    public static String getEmail() {
        return email;
    }

    public static API.VerificationMethod getVerificationMethod() {
        return verificationMethod;
    }

    /**
     * Each setter overwrites the stored value without checks, so passing null clears it.
     */
    public static void setVerificationMethod(API.VerificationMethod verificationMethod) {
        Session.verificationMethod = verificationMethod;
    }

    public static void setPhoneNumber(String phoneNumber) {
        Session.phoneNumber = phoneNumber;
    }

    public static void setPhonePrefix(String phonePrefix) {
        Session.phonePrefix = phonePrefix;
    }

    public static void setEmail(String email) {
        Session.email = email;
    }
}
