package com.renlano.LANmote.WebServer;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renlano.LANmote.AppPrefs;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class TouchSpotsEnabler {
    private final String tag = "LANmote-SpotsEnabler";
    private Context context;
    private com.a.a.b.a shell;

    /**
     * TouchSpotsEnabler class constructor.
     * @param cntx application context.
     */
    TouchSpotsEnabler(Context cntx) {
        context = cntx;
    }


    /**
     * Checks whether the original show_touches value is saved in LANmote app preferences
     * and has to be restored.
     * @return true if the saved value has to be restored, false otherwise.
     */
    private boolean isSettingSaved() {
        return AppPrefs.isRestoreShowTouches(context);
    }


    /**
     * Reads touches show feature for particular Android SDK version and saves it to
     * app preferences.
     */
    private void readSpotsSetting() {
        // Check is build version is Marshmallow or above - we need root access to read
        // show_touches setting in this case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String command = "settings get system show_touches";
            shell = new com.a.a.b.a(0, new String[]{command}) {
                @Override
                public void a(int id, int exitCode) {
                    super.a(id, exitCode);
                }
                @Override
                public void a(int id, String line) {
                    super.a(id, line);

                    int showSpots;
                    try {
                        // An unset show_touches prints "null", which means off (0)
                        showSpots = "null".equals(line) ? 0 : Integer.parseInt(line);

                        AppPrefs.setShowTouches(context, showSpots == 1);
                        AppPrefs.setShouldRestoreShowTouches(context, true);
                        enableSpots();
                    } catch (NumberFormatException e) {

                    }
                }
                @Override
                public void b(int id, String line) {
                    super.b(id, line);
                }
            };

            try {
                com.a.b.a_2.a(true).a(shell);
            } catch (IOException | TimeoutException | com.a.a.a.a err) {
                Log.i(tag, "SDK >=23. Failed to get current show_touches value.");
            }
        } else {
            // SDK < 23
            int showSpots = Settings.System.getInt(context.getContentResolver(),
                    "show_touches", -1);

            if (showSpots != -1) {
                AppPrefs.setShowTouches(context, showSpots == 1);
                AppPrefs.setShouldRestoreShowTouches(context, true);
                enableSpots();
            } else {
                Log.i(tag, "SDK <23. Failed to get current show_touches value.");
            }
        }
    }


    /**
     * Sets the show_touches system setting to 1 regardless of LANmote settings.
     */
    private void enableSpots() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String command = "settings put system show_touches 1";
            shell = new com.a.a.b.a(0, new String[]{command});

            try {
                com.a.b.a_2.a(true).a(shell);
            } catch (IOException | TimeoutException | com.a.a.a.a err) {
                Log.i(tag, "SDK >=23. Failed to enable show_touches.");
            }
        } else {
            // SDK < 23
            if (!Settings.System.putInt(context.getContentResolver(),
                    "show_touches", 1)) {
                Log.i(tag, "SDK <23. Failed to enable show_touches.");
            }
        }
    }


    /**
     * Method which initiates mechanism of enabling touches spots in system.
     */
    public void applySpots() {
        Log.i(tag, "Enabling spots on SDK=" + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= 21) {
            // Read and save the current show_touches value first unless it is already saved.
            if (!isSettingSaved()) {
                readSpotsSetting();
            } else {
                enableSpots();
            }
        }
    }


    /**
     * Stops a running shell command and restores the saved show_touches value.
     */
    public void restoreSpots() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (shell != null) && shell.d()) {
            shell.h();
        }

        if (isSettingSaved()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String command = "settings put system show_touches "
                        + (AppPrefs.isShowTouches(context) ? "1" : "0");

                shell = new com.a.a.b.a(0, new String[]{command});

                try {
                    com.a.b.a_2.a(true).a(shell);
                } catch (IOException | TimeoutException | com.a.a.a.a err) {
                    Log.i(tag, "SDK >=23. Failed to restore show_touches value.");
                }
            } else {
                // SDK < 23
                if (!Settings.System.putInt(context.getContentResolver(),
                        "show_touches",(AppPrefs.isShowTouches(context) ? 1 : 0))) {
                    Log.i(tag, "SDK <23. Failed to restore show_touches value.");
                }
            }

            AppPrefs.setShouldRestoreShowTouches(context, false);
        }
    }
}
