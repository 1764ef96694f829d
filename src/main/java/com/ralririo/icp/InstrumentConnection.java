/*
 * Relays traffic between WebView sockets accepted by a local TcpServer and instrument streams from
 * a StreamProvider. The constructor makes this object the server's delegate, so each accepted
 * socket arrives in didAcceptSocketForServer, which pairs it with a fresh stream pair from the
 * provider and starts two copy threads, one per direction. When either direction ends, its thread
 * calls cleanupSockets, which returns the instrument pair to the provider, closes all four streams
 * and drops the pair from the list. disconnectHandler must be set before startWithCompletion, and
 * shutdown stops the server and tears down every pair.
 */
package com.ralririo.icp;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentConnection implements TcpServer.TcpServerDelegate, Shutdownable {
    private static final String TAG = "ICP-IC";

    public static final String LOG_DATA_FLAG = "logData";

    TcpServer m_server = new TcpServer();
    /**
     * Read from the logData field at start; when true, each copied chunk is written to logcat.
     */
    boolean m_logDataEnabled = false;
    private JSONObject m_instrumentInfo = null;
    private StreamProvider m_targetDevice = null;
    /**
     * Vector so the accept callback, copy threads and shutdown can add and remove pairs from
     * different threads.
     */
    private Vector<ActiveConnection> m_connections = new Vector<>();

    interface DisconnectHandler {
        void disconnected(String reason);
    }
    public DisconnectHandler disconnectHandler = null;

    InstrumentConnection(JSONObject instrumentInfo, StreamProvider sp) {
        m_instrumentInfo = instrumentInfo;
        m_targetDevice = sp;
        m_server.delegate = this;
    }

    public int port() {
        return m_server.port();
    }

    public void startWithCompletion(TcpServer.CompletionHandler handler) {

        // Any missing piece reports "Bad configuration" to the handler at once, without starting
        // the server.
        if (m_instrumentInfo != null && m_targetDevice != null && disconnectHandler != null) {
            try {
                // A missing flag only leaves logging off; the server still starts.
                m_logDataEnabled = m_instrumentInfo.getBoolean(LOG_DATA_FLAG);
            } catch (JSONException e) {
                Log.e(TAG, "debugMode not provided");
                e.printStackTrace();
            }
            m_server.startTCPServer(handler);
        } else {
            Log.e(TAG, "Please provide instrument info, accessory, and disconnectHandler");
            handler.startComplete("Bad configuration");
        }
    }

    @Override
    public void shutdown() {
        Log.i(TAG, "Shutdown...");
        m_server.stop();
        m_targetDevice.disconnectStreams(Pair.create(null, null));
        cleanupConnections();
    }

    @Override
    public void didAcceptSocketForServer(TcpServer server, InputStream fromApp, OutputStream toApp) {
        Log.i(TAG, "didAcceptSocketForServer.");
        Pair<InputStream, OutputStream> io = m_targetDevice.getIoStreams();
        // One retry: if the provider gives no streams while pairs are open, the oldest pair is
        // torn down and streams are requested again; with no open pairs there is no retry.
        if (io.first == null && !m_connections.isEmpty()) {
            Log.i(TAG, "Failed to get instrument streams, Purging a connection and retrying.");
            cleanupConnection(m_connections.firstElement());
            io = m_targetDevice.getIoStreams();
        }

        if (io.first != null) {
            ActiveConnection connection = new ActiveConnection();
            connection.m_inFromApp = fromApp;
            connection.m_outToApp = toApp;

            Log.i(TAG, "Setting up IO Streams and tasks. ");
            connection.m_inFromInstrument = io.first;
            connection.m_outToInstrument = io.second;

            if (!m_connections.isEmpty()) {
                Log.i(TAG, "Adding a new connection when we already have " + m_connections.size());
            }
            m_connections.add(connection);
            // Returns once both copy threads are started, without waiting for them.
            connection.run();
        } else {
            Log.e(TAG, "Failed to get instrument streams.");
            try {
                fromApp.close();
                toApp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reports failure through disconnectHandler, which in the plugin drops the link and
            // ends the web callback.
            disconnectHandler.disconnected("Failed to connect");
        }
    }

    private void cleanupConnections() {
        // Terminates only because cleanupSockets removes each pair from the list.
        while (!m_connections.isEmpty()) {
            cleanupConnection(m_connections.lastElement());
        }
    }

    private void cleanupConnection(ActiveConnection connection) {
        if (connection.m_atoiTask != null) {
            // The copy loop checks the interrupt flag only after a read returns.
            connection.m_atoiTask.interrupt();
        }
        if (connection.m_itoaTask != null) {
            connection.m_itoaTask.interrupt();
        }

        connection.cleanupSockets();
    }

    private class ActiveConnection {
        public InputStream m_inFromApp;
        public OutputStream m_outToApp;
        public InputStream m_inFromInstrument;
        public OutputStream m_outToInstrument;

        public Thread m_atoiTask;
        public Thread m_itoaTask;

        public void run() {

            // Application data over Instrument connection
            m_atoiTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "ICP-AppToInstrumentTask Thread start.");

                    InputStream in;
                    OutputStream out;
                    // Read under the pair's lock because cleanupSockets nulls these fields while
                    // holding it; if cleanup already ran, both are null and the thread exits
                    // without copying.
                    synchronized (ActiveConnection.this) {
                        in = m_inFromApp;
                        out = m_outToInstrument;
                    }
                    if (in != null && out != null) {
                        sendDataBetweenIO(in, out);
                    }
                    Log.i(TAG, "ICP-AppToInstrumentTask Thread dying.");
                }
            });
            m_atoiTask.start();

            // Instrument data to application
            m_itoaTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "ICP-InstrumentToAppTask Thread start.");

                    OutputStream out;
                    InputStream in;
                    synchronized (ActiveConnection.this) {
                        out = m_outToApp;
                        in = m_inFromInstrument;
                    }
                    if (out != null && in != null) {
                        sendDataBetweenIO(in, out);
                    }
                    Log.i(TAG, "ICP-InstrumentToAppTask Thread dying.");
                }
            });
            m_itoaTask.start();
        }

        /**
         * Called by both copy threads and by shutdown; later calls find the fields null, close
         * nothing and skip disconnectStreams.
         */
        public synchronized void cleanupSockets() {
            if (m_outToInstrument != null) {
                // The instrument pair is handed back to the provider before its streams are
                // closed.
                m_targetDevice.disconnectStreams(Pair.create(m_inFromInstrument, m_outToInstrument));
            }

            try {
                if (m_inFromApp != null) {
                    m_inFromApp.close();
                    m_inFromApp = null;
                }
                if (m_outToApp != null) {
                    m_outToApp.close();
                    m_outToApp = null;
                }
                if (m_inFromInstrument != null) {
                    m_inFromInstrument.close();
                    m_inFromInstrument = null;
                }
                if (m_outToInstrument != null) {
                    m_outToInstrument.close();
                    m_outToInstrument = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_connections.remove(this);
        }

        private void sendDataBetweenIO(InputStream in, OutputStream out) {
            final int packetSize = 1024 * 128; // 128kb
            byte[] buffer = new byte[packetSize];
            // Direction is found by comparing with the app input, and is used only for the log
            // arrow and messages.
            boolean isAppInstrument = in == m_inFromApp;
            int bytesRead;
            try {
                // Interruption is checked only after a read returns, so a chunk read after an
                // interrupt is dropped.
                while ((bytesRead = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
                    if (m_logDataEnabled) {
                        String payload = "(large)";
                        String payloadDirection = isAppInstrument ? ">>> " : "<<< ";
                        // Chunks of 30000 bytes or more log as "(large)"; smaller ones are decoded
                        // as UTF-8 and shown as "(binary)" if any sequence decodes to the
                        // replacement character, e.g. a 12-byte text request logs as "12>>> "
                        // followed by the text.
                        if (bytesRead < 30000) {
                            try {
                                payload = new String(buffer, 0, bytesRead, "UTF-8");
                            } catch (UnsupportedEncodingException ignored) {
                                payload = "(binary)";
                            }
                            if (payload.indexOf('\uFFFD') != -1) {
                                payload = "(binary)";
                            }
                        }
                        Log.d(TAG, bytesRead + payloadDirection + payload);
                    }
                    if (out != null) {
                        out.write(buffer, 0, bytesRead);
                    }
                }

                if (bytesRead == -1) {
                    Log.i(TAG, (isAppInstrument ? "WebView" : "Instrument") + " bytesRead -1, guess that means a normal closure.");
                }
            } catch (IOException e) {
                Log.i(TAG, (isAppInstrument ? "WebView" : "Instrument") + " socket exception: " + e.getMessage());
            }

            // Runs after end of stream, interruption or an IO error, and closes both directions,
            // including the partner thread's streams.
            cleanupSockets();
        }
    }
}
