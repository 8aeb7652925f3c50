package io.luna.campusclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the VPN's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dnsCodecRejectsPointersAndTruncatedNames() {
        byte[] query = {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 1, 'b', 0, 0, 1, 0, 1};
        assertEquals("a.b", DnsCodec.queryName(query, query.length));
        assertEquals(21, DnsCodec.questionEnd(query, query.length));
        assertEquals(-1, DnsCodec.questionEnd(query, 20));
        assertNull(DnsCodec.queryName(query, 15));

        query[12] = (byte) 0xc0;
        assertNull(DnsCodec.queryName(query, query.length));
        assertEquals(-1, DnsCodec.questionEnd(query, query.length));
    }

    @Test
    public void blocklistMatchesListedNamesAndTheirSubdomainsOnly() throws Exception {
        DomainBlocklist blocklist = DomainBlocklist.load(app);
        // Eight names: the comment line adds none, the hosts-style line only its name.
        assertEquals(8, blocklist.size());
        assertTrue(blocklist.isBlocked("x.Ads.G.DoubleClick.NET."));
        assertTrue(blocklist.isBlocked("api.ad.xiaomi.com"));
        assertFalse(blocklist.isBlocked("0.0.0.0"));
        assertFalse(blocklist.isBlocked("notdoubleclick.net"));
        assertFalse(blocklist.isBlocked("net"));
        assertFalse(blocklist.isBlocked("xiaomi.com"));
    }

    @Test
    public void countersReadBadFilesAsZero() throws Exception {
        File file = new File(app.getFilesDir(), "blocked.count");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals(0, Counters.read(app, "blocked"));
        Files.write(file.toPath(), "-5".getBytes());
        assertEquals(0, Counters.read(app, "blocked"));
        Counters.increment(app, "blocked");
        assertEquals(1, Counters.read(app, "blocked"));
    }
}
