package com.renlano.LANmote.messages;

/**
 * Describes a request->response pair.
 */
public class Exchange {

    /**
     * Both fields are final, so a pair never changes after construction.
     */
    public final Request request;

    public final String response;

    public Exchange(final Request request, final String response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public String toString() {
        return "Request: " + request + ". HelperManager response: '" + response;
    }
}
