package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence client's checker. No licence server is reachable here, so every check
 * is refused: the callback's not-allowed method is called with the "not licensed" reason.
 */
public class d {
    public static final int NOT_LICENSED = 0x0231;

    public d(Context context, l policy, String publicKey) {
    }

    public void a(e callback) {
        callback.b(NOT_LICENSED);
    }
}
