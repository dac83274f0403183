/*
 * Starts a WebServerThread on a loopback port for each test and sends it raw HTTP requests. The
 * input helper is a shell script given a temporary record file, which the tests read back as the
 * commands the helper received. Tests check the reply, the record, stored settings, or the intents
 * and broadcasts Robolectric captured. tearDown stops the server, then the helper, and deletes the
 * record.
 */
package com.renlano.LANmote.WebServer;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputConnection;

import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.IMEService.KeyInjector;
import com.renlano.LANmote.IMEService.KeyboardService;
import com.renlano.LANmote.callbacks.IntListener;
import com.renlano.LANmote.helper.HelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The web server jobs, over real HTTP on loopback, with the input helper stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    /**
     * This is static, so each server in the run binds a port that no earlier server used.
     */
    private static int nextPort = 18700;
    private Application app;
    private File record;
    private int port;
    private final List<Integer> helperStates = new ArrayList<>();
    private HelperManager helper;
    private WebServerThread server;
    /**
     * Holds the text that test keyboards receive through commitText, kept across restarts within
     * one test.
     */
    private final StringBuilder committed = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        record = File.createTempFile("helper", ".txt");
        // The property gives the helper command: sh running the script, with the record file as
        // its argument.
        System.setProperty("lanmote.helper",
                "sh " + new File("stubs/input-helper.sh").getAbsolutePath() + " " + record);
        // false here. The helper test creates one with true, which the record then names
        // LANmoteMTalt.
        helper = HelperManager.create(app, new IntListener() {
            @Override
            public void accept(int state) {
                helperStates.add(state);
            }
        }, false);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stopServer();
        helper.stop();
        record.delete();
    }

    private void start(KeyInjector keyboard) throws Exception {
        port = nextPort++;
        UsageTracker usage = new UsageTracker(app);
        server = keyboard == null ? new WebServerThread(app, port, helper, usage)
                : new WebServerThread(app, keyboard, port, helper, usage);
        server.start();
        // Polls up to 100 times at 50 ms intervals, about 5 s, until the port accepts. If it never
        // does, start returns anyway and the first request fails to connect.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Sends one request and returns the status line and the body. */
    private String http(String method, String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String status = in.readLine(), line;
            int length = 0;
            // Headers end at the first empty line. Only Content-Length is used, read from after
            // its 15-character name; without that header the body comes back empty.
            while ((line = in.readLine()) != null && !line.isEmpty())
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            char[] body = new char[length];
            // read may return fewer chars than asked, so it loops until length is filled.
            for (int read = 0; read < length; )
                read += in.read(body, read, length - read);
            // Status and body are joined by a newline, so a test can match the body alone with
            // endsWith("\nok").
            return status + "\n" + new String(body);
        }
    }

    private String record() throws IOException {
        return new String(Files.readAllBytes(record.toPath()));
    }

    @Test
    public void servesThePageAndAnswersMissingFilesNotFound() throws Exception {
        start(null);
        String page = http("GET", "/");
        assertTrue(page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("'7t='"));
        // A path with no matching file gets 404 rather than the page.
        assertTrue(http("GET", "/nothing.html").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void buttonClickPressesAndReleasesTheButton() throws Exception {
        start(null);
        // The body is "ok", and the helper's LANmoteMT line gets a press of 273 followed by its
        // release.
        assertTrue(http("GET", "/c?1r=c").endsWith("\nok"));
        assertTrue(record().contains("LANmoteMT buttondown 273\nLANmoteMT buttonup 273\n"));
    }

    @Test
    public void touchMovesThePointerAndRefusesStaleSequence() throws Exception {
        start(null);
        assertTrue(http("GET", "/c?2m=3,-4I5").endsWith("\nok"));
        assertTrue(http("GET", "/c?2m=7,7I2").endsWith("\nnk"));
        assertTrue(record().contains("LANmoteMT move 3 -4\n"));
        assertFalse(record().contains("move 7 7"));
    }

    @Test
    public void keyWithModifiersAndRawKeyData() throws Exception {
        start(null);
        // The record shows presses of 113, 57 and 29, then their releases in reverse order.
        http("GET", "/c?3k=65,101");
        assertTrue(record().contains("keydown 113\nLANmote keydown 57\nLANmote keydown 29\n"
                + "LANmote keyup 29\nLANmote keyup 57\nLANmote keyup 113\n"));
        // 4d and 4u send a raw press and a raw release as separate requests, so the pair ends the
        // record.
        http("GET", "/c?4d=190");
        http("GET", "/c?4u=190");
        assertTrue(record().endsWith("LANmote keydown 56\nLANmote keyup 56\n"));
    }

    @Test
    public void asciiTextBecomesKeyEvents() throws Exception {
        start(null);
        // POST carries the same query. The letters arrive as separate press-and-release pairs, 36
        // then 37, and a keydown 8 is also in the record.
        http("POST", "/c?7t=hi%21");
        assertTrue(record().contains("keydown 36\nLANmote keyup 36\nLANmote keydown 37\n"));
        assertTrue(record().contains("keydown 8\n"));
    }

    @Test
    public void unicodeTextGoesToTheKeyboardOrAsksForIt() throws Exception {
        start(null);
        // With no keyboard given, non-ASCII text is answered "ime1" and the input method settings
        // screen is started.
        assertTrue(http("GET", "/c?7t=%C3%A9").endsWith("\nime1"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.getAction());
        server.stopServer();
        start(new KeyInjector() {
            @Override
            public void commitText(String text) {
                committed.append(text);
            }

            @Override
            public void switchInputMethod() {
            }
        });
        assertTrue(http("GET", "/c?7t=%C3%A9").endsWith("\nok"));
        assertEquals("\u00e9", committed.toString());
        // 2,400 bytes of text: more than 2 KB, within the server's 4 KB read buffer
        assertTrue(http("GET", "/c?7t=" + new String(new char[400]).replace("\0", "%C3%A9")).endsWith("\nok"));
        // committed still holds the first é, so the 400 decoded ones make 401 chars.
        assertEquals(401, committed.length());
        // The app's own keyboard commits the text as the server decoded it, "+" and "%" included
        server.stopServer();
        final InputConnection field = mock(InputConnection.class);
        // This KeyboardService returns the mock as its input connection, so the commit can be
        // verified.
        start(new KeyboardService() {
            @Override
            public InputConnection getCurrentInputConnection() {
                return field;
            }
        });
        // %20, %2B and %25 decode to a space, "+" and "%". commitText must receive 1 as its cursor
        // position.
        assertTrue(http("GET", "/c?7t=%C3%A9%20a%2Bb%20100%25").endsWith("\nok"));
        verify(field).commitText("\u00e9 a+b 100%", 1);
    }

    @Test
    public void connectionEndsWhenTheRequestIsNotServedOrTheClientLeaves() throws Exception {
        start(null);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // HEAD is not served. The server closes the connection without writing a byte, so read
            // gives -1.
            socket.getOutputStream().write("HEAD / HTTP/1.1\r\n\r\n".getBytes());
            assertEquals(-1, socket.getInputStream().read());
        }
        server.setPaused(true); // as while the pointer reloads
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET /p? HTTP/1.1\r\n\r\n".getBytes());
            // Shutting output down ends the request, as a client that leaves would.
            socket.shutdownOutput();
            byte[] answer = new byte[1000];
            int length = 0;
            // Reads until end of stream or 1000 bytes. The count must equal okResponse.limit(), so
            // a paused server still sends exactly its OK reply before the stream ends.
            for (int read; length < answer.length && (read = socket.getInputStream().read(answer, length, answer.length - length)) > 0; )
                length += read;
            assertEquals(server.okResponse.limit(), length);
        }
    }

    @Test
    public void servicesGetAndPost() throws Exception {
        start(null);
        http("GET", "/s?sps=3");
        assertTrue(http("GET", "/s?gps").endsWith("\n3"));
        // 9 is not stored: gps still answers 3 after it.
        http("GET", "/s?sps=9");
        assertTrue(http("POST", "/s?gps").endsWith("\n3"));
        http("POST", "/s?sps=-2");
        // A negative value is written to the system pointer_speed setting.
        assertEquals(-2, Settings.System.getInt(app.getContentResolver(), "pointer_speed"));
        // km takes a number and stores the matching mode name: 3 gives raw key data and 2 gives
        // manual text.
        http("GET", "/s?km=3");
        assertEquals("Send raw key data", AppPrefs.getKeyboardMode(app));
        http("POST", "/s?km=2");
        assertEquals("Send text manually", AppPrefs.getKeyboardMode(app));
    }

    @Test
    public void pointerSpeedWithoutPermissionAsksForIt() throws Exception {
        start(null);
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(23 /* OP_WRITE_SETTINGS */, android.os.Process.myUid(), app.getPackageName(),
                        android.app.AppOpsManager.MODE_ERRORED);
        http("GET", "/s?sps=4");
        // Without the permission the setting is never written, so it reads as the default 0. The
        // server broadcasts the permission request instead, and that is the test's first
        // broadcast.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "pointer_speed", 0));
        assertEquals("com.renlano.LANmote.SETTINGS_WRITE_PERMISSION",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void shutdownStopsTheService() throws Exception {
        start(null);
        // sd answers ok and stops ServerService, which Robolectric records as a stopped service.
        assertTrue(http("GET", "/s?sd").endsWith("\nok"));
        assertEquals(ServerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void liteWatermarkAfterExpiry() throws Exception {
        start(null);
        Field expiry = WebServerThread.class.getDeclaredField("expiryTime");
        expiry.setAccessible(true);
        // 51 letters, sent twice. Before expiry, the record has no keydown 40.
        String text = "/c?7t=" + new String(new char[51]).replace('\0', 'a');
        http("GET", text);
        assertFalse(record().contains("keydown 40"));
        // expiryTime is private, so it is set through reflection. Date(0) is long past, so the
        // next request counts as after expiry.
        expiry.set(server, new Date(0));
        http("GET", text);
        assertTrue(record().contains("keydown 40")); // the L of " [[[[ LANmote Lite ]]]]"
        assertEquals("com.renlano.LANmote.THREADSAFE_POST_TOAST",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void helperDyingReportsTwoButStopDoesNot() throws Exception {
        // setUp's helper has reported 1 before any looper idling.
        assertEquals(1, (int) helperStates.get(0));
        HelperManager alt = HelperManager.create(app, helperStates::add, true);
        // A deliberate stop reports nothing, so alt adds only its start state.
        alt.stop();
        // The third word of the record's first line is the pid that the first helper's script
        // wrote when it started.
        String pid = record().split("\n")[0].split(" ")[2];
        Runtime.getRuntime().exec(new String[] {"kill", pid}).waitFor();
        // Polls for up to 5 s until a third state arrives. It idles the main looper each time so
        // that posted state callbacks run.
        for (int i = 0; i < 100 && helperStates.size() < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(record().contains("started LANmoteMTalt"));
        // 1 comes from each start, then 2 when the killed helper dies.
        assertEquals(java.util.Arrays.asList(1, 1, 2), helperStates);
    }

    @Test
    public void usageEventsReachAnalytics() throws Exception {
        start(null);
        // Drives some usage through the server: a page load and a five-letter text.
        http("GET", "/s?spl=index.html");
        http("GET", "/c?7t=hello");
        // Cleared so that the check below sees only events logged after this point.
        com.flurry.android.FlurryAgent.keptEvents.clear();
        com.renlano.LANmote.Analytics.getInstance().startSession(app);
        UsageTracker usage = new UsageTracker(app);
        // Five chars counted on a fresh tracker and submitted; the first event kept afterwards
        // must be named UsageStatistics.
        usage.addCharCount(true, 5);
        usage.submit();
        assertFalse(com.flurry.android.FlurryAgent.keptEvents.isEmpty());
        assertTrue(com.flurry.android.FlurryAgent.keptEvents.get(0).startsWith("UsageStatistics"));
    }
}
