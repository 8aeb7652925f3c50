package io.luna.campusclean;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground VPN that routes one application's traffic for a /24 into a tunnel whose DNS server is
 * a virtual address. It answers blocked names locally with NXDOMAIN and relays other queries to
 * upstream resolvers over protected sockets.
 */
public final class DnsVpnService extends VpnService {
    private static final String ACTION_STOP = "io.luna.campusclean.STOP";
    private static final String CHANNEL_ID = "campusclean_vpn";
    private static final int NOTIFICATION_ID = 4408140;

    private static final String VPN_ADDRESS = "10.111.222.1";
    private static final String DNS_ADDRESS = "10.111.222.2";
    private static final String VPN_ROUTE = "10.111.222.0";
    /**
     * Must match DNS_ADDRESS. ParsedUdp accepts only packets sent to these bytes, and replies are
     * written with them as the source address.
     */
    private static final byte[] DNS_IP = {10, 111, (byte) 222, 2};
    /**
     * Tried in order. The next resolver is asked only after a timeout or I/O error from the
     * previous one.
     */
    private static final byte[][] UPSTREAM_DNS = {
            {(byte) 223, 5, 5, 5},
            {119, 29, 29, 29}
    };
    /**
     * When set, for example to 127.0.0.1, this address stands in for each of UPSTREAM_DNS, so
     * queries are relayed to a resolver on this machine.
     */
    private static final String UPSTREAM_PROPERTY = "campusclean.upstream";

    private static final String TAG = "CampusCleanVpn";
    /**
     * A heartbeat older than this, measured on the elapsedRealtime clock, counts as stalled.
     */
    private static final long A11Y_HEARTBEAT_TIMEOUT_MS = 20_000L;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> loggedBlockedDomains = new HashSet<>();
    private volatile ParcelFileDescriptor tunnel;
    private Thread worker;
    private DomainBlocklist blocklist;
    private int blockedCount;
    /**
     * Blocks since the last persisted write. The counter is flushed every 8 blocks and on destroy,
     * so at most 7 increments are lost if the process is killed.
     */
    private int pendingBlockedWrites;
    /**
     * Set once, so the missing-permission message is logged at most once per service instance.
     */
    private boolean repairPermissionReported;

    /**
     * Runs on the main looper every 4 seconds while running is true. It stops rescheduling once
     * running is false, and it is also removed on revoke and destroy.
     */
    private final Runnable repairRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running.get()) {
                return;
            }
            try {
                Context app = getApplicationContext();
                long heartbeat = AccessibilityRepair.heartbeat(app);
                // A negative heartbeat means none was recorded; it is treated as unhealthy, like a
                // stale one.
                boolean healthy = heartbeat >= 0
                        && SystemClock.elapsedRealtime() - heartbeat < A11Y_HEARTBEAT_TIMEOUT_MS;
                if (healthy) {
                    AccessibilityRepair.ensureEnabled(app);
                } else if (AccessibilityRepair.isEnabled(app) && AccessibilityRepair.reset(app)) {
                    Log.i(TAG, "accessibility stalled, settings reset for rebind");
                } else if (AccessibilityRepair.ensureEnabled(app)) {
                    Log.i(TAG, "accessibility self-healed");
                } else if (!repairPermissionReported && !AccessibilityRepair.hasPermission(app)) {
                    repairPermissionReported = true;
                    Log.i(TAG, "accessibility repair is waiting for WRITE_SECURE_SETTINGS");
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "accessibility repair failed", e);
            }
            // Rescheduled even after an exception, so one failure does not end the repair checks.
            mainHandler.postDelayed(this, 4_000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start except the stop action, including early-exit paths and a repeat
        // start.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
        // A repeat start keeps the existing tunnel and worker and only restarts the repair
        // schedule.
        if (running.get()) {
            mainHandler.removeCallbacks(repairRunnable);
            mainHandler.postDelayed(repairRunnable, 1000);
            return START_STICKY;
        }

        try {
            blocklist = DomainBlocklist.load(this);
        } catch (IOException e) {
            Log.e(TAG, "failed to load blocklist", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        // When the counter store reads zero, a positive value from shared preferences is adopted
        // and written back once. Later starts read a non-zero value and skip this.
        blockedCount = Counters.read(this, AppConfig.COUNTER_BLOCKED);
        if (blockedCount == 0) {
            int migratedCount = getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE)
                    .getInt(AppConfig.KEY_BLOCKED_COUNT, 0);
            if (migratedCount > 0) {
                blockedCount = migratedCount;
                Counters.write(this, AppConfig.COUNTER_BLOCKED, blockedCount);
            }
        }
        pendingBlockedWrites = 0;

        // Only the /24 holding the virtual DNS address is routed, so queries to DNS_ADDRESS reach
        // the tunnel while other destinations do not.
        Builder builder = new Builder()
                .setSession("CampusClean")
                .addAddress(VPN_ADDRESS, 24)
                .addDnsServer(DNS_ADDRESS)
                .addRoute(VPN_ROUTE, 24)
                .setBlocking(true);
        try {
            // Limits the VPN to this one package. If it is not installed, the service stops
            // instead of establishing a tunnel for every app.
            builder.addAllowedApplication(AppConfig.TARGET_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "target package is not installed", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        try {
            // establish returns null when VPN consent has not been granted. A thrown exception is
            // folded into the same null path.
            tunnel = builder.establish();
        } catch (RuntimeException e) {
            Log.e(TAG, "failed to establish VPN", e);
            tunnel = null;
        }
        if (tunnel == null) {
            Log.e(TAG, "VPN permission was not granted");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Set only after the tunnel exists, so the repair checks and the read loop never start
        // without one.
        running.set(true);
        mainHandler.removeCallbacks(repairRunnable);
        mainHandler.postDelayed(repairRunnable, 1200);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                readTunnel();
            }
        }, "CampusCleanDns");
        worker.start();
        Log.i(TAG, "VPN started with " + blocklist.size() + " blocked domains");
        return START_STICKY;
    }

    private void readTunnel() {
        // 32 KiB buffer; each read returns one IP packet. ParsedUdp rejects packets whose declared
        // total length exceeds the bytes read.
        byte[] packet = new byte[32768];
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(tunnel.getFileDescriptor());
            output = new FileOutputStream(tunnel.getFileDescriptor());
            while (running.get()) {
                int length = input.read(packet);
                if (length <= 0) {
                    break;
                }
                handlePacket(packet, length, output);
            }
        } catch (IOException e) {
            // Closing the tunnel in onDestroy makes the pending read fail. That error is not
            // logged because running is already false.
            if (running.get()) {
                Log.e(TAG, "tunnel read loop stopped", e);
            }
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Answers one DNS query. Anything that is not a well-formed query to DNS_IP port 53 is dropped
     * with no reply.
     */
    private void handlePacket(byte[] packet, int length, FileOutputStream output) throws IOException {
        ParsedUdp udp = ParsedUdp.parse(packet, length);
        if (udp == null) {
            return;
        }
        // The QR bit in DNS header byte 2 marks a response; only queries are answered.
        if ((packet[udp.dnsOffset + 2] & 0x80) != 0) {
            return;
        }
        // Copied so the query stays intact after the shared read buffer is reused for the next
        // packet.
        byte[] query = Arrays.copyOfRange(packet, udp.dnsOffset, udp.dnsOffset + udp.dnsLength);
        int questionEnd = DnsCodec.questionEnd(query, query.length);
        String domain = DnsCodec.queryName(query, query.length);
        // A non-positive question end or a null name drops the packet silently.
        if (questionEnd <= 0 || domain == null) {
            return;
        }

        byte[] response;
        if (blocklist.isBlocked(domain)) {
            // Rcode 3 (NXDOMAIN) is used for blocked names, and rcode 2 (SERVFAIL) when every
            // upstream fails.
            response = DnsCodec.errorResponse(query, questionEnd, 3);
            incrementBlockedCount();
            if (loggedBlockedDomains.add(domain)) {
                Log.i(TAG, "blocked " + domain);
            }
        } else {
            response = forwardQuery(query);
            if (response == null) {
                response = DnsCodec.errorResponse(query, questionEnd, 2);
            }
        }
        // The transaction ID is copied from the query so the client can match the reply, whatever
        // the upstream returned.
        if (response.length >= 2) {
            response[0] = query[0];
            response[1] = query[1];
        }
        // The reply comes from DNS_IP:53 and goes to the query's source address and port, so it
        // matches the advertised DNS server.
        output.write(Ipv4Udp.build(DNS_IP, 53, udp.sourceAddress, udp.sourcePort, response));
    }

    /**
     * Returns the first upstream reply, or null if all fail. Each attempt waits up to 1400 ms, so
     * a fully failed lookup stalls the read loop for about 2.8 s.
     */
    private byte[] forwardQuery(byte[] query) {
        String override = System.getProperty(UPSTREAM_PROPERTY);
        for (byte[] upstream : UPSTREAM_DNS) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Keeps this socket out of the tunnel; otherwise the relayed query would loop back
                // into this VPN.
                protect(socket);
                socket.setSoTimeout(1400);
                InetAddress address = override == null ? InetAddress.getByAddress(upstream)
                        : InetAddress.getByName(override);
                socket.send(new DatagramPacket(query, query.length, address, 53));
                byte[] response = new byte[8192];
                DatagramPacket datagram = new DatagramPacket(response, response.length);
                socket.receive(datagram);
                // Trimmed to the received length. A reply longer than 8192 bytes is cut off by
                // receive.
                return Arrays.copyOf(datagram.getData(), datagram.getLength());
            } catch (SocketTimeoutException e) {
                // Try the next upstream resolver.
            } catch (IOException e) {
                Log.w(TAG, "DNS upstream failed", e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return null;
    }

    private void incrementBlockedCount() {
        blockedCount += 1;
        pendingBlockedWrites += 1;
        // Batches disk writes: the 8th, 16th, 24th block each trigger one write.
        if (pendingBlockedWrites >= 8) {
            persistBlockedCount();
            pendingBlockedWrites = 0;
        }
    }

    private void persistBlockedCount() {
        Counters.write(this, AppConfig.COUNTER_BLOCKED, blockedCount);
        pendingBlockedWrites = 0;
    }

    /**
     * Recreating a channel with the same ID updates its name and description, so this runs on
     * every start.
     */
    private void createNotificationChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_text));
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, DnsVpnService.class);
        stopIntent.setAction(ACTION_STOP);
        // Sends ACTION_STOP back to this service, which calls stopSelf before any tunnel setup.
        PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(this,
                        android.R.drawable.ic_menu_close_clear_cancel),
                "停止", stopPending).build();
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(openIntent)
                .setOngoing(true)
                .addAction(stopAction)
                .build();
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN revoked by system");
        // Cleared before stopSelf so the worker loop and the repair runnable stop.
        running.set(false);
        mainHandler.removeCallbacks(repairRunnable);
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // running is cleared first so the read failure caused by closing the tunnel is not logged.
        // Unwritten blocks are flushed before shutdown; with none, the stored count is left as is.
        running.set(false);
        mainHandler.removeCallbacks(repairRunnable);
        if (pendingBlockedWrites > 0) {
            persistBlockedCount();
        }
        if (tunnel != null) {
            closeQuietly(tunnel);
            tunnel = null;
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing useful to do during shutdown.
        }
    }

    /**
     * Big-endian 16-bit read; for example, bytes 0x01 0xBB give 443.
     */
    private static int readUnsignedShort(byte[] value, int offset) {
        return ((value[offset] & 0xff) << 8) | (value[offset + 1] & 0xff);
    }

    private static void writeUnsignedShort(byte[] output, int offset, int value) {
        output[offset] = (byte) ((value >> 8) & 0xff);
        output[offset + 1] = (byte) (value & 0xff);
    }

    /**
     * Fields of one query packet. sourceAddress is a 4-byte copy, and dnsOffset/dnsLength locate
     * the DNS message inside the caller's buffer.
     */
    private static final class ParsedUdp {
        final byte[] sourceAddress;
        final int sourcePort;
        final int dnsOffset;
        final int dnsLength;

        private ParsedUdp(byte[] sourceAddress, int sourcePort, int dnsOffset, int dnsLength) {
            this.sourceAddress = sourceAddress;
            this.sourcePort = sourcePort;
            this.dnsOffset = dnsOffset;
            this.dnsLength = dnsLength;
        }

        /**
         * Returns null unless this is an IPv4 UDP datagram to DNS_IP port 53 carrying at least a
         * 12-byte DNS header. 28 is a 20-byte IP header plus an 8-byte UDP header.
         */
        static ParsedUdp parse(byte[] packet, int length) {
            if (packet == null || length < 28) {
                return null;
            }
            int version = (packet[0] & 0xff) >> 4;
            if (version != 4) {
                return null;
            }
            // IHL counts 32-bit words; a first byte of 0x45 gives version 4 and a 20-byte header.
            int ipHeaderLength = (packet[0] & 0x0f) * 4;
            if (ipHeaderLength < 20 || length < ipHeaderLength + 8) {
                return null;
            }
            int totalLength = readUnsignedShort(packet, 2);
            // The declared total length must fit in what was read, so later offsets stay inside
            // the buffer.
            if (totalLength < ipHeaderLength + 8 || totalLength > length) {
                return null;
            }
            if ((packet[9] & 0xff) != 17) {
                return null;
            }
            byte[] destination = Arrays.copyOfRange(packet, 16, 20);
            if (!Arrays.equals(destination, DNS_IP)) {
                return null;
            }
            if (readUnsignedShort(packet, ipHeaderLength + 2) != 53) {
                return null;
            }
            int udpLength = readUnsignedShort(packet, ipHeaderLength + 4);
            // The UDP length must fit inside the IP total. For example, a 20-byte header with UDP
            // length 41 gives a 33-byte DNS message.
            if (udpLength < 8 || ipHeaderLength + udpLength > totalLength) {
                return null;
            }
            byte[] source = Arrays.copyOfRange(packet, 12, 16);
            int sourcePort = readUnsignedShort(packet, ipHeaderLength);
            int dnsOffset = ipHeaderLength + 8;
            int dnsLength = udpLength - 8;
            if (dnsLength < 12) {
                return null;
            }
            return new ParsedUdp(source, sourcePort, dnsOffset, dnsLength);
        }
    }

    /**
     * Builds a 20-byte-header IPv4 packet with no options or fragmentation, TTL 64 and protocol 17
     * (UDP).
     */
    private static final class Ipv4Udp {
        static byte[] build(byte[] sourceIp, int sourcePort, byte[] destinationIp, int destinationPort,
                byte[] payload) {
            int udpLength = 8 + payload.length;
            int totalLength = 20 + udpLength;
            byte[] packet = new byte[totalLength];
            packet[0] = (byte) 0x45;
            packet[1] = 0;
            writeUnsignedShort(packet, 2, totalLength);
            writeUnsignedShort(packet, 4, 0);
            writeUnsignedShort(packet, 6, 0);
            packet[8] = 64;
            packet[9] = 17;
            // The checksum field is zero while the header is summed, then overwritten with the
            // result.
            writeUnsignedShort(packet, 10, 0);
            System.arraycopy(sourceIp, 0, packet, 12, 4);
            System.arraycopy(destinationIp, 0, packet, 16, 4);
            writeUnsignedShort(packet, 10, checksum(packet, 0, 20));

            writeUnsignedShort(packet, 20, sourcePort);
            writeUnsignedShort(packet, 22, destinationPort);
            writeUnsignedShort(packet, 24, udpLength);
            writeUnsignedShort(packet, 26, 0);
            System.arraycopy(payload, 0, packet, 28, payload.length);
            int udpChecksum = udpChecksum(sourceIp, destinationIp, packet, 20, udpLength);
            // A computed UDP checksum of 0 is sent as 0xffff, because 0 in that field means no
            // checksum.
            writeUnsignedShort(packet, 26, udpChecksum == 0 ? 0xffff : udpChecksum);
            return packet;
        }

        private static int udpChecksum(byte[] sourceIp, byte[] destinationIp, byte[] packet,
                int udpOffset, int udpLength) {
            int sum = 0;
            sum += readUnsignedShort(sourceIp, 0);
            sum += readUnsignedShort(sourceIp, 2);
            sum += readUnsignedShort(destinationIp, 0);
            sum += readUnsignedShort(destinationIp, 2);
            // Pseudo-header: both addresses, the protocol number and the UDP length are summed
            // along with the UDP header and payload.
            sum += 17;
            sum += udpLength;
            sum = addChecksumWords(sum, packet, udpOffset, udpLength);
            return foldChecksum(sum);
        }

        private static int checksum(byte[] data, int offset, int length) {
            int sum = addChecksumWords(0, data, offset, length);
            return foldChecksum(sum);
        }

        private static int addChecksumWords(int sum, byte[] data, int offset, int length) {
            int end = offset + length;
            int cursor = offset;
            while (cursor + 1 < end) {
                sum += readUnsignedShort(data, cursor);
                cursor += 2;
            }
            // An odd trailing byte is padded with a zero low byte.
            if (cursor < end) {
                sum += (data[cursor] & 0xff) << 8;
            }
            return sum;
        }

        /**
         * Folds carries back into 16 bits and returns the one's complement. For example, 0x1A2B3
         * folds to 0xA2B4, giving 0x5D4B.
         */
        private static int foldChecksum(int sum) {
            while ((sum >> 16) != 0) {
                sum = (sum & 0xffff) + (sum >> 16);
            }
            return (~sum) & 0xffff;
        }
    }
}
