/*
 * Runs connectSaa end to end. A separate JVM runs the relay from stubs/saa-relay, which knows one
 * code, and the page's local port is chained through the relay to the shared Instrument. The tests
 * check the expiry time and bar info the relay returns, traffic both ways, logging, disconnect by
 * code, and refusal of unknown or malformed codes. The relay and instrument are started once for
 * the class and shared by every test.
 */
package com.ralririo.icp;

import static com.ralririo.icp.InstrumentConnectionsTest.ICP;
import static com.ralririo.icp.InstrumentConnectionsTest.awaitClosed;
import static com.ralririo.icp.InstrumentConnectionsTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralririo.mobiletech.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaaConnectionTest {
    private static final String CODE = "0123456789";
    /**
     * One hour ahead, fixed when the class loads, so the exact value the relay returns can be
     * compared.
     */
    private static final long EXPIRY_TIME = System.currentTimeMillis() + 3600000;
    private static Instrument instrument;
    private static Process relay;

    /** The relay stand-in on the port that config.xml's SaaRelayAddress names. */
    @BeforeClass
    public static void startRelay() throws Exception {
        instrument = new Instrument();
        // The relay is started with the running JVM's java launcher. Its arguments are the port to
        // listen on and one mapping of the code to a host, its expiry time and a one-element
        // bar-info array.
        relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/saa-relay/SaaRelay.java", "47800",
                CODE + "=localhost," + EXPIRY_TIME + ",[\"bar\"]").start();
        // Blocks on the relay's first output line, so no test connects before the relay listens.
        assertTrue(new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine().startsWith("SAA relay listening"));
    }

    @AfterClass
    public static void stopRelay() throws Exception {
        relay.destroy();
        instrument.close();
    }

    @Test
    public void saaSessionRelaysUntilDisconnected() throws Exception {
        Page page = new Page();
        Page.Result connected = page.result(page.exec(ICP, "connectSaa", saa(CODE, false), "vnc"));
        assertTrue(connected.success && connected.keepCallback);
        JSONObject info = connected.json();
        assertEquals(EXPIRY_TIME, info.getLong("saaCodeExpiryTime"));
        assertEquals("bar", info.getJSONArray("vncBarInfo").getString(0));
        String baseUrl = info.getString("baseUrl");
        assertTrue(baseUrl, baseUrl.startsWith("ws://localhost:"));
        assertEquals("pong", Instrument.exchange(baseUrl, "ping"));
        // take blocks until the instrument has received the request through the relay, so it also
        // confirms delivery order.
        assertEquals("ping", instrument.received.take());

        // An SAA connection is disconnected by passing its code as the vmtIdentifier.
        assertTrue(page.result(page.exec(ICP, "disconnect", new JSONObject().put("vmtIdentifier", CODE), "vnc")).success);
        awaitClosed(baseUrl);
    }

    @Test
    public void logDataChainsConnectHostThroughTheSaaPort() throws Exception {
        Page page = new Page();
        Page.Result connected = page.result(page.exec(ICP, "connectSaa", saa(CODE, true), "vnc"));
        assertTrue(connected.success && connected.keepCallback);
        assertEquals(EXPIRY_TIME, connected.json().getLong("saaCodeExpiryTime"));
        assertEquals("pong", Instrument.exchange(connected.json().getString("baseUrl"), "ping"));
        // logData in the connect arguments turns on the ICP-IC traffic log for the chained
        // connection.
        assertTrue(logged("4>>> ping"));
    }

    @Test
    public void unknownAndInvalidCodesEndInErrors() throws Exception {
        Page page = new Page();
        // A well-formed code the relay does not know ends in a failed result.
        assertFalse(page.result(page.exec(ICP, "connectSaa", saa("fedcba9876", false), "vnc")).success);
        Page.Result invalid = page.result(page.exec(ICP, "connectSaa", saa("01234", false), "vnc"));
        // A five-character code is rejected before any relay session, with the invalid-argument
        // message.
        assertEquals("Invalid instrument argument provided", invalid.string());
    }

    private static JSONObject saa(String code, boolean logData) throws Exception {
        // The address is empty; the code travels as lastSaaCode and vncPort is the instrument's
        // port.
        return InstrumentConnectionsTest.host("vmt1", "").put("lastSaaCode", code).put("logData", logData).put("vncPort", instrument.port());
    }
}
