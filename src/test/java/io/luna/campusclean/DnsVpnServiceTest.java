package io.luna.campusclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;

import io.luna.campusclean.stubs.ShadowVpnServiceBuilder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {
    private static final String COMPONENT =
            "io.luna.campusclean/io.luna.campusclean.CleanAccessibilityService";
    private Application app;
    private File tunnelFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo target = new PackageInfo();
        target.packageName = AppConfig.TARGET_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(target);
        tunnelFile = new File(app.getCacheDir(), "tunnel");
        ShadowVpnServiceBuilder.tunnel = null;
    }

    @Test
    public void startBuildsTunnelForTargetAndShowsNotification() throws Exception {
        ShadowVpnServiceBuilder.tunnel = tunnelWith(new byte[0], null);
        DnsVpnService service = start().get();

        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("10.111.222.1/24"), builder.addresses);
        assertEquals(Arrays.asList("10.111.222.0/24"), builder.routes);
        assertEquals(Arrays.asList("10.111.222.2"), builder.dnsServers);
        assertEquals(Arrays.asList(AppConfig.TARGET_PACKAGE), builder.allowedApplications);
        assertEquals(app.getString(R.string.notification_channel_name), app
                .getSystemService(NotificationManager.class).getNotificationChannel("campusclean_vpn")
                .getName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("停止", notification.actions[0].title);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startStopsItselfWithoutTargetPackageOrTunnel() throws Exception {
        assertTrue(shadowOf(start().get()).isStoppedBySelf());

        shadowOf(app.getPackageManager()).removePackage(AppConfig.TARGET_PACKAGE);
        ShadowVpnServiceBuilder.tunnel = tunnelWith(new byte[0], null);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
    }

    @Test
    public void blockedQueryGetsNxdomainAndCountIsKeptOnDestroy() throws Exception {
        app.getSharedPreferences("campusclean_state", 0).edit().putInt("blocked_count", 5).commit();
        byte[] query = dnsQuery("ads.g.doubleclick.net");
        ShadowVpnServiceBuilder.tunnel = tunnelWith(udpPacket(query, 53), null);
        ServiceController<DnsVpnService> controller = start();
        byte[] reply = awaitReply(query.length + 28);

        assertEquals(query.length + 28, reply.length);
        assertEquals(0xffff, onesSum(reply, 0, 20, 0));
        int pseudoHeader = onesSum(reply, 12, 8, 17 + reply.length - 20);
        assertEquals(0xffff, onesSum(reply, 20, reply.length - 20, pseudoHeader));
        assertArrayEquals(new byte[] {10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1},
                Arrays.copyOfRange(reply, 12, 20));
        assertArrayEquals(new byte[] {0, 53, (byte) 0x9c, 0x40}, Arrays.copyOfRange(reply, 20, 24));
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0x81, (byte) 0x83},
                Arrays.copyOfRange(reply, 28, 32));

        controller.destroy();
        assertEquals(6, Counters.read(app, AppConfig.COUNTER_BLOCKED));
    }

    @Test
    public void unlistedQueryIsRelayedToUpstream() throws Exception {
        byte[] query = dnsQuery("example.org");
        byte[] answer = Arrays.copyOf(query, query.length + 16);
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x80;
        answer[7] = 1;
        System.arraycopy(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 93, (byte) 184,
                (byte) 215, 14}, 0, answer, query.length, 16);
        try (DatagramSocket upstream = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
            Thread resolver = new Thread(() -> {
                try {
                    DatagramPacket received = new DatagramPacket(new byte[512], 512);
                    upstream.receive(received);
                    upstream.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            resolver.start();
            ShadowVpnServiceBuilder.tunnel = tunnelWith(udpPacket(query, 53), null);
            start();
            byte[] reply = awaitReply(answer.length + 28);
            assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
        }
    }

    @Test
    public void unansweredQueryGetsServfailAndNonQueryGetsNothing() throws Exception {
        byte[] query = dnsQuery("example.org");
        ShadowVpnServiceBuilder.tunnel = tunnelWith(udpPacket(query, 53), null);
        start();
        byte[] reply = awaitReply(query.length + 28);
        assertEquals(0x82, reply[31] & 0xff);
        assertEquals(0x34, reply[29]);

        ShadowVpnServiceBuilder.tunnel = tunnelWith(udpPacket(query, 5353), null);
        start();
        awaitWorker();
        assertEquals(query.length + 28, tunnelFile.length());
    }

    @Test
    public void stopActionStopsAndDestroyClosesTunnelAndWritesCount() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        ShadowVpnServiceBuilder.tunnel = tunnelWith(udpPacket(dnsQuery("admob.com"), 53), closed);
        ServiceController<DnsVpnService> controller = start();
        awaitWorker();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get());
        assertEquals(1, Counters.read(app, AppConfig.COUNTER_BLOCKED));

        // A new service stopped before it reads the count leaves the stored count as it was.
        Robolectric.buildService(DnsVpnService.class, stop).create().startCommand(0, 1).destroy();
        assertEquals(1, Counters.read(app, AppConfig.COUNTER_BLOCKED));
    }

    @Test
    public void repairCheckEnablesAccessibilityWithoutHeartbeat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Reader");
        ShadowVpnServiceBuilder.tunnel = tunnelWith(new byte[0], null);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertEquals("other.app/.Reader:" + COMPONENT, Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0));
    }

    @Test
    public void repairCheckResetsStalledAccessibility() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, COMPONENT + ":other.app/.Reader");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Files.write(new File(app.getFilesDir(), AppConfig.HEARTBEAT_FILE).toPath(),
                Long.toString(SystemClock.elapsedRealtime()).getBytes());
        ShadowVpnServiceBuilder.tunnel = tunnelWith(new byte[0], null);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21_200));

        assertEquals("other.app/.Reader", Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void repairCheckWritesNothingWithoutPermission() throws Exception {
        ShadowVpnServiceBuilder.tunnel = tunnelWith(new byte[0], null);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertNull(Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    private ServiceController<DnsVpnService> start() {
        return Robolectric.buildService(DnsVpnService.class).create().startCommand(0, 1);
    }

    /** A file holding one packet works as a tunnel: the worker appends its reply and ends. */
    private ParcelFileDescriptor tunnelWith(byte[] packet, AtomicBoolean closed) throws Exception {
        Files.write(tunnelFile.toPath(), packet);
        return ParcelFileDescriptor.open(tunnelFile, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), e -> {
                    if (closed != null) closed.set(true);
                });
    }

    private static void awaitWorker() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CampusCleanDns")) thread.join(10_000);
        }
    }

    private byte[] awaitReply(int length) throws Exception {
        awaitWorker();
        byte[] all = Files.readAllBytes(tunnelFile.toPath());
        return Arrays.copyOfRange(all, all.length - length, all.length);
    }

    /** A standard query with id 0x1234 and recursion desired, for an A record. */
    private static byte[] dnsQuery(String name) {
        byte[] query = new byte[12 + name.length() + 2 + 4];
        query[0] = 0x12;
        query[1] = 0x34;
        query[2] = 0x01;
        query[5] = 1;
        int index = 12;
        for (String label : name.split("\\.")) {
            query[index++] = (byte) label.length();
            for (char c : label.toCharArray()) query[index++] = (byte) c;
        }
        query[index + 2] = 1;
        query[index + 4] = 1;
        return query;
    }

    /** IPv4/UDP from 10.111.222.1:40000 to 10.111.222.2 at the given port; checksums left 0. */
    private static byte[] udpPacket(byte[] payload, int port) {
        byte[] packet = new byte[28 + payload.length];
        packet[0] = 0x45;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(new byte[] {10, 111, (byte) 222, 1, 10, 111, (byte) 222, 2}, 0, packet, 12, 8);
        packet[20] = (byte) 0x9c;
        packet[21] = 0x40;
        packet[22] = (byte) (port >> 8);
        packet[23] = (byte) port;
        packet[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        return packet;
    }

    private static int onesSum(byte[] data, int offset, int length, int sum) {
        for (int i = offset; i < offset + length; i += 2) {
            sum += ((data[i] & 0xff) << 8) | (i + 1 < offset + length ? data[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return sum;
    }
}
