package com.a.a.a;

/**
 * Stand-in for the root tools library's "root denied" exception: thrown when a root shell is
 * asked for and this machine has no su on its PATH.
 */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
