/*
 * Wraps a named SharedPreferences file so that each int or long goes in as an encrypted string and
 * comes out decrypted. write turns the value into decimal text and seals it with AES-GCM under a
 * new random IV. It stores the Base64 of the IV followed by the ciphertext and tag; read reverses
 * these steps. A value that fails to decode or authenticate reads as missing, so callers get their
 * default instead of an exception.
 */
package com.peltera.watchface.blackmetalled.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small store kept in its own preferences file. Each value is kept encrypted (AES-GCM, with an
 * AES key made from the given key), so a reader of the file, or a store opened with another key,
 * sees no plain value.
 */
public class PelteraData {
    private static final String TAG = "PelteraData";
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final SecretKeySpec secretKey;

    public PelteraData(Context context, String name, String key) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // SHA-256 of the key's UTF-8 bytes gives 32 bytes, and the first 16 become an AES-128
            // key. The same key text therefore always yields the same AES key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(hash, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            // SHA-256 is an algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String name, int defaultValue) {
        String value = read(name);
        // This parses the decimal text that putInt stored.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String name, long defaultValue) {
        String value = read(name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public void putInt(String name, int value) {
        write(name, String.valueOf(value));
    }

    public void putLong(String name, long value) {
        write(name, String.valueOf(value));
    }

    private void write(String name, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each write gets a fresh IV, because GCM must never reuse an IV under one key. This
            // also makes two writes of the same value store different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits; doFinal appends it, so sealed is the value's length plus 16
            // bytes.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes, then the ciphertext and tag. For example, "72" (2 bytes)
            // gives 12 + 2 + 16 = 30 bytes, which is 40 Base64 characters.
            byte[] stored = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
            // NO_WRAP keeps the text on one line; read decodes it with the same flag.
            prefs.edit().putString(name, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "could not store " + name, e);
        }
    }

    /**
     * Returns the plain value, or null when it is missing or was not written with this key.
     */
    private String read(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null) return null;
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 stored bytes; the rest is the ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            // doFinal checks the tag, so a wrong key or an altered value throws
            // AEADBadTagException, a GeneralSecurityException, instead of returning garbage.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException covers text that is not valid Base64. It also covers text
            // that decodes to fewer than 12 bytes, which GCMParameterSpec rejects.
            Log.w(TAG, "unreadable value under " + name);
            return null;
        }
    }
}
