package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugaring runtime's helper, which prints a throwable's stack trace.
 */
public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
