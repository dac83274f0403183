package com.renlano.LANmote.IMEService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlDecoder {

    /**
     * Decodes a URL-encoded UTF-8 string, e.g. "a%20b" gives "a b".
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
