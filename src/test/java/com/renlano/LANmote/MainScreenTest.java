/*
 * Robolectric tests that drive the main activity, the message dialog, the boot receiver and the
 * three home-screen widgets as a user would. Each test checks what comes out: started services,
 * broadcasts, started activities, stored preferences and pushed RemoteViews. setUp swaps in a
 * connectivity mock for the application, and launch does the same for each activity's own base
 * context before setup runs. serviceRunning fakes a running ServerService in the ActivityManager
 * shadow, and wlan mocks the static NetworkInterface lookup so that the code under test sees one
 * Wi-Fi address while the returned mock stays open.
 */
package com.renlano.LANmote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.WebServer.ServerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import android.widget.ImageView;
import java.net.InetAddress;
import java.net.NetworkInterface;
import org.mockito.Mockito;
import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;
import com.renlano.LANmote.QRWidget.WidgetProvider;
import com.renlano.LANmote.QRWidget.WidgetProviderQRonly;
import com.renlano.LANmote.QRWidget.WidgetProviderURLonly;
import android.content.Context;
import android.net.ConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** The main screen, its menu, dialogs, boot start and widgets, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This covers only the application's base context; each activity has its own, which launch
        // handles.
        withoutTethering(app.getBaseContext());
    }

    /** The tethering lookup blocks under Robolectric: these contexts get a connectivity manager without it. */
    private static void withoutTethering(Context context) {
        // An empty NetworkInfo array reports no networks; other ConnectivityManager calls get
        // Mockito defaults such as null, false or 0.
        ConnectivityManager noNetwork = Mockito.mock(ConnectivityManager.class);
        Mockito.when(noNetwork.getAllNetworkInfo()).thenReturn(new android.net.NetworkInfo[0]);
        ((ShadowContextImpl) Shadow.extract(context)).setSystemService(Context.CONNECTIVITY_SERVICE, noNetwork);
    }

    private void serviceRunning() {
        // Only the component is set. Each call replaces the shadow's whole list of running
        // services.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ServerService.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setServices(Collections.singletonList(info));
    }

    private MyActivity launch() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class);
        // Must happen on get() before setup(), because setup runs the activity's creation
        // lifecycle, which needs the mock already in place.
        withoutTethering(controller.get().getBaseContext());
        return controller.setup().get();
    }

    /** A WiFi interface with the given address, while the returned mock is open. */
    private static MockedStatic<NetworkInterface> wlan(String address) throws Exception {
        NetworkInterface wlan = Mockito.mock(NetworkInterface.class);
        Mockito.when(wlan.isUp()).thenReturn(true);
        Mockito.when(wlan.getDisplayName()).thenReturn("wlan0");
        InetAddress inet = InetAddress.getByName(address);
        // thenAnswer builds a fresh enumeration on every call; one shared enumeration would be
        // empty after its first caller walked it.
        Mockito.when(wlan.getInetAddresses()).thenAnswer(i -> Collections.enumeration(Collections.singletonList(inet)));
        MockedStatic<NetworkInterface> net = Mockito.mockStatic(NetworkInterface.class);
        // Mockito static mocks act only on the opening thread and until close, so callers hold
        // them in try-with-resources.
        net.when(NetworkInterface::getNetworkInterfaces).thenAnswer(i -> Collections.enumeration(Collections.singletonList(wlan)));
        return net;
    }

    @Test
    public void startReachesTheServiceThroughLoadingTask() throws Exception {
        MyActivity activity = launch();
        Button start = activity.findViewById(R.id.butStart);
        start.performClick();
        assertEquals("Starting...", start.getText().toString());
        Intent service = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
        // the background task's completion can run and queue the service start.
        for (int i = 0; i < 200 && service == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(ServerService.class.getName(), service.getComponent().getClassName());
        // Command 1 is the same start value that BootReceiver sends.
        assertEquals(1, service.getIntExtra("command", 0));
    }

    @Test
    public void stopAsksTheServiceToStop() {
        // Set before launch so the activity sees the service as running when it is created.
        serviceRunning();
        MyActivity activity = launch();
        Button stop = activity.findViewById(R.id.butStop);
        stop.performClick();
        assertEquals("Shutting down server...", stop.getText().toString());
        // Only the last broadcast is checked, since launching may already have sent others.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.renlano.LANmote.STOP_SERVER", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void checkboxesStoreTheirSettingsAndAltPointerReloads() {
        MyActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.checkBootStart)).performClick();
        ((CheckBox) activity.findViewById(R.id.checkCpuLock)).performClick();
        // After one click each, boot start reads true and CPU lock reads false.
        assertTrue(AppPrefs.isBootStart(app));
        assertFalse(AppPrefs.isCpuLock(app));
        // Marked as running only now, so the two clicks above ran with no service in the running
        // list.
        serviceRunning();
        ((CheckBox) activity.findViewById(R.id.checkUseAltPointer)).performClick();
        Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.renlano.LANmote.RELOAD_POINTER", reload.getAction());
        assertTrue(reload.getBooleanExtra("useAlt", false));
        // Besides the reload broadcast, the alt-pointer click leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuEntries() {
        MyActivity activity = launch();
        // Each entry is checked right after its click, because getNextStartedActivity removes the
        // intent it returns.
        shadowOf(activity).clickMenuItem(R.id.menu_instructions);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_buydeluxe);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));
        // Read first, so the assertion holds whichever way debug was set before the click.
        boolean debug = AppPrefs.isDebug(app);
        shadowOf(activity).clickMenuItem(R.id.menu_debug);
        assertEquals(!debug, AppPrefs.isDebug(app));
        shadowOf(activity).clickMenuItem(R.id.menu_libraries);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void messageDialogShowsTheMessageAndCloses() {
        Intent intent = new Intent(app, DialogActivity.class).putExtra("message", "Time is up");
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // The dialog is built and shown in onCreate, so it is the latest one once setup returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Time is up", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismiss listener runs from a message on the main looper, so the looper is idled
        // before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSet() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The preference is still unset here, so no service may start.
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        AppPrefs.setBootStart(app, true);
        new BootReceiver().onReceive(app, boot);
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getBooleanExtra("fromBoot", false));
        // The boot path leaves the housekeeping extra out entirely rather than setting it to
        // false.
        assertFalse(service.hasExtra("housekeeping"));
    }

    /** AppWidgetManager.getInstance hands the widgets this mock, which keeps the views they push. */
    private AppWidgetManager widgetManager() {
        // Registered on the application's base context, so code asking that context for the widget
        // service gets this mock, and its updateAppWidget calls can be captured.
        AppWidgetManager widgets = Mockito.mock(AppWidgetManager.class);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.APPWIDGET_SERVICE, widgets);
        return widgets;
    }

    @Test
    public void urlWidgetShowsServerState() {
        AppWidgetManager widgets = widgetManager();
        AppPrefs.setWidgetUrl(true, app);
        // The same intent object is reused: the second putExtra overwrites status, so the second
        // onReceive sees STOPPED.
        Intent state = new Intent("com.renlano.LANmote.SERVER_STATE").putExtra("status", AppUtils.RunState.RUNNING);
        new WidgetProviderURLonly().onReceive(app, state);
        state.putExtra("status", AppUtils.RunState.STOPPED);
        new WidgetProviderURLonly().onReceive(app, state);
        serviceRunning();
        new WidgetProviderURLonly().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        ArgumentCaptor<RemoteViews> views = ArgumentCaptor.forClass(RemoteViews.class);
        // All three pushes use the ComponentName overload, captured in order: running, stopped,
        // then the update broadcast.
        Mockito.verify(widgets, Mockito.times(3)).updateAppWidget(Mockito.any(ComponentName.class), views.capture());
        View running = views.getAllValues().get(0).apply(app, null);
        // No wlan mock is open in this test, so even the running state shows the no-WiFi prompt.
        assertEquals("Please connect to WiFi network", ((TextView) running.findViewById(R.id.widgetText)).getText().toString());
        View stopped = views.getAllValues().get(1).apply(app, null);
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.widgetNoServer).getVisibility());
        assertEquals(View.INVISIBLE, stopped.findViewById(R.id.widgetText).getVisibility());
        // getValue returns the last capture, the one from the update broadcast.
        View updated = views.getValue().apply(app, null);
        assertEquals("Please connect to WiFi network", ((TextView) updated.findViewById(R.id.widgetText)).getText().toString());
    }

    @Test
    public void qrWidgetsEncodeTheStoredPortAndOpenTheAppOnEveryTap() throws Exception {
        serviceRunning();
        AppPrefs.setTcpPort(app, 18123);
        AppWidgetManager widgets = widgetManager();
        try (MockedStatic<NetworkInterface> net = wlan("192.168.1.20");
             MockedStatic<QrCodeBitmap> qr = Mockito.mockStatic(QrCodeBitmap.class, Mockito.CALLS_REAL_METHODS)) {
            new WidgetProvider().onUpdate(app, widgets, new int[] {1});
            new WidgetProviderQRonly().onUpdate(app, widgets, new int[] {2});
            qr.verify(() -> QrCodeBitmap.createQrBitmap(Mockito.eq("http://192.168.1.20:18123"),
                    Mockito.any(), Mockito.anyInt(), Mockito.anyBoolean()), Mockito.times(2));
        }
        ArgumentCaptor<RemoteViews> views = ArgumentCaptor.forClass(RemoteViews.class);
        // Verified after the static mocks are closed; the RemoteViews were captured while they
        // were open.
        Mockito.verify(widgets, Mockito.times(2)).updateAppWidget(Mockito.any(ComponentName.class), views.capture());
        View widget = views.getValue().apply(app, null);
        // Two taps on the same pushed view must each start the main activity, so its click intent
        // has to fire more than once.
        widget.findViewById(R.id.widgetImage).performClick();
        widget.findViewById(R.id.widgetImage).performClick();
        // Each getNextStartedActivity call takes one queued intent, so two taps need two matching
        // starts.
        for (int tap = 0; tap < 2; tap++)
            assertEquals(MyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runningScreenShowsTheAddressAndItsQrCode() throws Exception {
        serviceRunning();
        try (MockedStatic<NetworkInterface> net = wlan("192.168.1.20")) {
            MyActivity activity = launch();
            // The expected port comes from preferences, so the check does not depend on a fixed
            // default.
            assertEquals("http://192.168.1.20:" + AppPrefs.getTcpPort(app),
                    ((TextView) activity.findViewById(R.id.textIp)).getText().toString());
            // A non-null drawable shows that a QR image was set for the running address.
            assertNotNull(((ImageView) activity.findViewById(R.id.imgQR)).getDrawable());
        }
    }
}
