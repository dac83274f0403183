package com.renlano.LANmote.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renlano.LANmote.callbacks.IntListener;
import com.renlano.LANmote.messages.Exchange;
import com.renlano.LANmote.messages.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Starts the input helper, the root program that owns the uinput devices, through the root shell,
 * and talks to it: each request of messages/ goes out in its toString form and the helper answers
 * it with one line. The listener hears 1 once the helper runs and 2 if it ends by itself.
 *
 * The helper is the app's native library libLANmoteHelper.so; the system property
 * "lanmote.helper" names another command to run in its place.
 */
public class HelperManager {
    private static final String LOG_TAG = "LANmote-HelperManager";

    // Request values the helper knows. Key and button requests are IndexedRequests carrying the
    // code, moves are RangedRequests carrying dx and dy.
    public static final int HELLO = 0;
    public static final int KEY_DOWN = 1;
    public static final int KEY_UP = 2;
    public static final int BUTTON_DOWN = 3;
    public static final int BUTTON_UP = 4;
    public static final int MOVE = 5;

    private final Process process;
    private final OutputStream requests;
    private final BufferedReader responses;
    private volatile boolean stopped = false;

    private HelperManager(Context context, boolean altPointer) throws IOException {
        String helper = System.getProperty("lanmote.helper",
                context.getApplicationInfo().nativeLibraryDir + "/libLANmoteHelper.so");
        String pointer = altPointer ? "LANmoteMTalt" : "LANmoteMT";

        process = Runtime.getRuntime().exec("su");
        requests = process.getOutputStream();
        responses = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        requests.write(("exec " + helper + " " + pointer + "\n").getBytes("UTF-8"));
        requests.flush();
    }

    public static HelperManager create(Context context, final IntListener listener, boolean altPointer) throws IOException {
        final HelperManager manager = new HelperManager(context, altPointer);
        if (manager.send(new Request(HELLO)).response == null) {
            manager.stop();
            throw new IOException("The input helper did not start");
        }
        listener.accept(1);

        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.process.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                if (!manager.stopped) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.accept(2);
                        }
                    });
                }
            }
        }, "helper-watch").start();

        return manager;
    }

    /**
     * Sends one request and reads the helper's answer; the answer is null once the helper has
     * ended.
     */
    public synchronized Exchange send(Request request) throws IOException {
        requests.write(request.toString().getBytes("UTF-8"));
        requests.flush();
        Exchange exchange = new Exchange(request, responses.readLine());
        Log.d(LOG_TAG, exchange.toString());
        return exchange;
    }

    public void stop() {
        stopped = true;
        try {
            requests.close();
        } catch (IOException ignored) {
        }
        process.destroy();
    }
}
