package com.renralia.vg.license;

/** Integrity check result, which has integrity status and other auxiliary information. */
public class CheckResult {
    /**
     * Result code; the signature check sets "6".
     */
    public String code;
    public boolean tampered;
    public String signature;
    public String timestamp;
}
