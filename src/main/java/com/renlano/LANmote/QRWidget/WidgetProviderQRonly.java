/*
 * Shows the same QR widget as the combined one, but without the URL text line. Each refresh
 * inflates widgetqronly, fills it in updateQrViews and pushes it to all instances of this provider
 * by ComponentName. updateQrViews chooses between the QR image, the start prompt and a no-WiFi
 * message from the service's running state and the local IP, and saves that IP in AppPrefs.
 * Refreshes from onReceive happen only when element 1 of the AppPrefs widget flag array is true,
 * while onEnabled and onUpdate refresh unconditionally.
 */
package com.renlano.LANmote.QRWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.LocalIpProvider;
import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.MyActivity;
import com.renlano.LANmote.QrCodeBitmap;

public class WidgetProviderQRonly extends AppWidgetProvider {

    /**
     * Shared by all tappable views, so any tap opens MyActivity.
     */
    private static PendingIntent buildClickIntent(Context context) {
        Intent toMyActivity  = new Intent(context, MyActivity.class);
        toMyActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, toMyActivity, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called only when the service runs but no IP was found; it overrides the visibility that
     * updateQrViews set for the running case.
     */
    static void showNoWifi (RemoteViews rv) {
        rv.setTextViewText(R.id.widgetNoServer, "Please connect to WiFi network");
        rv.setViewVisibility(R.id.urlWidgetIcon, View.VISIBLE);
        rv.setViewVisibility(R.id.widgetImage, View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetNoServer, View.VISIBLE);
    }

    /**
     * When the service is stopped, the icon and start prompt show and the image is hidden. When it
     * runs with an IP, the QR image shows and the icon is GONE, so it takes no space. When it runs
     * without an IP, showNoWifi's message and icon show.
     */
    static void updateQrViews(Context context, RemoteViews rv) {
        PendingIntent pending = buildClickIntent(context);
        rv.setOnClickPendingIntent(R.id.widgetImage, pending);
        rv.setOnClickPendingIntent(R.id.urlWidgetIcon, pending);
        rv.setOnClickPendingIntent(R.id.widgetBack, pending);
        rv.setOnClickPendingIntent(R.id.widgetNoServer, pending);

        boolean running = MyActivity.isServiceRunning(context);
        if (!running)
            rv.setTextViewText(R.id.widgetNoServer, "Click here to start LANmote");

        rv.setViewVisibility(R.id.widgetImage, running ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetNoServer, !running ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.urlWidgetIcon, running ? View.GONE : View.VISIBLE);

        if (running) {
            String ipAddress = LocalIpProvider.getLocalIpAddress(context);
            if (ipAddress != null) {
                try {
                    int port = AppPrefs.getTcpPort(context);
                    // The IP is stored before encoding, so it is saved even when QR creation
                    // throws; the image view then stays visible with its layout default.
                    AppPrefs.setLastIp(context, ipAddress);

                    Bitmap bitmap = QrCodeBitmap.createQrBitmap("http://" + ipAddress + ":" + port, BarcodeFormat.QR_CODE, 200, true);
                    rv.setImageViewBitmap(R.id.widgetImage, bitmap);

                } catch (WriterException ex) {
                    ex.printStackTrace();
                }
            } else {
                showNoWifi(rv);
            }
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetqronly);
        updateQrViews(context, rv);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProviderQRonly.class);
        appWidgetManager.updateAppWidget(name, rv);
        // onEnabled runs when the first instance of this provider is added, so the flag is set
        // after that first instance is drawn.
        AppPrefs.setWidgetQr(true, context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);


        // super.onReceive has already dispatched standard widget broadcasts to onUpdate or
        // onEnabled; this extra rebuild, which runs for every broadcast, happens only while flag
        // element 1 is true.
        if (AppPrefs.getWidgetFlags(context)[1]) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetqronly);
            updateQrViews(context, rv);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName name = new ComponentName(context, WidgetProviderQRonly.class);
            appWidgetManager.updateAppWidget(name, rv);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetqronly);
        // appWidgetIds and the passed manager are unused; all instances get the same views through
        // a newly obtained manager.
        updateQrViews(context, rv);

        // Apply the changes
        AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProviderQRonly.class);
        appWidgetManager1.updateAppWidget(name, rv);


    }
}
