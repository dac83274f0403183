package com.renlano.LANmote.messages;

/**
 * Defines a request carrying a single value.
 */
public class Request {

    private final int value;

    public Request(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The serialized form is the value plus a newline, e.g. 42 -> "42\n".
        return value + "\n";
    }
}
