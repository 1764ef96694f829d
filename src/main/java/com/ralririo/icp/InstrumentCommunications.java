/*
 * Exposes instrument links to the web app as a Cordova plugin: execute routes each action name to
 * a handler that opens a Bluetooth, SAA or direct host link, tears links down, or writes to the
 * log. Each open link is offered to the WebView as a localhost URL and held in m_connections under
 * a key made of an identifier plus the purpose, so disconnect and onDestroy can find it and shut
 * it down. Success replies keep the JS callback open so a later disconnect reason can be delivered
 * through it. A background thread started in initialize copies logcat into a rotating cache file,
 * and forceRotateLog signals it through a volatile flag.
 */
package com.ralririo.icp;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.OK;

import android.net.Network;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wifiwizard2.WifiWizard2;

public class InstrumentCommunications extends CordovaPlugin {

    private static final String TAG = "ICP";
    private Thread m_logTask;

    /**
     * Used only to get the currently connected Wi-Fi Network in connectHost, which handles the
     * null case.
     */
    private WifiWizard2 m_wifiWizard = null;

    /**
     * Open links keyed by identifier plus purpose, e.g. "abc" and "vnc" give "abcvnc"; concurrent
     * because thread-pool tasks in connectSaa and disconnect update it off the calling thread.
     */
    private ConcurrentHashMap<String, Shutdownable> m_connections = new ConcurrentHashMap<>();

    /**
     * Set by forceRotateLog and cleared by the logcat thread; volatile so that thread sees the
     * request.
     */
    private volatile boolean m_rotateLogNow = false;

    @Override
    public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        logToFile();
        m_wifiWizard = (WifiWizard2) webView.getPluginManager().getPlugin("WifiWizard2");
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("connectBt")) {
            connectBt(data, callbackContext);

        } else if (action.equals("connectSaa")) {
            connectSaa(data, callbackContext);

        } else if (action.equals("connectHost")) {
            connectHost(data, callbackContext);

        } else if (action.equals("disconnect")) {
            disconnect(data, callbackContext);

        } else if (action.equals("log")) {
            log(data, callbackContext);

        } else if (action.equals("forceRotateLog")) {
            forceRotateLog(data, callbackContext);
        } else {
            // False tells Cordova the action is unknown; every handled action returns true even
            // when it reports its error through the callback.
            return false;
        }
        return true;
    }

    private void connectBt(final JSONArray args, final CallbackContext callbackContext) {
        String vmtIdentifier = null;
        String purpose = null;

        JSONObject instrumentInfo = null;
        try {
            // Reads stop at the first missing field, so values read earlier keep their values and
            // later ones stay null.
            instrumentInfo = args.getJSONObject(0);

            vmtIdentifier = instrumentInfo.getString("vmtIdentifier");
            purpose = args.getString(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the identifier is checked; a missing purpose stays null and the key then ends in
        // "null".
        if (vmtIdentifier != null) {
            final String connectionKey = vmtIdentifier + purpose;
            Log.i(TAG, "BT Connecting: " + connectionKey);

            final BluetoothStreamProvider bsp = new BluetoothStreamProvider(instrumentInfo, purpose);
            final InstrumentConnection connection = new InstrumentConnection(instrumentInfo, bsp);
            final String finalPurpose = purpose;
            // Must be set before startWithCompletion, which refuses to start without a handler and
            // reports "Bad configuration".
            connection.disconnectHandler = new InstrumentConnection.DisconnectHandler() {
                @Override
                public void disconnected(String reason) {
                    // Removing the entry and replying with keep-callback false ends the JS
                    // callback, so no further results reach it.
                    m_connections.remove(connectionKey);
                    PluginResult result = new PluginResult(ERROR, reason);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            };
            connection.startWithCompletion(new TcpServer.CompletionHandler() {
                @Override
                public void startComplete(String errorMessage) {
                    // An empty message means the local server started; any other text is passed to
                    // the caller as the error.
                    if (errorMessage.length() == 0) {
                        // Stored only after a successful start, so disconnect cannot find this
                        // link while it is still starting.
                        m_connections.put(connectionKey, connection);
                        PluginResult result;

                        String connectionUrl = "vnc".equals(finalPurpose) ?
                                "ws://localhost:" + connection.port() :
                                "http://localhost:" + connection.port();
                        try {
                            JSONObject connectionInfo = getConnectionInfo(connectionUrl);
                            result = new PluginResult(OK, connectionInfo);
                            // Kept open so the disconnect handler can later send its error on this
                            // same callback.
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception creating connection info " + e.getMessage());
                            result = new PluginResult(ERROR, "JSONException");
                            callbackContext.sendPluginResult(result);
                        }
                    } else {
                        PluginResult result = new PluginResult(ERROR, errorMessage);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(ERROR, "Invalid instrument argument provided"));
        }
    }

    private void connectSaa(final JSONArray args, final CallbackContext callbackContext) {
        // Created up front because it both does the SAA exchange and is the object stored in
        // m_connections once a port is known.
        SaaConnection saa = new SaaConnection(cordova);

        String purpose = null;
        JSONObject instrument = null;
        String saaCode = null;
        boolean logData = false;
        // Default target port for purposes other than vnc, which replace it with the instrument's
        // vncPort.
        int targetPort = 80;
        try {
            // Fields read before a failure keep their values: a missing logData flag still leaves
            // saaCode set, so the link proceeds with logging off and port 80 even for vnc.
            instrument = args.getJSONObject(0);

            purpose = args.getString(1);
            saaCode = instrument.getString("lastSaaCode");
            logData = instrument.getBoolean(InstrumentConnection.LOG_DATA_FLAG);
            if ("vnc".equals(purpose)) {
                targetPort = instrument.getInt("vncPort");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The code must be exactly ten hex digits, e.g. "0a1B2c3D4e" passes while nine digits or a
        // "g" fails.
        if (saaCode != null && saaCode.matches("^[a-fA-F0-9]{10}$")) {
            final String finalSaaCode = saaCode;
            final boolean finalLogData = logData;
            final int finalTargetPort = targetPort;
            final String finalPurpose = purpose;
            // Keyed by code plus purpose, e.g. "0a1B2c3D4e" and "vnc" give "0a1B2c3D4evnc".
            final String connectionKey = finalSaaCode + finalPurpose;
            final JSONObject finalInstrument = instrument;
            // Runs on Cordova's thread pool so execute returns without waiting for the SAA
            // exchange.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    int port = 0;
                    long saaExpiryTime = -1;
                    JSONArray vncBarInfo = null;
                    try {
                        // The reply must carry port and saaCodeExpiryTime; vncBarInfo is optional.
                        JSONObject connectResponse = saa.connectSaaSync(finalSaaCode, finalLogData, finalTargetPort, callbackContext, finalPurpose);
                        port = connectResponse.getInt("port");
                        saaExpiryTime = connectResponse.getLong("saaCodeExpiryTime");
                        if (connectResponse.has("vncBarInfo")) {
                            vncBarInfo = connectResponse.getJSONArray("vncBarInfo");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception parsing port and expiry time from SAA server response. " + e.getMessage());
                        PluginResult result = new PluginResult(ERROR, "JSONException");
                        callbackContext.sendPluginResult(result);
                    }
                    // Anything but a positive port skips the success path; the JSON failure branch
                    // above has already sent its error.
                    if (port > 0) {
                        m_connections.put(connectionKey, saa);
                        PluginResult result;

                        // With logging on, the instrument is rewritten to point at the local SAA
                        // port and handed to connectHost, whose InstrumentConnection reads the
                        // same logData flag and so logs the payloads.
                        if (finalLogData) {
                            try {
                                // finalInstrument is the object held in args, so these writes are
                                // what connectHost reads back from args.
                                finalInstrument.put("name", connectionKey);
                                finalInstrument.put("address", "localhost:" + port);
                                if ("vnc".equals(finalPurpose)) {
                                    finalInstrument.put("vncPort", port);
                                }
                                finalInstrument.put("saaCodeExpiryTime", saaExpiryTime);
                                if (vncBarInfo != null) {
                                    finalInstrument.put("vncBarInfo", vncBarInfo);
                                }
                                // connectHost sends the success or error result itself and stores
                                // its link under vmtIdentifier plus purpose, next to the SAA entry
                                // stored above.
                                connectHost(args, callbackContext);
                            } catch (JSONException e) {
                                Log.e(TAG, "Exception changing instrument info for logging " + e.getMessage());
                                result = new PluginResult(ERROR, "JSONException");
                                callbackContext.sendPluginResult(result);
                            }
                        } else {

                            String connectionUrl = "http://localhost:" + port;
                            if ("vnc".equals(finalPurpose)) {
                                connectionUrl = "ws://localhost:" + port;
                            }
                            try {
                                // Expiry time and any bar info from the SAA reply are passed
                                // through to the web app.
                                JSONObject connectionInfo = getConnectionInfo(connectionUrl, saaExpiryTime, vncBarInfo);
                                result = new PluginResult(OK, connectionInfo);
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            } catch (JSONException e) {
                                Log.e(TAG, "Exception creating connection info " + e.getMessage());
                                result = new PluginResult(ERROR, "JSONException");
                                callbackContext.sendPluginResult(result);
                            }
                        }
                    }
                }
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(ERROR, "Invalid instrument argument provided"));
        }
    }

    private void connectHost(final JSONArray args, final CallbackContext callbackContext) {
        String vmtIdentifier = null;
        String purpose = null;

        long saaExpiryTime = -1;
        String targetIpAddress = null;
        boolean useSecure = false;
        // Used only when the instrument has no securePort field.
        int securePort = 443;
        int vncPort = 0;
        JSONArray vncBarInfo = null;

        JSONObject instrumentInfo = null;
        try {
            // Address and useSecure are read before purpose, so a missing useSecure still passes
            // the check below but leaves purpose null.
            instrumentInfo = args.getJSONObject(0);

            vmtIdentifier = instrumentInfo.getString("vmtIdentifier");
            targetIpAddress = instrumentInfo.getString("address");
            useSecure = instrumentInfo.getBoolean("useSecure");
            if (instrumentInfo.has("securePort")) {
                securePort = instrumentInfo.getInt("securePort");
            }
            purpose = args.getString(1);
            if ("vnc".equals(purpose)) {
                vncPort = instrumentInfo.getInt("vncPort");
            }
            if (instrumentInfo.has("saaCodeExpiryTime")) {
                saaExpiryTime = instrumentInfo.getLong("saaCodeExpiryTime");
            }
            if (instrumentInfo.has("vncBarInfo")) {
                vncBarInfo = instrumentInfo.getJSONArray("vncBarInfo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // -1 marks an unknown expiry time; it is still sent in the result.
        final long finalSaaExpiryTime = saaExpiryTime;
        final JSONArray finalVncBarInfo = vncBarInfo;

        if (vmtIdentifier != null && targetIpAddress != null) {
            final String connectionKey = vmtIdentifier + purpose;
            Log.i(TAG, "TCP Connecting: " + connectionKey);

            Network network = null;
            // Without the Wi-Fi plugin the provider is given a null network.
            if (m_wifiWizard != null) {
                network = m_wifiWizard.getConnectedNetwork();
            }
            final HostStreamProvider hsp = new HostStreamProvider(targetIpAddress, useSecure, securePort, vncPort, network);
            final InstrumentConnection connection = new InstrumentConnection(instrumentInfo, hsp);
            final boolean finalUseSecure = useSecure;
            final String finalPurpose = purpose;
            connection.disconnectHandler = new InstrumentConnection.DisconnectHandler() {
                @Override
                public void disconnected(String reason) {
                    // Unlike connectBt, shuts the connection down before forgetting it.
                    connection.shutdown();
                    m_connections.remove(connectionKey);
                    PluginResult result = new PluginResult(ERROR, reason);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            };
            // Stored before starting so disconnect or onDestroy can reach a link that is still
            // starting; the put after success stores the same object again.
            m_connections.put(connectionKey, connection);
            connection.startWithCompletion(new TcpServer.CompletionHandler() {
                @Override
                public void startComplete(String errorMessage) {
                    if (errorMessage.length() == 0) {
                        // Save reference to held connection that will need to be cleaned up
                        m_connections.put(connectionKey, connection);
                        PluginResult result;

                        String connectionUrl = finalUseSecure ?
                                ("vnc".equals(finalPurpose) ?
                                        "wss://localhost:" + connection.port() :
                                        "https://localhost:" + connection.port()) :
                                ("vnc".equals(finalPurpose) ?
                                        "ws://localhost:" + connection.port() :
                                        "http://localhost:" + connection.port());
                        try {
                            JSONObject connectionInfo = getConnectionInfo(connectionUrl, finalSaaExpiryTime, finalVncBarInfo);
                            result = new PluginResult(OK, connectionInfo);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception creating connection info " + e.getMessage());
                            result = new PluginResult(ERROR, "JSONException");
                            callbackContext.sendPluginResult(result);
                        }
                    } else {
                        connection.shutdown();
                        // The two-argument remove drops the entry only if it still maps to this
                        // connection, so a newer link under the same key survives.
                        m_connections.remove(connectionKey, connection);
                        PluginResult result = new PluginResult(ERROR, errorMessage);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(ERROR, "Invalid instrument argument provided"));
        }
    }

    /**
     * Result for Bluetooth links, holding only baseUrl.
     */
    private JSONObject getConnectionInfo(String connectionUrl) throws JSONException {
        JSONObject connectionInfo = new JSONObject();
        connectionInfo.put("baseUrl", connectionUrl);
        return connectionInfo;
    }

    /**
     * saaCodeExpiryTime is always included, -1 when unknown; vncBarInfo only when present.
     */
    private JSONObject getConnectionInfo(String connectionUrl, long saaCodeExpiryTime, JSONArray vncBarInfo) throws JSONException {
        JSONObject connectionInfo = new JSONObject();
        connectionInfo.put("baseUrl", connectionUrl);
        connectionInfo.put("saaCodeExpiryTime", saaCodeExpiryTime);
        if (vncBarInfo != null) {
            connectionInfo.put("vncBarInfo", vncBarInfo);
        }
        return connectionInfo;
    }

    private void disconnect(JSONArray args, CallbackContext callbackContext) {
        String vmtIdentifier;
        String purpose;
        HashMap<String, Shutdownable> shutdownables = new HashMap<>();

        try {
            JSONObject instrument = args.getJSONObject(0);
            vmtIdentifier = instrument.getString("vmtIdentifier");
            purpose = args.getString(1);

            final String connectionKey = vmtIdentifier + purpose;
            // Purpose "vmt" collects every key starting with the identifier, e.g. "abc" matches
            // "abcvnc" and "abcvmt"; any other purpose targets only identifier plus purpose.
            if ("vmt".equals(purpose)) {
                for (String key : m_connections.keySet()) {
                    if (key.startsWith(vmtIdentifier)) {
                        shutdownables.put(key, m_connections.get(key));
                    }
                }
            } else {
                Shutdownable shutdownable = m_connections.get(connectionKey);
                if (shutdownable != null) {
                    shutdownables.put(connectionKey, shutdownable);
                }
            }
        } catch (JSONException e) {
            // A parse failure leaves the set empty and falls through to the error reply below.
            e.printStackTrace();
        }

        // Each shutdown runs on the thread pool; success is called once, when the last one
        // finishes.
        if (shutdownables.size() > 0) {
            final AtomicInteger remaining = new AtomicInteger(shutdownables.size());
            for (String key : shutdownables.keySet()) {
                final Shutdownable shutdownable = shutdownables.get(key);
                // Removed on this thread before the pool task runs, so a new link under the same
                // key can be stored while the old one shuts down.
                m_connections.remove(key);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        shutdownable.shutdown();
                        if (remaining.decrementAndGet() == 0) {
                            callbackContext.success();
                        }
                    }
                });
            }
        } else {
            // Also sent when nothing matches, not only for bad arguments.
            callbackContext.sendPluginResult(new PluginResult(ERROR, "Invalid instrument argument provided"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts each held link down directly on this thread rather than on the thread pool.
        for (Shutdownable connection : m_connections.values()) {
            connection.shutdown();
        }
    }

    // Copies logcat output into the cache directory, rotating the file at 2 MB or on request.
    private void logToFile() {
        m_logTask = new Thread(() -> {
            try {
                File cacheDir = cordova.getContext().getCacheDir();
                File logFile = new File(cacheDir.getPath() + File.separator + "debugLog.txt");
                File oldLogFile = new File(cacheDir.getPath() + File.separator + "debugLog-prev.txt");

                long currentByteCount = 0;
                OutputStream out = null;
                // An existing file is appended to, and its size counts toward the 2 MB limit.
                if (!logFile.exists()) {
                    logFile.createNewFile();
                } else {
                    currentByteCount = logFile.length();
                }
                // If the file is not writable, out stays null, so logcat is still drained but
                // nothing is written.
                final boolean canWrite = logFile.canWrite();
                if (canWrite) {
                    out = new FileOutputStream(logFile, true);
                }

                // redirectErrorStream merges logcat's stderr into the same reader.
                Process process = new ProcessBuilder().command("logcat").redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                int read;
                char[] buffer = new char[2048];
                while ((read = reader.read(buffer)) != -1) {
                    if (out != null) {
                        // The limit is 2,097,152; the count grows by the characters read, at most
                        // 2048 per chunk, and rotation happens on the first chunk after the limit
                        // is passed.
                        if (currentByteCount > 1024 * 1024 * 2 || m_rotateLogNow) {
                            // The flag is checked before a chunk is written, so a rotation
                            // request takes effect when the next logcat output arrives, and that
                            // output starts the new file.
                            m_rotateLogNow = false;
                            out.close();
                            // Only one previous file is kept: the old one is deleted before the
                            // current file takes its name.
                            if (oldLogFile.exists()) {
                                oldLogFile.delete();
                            }
                            logFile.renameTo(oldLogFile);
                            logFile.createNewFile();
                            currentByteCount = 0;
                            // Opened without append because the file has just been created.
                            out = new FileOutputStream(logFile);
                        }
                        currentByteCount += read;
                        out.write(new String(buffer, 0, read).getBytes(), 0, read);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        m_logTask.start();
    }

    private void log(JSONArray data, CallbackContext callbackContext) {
        try {
            String log = data.getString(0);
            // Web-side messages go to logcat under tag WV, where the logcat thread copies them
            // into the file.
            Log.i("WV", log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void forceRotateLog(JSONArray data, CallbackContext callbackContext) {
        m_rotateLogNow = true;
    }
}
