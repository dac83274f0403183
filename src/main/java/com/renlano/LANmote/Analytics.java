/*
 * Sends analytics events to Flurry through one process-wide instance and holds back events logged
 * before Flurry reports a started session. startSession configures the agent with this object as
 * its listener and opens a session. logEvent either queues the event or forwards it at once, and
 * onSessionStarted sets sessionStarted and replays the queue in call order. The lock keeps the
 * check-and-queue in logEvent apart from the set-and-drain in the callback, so no event is queued
 * after the drain has run.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class Analytics implements FlurryAgentListener {

    private static Analytics instance;
    /**
     * Guarded by lock; filled only while sessionStarted is false and cleared right after the
     * replay.
     */
    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    private final AtomicBoolean sessionStarted = new AtomicBoolean(false);

    private Analytics() {
    }

    private ReentrantLock lock = new ReentrantLock();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }

        return instance;
    }

    public void startSession(Context context) {
        int flags = AppUtils.getPackageFlags(context);

        String key;

        // EVALUATION_FLAG wins when both package flags are set.
        if ((flags & AppUtils.EVALUATION_FLAG) != 0) {
            key = "FLURRY_API_KEY_1";
        } else if ((flags & AppUtils.LITE_FLAG) != 0) {
            key = "FLURRY_API_KEY_2";
        } else {
            key = "FLURRY_API_KEY_DEFAULT";
        }

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withListener(this)
                .withLogLevel(Log.DEBUG)
                .build(context, key);

        FlurryAgent.onStartSession(context);
    }

    public void logEvent(String message, HashMap<String, String> params) {
        lock.lock();
        // Checked under the lock so the callback cannot drain the queue between this test and the
        // add.
        if (!sessionStarted.get()) {
            pendingEvents.add(new PendingEvent(message, params));
            lock.unlock();
            return;
        }

        lock.unlock();

        FlurryAgent.logEvent(message, params);
    }

    public void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void onSessionStarted() {
        lock.lock();
        sessionStarted.set(true);
        for (PendingEvent event : pendingEvents) {
            FlurryAgent.logEvent(event.name, event.params);
        }
        pendingEvents.clear();
        lock.unlock();
    }

    /**
     * One queued logEvent call; params keeps the caller's map reference, so later changes to that
     * map show up in the replay.
     */
    class PendingEvent {

        String name;
        HashMap<String, String> params;

        PendingEvent(String name, HashMap<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }
}
