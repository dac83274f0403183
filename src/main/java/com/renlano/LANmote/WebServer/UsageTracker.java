package com.renlano.LANmote.WebServer;

import android.content.Context;
import android.util.Log;

import com.renlano.LANmote.Analytics;
import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class that tracks user's usage of the application
 */
public class UsageTracker {
    private final String statsName  = "UsageStatistics";
    private final String trackingTag = "Tracking";
    private long charsWithInputBox;
    private long charsWithoutInputBox;
    private ArrayList<HashMap<String, String>> events;
    private Context context;
    private boolean submitted;

    /**
     * UsageTracker class constructor.
     * @param cntx application context.
     */
    UsageTracker(Context cntx) {
        context = cntx;
        events = new ArrayList<HashMap<String, String>>();
    }


    /**
     * Creates events by divided the number of characters by power of ten.
     * Uses class variables charsWithInputBox and charsWithoutInputBox.
     */
    private void generateCharEvents() {
        HashMap<String, String> ev0 = new HashMap<>();
        HashMap<String, String> ev1 = new HashMap<>();
        int counter;

        // Generate events with flagged input box interaction.
        if (charsWithInputBox >= 10) {
            counter = (int)Math.pow(10, DeviceInfo.countDigits(charsWithInputBox) - 1);
            ev0.put("InputBox", counter + "CharsWith");
            for (int i = counter; i <= charsWithInputBox ; i += counter) {
                events.add(ev0);
            }
        }

        // Generate events without input box interaction.
        if (charsWithoutInputBox >= 10) {
            counter = (int)Math.pow(10, DeviceInfo.countDigits(charsWithoutInputBox) - 1);
            ev1.put("InputBox", counter + "CharsWithout");
            for (int i = counter; i <= charsWithoutInputBox ; i += counter) {
                events.add(ev1);
            }
        }

        Log.i(trackingTag, "Char input events generated!");
    }


    /**
     * Fills events list with devices information.
     */
    public void addDeviceInfo() {
        HashMap<String, String> event = new HashMap<>();
        Locale locale = Locale.getDefault();

        event.put("DeviceId", String.valueOf(DeviceInfo.getDeviceId()));
        event.put("Country", locale.getDisplayCountry());
        event.put("Language", locale.getDisplayLanguage());
        event.put("KeyboardMode", AppPrefs.getKeyboardMode(context));

        events.add(event);
    }

    enum SendMode {
        ONKEYPRESS,
        TIMEINTERVAL,
        MANUALLY,
        RAWKEYDATA
    }

    public void recordSendMode(SendMode mode) {
        String param = null;

        switch (mode) {
            case ONKEYPRESS:
                param = "Send text on key press";
                break;
            case TIMEINTERVAL:
                param = "Send text by time interval";
                break;
            case MANUALLY:
                param = "Send text manually";
                break;
            case RAWKEYDATA:
                param = "Send raw key data";
                break;
        }

        HashMap<String, String> event = new HashMap<>();

        event.put("InputMethod", param);

        events.add(event);
    }


    /**
     * Records a user agent in events list unless it is already recorded.
     * @param value user agent string.
     */
    public void recordUserAgent(String value) {
        for (HashMap<String, String> event : events) {
            String val = event.get("userAgent");
            if (val != null) {
                if (val.equals(value)) {
                    return;
                }
            }
        }

        HashMap<String, String> event = new HashMap<>();
        event.put("userAgent", value);
        events.add(event);
    }


    /**
     * Adds number of characters to class counters charsWithInputBox and charsWithoutInputBox
     * depending on valueWithInputBox flag value.
     * @param valueWithInputBox flag that indicates is value added to charsWithInputBox counter
     * or to charsWithoutInputBox.
     * @param value number of characters pressed.
     */
    public void addCharCount(boolean valueWithInputBox, int value) {
        if (valueWithInputBox) {
            charsWithInputBox = charsWithInputBox + value;

            Log.i(trackingTag, "CharWithInputBox. Num: " + charsWithInputBox);
        } else {
            charsWithoutInputBox = charsWithoutInputBox + value;

            Log.i(trackingTag, "CharWithoutInputBox. Num: " + charsWithoutInputBox);
        }
    }


    /**
     * Generates character events and saves all events to Analytics instance.
     */
    public void submit() {
        if (submitted)
            return;
        submitted = true;

        generateCharEvents();
        addDeviceInfo();

        Analytics analytics = Analytics.getInstance();
        for (HashMap<String, String> event : events) {
            analytics.logEvent(statsName, event);
        }

        Analytics.getInstance().endSession(context);

        Log.i(trackingTag, "Events submitted!");
    }


    /**
     * Records a page load event for the known pages.
     * @param value page name.
     */
    public void recordPageLoad(String value) {
        if (value.equals("index.html") || value.equals("instructions.html") || value.equals("applauncher.html") ||
                value.equals("instructionsKey.html") || value.equals("instructionsMouse.html") ||
                value.equals("minimouse.html") || value.equals("keytest.html") ||
                value.equals("mouse.html") || value.equals("preferences.html")) {
            HashMap<String, String> event = new HashMap<>();
            event.put("pageLoad", value);
            events.add(event);
        }
    }
}
