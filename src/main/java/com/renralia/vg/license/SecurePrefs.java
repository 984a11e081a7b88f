package com.renralia.vg.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores values in the vg_pref SharedPreferences file.
 *
 * Each value is AES-encrypted with a key built from its preference key,
 * and stored under the SHA-1 hash of that preference key.
 */
public class SecurePrefs {

    /**
     * Returns a private value in the vg_pref file.
     *
     * @param key The key string used to store value to SharedPreferences.
     * @return value stored in internal preferences, or "" if missing or unreadable.
     */
    public static String getPref(Activity parent, String key) {
        // Values are stored under the SHA-1 of the key, so the plain key never appears in the
        // file.
        String keyHash = hashKey(key);
        if (keyHash == null) {
            return BLANK;
        }

        SharedPreferences sp = prefs(parent);
        String cypherText = sp.getString(keyHash, BLANK);
        String value = BLANK;
            // A missing entry and an empty stored string both return BLANK without trying to
            // decrypt.
            if (cypherText.length() <= 0) {
                value = BLANK;
        } else {
                value = decrypt(key, cypherText);
                // A decryption failure also returns BLANK, so callers cannot tell it apart from a
                // missing value.
                if (value == null) {
                    value = BLANK;
            }
        }
        return value;
    }

    /**
     * Stores data in a shared preferences file.
     *
     * @param key The key string to use .
     * @param value Value to be stored in the private area
     * @return false the API fails to store data in SharedPreferences
     */
    public static boolean putPref(Activity parent, String key, String value) {
        String keyHash = hashKey(key);
        // Both hashing and encryption must succeed before anything is written.
        String cypherText = encrypt(key, value);
        if (keyHash == null || cypherText == null) {
            return false;
        }

        SharedPreferences.Editor edit = prefs(parent).edit();
        // commit writes synchronously and returns whether the write succeeded.
        return edit.putString(keyHash, cypherText).commit();
    }

    /**
     * Removes a value from the preferences.
     *
     * @param key Key in the preferences.
     * @return True if the new values were successfully written, false if the key can't be hashed or writing fails.
     */
    public static boolean removePref(Activity parent, String key) {
        String keyHash = hashKey(key);
        if (keyHash == null) {
            return false;
        }
        SharedPreferences.Editor edit = prefs(parent).edit();
        return edit.remove(keyHash).commit();
    }

    /**
     * Clears all values, vg file only.
     *
     * @return True if the new values were successfully written.
     */
    public static boolean clearPrefs(Activity parent) {
        SharedPreferences.Editor edit = prefs(parent).edit();
        return edit.clear().commit();
    }

    /**
     * Encrypts the value with AES, using a key built from the preference key.
     *
     * @param key Preference key the AES key is built from.
     * @param value Value to be stored in the shared preferences.
     * @return null if there is any problem with the encrypting value data.
     */
    private static String encrypt(String key, String value) {
        SecretKey skeySpec = buildKey(key);
        if (skeySpec == null) {
            return null;
        }

        byte[] cypherBytes;
        try {
            // Plain "AES" leaves the mode and padding to the provider default, so encrypt and
            // decrypt must use the same string.
            Cipher cipher = Cipher.getInstance(cipherAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            cypherBytes = cipher.doFinal(value.getBytes(charsetName()));
        } catch (Exception e) {
            return null;
        }
        return Base64.encodeToString(cypherBytes, Base64.DEFAULT);
    }

    /**
     * @param key Key String of stored value.
     * @param cypher Stored value to decyphering.
     * @return The decryption of value
     */
    private static String decrypt(String key, String cypher) {
        SecretKey skeySpec = buildKey(key);
        if (skeySpec == null) {
            return null;
        }
        byte[] valueBytes;
        try {
            Cipher cipher = Cipher.getInstance(cipherAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            valueBytes = cipher.doFinal(Base64.decode(cypher.getBytes(charsetName()), Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
        // The bytes are decoded with the platform default charset, while encrypt used UTF-8.
        return new String(valueBytes);
    }

    /**
     * static function of SecretKey instance.
     *
     * @param key The secret key string used for encryption.
     * @return a secret key instance which wrapped the key string.
     */
    private static SecretKey buildKey(String key) {
        // The key is exactly 16 bytes for AES-128. Longer keys are cut, and shorter keys are
        // zero-padded.
        byte[] keyData = new byte[KEY_NUM_BYTES];

        byte[] keyBytes;
        try {
            keyBytes = key.getBytes(charsetName());
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // For example, the key "abc" yields the bytes a, b, c followed by 13 zero bytes.
        for (int i = 0; i < keyBytes.length && KEY_NUM_BYTES > i; i++) {
            keyData[i] = keyBytes[i];
        }
        return new SecretKeySpec(keyData, cipherAlgorithm());
    }

    /***
     * Hashes the key string with SHA-1.
     *
     * @param str Key String to hashing
     * @return null if hashing fails.
     */
    private static String hashKey(String str) {
        try {
            byte[] strBytes = str.getBytes(charsetName());
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm());
            byte[] keyHashBytes = digest.digest(strBytes);
            // The raw digest bytes become a String in the default charset; the same key must
            // always give the same name.
            return new String(keyHashBytes);
        } catch (UnsupportedEncodingException e) {
            // this should never occur
            return null;
        } catch (NoSuchAlgorithmException e) {
            // this should never occur
            return null;
        }
    }

    /**
     * Get SharedPreferences's object
     *
     * @param parent parent activity object
     * @return Stored Shared Preference Files.
     */
    private static SharedPreferences prefs(Activity parent) {
        // Every method in the class reads or writes only this private file.
        return parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String hashAlgorithm() {
        return "SHA-1";
    }

    private static String charsetName() {
        return "UTF-8";
    }

    private static String cipherAlgorithm() {
        return "AES";
    }


    /** Blank String function */
    private static final String BLANK = "";
    /** Length of the AES key in bytes. */
    private static final int KEY_NUM_BYTES = 16;
    /** SharedPreferences file name */
    private static final String PREFS_NAME = "vg_pref";
}
