package com.google.android.vending.licensing;

/**
 * Stand-in for the licence client's callback: a(reason) allowed, b(reason) not allowed,
 * c(errorCode) the check could not be made.
 */
public interface e {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
