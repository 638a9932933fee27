/*
 * Resolves UI strings, preferring server-supplied text over bundled resources. Server text is a
 * JSON object read from ApplicationSettings into a map keyed by resource name. A reflective scan
 * of R.string maps each resource id back to that name, so an id can be looked up in the server
 * map. Both maps are built lazily on first lookup and held in static fields, and the format
 * overloads resolve a string first and then apply String.format.
 */
package com.branevia.mobile.i18n;

import android.content.Context;
import android.util.SparseArray;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.utils.ApplicationSettings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    private static HashMap<String, String> serverStrings;
    private static SparseArray<String> localStrings;
    private static Context context;

    /**
     * Maps each R.string id to its field name; a field whose value cannot be read keeps -1 and is
     * skipped.
     */
    private static void createLocalStrings() {

        localStrings = new SparseArray<>();
        Field[] fields = R.string.class.getFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String fieldName;
            int fieldInt = -1;

            try {
                fieldInt = field.getInt(null);
                fieldName = field.getName();
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
                fieldName = "";
            }

            if (fieldInt != -1) {
                localStrings.append(fieldInt, fieldName);
            }
        }
    }

    public static void createServerStrings() {
        // Also sets the context that getString(int) uses for its resource fallback; getString(int)
        // calls getServerString before that fallback, so the context is set by then.
        if (context == null) {
            context = TransitApplication.getCustomAppContext();
        }
        serverStrings = new HashMap<>();

        // With nothing stored the map stays empty, and getServerString will then try loading again
        // on every later lookup.
        String jsonStr = ApplicationSettings.getServerStrings(context);
        if (jsonStr == null) {
            return;
        }

        // Malformed JSON stops parsing at the error; keys read before it stay in the map.
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();

            String key, value;
            while (keys.hasNext()) {
                key = keys.next();
                // Turns the HTML entity for a non-breaking space into the actual U+00A0 character.
                value = json.getString(key).replaceAll("&#160;", "\u00a0");

                serverStrings.put(key, value);
            }

        } catch (JSONException ignored) {

        }
    }

    private static String getServerString(String key) {
        if (serverStrings == null || serverStrings.size() == 0) {
            createServerStrings();
        }
        return serverStrings.get(key);
    }

    private static String getLocalKey(int key) {
        if (localStrings == null || localStrings.size() == 0) {
            createLocalStrings();
        }
        // Yields null for ids not found in R.string.
        return localStrings.get(key, null);
    }

    public static String getString(String key) {
        String fromServer = getServerString(key);

        // An unknown key is returned unchanged, so callers show the key itself.
        if (fromServer == null) return key;
        else {
            fromServer = fromServer.replace("&amp;", "&");

            // A trailing ellipsis is dropped, e.g. Loading... becomes Loading.
            if (fromServer.endsWith("...")) {
                fromServer = fromServer.substring(0, fromServer.length() - 3);
            }

            return fromServer;
        }
    }

    /**
     * Java prefers the fixed-arity overload, so a call with only an id lands here and never in the
     * varargs formatter.
     */
    public static String getString(int stringId) {
        String key = getLocalKey(stringId);

        if (key != null) {
            String localString;
            String fromServer = getServerString(key);

            if (fromServer == null) {
                localString = context.getResources().getString(stringId);
            } else {
                // Removes one backslash before any character, e.g. a server value Don\'t becomes
                // Don't.
                localString = fromServer.replaceAll("\\\\(.)", "$1");
            }

            if (localString.endsWith("...")) {
                localString = localString.substring(0, localString.length() - 3);
            }

            return localString;
        } else {
            // Ids outside R.string come back as their decimal value, e.g. id 2131 gives the text
            // 2131.
            return "" + stringId;
        }
    }

    public static String getString(int stringId, Object... formatParam) {
        String formatString = getString(stringId);
        return getString(formatString, formatParam);
    }

    public static String getString(Locale locale, int stringId, Object... formatParam) {
        String formatString = getString(stringId);
        return getString(locale, formatString, formatParam);
    }

    public static String getString(String formatString, Object... formatParam) {
        return getString(null, formatString, formatParam);
    }

    public static String getString(Locale locale, String formatString, Object... formatParam) {
        // Both a pattern that does not match its arguments and a null pattern end in the catch
        // below.
        try {
            if (locale == null) {
                formatString = String.format(formatString, formatParam);
            } else {
                formatString = String.format(locale, formatString, formatParam);
            }
        } catch (IllegalFormatException | NullPointerException e) {
            //Returns the string directly with the parameter %1$s and etc
        }
        return formatString;
    }
}
