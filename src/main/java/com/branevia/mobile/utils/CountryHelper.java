/*
 * Resolves locale data: the device's country code, and the app's chosen language as a Locale,
 * falling back to "en_US" when the setting is empty and to the device default when it cannot be
 * parsed.
 */
package com.branevia.mobile.utils;

import android.content.Context;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

public class CountryHelper {

    /**
     *
     * @return the country code of the default locale, in upper case
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static Locale getLocale(Context context) {
        String storedLocale = ApplicationSettings.getInAppLanguageSettingNoDefault(context);

        // A null setting is passed on unchanged, and LocaleUtils.toLocale returns null for null,
        // so it also ends at Locale.getDefault().
        storedLocale = "".equals(storedLocale) ? "en_US" : storedLocale;
        Locale locale = getLocale(storedLocale);

        return locale == null ? Locale.getDefault() : locale;
    }

    private static Locale getLocale(String storedLocale) {
        try {
            return LocaleUtils.toLocale(storedLocale);
        } catch (IllegalArgumentException e) {
            PLog.i("Country", "Exception in toLocale: " + e.getMessage());
        }

        return null;
    }
}
