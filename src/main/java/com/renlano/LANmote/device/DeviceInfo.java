package com.renlano.LANmote.device;

import android.os.Build;

import com.renlano.LANmote.AppUtils;

import java.io.File;

public class DeviceInfo {

    /**
     * The first path of AppUtils.uinputPaths that exists, or null when the kernel offers no
     * uinput device.
     */
    public static String getUinputDevice() {
        for (String path : AppUtils.uinputPaths) {
            if (new File(path).exists())
                return path;
        }
        return null;
    }

    /**
     * An id for this device model and build, the same on every run, taken from the build
     * properties.
     */
    public static long getDeviceId() {
        String id = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL
                + Build.PRODUCT + Build.FINGERPRINT;
        return id.hashCode() & 0xFFFFFFFFL;
    }

    /**
     * The number of decimal digits of a value, e.g. 1234 gives 4.
     */
    public static int countDigits(long value) {
        return String.valueOf(Math.abs(value)).length();
    }
}
