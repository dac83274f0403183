package com.google.android.vending.licensing;

/**
 * Stand-in for the licence client's obfuscator (salt, package name, device id). The licence
 * server cannot be reached here, so it only carries its arguments to the policy.
 */
public class a_2 {
    public a_2(byte[] salt, String applicationId, String deviceId) {
    }
}
