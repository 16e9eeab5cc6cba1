/*
 * Robolectric tests that run MainActivity and AgentService and talk to the agent over its local
 * page. Before each test, the app's native library directory is pointed at a local stubs folder.
 * The tests then check the service's notification, its Wi-Fi lock, and the first line of
 * agent.log, where the arguments are written. The field s holds the service under test, and end()
 * destroys it. It then waits until the page stops answering, so the next test finds the port free.
 */
package ru.lorbevio.tv.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The test plays the Android host: it starts the services that the app asks for. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * These flags always come first. The -dns and -nets flags are appended only when there is an
     * active network.
     */
    static final String ARGS = "-no-browser -keep -addr 127.0.0.1:47823 -server https://tv.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private ServiceController<AgentService> s;

    @Before public void host() { app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath(); }

    /** No agent outlives a test. */
    @After public void end() {
        if (s != null) s.destroy();
        // Waits up to about 15 seconds for the agent to let go of the port.
        waitFor(() -> page() == null);
    }

    @Test public void opensTheAgentPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the start request, so the test builds the service from that
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AgentService.class.getName(), started.getComponent().getClassName());
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The test expects AgentService.PORT to be 47823.
        assertEquals("http://127.0.0.1:47823/", shadowOf(web).getLastLoadedUrl());
        s = Robolectric.buildService(AgentService.class, started).create().startCommand(0, 1);
        assertTrue(waitFor(() -> page() != null));
    }

    @Test public void runsTheSession() throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(List.of(InetAddress.getByName("192.0.2.1"), InetAddress.getByName("2001:db8::1"),
                InetAddress.getByName("192.0.2.2")));
        lp.setLinkAddresses(List.of(new LinkAddress("198.51.100.7/24"), new LinkAddress("2001:db8::7/64"),
                new LinkAddress("192.0.2.9/28")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        String args = ARGS + " -dns 192.0.2.1,192.0.2.2 -nets 198.51.100.7/24,192.0.2.9/28";
        start();
        assertEquals(args, log());
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Lorbevio TV: мастер может подключиться", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.actions.length);
        assertEquals("Завершить", n.actions[0].title);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        s.startCommand(0, 2); // a second agent would empty agent.log at once
        // An unchanged log shows that the second start command did not launch another agent.
        assertEquals(args, log());
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        assertNotNull(page());
    }

    @Test public void leavesOutNetworkWithoutOne() throws Exception {
        // With no active default network, only the base arguments are expected.
        shadowOf(cm).setDefaultNetworkActive(false);
        start();
        assertEquals(ARGS, log());
    }

    @Test public void stopEndsTheSession() {
        start();
        // The STOP action should shut the agent's page, stop the service, and, once it is
        // destroyed, release the Wi-Fi lock.
        s.withIntent(new Intent(app, AgentService.class).setAction(AgentService.STOP)).startCommand(0, 2);
        assertTrue(waitFor(() -> page() == null));
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test public void stopsWhenTheAgentEnds() throws Exception {
        // Binds the agent's port first. The service is then expected to stop itself once the agent
        // ends.
        try (ServerSocket taken = new ServerSocket(AgentService.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            s = service();
            assertTrue(waitFor(() -> shadowOf(s.get()).isStoppedBySelf()));
        }
        // With an empty native library directory, the service is expected to have stopped itself
        // by the time startCommand returns.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("none").toString();
        assertTrue(shadowOf(service().get()).isStoppedBySelf());
    }

    private static ServiceController<AgentService> service() {
        return Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
    }

    private void start() {
        s = service();
        assertTrue(waitFor(() -> page() != null));
    }

    /** The agent writes its arguments before its page answers. */
    private String log() throws Exception {
        // Reads the arguments from the first line of agent.log.
        return Files.readAllLines(new File(s.get().getCacheDir(), "agent.log").toPath()).get(0);
    }

    /** The agent's answer to GET /, or null. */
    private static String page() {
        // Any failure, such as a refused connection, is returned as null.
        try (InputStream in = new URL(MainActivity.PAGE).openStream()) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean waitFor(BooleanSupplier done) {
        // Polls up to 150 times at 100 ms, about 15 seconds. An interrupt returns false at once.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { return false; }
        }
        // A last check, so that a condition met on the final sleep still counts.
        return done.getAsBoolean();
    }
}
