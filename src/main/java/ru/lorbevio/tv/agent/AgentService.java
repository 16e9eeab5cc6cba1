/*
 * Runs a native agent binary as a child process from an Android foreground service. The service
 * passes the binary a loopback listen address, a server URL, and the active network's IPv4 DNS
 * servers and subnets as command-line flags. onStartCommand either handles the stop action or
 * posts the notification and starts the agent when none is running. A waiter thread stops the
 * service once the agent exits, and onDestroy kills the process and releases the multicast lock.
 * The process and lock fields are the state shared between start, end and onDestroy.
 */
package ru.lorbevio.tv.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Foreground-сервис: запускает агента (libgtvagent.so) как отдельный процесс.
 * Агент слушает только loopback (127.0.0.1:PORT). Уведомление с действием «Завершить»
 * останавливает сервис. Сеть из ConnectivityManager: DNS (-dns) и подсети (-nets).
 */
public class AgentService extends Service {
    static final int PORT = 47823;
    private static final String SERVER = "https://tv.example";
    static final String STOP = "ru.lorbevio.tv.agent.STOP";

    /**
     * Null until the first start; replaced on each restart after the previous agent has exited.
     */
    private Process process;
    /**
     * Created once and reused across restarts; released only in onDestroy.
     */
    private WifiManager.MulticastLock multicast;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action arrives from the notification's action button and returns before
        // startForeground, so the notification is not posted again.
        if (intent != null && STOP.equals(intent.getAction())) { end(); return START_NOT_STICKY; }
        // Called on every non-stop start, before the liveness check, so repeated starts keep the
        // service in the foreground.
        startForeground(1, notification());
        // Prevents a second agent while one runs; after the agent exits, the next start spawns a
        // fresh one.
        if (process == null || !alive(process)) start();
        return START_NOT_STICKY;
    }

    private void start() {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(getApplicationInfo().nativeLibraryDir, "libgtvagent.so").getPath());
        cmd.add("-no-browser"); // не открывать браузер
        cmd.add("-keep");
        // слушать только loopback
        cmd.add("-addr"); cmd.add("127.0.0.1:" + PORT);
        cmd.add("-server"); cmd.add(SERVER);
        // An empty string means that flag is left off the command line.
        String[] net = network();
        if (!net[0].isEmpty()) { cmd.add("-dns"); cmd.add(net[0]); }
        if (!net[1].isEmpty()) { cmd.add("-nets"); cmd.add(net[1]); }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && multicast == null) multicast = wm.createMulticastLock("lorbevio-tv-mdns");
            // The isHeld check keeps repeated starts from acquiring the lock again.
            if (multicast != null && !multicast.isHeld()) multicast.acquire();
            // Лог агента — в cache.
            Process p = process = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File(getCacheDir(), "agent.log"))
                    .start();
            // Процесс завершился → останавливаем сервис.
            new Thread(() -> {
                // Even if interrupted, the thread falls through to stopSelf.
                try { p.waitFor(); } catch (InterruptedException ignored) { }
                stopSelf();
            }, "agent-wait").start();
        } catch (Exception e) {
            // Covers any failure, such as a missing binary or an unwritable log file; the lock may
            // already be held and is released in onDestroy.
            stopSelf(); // агент не запустился — не висим с уведомлением впустую
        }
    }

    /** DNS и подсети своей активной сети: [0] dns → -dns, [1] "ip/prefix,…" → -nets. */
    private String[] network() {
        StringBuilder dns = new StringBuilder(), nets = new StringBuilder();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = null;
        if (cm != null) {
            Network active = cm.getActiveNetwork();
            // With no service or no active network, lp stays null and both strings come back
            // empty.
            lp = active == null ? null : cm.getLinkProperties(active);
        }
        if (lp != null) {
            for (InetAddress d : lp.getDnsServers())
                if (d instanceof Inet4Address) dns.append(dns.length() > 0 ? "," : "").append(d.getHostAddress());
            for (LinkAddress la : lp.getLinkAddresses())
                if (la.getAddress() instanceof Inet4Address)
                    nets.append(nets.length() > 0 ? "," : "").append(la.getAddress().getHostAddress())
                            .append('/').append(la.getPrefixLength());
        }
        return new String[]{dns.toString(), nets.toString()};
    }

    private void end() {
        // onDestroy calls destroy again, which then applies to an already-stopped process.
        if (process != null) process.destroy();
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Also reached when the waiter thread stops the service after the agent exits on its own.
        if (process != null) process.destroy();
        if (multicast != null && multicast.isHeld()) multicast.release();
        super.onDestroy();
    }

    private static boolean alive(Process p) {
        // exitValue throws IllegalThreadStateException while the process is still running, which
        // is what signals that it is alive.
        try { p.exitValue(); return false; } catch (IllegalThreadStateException e) { return true; }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on each start; it is the channel id "session" that ties the builder to this
            // channel.
            nm.createNotificationChannel(new NotificationChannel(
                    "session", "Сеанс с мастером", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "session");
        } else {
            b = new Notification.Builder(this);
        }

        // Открыть приложение — по тапу на уведомление; «Завершить» — останавливает сервис.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Request code 1, versus 0 for the open intent, keeps the two PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, AgentService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);

        // setOngoing keeps the notification from being swiped away while the service runs.
        return b.setContentTitle("Lorbevio TV: мастер может подключиться")
                .setContentText("Нажмите, чтобы увидеть код. «Завершить» — отключить мастера.")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Завершить", stop).build())
                .setOngoing(true).build();
    }
}
