/*
 * Drives the InstrumentCommunications plugin through Page as the web page would, against a local
 * TCP Instrument that answers "pong". Each test connects an instrument and gets back a baseUrl
 * whose port is a local server. It then sends bytes through that port and checks they reach the
 * instrument, or the Bluetooth socket, and come back. The tests also check what disconnects and
 * dropped instruments do to the open callbacks and ports. The static helpers host, logged and
 * awaitClosed are shared with SaaConnectionTest.
 */
package com.ralririo.icp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.ralririo.mobiletech.Page;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InstrumentConnectionsTest {
    static final String ICP = "InstrumentCommunications";

    private Page page;
    private Instrument instrument;

    /**
     * Each test gets a fresh host activity and a fresh instrument port.
     */
    @Before
    public void start() throws Exception {
        page = new Page();
        instrument = new Instrument();
    }

    /**
     * Closing waits for the instrument's accept thread, so its port is free before the next test.
     */
    @After
    public void stop() throws Exception {
        instrument.close();
    }

    @Test
    public void connectHostRelaysBothWaysAndEndsWhenTheInstrumentIsGone() throws Exception {
        // logData true makes the connection log the traffic in each direction under the ICP-IC
        // tag.
        String callbackId = page.exec(ICP, "connectHost", host("vmt1", "127.0.0.1:" + instrument.port()).put("logData", true), "web");
        Page.Result connected = page.result(callbackId);
        assertTrue(connected.success && connected.keepCallback);
        // A direct host connection has no code expiry, so it reports -1.
        assertEquals(-1, connected.json().getLong("saaCodeExpiryTime"));
        String baseUrl = connected.json().getString("baseUrl");
        assertTrue(baseUrl, baseUrl.matches("http://localhost:\\d+"));

        assertEquals("pong", Instrument.exchange(baseUrl, "ping"));
        assertEquals("ping", instrument.received.poll(10, SECONDS));
        assertTrue(logged("4>>> ping") && logged("4<<< pong"));

        // With the instrument gone, a new local client makes the connection try the closed port.
        // The callback then ends with an error that is not kept.
        instrument.close();
        try (Socket socket = Instrument.open(baseUrl)) {
            Page.Result dropped = page.result(callbackId);
            assertFalse(dropped.success || dropped.keepCallback);
            assertEquals("Failed to connect", dropped.string());
        }
    }

    @Test
    public void connectHostGoesThroughTheConnectedWifiNetwork() throws Exception {
        // A connected Wi-Fi network is added to the shadowed ConnectivityManager before
        // connecting.
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(page.activity.getSystemService(ConnectivityManager.class)).addNetwork(wifi,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String baseUrl = connect("connectHost", host("vmt1", "127.0.0.1:" + instrument.port()), "web");
        assertEquals("pong", Instrument.exchange(baseUrl, "ping"));
        // One bound socket shows that the instrument socket was bound to that Wi-Fi network.
        assertEquals(1, shadowOf(wifi).boundSocketCount());
    }

    @Test
    public void securePortBeatsTheAddressPortAndVncPortBeatsBoth() throws Exception {
        // The address port 1 is never reached. With useSecure set, securePort is used and the base
        // URL is https, so the exchange only succeeds if securePort won.
        String secure = connect("connectHost", host("vmt1", "127.0.0.1:1").put("useSecure", true).put("securePort", instrument.port()), "web");
        assertTrue(secure, secure.startsWith("https://localhost:"));
        assertEquals("pong", Instrument.exchange(secure, "ping"));

        // For the vnc purpose, vncPort overrides both securePort and the address port, and the
        // base URL uses ws.
        String vnc = connect("connectHost", host("vmt1", "127.0.0.1:1").put("securePort", 1).put("vncPort", instrument.port()), "vnc");
        assertTrue(vnc, vnc.startsWith("ws://localhost:"));
        assertEquals("pong", Instrument.exchange(vnc, "ping"));
    }

    @Test
    public void connectBtRelaysTheRfcommSocket() throws Exception {
        // connectBt needs these Bluetooth permissions before it can open the RFCOMM socket.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        String address = "00:11:22:33:44:55";
        String baseUrl = connect("connectBt", new JSONObject().put("vmtIdentifier", "bt1").put("address", address).put("logData", false), "vnc");
        assertTrue(baseUrl, baseUrl.startsWith("ws://localhost:"));

        try (Socket socket = Instrument.open(baseUrl)) {
            socket.getOutputStream().write("ping".getBytes());
            // Robolectric hands every RFCOMM request the same socket: the instrument's side.
            BluetoothSocket bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID());
            byte[] request = new byte[4];
            // readFully blocks until all four request bytes have crossed from the local port to
            // the Bluetooth side.
            new DataInputStream(shadowOf(bt).getOutputStreamSink()).readFully(request);
            assertEquals("ping", new String(request));
            shadowOf(bt).getInputStreamFeeder().write("pong".getBytes());
            assertEquals("pong", Instrument.read(socket));
        }
    }

    @Test
    public void disconnectClosesOnePurposeOrEveryPurposeOfTheInstrument() throws Exception {
        String address = "127.0.0.1:" + instrument.port();
        String web = connect("connectHost", host("vmt1", address), "web");
        String vnc = connect("connectHost", host("vmt1", address).put("vncPort", instrument.port()), "vnc");
        String remote = connect("connectHost", host("vmt1", address), "remotejs");

        // Disconnecting the web purpose closes only its port; the vnc port of the same instrument
        // still relays.
        assertTrue(page.result(page.exec(ICP, "disconnect", host("vmt1", address), "web")).success);
        awaitClosed(web);
        assertEquals("pong", Instrument.exchange(vnc, "ping"));

        // The vmt purpose closes every remaining purpose of the instrument, here both vnc and
        // remotejs.
        assertTrue(page.result(page.exec(ICP, "disconnect", host("vmt1", address), "vmt")).success);
        awaitClosed(vnc);
        awaitClosed(remote);

        // Once nothing is connected for the instrument, a disconnect fails with the
        // invalid-argument message.
        Page.Result unknown = page.result(page.exec(ICP, "disconnect", host("vmt1", address), "web"));
        assertFalse(unknown.success);
        assertEquals("Invalid instrument argument provided", unknown.string());
    }

    /**
     * Builds the smallest instrument info a connect action takes; callers add ports, flags or a
     * code with put.
     */
    static JSONObject host(String vmtIdentifier, String address) throws Exception {
        return new JSONObject().put("vmtIdentifier", vmtIdentifier).put("address", address).put("useSecure", false).put("logData", false);
    }

    /** Runs a connect action and returns the baseUrl of its kept success result. */
    private String connect(String action, JSONObject instrumentInfo, String purpose) throws Exception {
        Page.Result result = page.result(page.exec(ICP, action, instrumentInfo, purpose));
        // The payload is the assertion message, so a failed connect shows its error.
        assertTrue(result.payload, result.success && result.keepCallback);
        return result.json().getString("baseUrl");
    }

    /**
     * Matches whole messages only, so the log text must equal the argument exactly.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("ICP-IC").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * Opens and closes the port up to 100 times, 50 ms apart (about five seconds). The first
     * refused connection proves the local server has stopped listening.
     */
    static void awaitClosed(String baseUrl) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            try {
                Instrument.open(baseUrl).close();
            } catch (IOException refused) {
                return;
            }
        }
        fail(baseUrl + " is still open");
    }
}
