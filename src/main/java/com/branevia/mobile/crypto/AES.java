package com.branevia.mobile.crypto;

import android.util.Base64;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AES {

    /**
     * Encryption method to encrypt the passed text.
     * The encryption is done using AES/CBC/ZeroBytePadding.
     *
     * @param key  Encoded AES key to use in encryption
     * @param init Initialization vector for the encryption algorithm
     * @param text Data to be encrypted
     * @return Encrypted base64 data
     */
    public static String encrypt(String key, String init, String text) {
        try {
            // Setup cipher for ZeroBytePadding with AES and CBC
            @SuppressWarnings("SpellCheckingInspection") Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");

            // Setup encryption parameters next
            cipher.init(Cipher.ENCRYPT_MODE, getAESKey(key),
                    new IvParameterSpec(Base64.decode(init.getBytes(), Base64.DEFAULT),
                            0, cipher.getBlockSize()));

            // encrypt
            byte[] encrypted = cipher.doFinal(text.getBytes());
            return new String(Base64.encode(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypt the given text using the parameters provided.
     *
     * @param key  Encoded AES key used to encrypted the data
     * @param init Initialization vector for the encrypted data
     * @param text Data to be decrypted
     * @return Unencrypted text
     */
    public static String decrypt(String key, String init, String text) {
        try {
            // Setup cipher for ZeroBytePadding with AES and CBC
            @SuppressWarnings("SpellCheckingInspection") Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");

            // Setup decryption parameters next
            cipher.init(Cipher.DECRYPT_MODE, getAESKey(key),
                    new IvParameterSpec(Base64.decode(init.getBytes(), Base64.DEFAULT),
                            0, cipher.getBlockSize()));

            //decrypt
            byte[] decoded = Base64.decode(text, Base64.DEFAULT);
            return new String(cipher.doFinal(decoded));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Initialize the SecretKeySpec for AES using the Base64 encoded parameter.
     *
     * @param text Encoded AES key
     * @return @{@link SecretKey} object to be used in encryption
     */
    private static SecretKey getAESKey(String text) {
        Security.addProvider(new BouncyCastleProvider());
        byte[] decodedKey = Base64.decode(text.getBytes(), Base64.DEFAULT);
        return new SecretKeySpec(decodedKey, "AES");
    }
}
