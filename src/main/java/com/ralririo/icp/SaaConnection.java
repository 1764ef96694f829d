package com.ralririo.icp;

import static org.apache.cordova.PluginResult.Status.ERROR;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote access (SAA) session: the relay whose host:port the app's "SaaRelayAddress" preference
 * gives reaches the instrument that an SAA code names, and the session is served on a local port
 * like any other instrument connection.
 *
 * Each relay session is one TCP connection: the app sends one JSON line,
 * {"saaCode": code, "targetPort": port}, the relay answers one JSON line,
 * {"saaCodeExpiryTime": millis, "vncBarInfo": [...]} or {"error": reason}, and after a good
 * answer the bytes of the instrument's port follow both ways.
 */
public class SaaConnection implements Shutdownable, StreamProvider {
    private static final String TAG = "ICP-SAA";

    public static final String RELAY_ADDRESS_PREFERENCE = "SaaRelayAddress";

    private final CordovaInterface m_cordova;
    private String m_relayHost;
    private int m_relayPort;
    private String m_saaCode;
    private int m_targetPort;
    private boolean m_logData;
    /**
     * The session opened by connectSaaSync, handed to the first local client; every later client
     * gets a session of its own.
     */
    private Socket m_firstSession = null;
    private InstrumentConnection m_connection = null;

    public SaaConnection(CordovaInterface cordova) {
        m_cordova = cordova;
    }

    /**
     * Opens a relay session for saaCode and serves it on a local port. Blocks until the session is
     * up or refused.
     *
     * @return {"port", "saaCodeExpiryTime", "vncBarInfo"?} on success; without "port" on failure
     */
    public JSONObject connectSaaSync(String saaCode, boolean logData, int targetPort, final CallbackContext callbackContext, String purpose) {
        m_saaCode = saaCode;
        m_logData = logData;
        m_targetPort = targetPort;
        JSONObject response = new JSONObject();
        Socket session = null;
        try {
            ConfigXmlParser config = new ConfigXmlParser();
            config.parse(m_cordova.getActivity());
            // The preference must read "host:port". A value without a colon leaves relay[1] out of
            // range, and that RuntimeException is caught below, so the response then holds neither
            // "port" nor "error".
            String[] relay = config.getPreferences().getString(RELAY_ADDRESS_PREFERENCE, "").split(":");
            m_relayHost = relay[0];
            m_relayPort = Integer.parseInt(relay[1]);
            Log.i(TAG, "SAA connecting " + saaCode + " for " + purpose + " through " + m_relayHost + ":" + m_relayPort);

            session = new Socket(m_relayHost, m_relayPort);
            JSONObject answer = openSession(session);
            // openSession has already closed a refused socket, so nothing is left to release here.
            if (answer.has("error")) {
                return response.put("error", answer.getString("error"));
            }
            // Locked because getIoStreams may take this session on another thread through
            // takeFirstSession.
            synchronized (this) {
                m_firstSession = session;
            }
            // The local side never logs data; m_logData only controls logging of the relay's
            // request and answer line.
            m_connection = new InstrumentConnection(new JSONObject().put(InstrumentConnection.LOG_DATA_FLAG, false), this);
            m_connection.disconnectHandler = new InstrumentConnection.DisconnectHandler() {
                @Override
                public void disconnected(String reason) {
                    // The page's callback ends here: the error result is sent with keepCallback
                    // false after the local port is shut down.
                    shutdown();
                    PluginResult result = new PluginResult(ERROR, reason);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            };
            // startWithCompletion reports through a handler, so this call blocks on the latch
            // until the handler runs. The array carries the error string out of the anonymous
            // class.
            final CountDownLatch started = new CountDownLatch(1);
            final String[] startError = new String[1];
            m_connection.startWithCompletion(new TcpServer.CompletionHandler() {
                @Override
                public void startComplete(String error) {
                    startError[0] = error;
                    started.countDown();
                }
            });
            started.await();
            // An empty error string means the local server started.
            if (startError[0].length() > 0) {
                shutdown();
                return response.put("error", startError[0]);
            }
            response.put("port", m_connection.port());
            // A good answer must carry saaCodeExpiryTime, while vncBarInfo is optional.
            response.put("saaCodeExpiryTime", answer.getLong("saaCodeExpiryTime"));
            if (answer.has("vncBarInfo")) {
                response.put("vncBarInfo", answer.getJSONArray("vncBarInfo"));
            }
        } catch (IOException | JSONException | InterruptedException | RuntimeException e) {
            Log.e(TAG, "SAA connection failed: " + e);
            closeQuietly(session);
        }
        return response;
    }

    /**
     * Asks the relay for a session on a connected socket, and closes the socket if refused.
     *
     * @return the relay's answer, which holds "error" when the session was refused
     */
    private JSONObject openSession(Socket session) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("saaCode", m_saaCode);
        request.put("targetPort", m_targetPort);
        OutputStream out = session.getOutputStream();
        out.write((request + "\n").getBytes("UTF-8"));
        out.flush();

        // Byte by byte, so that no instrument data after the line is taken from the stream.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        InputStream in = session.getInputStream();
        int b;
        // Reading stops at the newline, which is not kept, or at end of stream. If the relay
        // closes before sending any byte, the answer is empty.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        String answer = line.toString("UTF-8");
        if (m_logData) {
            Log.d(TAG, ">>> " + request + " <<< " + answer);
        }
        // An empty answer is treated as a refusal, so callers only ever check for "error".
        JSONObject result = answer.isEmpty() ? new JSONObject().put("error", "No answer from relay") : new JSONObject(answer);
        if (result.has("error")) {
            Log.e(TAG, "SAA session refused: " + result.getString("error"));
            closeQuietly(session);
        }
        return result;
    }

    @Override
    public Pair<InputStream, OutputStream> getIoStreams() {
        // The first local client reuses the session that connectSaaSync already opened and had
        // answered. Every later client opens a fresh relay session with the same code and target
        // port.
        Socket session = takeFirstSession();
        try {
            if (session == null) {
                session = new Socket(m_relayHost, m_relayPort);
                if (openSession(session).has("error")) {
                    // A pair of nulls tells the connection that no session could be had. The
                    // refused socket is already closed.
                    return Pair.create(null, null);
                }
            }
            return Pair.create(session.getInputStream(), session.getOutputStream());
        } catch (IOException | JSONException e) {
            Log.e(TAG, "SAA session failed: " + e);
            closeQuietly(session);
            return Pair.create(null, null);
        }
    }

    @Override
    public void disconnectStreams(Pair<InputStream, OutputStream> streams) {
        // The connection closes the streams it was given; a pair of nulls also releases the
        // session that no local client has taken yet.
        if (streams.first == null) {
            closeQuietly(takeFirstSession());
        }
    }

    /** @return the session opened by connectSaaSync, once; null after that */
    private synchronized Socket takeFirstSession() {
        // Taking the session and clearing the field under one lock means only one caller can ever
        // get it.
        Socket session = m_firstSession;
        m_firstSession = null;
        return session;
    }

    @Override
    public void shutdown() {
        // Does nothing if connectSaaSync never got as far as creating the connection.
        if (m_connection != null) {
            m_connection.shutdown();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing SAA session: " + e.getMessage());
        }
    }
}
