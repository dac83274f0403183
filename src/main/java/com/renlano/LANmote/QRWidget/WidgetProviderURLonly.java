/*
 * Shows the server URL as text only, refreshed from widget updates and from network and
 * server-state broadcasts. Each refresh inflates widgeturlonly, attaches the shared click intent
 * through setClickIntents, lets updateUrlText set text and visibility, and pushes the views to
 * every instance by ComponentName. The running state comes from a different source on each path:
 * MyActivity.isServiceRunning in onUpdate, AppPrefs.isRunning for network broadcasts, and the
 * intent's status extra for server-state broadcasts.
 */
package com.renlano.LANmote.QRWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.WriterException;
import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.AppUtils;
import com.renlano.LANmote.LocalIpProvider;
import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.MyActivity;

public class WidgetProviderURLonly extends AppWidgetProvider {

    /**
     * Every view gets this same PendingIntent, so any tap opens MyActivity;
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and drops the activities above
     * it.
     */
    private static PendingIntent buildClickIntent(Context context) {
        Intent toMyActivity  = new Intent(context, MyActivity.class);
        toMyActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, toMyActivity, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void setClickIntents(RemoteViews rv, Context context ) {
        PendingIntent pending = buildClickIntent(context);
        rv.setOnClickPendingIntent(R.id.widgetBack, pending);
        rv.setOnClickPendingIntent(R.id.widgetNoServer, pending);
        rv.setOnClickPendingIntent(R.id.widgetText, pending);
        rv.setOnClickPendingIntent(R.id.urlWidgetIcon, pending);
    }

    private static void updateUrlText (RemoteViews rv, Context context, boolean running) throws WriterException {
        setUrlVisibility(rv, running);

        if (running) {
            String ipAddress = LocalIpProvider.getLocalIpAddress(context);
            String msg;
            if (ipAddress != null) {
                AppPrefs.setLastIp(context, ipAddress);
                int port = AppPrefs.getTcpPort(context);
                msg = "http://" + ipAddress + ":" + String.valueOf(port);
            } else {
                msg = "Please connect to WiFi network";
            }
            rv.setTextViewText(R.id.widgetText, msg);
        }
    }

    /**
     * Only the URL text and message views are toggled, with exactly one of them visible; the
     * icon's visibility is left to the layout.
     */
    static void setUrlVisibility(RemoteViews rv, boolean running) {
        rv.setViewVisibility(R.id.widgetText, running ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetNoServer, !running ? View.VISIBLE : View.INVISIBLE);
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

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgeturlonly);
        // Only click targets are set here, so text and visibility keep the layout defaults until
        // the next update or broadcast.
        setClickIntents(rv, context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProviderURLonly.class);
        appWidgetManager.updateAppWidget(name, rv);
        AppPrefs.setWidgetUrl(true, context);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Views are rebuilt only when index 2 of the stored widget flags is true. An update
        // broadcast was already handled in full by onUpdate, through super.onReceive above.
        if (AppPrefs.getWidgetFlags(context)[2] && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgeturlonly);
            setClickIntents(rv, context);

            String action = intent.getAction();
            // An action outside the two groups below leaves only the click targets set, so pushing
            // these views shows the layout's default text and visibility.
            if (
                    action.equals("android.net.wifi.STATE_CHANGE")
                            || action.equals("com.renlano.LANmote.IPupdate")
                            || action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE")
                            || action.equals("android.net.wifi.WIFI_STATE_CHANGED")
                            || action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // Network changes read the running state from AppPrefs. The server-state broadcast
                // carries it in its "status" extra instead.
                boolean running = AppPrefs.isRunning(context);
                try {
                    updateUrlText(rv, context, running);
                } catch (WriterException ex) {
                    ex.printStackTrace();
                }

            } else if (action.equals("com.renlano.LANmote.SERVER_STATE")) {
                // A missing "status" extra counts as stopped.
                boolean running = intent.getSerializableExtra("status") == AppUtils.RunState.RUNNING;
                try {
                    updateUrlText(rv, context, running);
                } catch (WriterException ex) {
                    ex.printStackTrace();
                }
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName name = new ComponentName(context, WidgetProviderURLonly.class);
            // Replaces the views of all instances of this provider at once.
            appWidgetManager.updateAppWidget(name, rv);
        }


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Unlike onReceive, this path is not gated by the widget flags, and it reads the running
        // state from MyActivity.isServiceRunning.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgeturlonly);
        setClickIntents(rv, context);

        try {
            updateUrlText(rv, context, MyActivity.isServiceRunning(context));
        } catch (WriterException ex) {
            ex.printStackTrace();
        }

        // Apply the changes
        AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, WidgetProviderURLonly.class);
        appWidgetManager1.updateAppWidget(name, rv);


    }
}
