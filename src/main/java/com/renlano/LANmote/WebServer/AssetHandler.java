/*
 * Builds a complete HTTP response for a static file from the app's assets. getResponse reads the
 * asset's bytes through read and picks a content type from the file's extension through
 * contentType. It then puts the status line, the headers and the body into one ByteBuffer of
 * exactly that size. A missing asset gives a plain-text 404 instead of an exception.
 */
package com.renlano.LANmote.WebServer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Answers requests for static files with the app's assets.
 */
public class AssetHandler {
    private final Context context;

    public AssetHandler(Context context) {
        this.context = context;
    }

    /**
     * An HTTP response with the asset's bytes, or a not-found response when there is no such
     * asset. The buffer is left unflipped, as SocketServer.process returns it.
     */
    public ByteBuffer getResponse(String file) throws IOException {
        String status = "200 OK";
        String type = contentType(file);
        byte[] body;
        try {
            // Only FileNotFoundException becomes the 404; any other IOException from opening or
            // reading leaves the method.
            body = read(context.getAssets().open(file));
        } catch (FileNotFoundException e) {
            status = "404 Not Found";
            type = "text/plain";
            body = "Not found".getBytes("UTF-8");
        }

        byte[] header = ("HTTP/1.1 " + status + "\nContent-type: " + type + "\nContent-length:"
                + body.length + "\n\n").getBytes("UTF-8");
        // The capacity is exactly header plus body, so after both puts the position equals the
        // limit.
        ByteBuffer response = ByteBuffer.allocate(header.length + body.length);
        response.put(header);
        response.put(body);
        return response;
    }

    private static String contentType(String file) {
        // Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
        // is used, so "README" falls through to octet-stream, as does "PAGE.HTML", because
        // matching is case-sensitive.
        String ext = file.substring(file.lastIndexOf('.') + 1);
        if (ext.equals("html"))
            return "text/html; charset=utf-8";
        if (ext.equals("js"))
            return "application/javascript";
        if (ext.equals("css"))
            return "text/css";
        if (ext.equals("png"))
            return "image/png";
        return "application/octet-stream";
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
