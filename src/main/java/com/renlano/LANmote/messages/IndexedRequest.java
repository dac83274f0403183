package com.renlano.LANmote.messages;

/**
 * Defines a request which is accompanied by an index.
 */
public final class IndexedRequest extends Request {

    private final int index;

    public IndexedRequest(final int value, final int index) {
        super(value);
        this.index = index;
    }

    @Override
    public String toString() {
        // The index goes on its own line after the value, e.g. (7, 2) -> "7\n2\n".
        return super.toString() + index + "\n";
    }
}
