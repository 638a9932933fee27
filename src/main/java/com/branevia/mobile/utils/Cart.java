/*
 * Keeps checkout state as strings in a SecurePreferences store so it outlives single screens: fare
 * results, cart contents and route, the chosen payment method, and a record of the last purchase
 * attempt. Every setter goes through putKey, which turns the value into text or keeps null, and
 * every getter reads through parseString and converts back with parseInteger or parseBoolean.
 * storeRates writes the fare result fields and then sets CART_CACHE_VALID, which hasCachedInfo
 * reads; setCartContents and invalidateFareCalculation clear that flag again. shouldTryPurchase
 * compares the current billed tickets with LAST_PURCHASE and uses Parker's session counts to
 * decide whether a repeat attempt may go ahead.
 */
package com.branevia.mobile.utils;

import com.branevia.mobile.TransitApplication;

public class Cart {
    /**
     * Name of the store that holds every key below, so invalidate's clear removes all of them at
     * once.
     */
    private static final String SETTINGS_NAME = "BraneViaCart";

    /**
     * Holds "true" only after storeRates has run; a null or missing value reads as false in
     * hasCachedInfo.
     */
    private static final String CART_CACHE_VALID = "CART_CACHE_VALID";
    private static final String BILLED_TICKETS = "BILLED_TICKETS";
    private static final String VALIDATION_APPLIED = "VALIDATION_APPLIED";
    private static final String VALIDATION_CODE = "VALIDATION_CODE";
    private static final String TOTAL_FEE_IN_CENTS = "TOTAL_FEE_IN_CENTS";
    private static final String REMAINING_AMOUNT_IN_CENTS = "REMAINING_AMOUNT_IN_CENTS";
    private static final String FEE_SUMMARY = "FEE_SUMMARY";
    private static final String USING_TICKETS_NOW = "USING_TICKETS_NOW";
    private static final String HAS_SELECTED_PAYMENT_METHOD = "HAS_SELECTED_PAYMENT_METHOD";
    private static final String BILLING_TYPE = "BILLING_TYPE";
    private static final String PAYMENT_DRAWABLE = "PAYMENT_DRAWABLE";
    private static final String PAYMENT_TEXT = "PAYMENT_TEXT";
    private static final String CART_CONTENTS = "CART_CONTENTS";
    private static final String CART_COUNT = "CART_COUNT";
    private static final String ROUTE_JSON = "ROUTE_JSON";
    private static final String SELECTED_CARD_ID = "SELECTED_CARD_ID";
    private static final String SELECTED_ZONECASH_ID = "SELECTED_ZONECASH_ID";
    /**
     * This key and the two count keys after it are written only by shouldTryPurchase, and neither
     * narrower invalidate method touches them.
     */
    private static final String LAST_PURCHASE = "LAST_PURCHASE";
    private static final String ACTIVE_TICKETS_DURING_LAST_PURCHASE = "ACTIVE_TICKETS_DURING_LAST_PURCHASE";
    private static final String INACTIVE_TICKETS_DURING_LAST_PURCHASE = "INACTIVE_TICKETS_DURING_LAST_PURCHASE";

    /**
     * All six fare fields are written before the valid flag, so hasCachedInfo reports true only
     * once the whole set has been stored.
     */
    public static void storeRates(String billedTickets, Boolean valApplied, String valCode, Integer amtInCents, Integer remaining, String feeSummary) {
        setBilledTickets(billedTickets);
        setValidationApplied(valApplied);
        setValidationCode(valCode);
        setTotalFeeInCents(amtInCents);
        setRemainingAmountInCents(remaining);
        setFeeSummary(feeSummary);

        putKey(CART_CACHE_VALID, true);
    }

    /**
     * This wipes the whole "BraneViaCart" store, including LAST_PURCHASE and the session
     * counts that shouldTryPurchase relies on. The two narrower invalidate methods leave those
     * keys alone.
     */
    public static void invalidate() {
        getSecurePreferences().clear();
    }

    public static void invalidatePaymentInfo() {
        // Only payment selection keys are nulled; fare results, cart contents and the purchase
        // record keep their values.
        String[] invalidables = new String[] { HAS_SELECTED_PAYMENT_METHOD, BILLING_TYPE, PAYMENT_DRAWABLE, PAYMENT_TEXT, SELECTED_CARD_ID, SELECTED_ZONECASH_ID};
        for(String key:invalidables) { putKey(key, null); }
    }

    /**
     * With false, only the fare result keys and the valid flag are cleared and the cart itself
     * survives; with true, the count is also reset to 0 and the route and contents are nulled.
     */
    public static void invalidateFareCalculation(boolean invalidateEverything) {
        if(invalidateEverything) {
            putKey(CART_COUNT, 0);
            putKey(ROUTE_JSON, null);
            putKey(CART_CONTENTS, null);
        }

        String[] invalidables = new String[] {CART_CACHE_VALID, BILLED_TICKETS, VALIDATION_APPLIED, VALIDATION_CODE, TOTAL_FEE_IN_CENTS, REMAINING_AMOUNT_IN_CENTS, FEE_SUMMARY};
        for(String key:invalidables) { putKey(key, null); }
    }

    // Main Prefs
    private static SecurePreferences getSecurePreferences() {
        // Every read and write builds a new SecurePreferences on the "BraneViaCart" store.
        return new SecurePreferences(TransitApplication.getCustomAppContext(), SETTINGS_NAME, "YOUR_SECURE_PREFERENCES_KEY", true);
    }

    // setters
    private static void putKey(String key, Object value) {
        // Null is passed through as null instead of becoming the text "null"; other values are
        // stored as their string form, e.g. Integer 250 becomes "250" and Boolean true becomes
        // "true".
        String val = value == null ? null : String.valueOf(value);
        Cart.getSecurePreferences().put(key, val);
    }

    // getters
    private static Integer parseInteger(String key, Integer defaultReturn) {
        String stored = parseString(key, null);
        // A missing key gives defaultReturn; stored text that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        return stored == null ? defaultReturn : Integer.valueOf(stored);
    }

    private static Boolean parseBoolean(String key, Boolean defaultReturn) {
        String stored = parseString(key, null);
        // Boolean.valueOf yields true only for "true" in any letter case; any other stored text
        // reads as false.
        return stored == null ? defaultReturn : Boolean.valueOf(stored);
    }

    private static String parseString(String key, String defaultReturn) {
        return Cart.getSecurePreferences().getString(key, defaultReturn);
    }

    /**
     * Cart Info - Provides information about our Fare Calculation
     */

    public static boolean hasCachedInfo() {
        return parseBoolean(CART_CACHE_VALID, false);
    }

    public static void setRouteJson(String json) {
        putKey(ROUTE_JSON, json);
    }

    public static String getRouteJson() {
        return parseString(ROUTE_JSON, null);
    }

    public static void setCartContents(String json) {
        // Replacing the contents drops the valid flag, so hasCachedInfo is false until storeRates
        // runs again, even though the old fee values remain stored.
        putKey(CART_CACHE_VALID, null);
        putKey(CART_CONTENTS, json);
    }

    public static String getCartContents() {
        return parseString(CART_CONTENTS, null);
    }

    public static void setCartCount(int quantity) {
        putKey(CART_COUNT, String.valueOf(quantity));
    }

    public static int getCartCount() {
        // A missing count reads as "0" and so returns 0, the same result
        // invalidateFareCalculation(true) produces by storing 0.
        String stored = parseString(CART_COUNT, "0");
        return Integer.parseInt(stored);
    }

    public static void setBilledTickets(String billed) {
        putKey(BILLED_TICKETS, billed);
    }

    public static String getBilledTickets() {
        return parseString(BILLED_TICKETS, null);
    }

    public static void setValidationCode(String code) {
        putKey(VALIDATION_CODE, code);
    }

    public static String getValidationCode() {
        return parseString(VALIDATION_CODE, null);
    }

    public static void setValidationApplied(Boolean validationApplied) {
        putKey(VALIDATION_APPLIED, validationApplied);
    }

    /**
     * Returns null rather than false when nothing is stored, so callers can tell "never set" from
     * an explicit false.
     */
    public static Boolean getValidationApplied() {
        return parseBoolean(VALIDATION_APPLIED, null);
    }

    public static void setTotalFeeInCents(Integer cents) {
        putKey(TOTAL_FEE_IN_CENTS, cents);
    }

    public static Integer getTotalFeeInCents() {
        return parseInteger(TOTAL_FEE_IN_CENTS, null);
    }

    public static void setRemainingAmountInCents(Integer cents) {
        putKey(REMAINING_AMOUNT_IN_CENTS, cents);
    }

    public static Integer getRemainingAmountInCents() {
        return parseInteger(REMAINING_AMOUNT_IN_CENTS, null);
    }

    public static void setUsingTicketsNow(Boolean usingTicketsNow) {
        putKey(USING_TICKETS_NOW, usingTicketsNow);
    }

    public static Boolean getUsingTicketsNow() {
        return parseBoolean(USING_TICKETS_NOW, null);
    }

    /**
     * Payment Info - Provides information about payment
     */

    public static void setHasSelectedPaymentMethod(Boolean hasSelected) {
        putKey(HAS_SELECTED_PAYMENT_METHOD, hasSelected);
    }

    public static Boolean getHasSelectedPaymentMethod() {
        return parseBoolean(HAS_SELECTED_PAYMENT_METHOD, null);
    }

    /**
     * Marks a payment method as selected exactly when billingType is non-null, and clears both the
     * card and the zonecash selection for every type other than "1", including null; with "1" both
     * stored ids are kept.
     */
    public static void setBillingType(String billingType) {
        putKey(BILLING_TYPE, billingType);
        putKey(HAS_SELECTED_PAYMENT_METHOD, billingType != null);

        if(!"1".equals(billingType)) {
            putKey(SELECTED_CARD_ID, null);
        }
        if(!"1".equals(billingType)) {
            putKey(SELECTED_ZONECASH_ID, null);
        }
    }

    public static String getBillingType() {
        return parseString(BILLING_TYPE, null);
    }

    public static void setSelectedCardId(String selectedCardId) {
        putKey(SELECTED_CARD_ID, selectedCardId);
    }

    public static String getSelectedCardId() {
        return parseString(SELECTED_CARD_ID, null);
    }

    public static void setSelectedZonecashId(String selectedZonecashId) {
        putKey(SELECTED_ZONECASH_ID, selectedZonecashId);
    }

    public static String getSelectedZonecashId() {
        return parseString(SELECTED_ZONECASH_ID, null);
    }

    public static void setFeeSummary(String summary) {
        putKey(FEE_SUMMARY, summary);
    }

    public static String getFeeSummary() {
        return parseString(FEE_SUMMARY, null);
    }

    public static void setPaymentDrawable(Integer drawable) {
        putKey(PAYMENT_DRAWABLE, drawable);
    }

    public static Integer getPaymentDrawable() {
        return parseInteger(PAYMENT_DRAWABLE, null);
    }

    public static void setPaymentText(String text) {
        putKey(PAYMENT_TEXT, text);
    }

    public static String getPaymentText() {
        return parseString(PAYMENT_TEXT, null);
    }

    /**
     * The first attempt for a given billed-ticket string records that string plus the current
     * active and inactive counts and returns true. A repeat with the same string compares totals:
     * with 2 active and 1 inactive stored and 3 and 1 now, 4 > 3 gives false; with 2 and 1 now, 3
     * > 3 is false, so the method returns true.
     */
    public static boolean shouldTryPurchase() {
        String billedTickets = Cart.getBilledTickets();
        String lastPurchase = parseString(LAST_PURCHASE, null);

        if(lastPurchase == null || !billedTickets.equals(lastPurchase)) {
            putKey(LAST_PURCHASE, billedTickets);
            putKey(ACTIVE_TICKETS_DURING_LAST_PURCHASE, Parker.getActiveSessionCount());
            putKey(INACTIVE_TICKETS_DURING_LAST_PURCHASE, Parker.getInactiveSessionCount());

            return true;
        }
        else {
            Parker.refresh(null);

            int pActive = parseInteger(ACTIVE_TICKETS_DURING_LAST_PURCHASE, 0);
            int pInactive = parseInteger(INACTIVE_TICKETS_DURING_LAST_PURCHASE, 0);
            int cActive = Parker.getActiveSessionCount();
            int cInactive = Parker.getInactiveSessionCount();

            // The counts are overwritten on every repeat, so the next attempt compares against
            // this attempt rather than the first one.
            putKey(ACTIVE_TICKETS_DURING_LAST_PURCHASE, cActive);
            putKey(INACTIVE_TICKETS_DURING_LAST_PURCHASE, cInactive);

            // Same purchase again: only retry if no new tickets appeared since the last attempt
            return !(cActive + cInactive > pActive + pInactive);
        }
    }
}
