/*
 * Keeps every placed instance of this widget showing either the server's address, as a URL line
 * plus a QR code, or a prompt to start the server or join WiFi. onEnabled, onUpdate and onReceive
 * each build a fresh RemoteViews from widgetlayout, fill it through updateWidgetViews and push it
 * to all instances of this provider at once. updateWidgetViews picks the state to show from
 * whether the service runs and whether a local IP is found, and stores that IP in AppPrefs as it
 * goes.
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

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * One PendingIntent is shared by every tappable view, so any tap opens MyActivity, as often as
     * it is tapped.
     */
    private static PendingIntent buildClickIntent(Context context) {
        Intent toMyActivity  = new Intent(context, MyActivity.class);
        toMyActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //if MyActivity is already in the back stack, this brings it forward and removes the activities above it

        //PendingIntent lets the launcher start our activity on our behalf, even when our application is in background (not active)
        return PendingIntent.getActivity(context, 0, toMyActivity, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only reached while the service runs, so it overrides the running-state visibility that
     * updateWidgetViews has just set: message and icon shown, URL text and QR image hidden.
     */
    static void showNoWifi (RemoteViews rv) {
        rv.setTextViewText(R.id.widgetNoServer, "Please connect to WiFi network");
        rv.setViewVisibility(R.id.urlWidgetIcon, View.VISIBLE);
        rv.setViewVisibility(R.id.widgetImage, View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetText, View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetNoServer, View.VISIBLE);

    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // A new RemoteViews starts from the layout defaults, so updateWidgetViews must set every
        // view's text, visibility and click target itself.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
        WidgetProvider.updateWidgetViews(context, rv);

        // Apply the changes
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProvider.class);
        appWidgetManager.updateAppWidget(name, rv);

        AppPrefs.setWidgetNormal(true, context);

    }

    /**
     * States produced: when the service is stopped, the icon and the start prompt show; when it
     * runs with an IP, the URL text and QR image show and the icon is GONE; when it runs without
     * an IP, showNoWifi takes over.
     */
    static void updateWidgetViews(Context context, RemoteViews rv) {
        PendingIntent pending = buildClickIntent(context);
        rv.setOnClickPendingIntent(R.id.widgetImage, pending);
        rv.setOnClickPendingIntent(R.id.urlWidgetIcon, pending);
        rv.setOnClickPendingIntent(R.id.widgetBack, pending);
        rv.setOnClickPendingIntent(R.id.widgetNoServer, pending);
        rv.setOnClickPendingIntent(R.id.widgetText, pending);

        boolean running = MyActivity.isServiceRunning(context);
        if (!running)
            rv.setTextViewText(R.id.widgetNoServer, "Click here to start LANmote");

        rv.setViewVisibility(R.id.widgetImage, running ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetText, running ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetNoServer, !running ? View.VISIBLE : View.INVISIBLE);
        // GONE frees the icon's layout space while the QR is shown, whereas INVISIBLE views keep
        // their space.
        rv.setViewVisibility(R.id.urlWidgetIcon, running ? View.GONE : View.VISIBLE);


        if (running) {
            String ipAddress = LocalIpProvider.getLocalIpAddress(context);
            if (ipAddress != null) {
                try {
                    int port = AppPrefs.getTcpPort(context);
                    // Saved before encoding, so the last IP is kept even if QR creation throws.
                    AppPrefs.setLastIp(context, ipAddress);
                    rv.setTextViewText(R.id.widgetText, "http://" + ipAddress + ":" + String.valueOf(port));


                    Bitmap bitmap = QrCodeBitmap.createQrBitmap("http://" + ipAddress + ":" + port, BarcodeFormat.QR_CODE, 200, true);


                    rv.setImageViewBitmap(R.id.widgetImage, bitmap);

                } catch (WriterException ex) {
                    // On failure the URL text is already set, and the image view stays visible
                    // without a new bitmap.
                    ex.printStackTrace();
                }
            } else {
                showNoWifi(rv);

            }
        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onEnabled, onUpdate and the
        // other callbacks; the rebuild below then runs for every broadcast received, those
        // included.
        super.onReceive(context, intent);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
        WidgetProvider.updateWidgetViews(context, rv);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProvider.class);
        // Updating by ComponentName replaces the views of every instance of this provider, not of
        // a single widget id.
        appWidgetManager.updateAppWidget(name, rv);


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
        // The given ids and manager go unused; all instances are refreshed by ComponentName
        // through a newly obtained manager.
        WidgetProvider.updateWidgetViews(context, rv);

        // Apply the changes
        AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProvider.class);
        appWidgetManager1.updateAppWidget(name, rv);


    }
}
