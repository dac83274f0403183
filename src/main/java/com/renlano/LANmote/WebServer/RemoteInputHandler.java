package com.renlano.LANmote.WebServer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.DirectKeyMap;
import com.renlano.LANmote.helper.HelperManager;
import com.renlano.LANmote.messages.IndexedRequest;
import com.renlano.LANmote.messages.RangedRequest;
import com.renlano.LANmote.messages.Request;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the web page's commands into requests for the input helper.
 */
public class RemoteInputHandler {
    private static final String LOG_TAG = "LANmote-RemoteInput";

    // Linux input codes of the mouse buttons
    private static final int BTN_LEFT = 0x110;
    private static final int BTN_RIGHT = 0x111;
    private static final int BTN_MIDDLE = 0x112;

    // Keyboard modes by the number the page sends with km=
    private static final List<String> KEYBOARD_MODES = Arrays.asList("0", "1", "2", "3");
    private static final String[] KEYBOARD_MODE_NAMES = {"Send text on key press",
            "Send text by time interval", "Send text manually", "Send raw key data"};

    private final Context context;
    private final UsageTracker usageTracker;
    private final KeyCharacterMap charMap;
    private final DirectKeyMap keyMap;
    private volatile HelperManager helperManager;

    RemoteInputHandler(Context context, HelperManager helperManager, UsageTracker usageTracker) {
        this.context = context;
        this.helperManager = helperManager;
        this.usageTracker = usageTracker;
        charMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        keyMap = new DirectKeyMap(charMap, context);
    }

    void setHelperManager(HelperManager helperManager) {
        this.helperManager = helperManager;
    }

    /**
     * The button is 'l', 'r' or 'm'; the action "d" presses it, "u" releases it and anything
     * else clicks it.
     */
    void handleButtonCommand(char button, String action) {
        int code = button == 'r' ? BTN_RIGHT : (button == 'm' ? BTN_MIDDLE : BTN_LEFT);
        if (!action.equals("u"))
            send(new IndexedRequest(HelperManager.BUTTON_DOWN, code));
        if (!action.equals("d"))
            send(new IndexedRequest(HelperManager.BUTTON_UP, code));
    }

    /**
     * Moves the pointer by "dx,dy".
     */
    void handleTouchCommand(char button, String point) {
        int comma = point.indexOf(',');
        send(new RangedRequest(HelperManager.MOVE, Integer.parseInt(point.substring(0, comma)),
                Integer.parseInt(point.substring(comma + 1))));
    }

    /**
     * With 'd' or 'u', data is a raw host key code, pressed or released through the direct map.
     * Otherwise it is "code,flags" as DirectKeyMap.toKeyCodes reads it: the keys are pressed in
     * order and released in reverse.
     */
    void handleKeyCommand(char button, String data) {
        if (button == 'd' || button == 'u') {
            int key = keyMap.getMappedKey(Integer.parseInt(data));
            send(new IndexedRequest(button == 'd' ? HelperManager.KEY_DOWN : HelperManager.KEY_UP, key));
            if (button == 'u')
                return;
        } else {
            int[] keys = keyMap.toKeyCodes(data);
            for (int key : keys)
                send(new IndexedRequest(HelperManager.KEY_DOWN, key));
            for (int i = keys.length - 1; i >= 0; i--)
                send(new IndexedRequest(HelperManager.KEY_UP, keys[i]));
        }
        usageTracker.addCharCount(false, 1);
    }

    /**
     * Types text as the key events the keyboard's character map gives for it; characters it has
     * no keys for are left out.
     */
    void sendKeyString(String text) {
        for (char ch : text.toCharArray()) {
            KeyEvent[] events = charMap.getEvents(new char[]{ch});
            if (events == null)
                continue;
            for (KeyEvent event : events) {
                send(new IndexedRequest(event.getAction() == KeyEvent.ACTION_DOWN ?
                        HelperManager.KEY_DOWN : HelperManager.KEY_UP, event.getKeyCode()));
            }
        }
    }

    /**
     * The POST form of the services, answered as WebServerThread answers them for GET; null for
     * an unknown service.
     */
    ByteBuffer handleServiceRequest(String command) {
        String value = command.substring(command.indexOf('=') + 1);
        if (command.startsWith("sd")) {
            Intent intent = new Intent(context, ServerService.class);
            intent.putExtra("command", -1);
            context.stopService(intent);
        } else if (command.startsWith("gps")) {
            return buildResponse(getPointerSpeed(context));
        } else if (command.startsWith("sps")) {
            int speed = Integer.valueOf(value);
            if (speed >= -7 && speed <= 7)
                setPointerSpeed(context, speed);
        } else if (command.startsWith("ua")) {
            usageTracker.recordUserAgent(Uri.decode(value));
        } else if (command.startsWith("spl")) {
            usageTracker.recordPageLoad(value);
        } else if (command.startsWith("km")) {
            int mode = KEYBOARD_MODES.indexOf(value);
            if (mode != -1) {
                AppPrefs.setKeyboardMode(context, KEYBOARD_MODE_NAMES[mode]);
                usageTracker.recordSendMode(UsageTracker.SendMode.values()[mode]);
            }
        } else {
            return null;
        }
        return buildResponse("ok");
    }

    /**
     * A plain-text HTTP response carrying the value, unflipped.
     */
    static ByteBuffer buildResponse(Object value) {
        String body = String.valueOf(value);
        byte[] response = ("HTTP/1.1 200 OK\nContent-type: text/plain\nCache-Control: no-cache\nContent-length:"
                + body.length() + "\n\n" + body).getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(response.length);
        buffer.put(response);
        return buffer;
    }

    /**
     * The system pointer speed, -7 to 7.
     */
    static int getPointerSpeed(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "pointer_speed", 0);
    }

    /**
     * Stores the system pointer speed. Without the permission to write settings, the user is
     * asked for it instead (ServerService opens the settings screen).
     */
    static void setPointerSpeed(Context context, int speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            context.sendBroadcast(new Intent("com.renlano.LANmote.SETTINGS_WRITE_PERMISSION"));
            return;
        }
        Settings.System.putInt(context.getContentResolver(), "pointer_speed", speed);
    }

    private void send(Request request) {
        try {
            helperManager.send(request);
        } catch (IOException e) {
            Log.e(LOG_TAG, "The input helper did not take " + request, e);
        }
    }
}
