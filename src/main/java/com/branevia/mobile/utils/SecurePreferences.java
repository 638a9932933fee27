package com.branevia.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.branevia.mobile.crypto.AES;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;

/**
 * A named SharedPreferences file holding String values encrypted with crypto.AES under a key
 * derived from the given secret (a fresh IV per value); with encryptKeys the key names are stored
 * as hashes.
 */
public class SecurePreferences {
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // crypto.AES asks for AES/CBC/ZeroBytePadding, which only BouncyCastle provides, and only
        // registers it after asking.
        Security.addProvider(new BouncyCastleProvider());
    }

    private final SharedPreferences preferences;
    private final String aesKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secretKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // AES takes a Base64 key of 16, 24 or 32 bytes; the secret's SHA-256 is 32.
        this.aesKey = hash(secretKey);
        this.encryptKeys = encryptKeys;
    }

    /**
     * Stores the value encrypted; a null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            preferences.edit().remove(toKey(key)).commit();
            return;
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        String ivText = Base64.encodeToString(iv, Base64.NO_WRAP);
        preferences.edit().putString(toKey(key), ivText + ":" + AES.encrypt(aesKey, ivText, value)).commit();
    }

    /**
     * The decrypted value, or defaultValue when the key is absent or cannot be decrypted.
     */
    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(toKey(key), null);
        int separator = stored == null ? -1 : stored.indexOf(':');
        if (separator < 0) {
            return defaultValue;
        }
        String value = AES.decrypt(aesKey, stored.substring(0, separator), stored.substring(separator + 1));
        return value == null ? defaultValue : value;
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    private String toKey(String key) {
        return encryptKeys ? hash(key) : key;
    }

    private static String hash(String text) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
