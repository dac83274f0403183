package com.renlano.LANmote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlano.LANmote.WebServer.ServerService;

/**
 * Starts the server at boot when the main screen's "start at boot" box is checked. Without the
 * "housekeeping" extra, the service installs the key files itself.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !AppPrefs.isBootStart(context))
            return;

        Intent serviceIntent = new Intent(context, ServerService.class);
        serviceIntent.putExtra("command", 1);
        serviceIntent.putExtra("fromBoot", true);
        context.startService(serviceIntent);
    }
}
