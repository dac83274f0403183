package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's agent: it sends nothing anywhere. It keeps the events it
 * is given, in order, as "name {params}" in keptEvents, and tells its listener that the session
 * started.
 */
public class FlurryAgent {
    public static final List<String> keptEvents = new ArrayList<>();
    private static FlurryAgentListener listener;

    public static void onStartSession(Context context) {
        if (listener != null)
            listener.onSessionStarted();
    }

    public static synchronized void logEvent(String name, Map<String, String> params) {
        keptEvents.add(name + " " + params);
    }

    public static void onEndSession(Context context) {
    }

    public static class Builder {
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.listener = listener;
        }
    }
}
