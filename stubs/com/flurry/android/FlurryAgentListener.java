package com.flurry.android;

/**
 * Stand-in for the analytics service's session listener.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
