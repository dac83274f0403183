package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence client's server-managed policy.
 */
public class l {
    public l(Context context, a_2 obfuscator) {
    }
}
