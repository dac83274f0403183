/*
 * Main screen that starts and stops the server service, shows the server's LAN URL as text and as
 * a QR code, and edits the boot-start, alternate-pointer and CPU-lock preferences. It does not
 * call the service's methods. Instead it sends it broadcasts (stop, reload pointer, state request)
 * and start intents, and hears back through StatusReceiver, which drives updateUi. onCreate binds
 * views and, when the service is not running, runs the startup checks; onResume restores checkbox
 * values before attaching listeners and registers the receiver, and onPause undoes both. Starting
 * or stopping first requires storage permission, requested through EasyPermissions.
 */
package com.renlano.LANmote;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.WebServer.ServerService;
import com.renlano.LANmote.device.DeviceInfo;
import com.renlano.LANmote.installer.LoadingTask;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MyActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final int RC_STORAGE_PERM = 123;

    private final String TAG = "LANmote-MainActivity";

    /**
     * Set to this activity in onCreate; used wherever a Context is needed, including the dialog
     * builders.
     */
    Context context;

    Button startButton;
    Button stopButton;
    TableLayout restartTable;
    CheckBox bootStartCheck;
    CheckBox altPointerCheck;
    CheckBox cpuLockCheck;
    ImageView qrImage;
    CustomTextView ipText;
    /**
     * Created afresh on each resume and unregistered on pause.
     */
    StatusReceiver statusReceiver;
    IntentFilter receiverFilter;
    /**
     * Kept so showReloadingDialog does not open a second dialog and so a state update or pause can
     * dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Shared by both buttons. Without storage permission a click only starts the permission
     * request, so the user has to click again once it is granted.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkStoragePermission())
                return;

            if (startButton.equals(v)) {
                startServer();
            } else if (stopButton.equals(v)) {
                stopServer();
            }
        }
    };

    /**
     * Attached only in onResume, after setChecked, so restoring stored values there does not write
     * them back or broadcast a reload.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (bootStartCheck.equals(buttonView)) {
                AppPrefs.setBootStart(context, checked);
            } else if (altPointerCheck.equals(buttonView)) {
                AppPrefs.setAltPointer(context, checked);

                // A running service is told about the new pointer by broadcast; the reloading
                // dialog stays up until a RUNNING or STOPPED state arrives or the activity pauses.
                if (isServiceRunning(context)) {
                    showReloadingDialog();
                    Intent reloadIntent = new Intent("com.renlano.LANmote.RELOAD_POINTER");
                    reloadIntent.putExtra("useAlt", checked);
                    context.sendBroadcast(reloadIntent);
                }
            } else if (cpuLockCheck.equals(buttonView)) {
                AppPrefs.setCpuLock(context, checked);
            }
        }
    };

    /**
     * Matches each running service against ServerService's class name; Integer.MAX_VALUE asks for
     * the whole list.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServerService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Running shows the stop controls, QR code and address; stopped shows only the start button.
     * Both branches re-enable the checkboxes that stopServer disabled.
     */
    private void updateUi(boolean running) {
        if (running) {
            restartTable.setVisibility(View.VISIBLE);
            stopButton.setEnabled(true);
            stopButton.setText("Stop Server");
            startButton.setVisibility(View.GONE);
            qrImage.setVisibility(View.VISIBLE);
            altPointerCheck.setEnabled(true);
            bootStartCheck.setEnabled(true);
            cpuLockCheck.setEnabled(true);
            ipText.setVisibility(View.VISIBLE);
            // The address is recomputed each time the running layout is shown.
            showServerAddress();
        } else {
            restartTable.setVisibility(View.GONE);
            qrImage.setVisibility(View.INVISIBLE);
            altPointerCheck.setEnabled(true);
            bootStartCheck.setEnabled(true);
            cpuLockCheck.setEnabled(true);
            ipText.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setText("Start Server");
            startButton.setEnabled(true);
        }

    }

    /**
     * Shows the listed third-party notices plus the app's own license in one dialog.
     */
    private void showLicenses() {
        Notices notices = new Notices();
        notices.addNotice(new Notice("EasyPermissions", "https://github.com/googlesamples/easypermissions", "Copyright 2017 Google", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("ZXing Android Embedded", "https://github.com/journeyapps/zxing-android-embedded", "Copyright (C) 2012-2017 ZXing authors, Journey Mobile", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("RootTools", "https://github.com/sample-author-a/RootTools", "  Copyright (c) 2012 Pat Sample, Jordan Example, Robin Placeholder, Casey Demo", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("RootShell", "https://github.com/sample-author-a/RootShell", "Copyright (c) 2014 Pat Sample, Jordan Example", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("fdutil", "https://github.com/sample-author-b/fdutil", "Copyright \u00a9 2015 Morgan Testperson", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Support Libraries", "", "", new ApacheSoftwareLicense20()));

        new LicensesDialog.Builder(this)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .build()
                .show();
    }

    /**
     * Second startup step, reached from checkRootAccess. Depending on com.a.b.a_2.b() and on
     * whether DeviceInfo finds a uinput device, it shows one of two dialogs whose button closes
     * the activity; when neither case applies it returns without showing anything.
     */
    private void showUinputAlert() {
        AlertDialog.Builder builder;
        if (!com.a.b.a_2.b()) {
            builder = new AlertDialog.Builder(context);
            builder.setMessage("It seems that you denied root permissions. You will have to grant them manually using your root management application.");
            builder.setTitle("Alert!");
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MyActivity.this.finish();
                }
            });
        } else if (DeviceInfo.getUinputDevice() == null) {
            builder = new AlertDialog.Builder(context);
            builder.setMessage("Sorry, it appears that your device's kernel does NOT support uinput, which is required for this app to work. We apologize for the inconvenience.");
            builder.setTitle("Alert!");
            builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MyActivity.this.finish();
                }
            });
        } else {
            return;
        }
        // Each dialog that reaches this point can only be left through its closing button.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * First startup step. When com.a.b.a_2.c() is false, a dialog lets the user only quit.
     * Otherwise, on the first run an explanatory dialog comes first, and its button marks the
     * first run done and then calls showUinputAlert; later runs go to showUinputAlert directly.
     */
    private void checkRootAccess() {
        AlertDialog.Builder builder;
        if (!com.a.b.a_2.c()) {
            builder = new AlertDialog.Builder(context);
            builder.setMessage("Sorry, your device does not have root access and therefore cannot run this app.");
            builder.setCancelable(false);
            builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MyActivity.this.finish();
                }
            });
        } else if (!AppPrefs.isFirstRun(context)) {
            showUinputAlert();
            return;
        } else {
            builder = new AlertDialog.Builder(context);
            builder.setMessage("LANmote needs root access to run. If you're asked to, please grant it root permissions in the next window.");
            builder.setTitle("Alert!");
            builder.setPositiveButton("Ok, lets do it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppPrefs.markNotFirstRun(context);
                    showUinputAlert();
                }
            });
            builder.setCancelable(false);
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any change from the stored address is broadcast and saved before drawing. String.valueOf
     * stores a null address as the text null.
     */
    private void showServerAddress() {
        String ip = LocalIpProvider.getLocalIpAddress(context);
        if (!AppPrefs.getLastIp(context).equals(ip)) {
            // Notify about the changed address and remember it
            context.sendBroadcast(new Intent("com.renlano.LANmote.IPupdate"));
            AppPrefs.setLastIp(context, String.valueOf(ip));
        }

        if (ip != null) {
            try {
                int port = AppPrefs.getTcpPort(context);

                // Sizes the QR bitmap to the view's smaller side, e.g. a 600x480 view gives 480;
                // before layout both sides are 0, so 400 is used instead.
                qrImage = (ImageView) findViewById(R.id.imgQR);
                qrImage.refreshDrawableState();
                qrImage.buildDrawingCache();
                int h = qrImage.getHeight();
                int w = qrImage.getWidth();
                int minSize = Math.min(h, w);
                if (minSize == 0)
                    minSize = 400;

                ipText.setText("http://" + ip + ":" + String.valueOf(port));
                Bitmap bitmap = QrCodeBitmap.createQrBitmap("http://" + ip + ":" + String.valueOf(port),
                        BarcodeFormat.QR_CODE, minSize, false);
                qrImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else {
            // No address was found on any interface, so the user is asked to connect instead.
            ipText.setText(getString(R.string.connect_to_wifi));
        }

    }

    /**
     * Returns true only when write access is already granted. Otherwise it starts the request and
     * returns false, and the answer comes back through onRequestPermissionsResult to the callbacks
     * below.
     */
    @AfterPermissionGranted(RC_STORAGE_PERM)
    private boolean checkStoragePermission() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, this.getString(R.string.rationale_storage),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        }

        return true;
    }

    /**
     * Walks every installed package; a match with the Deluxe package name shows a non-cancelable
     * dialog whose only button closes this activity.
     */
    private void warnIfDeluxeInstalled() {
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo pi : packages) {
            String name = pi.packageName;
            // Check for Deluxe version
            if (name.equals("com.renlano.LANmote.Deluxe")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage("It looks like you have the Deluxe version of LANmote installed. " +
                        "Please uninstall the Lite version and use that one instead.");
                builder.setTitle("Alert!");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MyActivity.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Reuses a dialog that is already showing, so repeated RELOADING states or toggles do not
     * stack dialogs; the dialog is indeterminate and has no title.
     */
    void showReloadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "Reloading...", true);
    }

    void dismissReloadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only asks the service to stop by broadcast. The controls stay disabled until a state update
     * calls updateUi, which re-enables them.
     */
    void stopServer() {
        Intent intent = new Intent();
        intent.setAction("com.renlano.LANmote.STOP_SERVER");
        this.sendBroadcast(intent);
        stopButton.setEnabled(false);
        stopButton.setText("Shutting down server...");
        altPointerCheck.setEnabled(false);
        bootStartCheck.setEnabled(false);
        cpuLockCheck.setEnabled(false);
    }

    /**
     * A running service gets the intent directly, and so does a stopped one while EVALUATION_FLAG
     * is set. Otherwise LoadingTask handles the start.
     */
    void startServer() {
        // The start button stays disabled until updateUi either restores it or swaps in the
        // running layout.
        startButton.setText("Starting...");
        startButton.setEnabled(false);

        Intent intent = createServiceIntent();
        // Both extras travel on either start path below.
        intent.putExtra("housekeeping", true);
        intent.putExtra("command", 1);
        if (isServiceRunning(context) || (AppUtils.getPackageFlags(context) & AppUtils.EVALUATION_FLAG) != 0) {
            this.getApplicationContext().startService(intent);
        } else {
            LoadingTask loadingTask = new LoadingTask(context, intent);
            // LoadingTask receives the prepared intent and is executed with an empty argument
            // array.
            loadingTask.execute((Object[]) new String[0]);
        }
    }

    /**
     * Explicit intent aimed at ServerService in this package.
     */
    Intent createServiceIntent() {
        return new Intent(context, ServerService.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything below that uses context, including fetchPublicIpIfEnabled
        // and the startup dialogs.
        context = this;
        setContentView(R.layout.main);

        startButton = (Button) findViewById(R.id.butStart);
        stopButton = (Button) findViewById(R.id.butStop);
        qrImage = (ImageView) findViewById(R.id.imgQR);
        cpuLockCheck = (CheckBox) findViewById(R.id.checkCpuLock);
        altPointerCheck = (CheckBox) findViewById(R.id.checkUseAltPointer);
        bootStartCheck = (CheckBox) findViewById(R.id.checkBootStart);
        restartTable = (TableLayout) findViewById(R.id.tableStopRestart);

        startButton.setOnClickListener(buttonListener);
        stopButton.setOnClickListener(buttonListener);

        ipText = (CustomTextView) findViewById(R.id.textIp);
        ipText.setMaxLines(1);
        // Runs on every creation; whether a network request is made depends on
        // AppPrefs.isCheckDue.
        LocalIpProvider.fetchPublicIpIfEnabled(context);

        // The filter is built once here, while the receiver using it is registered in each
        // onResume.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.renlano.LANmote.SERVER_UPDATE_UI");
        receiverFilter.addAction("com.renlano.LANmote.SERVER_STATE");

        // With the service already running, the startup checks are skipped. LITE_FLAG triggers the
        // Deluxe check, and the root check runs without EVALUATION_FLAG.
        if (isServiceRunning(context)) {
            updateUi(true);
        } else {

            if ((AppUtils.getPackageFlags(this) & AppUtils.LITE_FLAG) != 0) {
                warnIfDeluxeInstalled();
            }

            if ((AppUtils.getPackageFlags(this) & AppUtils.EVALUATION_FLAG) == 0) {
                checkRootAccess();
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menumain, menu);

        // The buy entry is visible only with LITE_FLAG. The debug entry mirrors the stored
        // preference.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_buydeluxe) {
                item.setVisible((AppUtils.getPackageFlags(context) & AppUtils.LITE_FLAG) != 0);
            } else if (item.getItemId() == R.id.menu_debug) {
                item.setChecked(AppPrefs.isDebug(context));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the superclass result for every item, whether or not it was handled above.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_instructions) {

            Intent helpIntent = new Intent(context, HelpActivity.class);

            startActivity(helpIntent);

        } else if (item.getItemId() == R.id.menu_buydeluxe) {
            // Buy the Deluxe version
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.renlano.LANmote.Deluxe"));
            startActivity(goToMarket);
        } else if (item.getItemId() == R.id.menu_debug) {
            // Checkable menu items do not toggle themselves, so the checkmark is flipped here and
            // the new value is saved.
            boolean toggle = !item.isChecked();
            item.setChecked(toggle);
            AppPrefs.setDebug(toggle, context);

        } else if (item.getItemId() == R.id.menu_libraries) {
            showLicenses();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the checkbox listeners so a later programmatic setChecked is not saved or
     * broadcast. unregisterReceiver throws if the receiver is not registered, hence the catch.
     */
    @Override
    protected void onPause() {
        super.onPause();

        bootStartCheck.setOnCheckedChangeListener(null);
        cpuLockCheck.setOnCheckedChangeListener(null);
        altPointerCheck.setOnCheckedChangeListener(null);

        try {
            this.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dismissReloadingDialog();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Each checkbox gets its stored value before its listener is attached, so loading values does
     * not fire checkListener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        altPointerCheck.setChecked(AppPrefs.isAltPointer(context));
        altPointerCheck.setOnCheckedChangeListener(checkListener);

        bootStartCheck.setChecked(AppPrefs.isBootStart(context));
        bootStartCheck.setOnCheckedChangeListener(checkListener);

        cpuLockCheck.setChecked(AppPrefs.isCpuLock(context));
        cpuLockCheck.setOnCheckedChangeListener(checkListener);

        // Register broadcast receiver
        try {
            statusReceiver = new StatusReceiver();
            this.registerReceiver(statusReceiver, receiverFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A running service is asked for its state and replies through StatusReceiver; otherwise
        // the stopped layout is shown at once.
        if (isServiceRunning(context)) {
            Intent intent = new Intent("com.renlano.LANmote.SERVER_GET_STATE");
            this.context.sendBroadcast(intent);
        } else {
            updateUi(false);
        }
    }

    /**
     * Turns service broadcasts into UI changes. SERVER_UPDATE_UI always shows the stopped layout.
     * SERVER_STATE carries a RunState under status: RUNNING and STOPPED update the layout and
     * close the reloading dialog, RELOADING opens it, and any other value, including a missing
     * extra, changes nothing.
     */
    public class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renlano.LANmote.SERVER_UPDATE_UI")) {
                updateUi(false);
            } else if (intent.getAction().equals("com.renlano.LANmote.SERVER_STATE")) {
                AppUtils.RunState state = (AppUtils.RunState) intent.getSerializableExtra("status");
                Log.i(TAG, "Got update from service: State: " + state);
                if (state == AppUtils.RunState.RUNNING) {
                    updateUi(true);
                } else if (state == AppUtils.RunState.STOPPED) {
                    updateUi(false);
                } else if (state == AppUtils.RunState.RELOADING) {
                    showReloadingDialog();
                    return;
                } else {
                    return;
                }

                dismissReloadingDialog();
            }
        }

    }
}
