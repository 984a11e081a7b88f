/*
 * Compares the SHA-1 fingerprint of the app's first signing certificate with an expected
 * fingerprint and returns the outcome as a CheckResult with code "6" and the current time as its
 * timestamp. A null or empty expected value skips the comparison, and a failure to read or hash
 * the certificate also leaves tampered false.
 */
package com.renralia.vg.license;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/** Integrity check of the application signature. */
public class SignatureChecker {
    public CheckResult checkSignature(Activity parent, String signature) {
        CheckResult result = new CheckResult();
        result.code = "6";
        result.signature = signature;
        result.tampered = false;
        result.timestamp = String.valueOf(System.currentTimeMillis());
        if (signature != null && signature.length() > 0) {
            PackageManager manager = parent.getPackageManager();
            try {
                PackageInfo packageInfo = manager
                    .getPackageInfo(parent.getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first certificate in the package's signature list is compared.
                byte[] cert = packageInfo.signatures[0].toByteArray();
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    // The fingerprint is uppercase hex bytes joined by colons, for example bytes
                    // 0x0A and 0xFF give "0A:FF", so the expected string must use the same format
                    // and case to match.
                    String actual = toColonHex(digest.digest(cert));
                    if (!signature.equals(actual)) {
                        // Mismatch
                        result.tampered = true;
                    }
                } catch (Exception e) {
                    // Can’t check, but trust App running
                }
            } catch (Exception e) {
                // Can’t check, but trust App running
            }
        }
        return result;
    }

    private static String toColonHex(byte[] binary) {
        if (binary == null) return null;
        StringBuilder str = new StringBuilder();
        for (byte b: binary) {
            if (str.length() > 0) str.append(':');
            str.append(String.format("%02X", b));
        }
        return str.toString();
    }
}
