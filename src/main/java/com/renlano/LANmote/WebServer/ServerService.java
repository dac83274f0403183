/*
 * Runs the LAN remote-control web server as an Android foreground service and ties it to a helper
 * process, an optional key injector and the app's activity. onCreate picks a TCP port, registers a
 * receiver for control broadcasts, takes Wi-Fi and CPU locks, disables the keyguard where allowed,
 * and runs the license and APK signature checks. A later onStartCommand with command 1 calls
 * startServer, which prepares files, starts the helper through HelperManager and launches
 * WebServerThread with that helper. The helper reports its status to accept, which updates
 * serverState and re-broadcasts it. onDestroy releases the locks, stops the helper and the thread,
 * restores touch spots and submits usage data.
 */
package com.renlano.LANmote.WebServer;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.AppUtils;
import com.renlano.LANmote.Analytics;
import com.renlano.LANmote.LicenseChecker;
import com.renlano.LANmote.LocalIpProvider;
import com.renlano.LANmote.IMEService.KeyInjector;
import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.MyActivity;
import com.renlano.LANmote.callbacks.IntListener;
import com.renlano.LANmote.device.DeviceInfo;
import com.renlano.LANmote.helper.HelperManager;
import com.renlano.LANmote.installer.LoadingTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements IntListener so that HelperManager, created in startHelper with this service as
 * listener, can report helper status changes to accept.
 */
public class ServerService extends Service implements IntListener {
    // Debug stuff
    private static String LOG_TAG = "LANmote-ServerService";

    // Port to listen on
    final static int ports[] = { };
    /**
     * Stays -1 until onCreate picks a port; startServer passes it to WebServerThread.
     */
    int port = -1;

    // Class to keep track of usage data
    UsageTracker usageTracker;

    // Object that is binded to MyActivity
    WebServerInterface.WebServerStub binder = new WebServerInterface.WebServerStub() {
        @Override
        public void start() { }

        @Override
        public void stop() { }

        @Override
        public void setWebRoot(String root_dir) { }

        @Override
        public void addCallback(KeyInjector mIme) {
            // Keeping the injector in a field lets a WebServerThread created later in startServer
            // receive it through its constructor; a thread that is already running gets it handed
            // over right away.
            imeBinder = mIme;
            if (webServerThread != null)
                webServerThread.bindIme(imeBinder);
        }

        @Override
        public void removeCallback(KeyInjector mIme) {
            // Only drops the injector; the server thread keeps running without it.
            imeBinder = null;
            if (webServerThread != null)
                webServerThread.unbindIme();
        }
    };

    // IME binder so we can switch input methods using injector process
    KeyInjector imeBinder;

    // Web Server thread - handles serving pages and managing pointer
    WebServerThread webServerThread;

    // Time sensitive job
    Handler handler;
    /**
     * scheduleTimeLimit and scheduleLiteLimit both overwrite handler and timeLimitTask, so only
     * the most recently scheduled task is held here, and that is the one onDestroy cancels.
     */
    Runnable timeLimitTask;

    // Context used in callbacks
    Context context;

    // Used for tracking licensing
    int licenseFlags;
    /**
     * False until the signature check at the end of onCreate sets it; startServer refuses to start
     * while it is false.
     */
    boolean signatureValid;

    /**
     * Returns the BSSID of the current Wi-Fi connection, or a fixed text when the connection info
     * reports none.
     */
    private static String getWifiBssid(Context context) {
        WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String bssid = mng.getConnectionInfo().getBSSID();
        if (bssid == null)
            return "Not connected to WiFi";
        return bssid;
    }

    // Schedule a time limit after which LANmote quits
    private void scheduleTimeLimit(long delay) {
        // The Handler binds to the calling thread's looper; after delay ms it shows a dialog,
        // stops the helper, then stops the service, and onDestroy does the rest of the cleanup.
        handler = new Handler();
        timeLimitTask = new Runnable() {
            @Override
            public void run() {
                startActivity(AppUtils.createDialogIntent(context, "Time limit reached. LANmote will now quit."));
                helperLauncher.stop();
                stopSelf();
            }
        };
        handler.postDelayed(timeLimitTask, delay);
    }

    // Checks if a package is installed.
    private boolean isPackageInstalled(String packagename) {
        // Two checks are made: the ApplicationInfo lookup, where any exception (such as the
        // package not being found) falls through to the second check, and a launch intent that
        // must resolve to at least one activity.
        try {
            // First try
            ApplicationInfo info = getPackageManager().getApplicationInfo(packagename, 0);
            if (info != null)
                return true;
        } catch (Exception ignored) { }
        // Second try
        Intent appIntent = getPackageManager().getLaunchIntentForPackage(packagename);
        if (appIntent == null)
            return false;
        List list = getPackageManager().queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // Lite: schedule a 30 min Lite limitation
    private void scheduleLiteLimit(long delay) {
        // Unlike scheduleTimeLimit this does not stop the helper itself; stopSelf leads to
        // onDestroy, which stops it.
        handler = new Handler();
        timeLimitTask = new Runnable() {
            @Override
            public void run() {
                startActivity(AppUtils.createDialogIntent(context, "Lite version time limit reached. LANmote will now quit."));
                stopSelf();
            }
        };
        handler.postDelayed(timeLimitTask, delay);
    }

    // Listen to the helper's status and respond appropriately
    @Override
    public void accept(int newState) {
        // 1 means RUNNING. 2 stops the service unless a reload is in progress, because
        // RELOAD_POINTER stops the old helper on purpose and its stop report must not end the
        // service. Other values leave the state unchanged, but the state is still broadcast.
        Log.i(LOG_TAG, "Received status update from helper: " + newState);

        if (newState == 1) {
            serverState = AppUtils.RunState.RUNNING;
        } else if (newState == 2) {
            if (serverState != AppUtils.RunState.RELOADING) {
                stopSelf(); // stops the server
                serverState = AppUtils.RunState.STOPPED;
            }
        }

        broadcastState();
    }

    // This is responsible for bringing the pointer back up
    HelperManager helperLauncher;
    
    // Turns touch spots on while serving and restores the saved setting after
    TouchSpotsEnabler touchSpots;

    /**
     * Creates the helper with the alt-pointer preference and returns false if HelperManager throws
     * IOException; in that case helperLauncher keeps whatever it held before.
     */
    boolean startHelper() {
        Log.i(LOG_TAG, "Starting helper!");
        try {
            helperLauncher = HelperManager.create(context, this, AppPrefs.isAltPointer(context));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Helper failed to start!");
            e.printStackTrace();
            return false;
        }

        Log.i(LOG_TAG, "Helper successfully started!");
        return true;
    }

    // Actually start the server along with the helper
    boolean startServer(boolean disableLoadingTask, boolean fromBoot) {
        Log.i(LOG_TAG, "Starting server! Housekeeping: " + disableLoadingTask);
        // A second start is refused while a thread exists, and so is any start while the signature
        // check has not passed.
        if (webServerThread != null || !signatureValid) {
            Log.i(LOG_TAG, "Server failed to start!");
            return false;
        }

        // Run the blocking housekeeping unless skipped
        if (!disableLoadingTask && (AppUtils.getPackageFlags(context) & AppUtils.EVALUATION_FLAG) == 0) {
            Log.i(LOG_TAG, "Performing blocking housekeeping!");
            boolean installed = LoadingTask.prepareFiles(context);
            if (!installed)
                return false;
        }
        // The helper must exist before the thread is built, since WebServerThread receives
        // helperLauncher.
        if (!startHelper())
            return false;

        // Start the server itself
        webServerThread = imeBinder != null ?
            new WebServerThread(context, imeBinder, port, helperLauncher, usageTracker) :
            new WebServerThread(context, port, helperLauncher, usageTracker);
        webServerThread.start();

        // Touch spots are applied only after a successful start; onDestroy restores them only when
        // this object exists.
        touchSpots = new TouchSpotsEnabler(getApplicationContext());
        touchSpots.applySpots();

        // State data
        serverState = AppUtils.RunState.RUNNING;

        // Request background service privileges
        showForegroundNotification();

        Log.i(LOG_TAG, "Server successfully started!");
        return true;
    }

    // Notification / Foreground / etc
    void showForegroundNotification() {
        Intent myIntent = new Intent(getApplicationContext(), MyActivity.class);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, 0);

        // Build notification
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setContentIntent(pending);
        notification.setContentTitle("Web Server Running");
        notification.setContentText("Click here for URL");
        notification.setSmallIcon(R.mipmap.ic_launcher_foreground);
        notification.setOngoing(true);

        // Request background service privileges
        startForeground(1, notification.build());
    }

    // Wakelock and wifilock for always running (if temp enabled)
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;

    // Preferences hold their listeners weakly: keep the CPU lock listener while the service lives
    SharedPreferences.OnSharedPreferenceChangeListener cpuLockListener;

    // Keep track of the keyguard (lock screen) so that we can disable it to allow more commands
    KeyguardManager.KeyguardLock keyguardLock;

    // Class to listen and handle post toast intents
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Post toast from worker thread
            if (action.equals("com.renlano.LANmote.THREADSAFE_POST_TOAST")) {
                // Only the presence of the "long" extra matters, not its value.
                int length = Toast.LENGTH_SHORT;
                if (intent.hasExtra("long"))
                    length = Toast.LENGTH_LONG;
                Toast.makeText(con, intent.getStringExtra("data"), length).show();
            // Broadcast is called when we need to reload the injector
            } else if (action.equals("com.renlano.LANmote.RELOAD_POINTER")) {
                // RELOADING is set first so that the old helper's stop report (2) reaching accept
                // does not stop the service. The thread stays paused while the helper is swapped.
                // If the new helper fails, the whole service stops. State returns to RUNNING only
                // when the new helper reports 1.
                serverState = AppUtils.RunState.RELOADING;
                webServerThread.setPaused(true);
                helperLauncher.stop();
                if (!startHelper()) {
                    stopSelf();
                    return;
                }
                webServerThread.setConfig(helperLauncher);
                webServerThread.setPaused(false);
            } else if (action.equals("com.renlano.LANmote.STOP_SERVER")) {
                // The input method is switched through the injector before stopping; a
                // RemoteException is only logged and the stop goes ahead.
                if (imeBinder != null) {
                    try {
                        imeBinder.switchInputMethod();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                stopSelf();
            } else if (action.equals("com.renlano.LANmote.SETTINGS_WRITE_PERMISSION"))  {
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than from an activity.
                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                con.startActivity(settingsIntent);
            } else if (action.equals("com.renlano.LANmote.SERVER_GET_STATE")) {
                broadcastState();
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Let other components refresh the shown address
                Intent newIntent = new Intent("com.renlano.LANmote.IPupdate");
                // Connectivity changes are turned into the app's IPupdate broadcast.
                sendBroadcast(newIntent);
            } else if (action.equals("android.intent.action.ACTION_SHUTDOWN") ||
                    action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
                // Usage data is submitted at power-off here as well as in onDestroy.
                usageTracker.submit();
            }
        }
    }

    /**
     * Written by accept, the receiver, startServer and onDestroy; broadcastState publishes it.
     */
    private AppUtils.RunState serverState = AppUtils.RunState.STOPPED;

    // Declare the command receiver object
    CommandReceiver receiver;

    // Wake locks
    void setWifiLock(boolean state) {
        if (state) {
            if (wifiLock != null) {
                // Already held
                if (wifiLock.isHeld())
                    return;
            } else {
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "");
                if (wifiLock == null) {
                    Log.e(LOG_TAG, "Failed to acquire wake lock.");
                    return;
                }
            }
            wifiLock.acquire();
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        }
    }

    /**
     * Same pattern as setWifiLock for a partial CPU wake lock. It is called from onCreate, from
     * the cpuLock preference listener and from onDestroy.
     */
    void setWakeLock(boolean state) {
        if (state) {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    return;
            } else {
                wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LANmote");
                if (wakeLock == null) {
                    Log.e(LOG_TAG, "Failed to acquire CPU lock.");
                    return;
                }
            }
            wakeLock.acquire();
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    // Registered to MyActivity for callbacks
    boolean bound = false;

    @Override
    public IBinder onBind(Intent i) {
        // The bound flag set here is cleared in onUnbind and read by onStartCommand's command -1
        // branch.
        Log.i(LOG_TAG, "onBind");
        // Set bound flag
        bound = true;

        // Return binder to interact with us
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so that anonymous listeners and callbacks defined in this class can reach the
        // service as a Context.
        context = this;

        // Start the analytics engine
        Analytics.getInstance().startSession(context);

        // Start the usage tracking
        usageTracker = new UsageTracker(context);

        // Iterate through all available ports to find one
        int selectedPort = -1;
        // Each entry in ports is tried in order by binding a throwaway channel with address reuse
        // and closing it at once; the first port that binds is chosen, and a port that fails to
        // bind only logs the error.
        for (int currPort : ServerService.ports) {
            ServerSocketChannel serverSockChan = null;
            try {
                serverSockChan = ServerSocketChannel.open();
                ServerSocket sock = serverSockChan.socket();
                sock.setReuseAddress(true);
                sock.bind(new InetSocketAddress(currPort));
                selectedPort = currPort;
                sock.close();
                serverSockChan.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (serverSockChan != null)
                        serverSockChan.close();
                } catch (IOException ignored) { }
            }

            // All is fine
            if (selectedPort != -1)
                break;
        }

        // Binding port 0 lets the OS choose any free port, which is read back and released. If
        // even that fails, the service stops and the rest of onCreate is skipped.
        if (selectedPort == -1) {
            try {
                ServerSocket ss = new ServerSocket(0);
                ss.setReuseAddress(true);
                selectedPort = ss.getLocalPort();
                ss.close();
            } catch (IOException e) {
                stopSelf();
                return;
            }
        }

        // Encoded expected signatures
        char[] expectedSignature = { };
        char[] liteExpectedSignature = { };

        // A selected port of 9999 clears the stored TCP port preference; any other value is saved.
        if (selectedPort == 9999) {
            AppPrefs.clearTcpPort(context);
        } else {
            AppPrefs.setTcpPort(context, selectedPort);
        }

        port = selectedPort;

        // listen for pointer reload requests
        IntentFilter filter = new IntentFilter();

        // Bit 1 or bit 2 of the package flags enables the toast action. Without either bit, toast
        // broadcasts from worker threads are not received.
        int packageFlags = AppUtils.getPackageFlags(context);
        boolean isAdFree = (packageFlags & 1) != 0;
        boolean isLite = (packageFlags & 2) != 0;
        if (isAdFree || isLite) {
            filter.addAction("com.renlano.LANmote.THREADSAFE_POST_TOAST");
        }
        filter.addAction("com.renlano.LANmote.RELOAD_POINTER");
        filter.addAction("com.renlano.LANmote.STOP_SERVER");

        filter.addAction("com.renlano.LANmote.SERVER_GET_STATE");
        filter.addAction("com.renlano.LANmote.SETTINGS_WRITE_PERMISSION");

        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");

        receiver = new CommandReceiver();
        // Unregistered in onDestroy, which must keep running after a successful onCreate to avoid
        // leaking the receiver.
        registerReceiver(receiver, filter);

        // Keyguard lock
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
        if (keyguardLock != null) {
            try {
                keyguardLock.disableKeyguard();
            } catch (SecurityException e) {
                Log.i(LOG_TAG, "disable_keyguard permission is not available on this platform.");
            }
        }

        // The Wi-Fi lock is always taken, while the CPU lock follows the cpuLock preference and
        // can change later through the listener below.
        setWifiLock(true);
        setWakeLock(AppPrefs.isCpuLock(context));

        // Lite: schedule a 30 min Lite limitation
        if (isLite) {
            // 1800000 ms is 30 × 60 × 1000, so the service stops itself 30 minutes after creation.
            scheduleLiteLimit(1800000);
            context.sendBroadcast(AppUtils.createToastIntent("30 minute Lite version limit", true));
            // Bit 2 also switches the signature check below to the Lite expected value.
            expectedSignature = liteExpectedSignature;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(cpuLockListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("cpuLock")) {
                    // A missing cpuLock key counts as true here, so the CPU lock is taken.
                    setWakeLock(sharedPreferences.getBoolean(key, true));
                }
            }
        });

        // All the code below is used for checking licenses and apk signatures

        // Licensing
        LicenseChecker.incrementCheckCounter(context);
        // The counter goes up on every onCreate, but LicenseChecker decides whether this run
        // actually checks; results arrive asynchronously in licenseCallback.
        if (LicenseChecker.shouldCheckLicense(context)) {
            LicenseChecker license = new LicenseChecker(context, licenseCallback);
            license.checkLicense();
        }

        // Keep track of the counter number and apk signature
        try {
            // Verify the apk signature
            char[] empty = "".toCharArray();

            Handler asyncWarning = new Handler();
            int flags = PackageManager.GET_SIGNATURES;
            // Reads the first signing certificate of this package as hex chars, the value compared
            // against the decoded expected signature.
            Signature sig = context.getPackageManager().getPackageInfo(context.getPackageName(), flags).signatures[0];
            char[] first = sig.toChars();
            char[] second = expectedSignature;
            Runnable kill = new Runnable() {
                @Override
                public void run() {
                    // Closes the process and doesn't allow for an exception
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };

            // Decode the expected signature: reverse, then XOR
            int length = second.length;
            // Swaps chars from both ends toward the middle. second refers to the same array as
            // expectedSignature, so the decode works in place.
            for (int i = 0, j = length - 1; i < length / 2; ++i, --j) {
                char tempval = second[j];
                second[j] = second[i];
                second[i] = tempval;
            }
            // k walks forward through second while j walks backward through the key array,
            // wrapping from -1 to its last index; each char is XORed with the key char and then
            // raised by 0x2C.
            for (int j = 0, k = 0, l = second.length, c = empty.length; k < l; ++k, --j) {
                if (j == -1)
                    j = c - 1;
                second[k] ^= empty[j];
                second[k] = (char) (second[k] + 0x2C);
            }

            // Checksum
            long val1 = 0;
            long val2 = 0;
            try {
                // Checksum1
                for (int i = 0, k = 0; k < second.length; ++k) {
                    // Sums the decoded expected chars into val1 and the same number of leading
                    // actual signature chars into val2. An actual signature shorter than the
                    // expected one overflows first and kills the process.
                    val1 += second[k];
                    val2 += first[i++];
                }
            } catch (IndexOutOfBoundsException ex) { // This means apk signatures do not match
                // Closes the process and doesn't allow for an exception
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Each sum is XORed with its own array's length. For example, if both arrays were
            // "abc", both sums would be 97 + 98 + 99 = 294, and 294 ^ 3 = 293 on both sides, so
            // the check passes.
            long magicValue = val1 ^ second.length;
            long magicValue2 = val2 ^ first.length;

            // Check for lucky patcher ahead of time
            if (isLuckyPatcherInstalled()) {
                HashMap<String, String> detailData = new HashMap<>();
                detailData.put("Reason", "LuckyPatcher Detected");
                detailData.put("DeviceId", String.valueOf(DeviceInfo.getDeviceId()));
                detailData.put("", LocalIpProvider.getLocalIpAddress(context));
                detailData.put("externalIP", AppPrefs.getLastIpAndHost(context));
                Locale loc = Locale.getDefault();
                detailData.put("Country", loc.getDisplayCountry());
                detailData.put("Language", loc.getDisplayLanguage());

                Analytics.getInstance().logEvent("PiratedCopy", detailData);
                Analytics.getInstance().logEvent("LuckyPatcher", detailData);
            }

            this.signatureValid = (magicValue2 == magicValue);

            // On a mismatch the events are logged, the analytics session ends, and the kill
            // runnable ends the process 5000 ms later. Until then startServer refuses to start
            // because signatureValid is false.
            if (magicValue2 != magicValue) {
                HashMap<String, String> detailData = new HashMap<>();
                detailData.put("Reason", "Signature Mismatch");
                detailData.put("DeviceId", String.valueOf(DeviceInfo.getDeviceId()));
                detailData.put("", getWifiBssid(context));
                detailData.put("externalIP", AppPrefs.getLastIpAndHost(context));
                Locale loc = Locale.getDefault();
                detailData.put("Country", loc.getDisplayCountry());
                detailData.put("Language", loc.getDisplayLanguage());

                Analytics.getInstance().logEvent("PiratedCopy", detailData);
                Analytics.getInstance().logEvent("SignatureMismatch", detailData);
                Analytics.getInstance().endSession(context);
                asyncWarning.postDelayed(kill, 5000);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Closes the process and doesn't allow for an exception
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // Checks whether a known patcher app is installed
    private boolean isLuckyPatcherInstalled() {
        // Returns true as soon as any listed package name passes isPackageInstalled.
        String[] arr = {
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "",
            "com.android.vending.billing.InAppBillingService.LUCK",
            "com.android.vending.billing.InAppBillingService.LOCK",
            "com.android.vending.billing.InAppBillingService.CLON",
            "com.android.vending.billing.InAppBillingService.COIN"
        };
        for (String s : arr)
            if (isPackageInstalled(s))
                return true;
        return false;
    }

    // Allows us to see if this thing is really piracy
    LicenseChecker.LicenseListener licenseCallback = new LicenseChecker.LicenseListener() {
        @Override
        public void onLicensed() {
            Log.i("", "");
        }

        @Override
        public void onError(int errorCode) {
            Log.i("", "" + errorCode);

            HashMap<String, String> detailData = new HashMap<>();

            detailData.put("Reason", "Licensing");
            detailData.put("ErrorType", "License Error");

            // The counter is raised before the allowance is checked, so the current run already
            // counts against the remaining unlicensed runs.
            LicenseChecker.incrementUnlicensedRuns(context);
            boolean shouldContinue = LicenseChecker.shouldAllowUnlicensedRun(context);

            detailData.put("ShouldContinue", String.valueOf(shouldContinue));
            detailData.put("ErrorCode", String.valueOf(errorCode));
            detailData.put("DeviceId", String.valueOf(DeviceInfo.getDeviceId()));
            detailData.put("", LocalIpProvider.getLocalIpAddress(context));
            detailData.put("externalIP", AppPrefs.getLastIpAndHost(context));
            Locale loc = Locale.getDefault();
            detailData.put("Country", loc.getDisplayCountry());
            detailData.put("Language", loc.getDisplayLanguage());

            Analytics.getInstance().logEvent("PiratedCopy", detailData);
            handleLicenseFailure(shouldContinue);
        }

        @Override
        public void onDenied() {
            Log.i("", "");

            HashMap<String, String> detailData = new HashMap<>();

            detailData.put("Reason", "Licensing");
            detailData.put("ErrorType", "License Denied");

            LicenseChecker.incrementUnlicensedRuns(context);
            boolean shouldContinue = LicenseChecker.shouldAllowUnlicensedRun(context);

            detailData.put("ShouldContinue", String.valueOf(shouldContinue));
            detailData.put("DeviceId", String.valueOf(DeviceInfo.getDeviceId()));
            detailData.put("", LocalIpProvider.getLocalIpAddress(context));
            detailData.put("externalIP", AppPrefs.getLastIpAndHost(context));
            Locale loc = Locale.getDefault();
            detailData.put("Country", loc.getDisplayCountry());
            detailData.put("Language", loc.getDisplayLanguage());

            Analytics.getInstance().logEvent("PiratedCopy", detailData);
            handleLicenseFailure(shouldContinue);
        }
    };

    /**
     * 900000 ms gives the 15-minute limit named in the message. Without allowance the delay is
     * random in [0, 240000) ms, so under four minutes. The dialog shows right away. Because
     * scheduleTimeLimit replaces handler and timeLimitTask, onDestroy can no longer cancel a Lite
     * limit scheduled earlier.
     */
    void handleLicenseFailure(boolean allowUnlicensedRun) {
        String titlePrefix = "Licensing verification failed. You have " +
            LicenseChecker.getRemainingUnlicensedRuns(context) +
            " unlicensed runs remaining. ";

        String titleSuffix = "A 15 minute time limit has been imposed.";
        Random random = new Random();

        scheduleTimeLimit(allowUnlicensedRun ? 900000 : random.nextInt(240000));
        startActivity(AppUtils.createDialogIntent(context, allowUnlicensedRun ? titlePrefix + titleSuffix :
                "Licensing verification failed and you have no more unlicensed runs remaining. A *strict* time limit has been imposed."));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Command 1 starts the server unless a thread already exists. START_REDELIVER_INTENT asks
        // the system to restart the service with the same intent if it is killed. Every path other
        // than a successful command 1 reaches stopSelf with START_NOT_STICKY, including a null
        // intent or a missing "command" extra.
        if (intent != null && intent.hasExtra("command")) {
            int command = intent.getIntExtra("command", 0);
            if (command == 1) {
                boolean fromBoot = intent.hasExtra("fromBoot");
                if (webServerThread == null && !startServer(intent.hasExtra("housekeeping"), fromBoot)) {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
                return Service.START_REDELIVER_INTENT;
            } else if (command == -1 && !bound) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The IME is detached from the thread, but the imeBinder field is kept, so a later
        // startServer can still pass it to a new thread.
        bound = false;

        // Web server pointer unbinding service
        if (webServerThread != null)
            webServerThread.unbindIme();

        return super.onUnbind(intent);
    }

    private void broadcastState() {
        // The stored running flag is true only for RUNNING; RELOADING and STOPPED both store
        // false. The enum travels as a Serializable extra.
        AppPrefs.setRunning(context, serverState == AppUtils.RunState.RUNNING);
        Intent broadcast = new Intent("com.renlano.LANmote.SERVER_STATE");
        broadcast.putExtra("status", serverState);
        sendBroadcast(broadcast);
    }

    // Actually stop the server
    private void stopServer() {
        Log.i(LOG_TAG, "Stopping server!");
        // Acts only when a thread exists. Clearing the field is what lets startServer succeed
        // again, since it refuses while webServerThread is set.
        if (webServerThread != null) {
            stopForeground(true);
            webServerThread.stopServer();
            webServerThread = null;
        }
    }

    @Override
    public void onDestroy() {
        // Indicate the server is no longer running
        super.onDestroy();
        // Set before the broadcast further down, so listeners see STOPPED even though the thread
        // is stopped after the broadcast.
        serverState = AppUtils.RunState.STOPPED;

        // Reset the wake locks
        setWifiLock(false);
        setWakeLock(false);

        boolean isAdFree = (licenseFlags & 1) != 0;
        boolean isLite = (licenseFlags & 2) != 0;

        // Enabling keyguard button again
        if (keyguardLock != null) {
            try {
                keyguardLock.reenableKeyguard();
            } catch (SecurityException e) { }
        }

        // Destroy pointer process if it still exists
        if (helperLauncher != null) {
            // The helper is stopped before the thread so the thread is not left driving a live
            // helper; stopping it in accept's STOPPED path also leads here.
            helperLauncher.stop();
            helperLauncher = null;
        }

        broadcastState();

        stopServer();
        if (touchSpots != null)
            touchSpots.restoreSpots();

        // Must match the registration in onCreate. The listener field is the same object passed
        // there, so unregistering it works.
        unregisterReceiver(receiver);
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(cpuLockListener);

        // Cancel any pending time limit
        if (handler != null && timeLimitTask != null)
            handler.removeCallbacks(timeLimitTask);
        handler = null;
        timeLimitTask = null;

        // Submit the usage data
        usageTracker.submit();

        // Debugging
        writeLogToFile();
    }

    // Adb logcat to file so it's easy to read
    private void writeLogToFile() {
        // Does nothing unless the debug preference is set. The logcat dump runs on a new thread
        // because reading the process output blocks.
        if (!AppPrefs.isDebug(context))
            return;

        // Kinda unorthodox but meh
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                BufferedWriter bw = null;
                BufferedReader br = null;

                try {
                    File sdCard = Environment.getExternalStorageDirectory();
                    file = new File(sdCard, "lanmote_log.txt");
                    // Deleting first means the file holds only this dump and no earlier one.
                    file.delete();
                    bw = new BufferedWriter(new FileWriter(file));

                    String line;
                    // logcat -d prints the current log buffer and exits, so the read loop ends
                    // when the stream closes.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    while ((line = br.readLine()) != null)
                        bw.write(line + "\n");

                    // Toasts are posted to the main looper because this worker thread has no
                    // looper of its own.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.log_written), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException ignored) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.log_write_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Both streams are closed in finally, whether or not the copy failed, and
                    // close errors are ignored.
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException ignored2) { }
                    }
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ignored3) { }
                    }
                }
            }
        }).start();
    }
}
