/*
 * Encrypts a string for transport using two layers. The text's UTF-8 bytes are base64-encoded,
 * then put through an RC4-style stream cipher keyed by a fresh 21-character random key. That key
 * is encrypted with RSA under the embedded PEM public key. The result is the RSA part directly
 * followed by the RC4 part. RandomString supplies the key, and getPublicKeyFromPemFormat turns the
 * PEM text into a PublicKey on each RSA call.
 */
package com.branevia.mobile.crypto;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

public class EncryptionUtil {
    /**
     * The PEM header and footer lines must stay intact, because getPublicKeyFromPemFormat searches
     * for them to find the base64 body.
     */
    private static String publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQiHJvupfjET54ekme1jX8nMQo\n" +
            "62w4G6TiJAl8w/3i5XTKu3b8ogc87yH2tOfxiEtac9xgIQSo+h3mf5ueC+QNvvts\n" +
            "0l7IIJIj5ldpyKDufddS2lDbm6YsQOgcPaWfHLvEo5P7+uSLpJvkqg/lJVC8uSXX\n" +
            "0CC0MjwWKiteQa7cSwIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    public static String encryptParams(String plainText) {
        return encryptParams(plainText, false);
    }

    // Result is the RSA-encrypted random key followed by the RC4-encrypted, base64 encoded text
    public static String encryptParams(String plainText, boolean debug) {
        // Start time is used only for the debug prefix.
        final Long sTime = new Date().getTime();
        String encodedText = "";
        try {
            // Base64.DEFAULT inserts line breaks and a trailing newline, and these become part of
            // the RC4 input. UTF-8 is always supported, so the empty fallback is not reached in
            // practice.
            encodedText = Base64.encodeToString(plainText.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // generate a key
        String key = RandomString.getRandomString(21);
        String rc4Encrypted = RC4(key, encodedText);
        // NO_WRAP keeps the RSA part free of newlines. PKCS#1 output is as long as the key
        // modulus, so this prefix has a fixed length for the embedded key.
        String rsaKey = RSAEncrypt(key);

        final Long eTime = new Date().getTime();
        // With debug on, the payload is prefixed by the elapsed time, for example "12 ms - ".
        if (debug)
            return ((eTime - sTime) + " ms - " + rsaKey + rc4Encrypted);
        else
            return rsaKey + rc4Encrypted;
    }

    /**
     * using input public key, does RSA/ECB/PKCS1Padding encryption on the input string
     *
     * @param kText text to encrypt
     * @return encrypted base64 format string
     */
    public static String RSAEncrypt(String kText) {
        Cipher cipher;
        try {
            // Any exception is printed and null is returned. PKCS#1 padding is randomized, so the
            // same key encrypts differently on each call.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final PublicKey publicRsaKey = getPublicKeyFromPemFormat(publicKey);

            cipher.init(Cipher.ENCRYPT_MODE, publicRsaKey);
            return Base64.encodeToString(
                    cipher.doFinal(kText.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String RC4(String key, String base) {
        int[] iS = new int[256];
        int[] iK = new int[256];
        for (int i = 0; i < 256; i++)
            iS[i] = i;
        int j;
        for (short i = 0; i < 256; i++) {
            // The key is repeated to fill 256 slots: 21 characters cover 12 full copies plus 4
            // more. An empty key throws ArithmeticException.
            iK[i] = key.charAt((i % key.length()));
        }
        j = 0;
        // Key scheduling swaps each slot with the slot at a running index j built from the state
        // and key bytes.
        for (int i = 0; i < 256; i++) {
            j = ((j + iS[i] + iK[i]) % 256);
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
        }

        int i = 0;
        j = 0;
        char[] iInputChar = base.toCharArray();
        char[] iOutputChar = new char[iInputChar.length];
        // Each input char is XORed with one keystream value in 0..255. The state keeps permuting,
        // so equal chars encrypt differently.
        for (int x = 0; x < iInputChar.length; x++) {
            i = (i + 1) % 256;
            j = (j + iS[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
            int t = (iS[i] + (iS[j] % 256)) % 256;
            int iY = iS[t];
            char iCY = (char) iY;
            iOutputChar[x] = (char) (iInputChar[x] ^ iCY);
        }
        // Output chars above 127 take two bytes under Android's UTF-8 default. The bytes are then
        // base64-encoded with line wrapping.
        return Base64.encodeToString(new String(iOutputChar).getBytes(), Base64.DEFAULT);
    }

    private static PublicKey getPublicKeyFromPemFormat(String kPemFormat) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(kPemFormat.getBytes("UTF-8"))));
        StringBuffer buf = new StringBuffer();

        String line = null;
        // Lines up to the BEGIN marker are skipped, then trimmed body lines are collected until
        // the END marker.
        while ((line = reader.readLine()) != null) {
            if (line.indexOf("-----BEGIN PUBLIC KEY-----") != -1) {
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("-----END PUBLIC KEY") != -1) {
                        break;
                    }
                    buf.append(line.trim());
                }
                break;
            }
        }
        // line is null when the header is never seen, or when the footer is missing after it.
        if (line == null) {
            throw new IOException("PUBLIC KEY not found");
        }

        // The joined body is decoded as an X.509 SubjectPublicKeyInfo structure.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(buf.toString(), Base64.DEFAULT)));
    }

    public static class RandomString {
        private static final String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        /**
         * A single static SecureRandom is shared by all calls.
         */
        private static final Random random = new SecureRandom();
        // generate a key
        public static String getRandomString(final int length) {
            String key = "";
            for (int i = 0; i < length; i++) {
                final int index = random.nextInt(symbols.length());
                key += symbols.charAt(index);
            }
            return key;
        }
    }
}
