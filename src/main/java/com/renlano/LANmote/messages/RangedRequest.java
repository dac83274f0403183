package com.renlano.LANmote.messages;

/**
 * Defines a request which operates on a range of values.
 */
public final class RangedRequest extends Request {

    private final int rangeStart, rangeEnd;

    public RangedRequest(final int value, final int rangeStart, final int rangeEnd) {
        super(value);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public String toString() {
        // This leaves a blank line before the range, e.g. (5, 1, 3) -> "5\n\n1 3\n".
        return super.toString() + "\n" + rangeStart + " " + rangeEnd + "\n";
    }
}
