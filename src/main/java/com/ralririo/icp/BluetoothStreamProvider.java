package com.ralririo.icp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The BluetoothStreamProvider is responsible for creating
 * a socket to the instrument and pairing the input and output
 * streams together.
 */
public class BluetoothStreamProvider implements StreamProvider {
    private final static String TAG = "ICP-BT";

    // default Bluetooth service channel, uses 00FDEC
    private static final String ONX_UUID = "A7C49D1F-8158-4D17-80D2-59CF2B00FDEC";
    // uses 00FDED
    private static final String SECONDARY_UUID = "A7C49D1F-8158-4D17-80D2-59CF2B00FDED";
    // uses 00FDEE
    private static final String VNC_BT_UUID = "A7C49D1F-8158-4D17-80D2-59CF2B00FDEE";

    private static final String INSTRUMENT_INFO_ADDRESS_KEY = "address";

    private JSONObject m_instrumentInfo = null;
    /**
     * Keyed by channel UUID; the value is the socket's input stream, so disconnectStreams can find
     * which channel a returned pair belongs to by identity.
     */
    private HashMap<String, InputStream> m_uuidsInUse = new HashMap<String, InputStream>();
    /**
     * Holds at most one UUID, chosen from the purpose; anything other than "vnc" or "remotejs",
     * including null, selects the default channel.
     */
    private ArrayList<String> m_potentialUuids = new ArrayList<>();
    /**
     * Set only while connect() is blocking, so disconnectStreams can close it from another thread
     * and abort the attempt.
     */
    private BluetoothSocket m_connectingSocket = null;

    BluetoothStreamProvider(JSONObject instrumentInfo, String purpose) {
        m_instrumentInfo = instrumentInfo;
        if ("vnc".equals(purpose)) {
            m_potentialUuids.add(VNC_BT_UUID);
        } else if ("remotejs".equals(purpose)) {
            m_potentialUuids.add(SECONDARY_UUID);
        } else {
            m_potentialUuids.add(ONX_UUID);
        }
    }

    /**
     * getIoStreams will attempt to open a Bluetooth socket
     * for the service channel chosen at construction. If the
     * instrument info is bad or it cannot connect a pair of
     * null streams will be returned.
     *
     * @return non-null instances of I/O streams if successful
     */
    @Override
    public Pair<InputStream, OutputStream> getIoStreams() {
        // Both streams null means failure; callers check first for null.
        Pair<InputStream, OutputStream> ioStreams = Pair.create(null, null);

        if (null == m_instrumentInfo || !m_instrumentInfo.has(INSTRUMENT_INFO_ADDRESS_KEY)) {
            Log.e(TAG, "Can't connect to instrument without instrument info with an address!");
            return ioStreams;
        }
        try {
            String address = m_instrumentInfo.getString(INSTRUMENT_INFO_ADDRESS_KEY);
            String chosenUuid = null;
            // A channel already in use is skipped, so a second call for the same service returns
            // nulls until the first pair is disconnected.
            synchronized (this) {
                for (String uuid : m_potentialUuids) {
                    if (!m_uuidsInUse.containsKey(uuid)) {
                        chosenUuid = uuid;
                        break;
                    }
                }
            }
            if (chosenUuid == null) {
                Log.w(TAG, "No available UUIDs to connect to");
                return ioStreams;
            }
            // try to connect a reasonable amount of times
            final int MAX_RETRIES = 7;
            // Each attempt builds a fresh socket, because a socket whose connect failed is closed
            // below and cannot be reused.
            for (int i = 0; i < MAX_RETRIES; ++i) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // make sure we're not going to be blocked by device discovery happening
                // which slows down connections
                btAdapter.cancelDiscovery();
                BluetoothDevice toConnect = btAdapter.getRemoteDevice(address);
                BluetoothSocket socket = toConnect.createRfcommSocketToServiceRecord(UUID.fromString(chosenUuid));
                synchronized (this) {
                    m_connectingSocket = socket;
                }
                // connect and wait until something happens
                try {
                    Log.i(TAG, "Connecting to socket... with " + chosenUuid);
                    socket.connect();
                    Log.i(TAG, "Connected " + i);
                } catch (IOException e) {
                    synchronized (this) {
                        // Null here means disconnectStreams closed the socket while connect() was
                        // blocked, so the IOException is an abort and retrying would undo it.
                        if (m_connectingSocket == null) {
                            // we got killed, get out. This is our OK exit.
                            Log.i(TAG, "BT Connection killed");
                            break;
                        }
                        Log.i(TAG, "BT Connection failed: " + e.toString());
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Null marks this attempt as failed, so the next check retries instead of
                        // handing out streams.
                        socket = null;
                    }
                }
                synchronized (this) {
                    // Cleared before the streams are handed out, so a later abort no longer closes
                    // a connected socket.
                    m_connectingSocket = null;
                }
                if (null != socket) {
                    synchronized (this) {
                        // Must store the same InputStream instance as the pair returned below,
                        // since disconnectStreams matches by reference.
                        m_uuidsInUse.put(chosenUuid, socket.getInputStream());
                    }
                    ioStreams = Pair.create(socket.getInputStream(), socket.getOutputStream());
                    break;
                }
            }
            // After all retries fail, or after an abort, the UUID is dropped for good, so every
            // later call on this instance returns nulls.
            if (ioStreams.first == null) {
                Log.i(TAG, "Couldn't connect to " + chosenUuid + ". Not even going to try in the future.");
                synchronized (this) {
                    m_potentialUuids.remove(chosenUuid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ioStreams;
    }

    @Override
    public void disconnectStreams(Pair<InputStream, OutputStream> streams) {
        // Only frees the channel for reuse; the socket and its streams are not closed here.
        if (streams.first != null) {
            String uuidInUse = null;
            synchronized (this) {
                for (Map.Entry<String, InputStream> entry : m_uuidsInUse.entrySet()) {
                    if (entry.getValue() == streams.first) {
                        uuidInUse = entry.getKey();
                        Log.i(TAG, "Matched key: " + uuidInUse);
                        break;
                    }
                }
                if (uuidInUse != null) {
                    m_uuidsInUse.remove(uuidInUse);
                } else {
                    Log.e(TAG, "Tried to disconnect a stream, but couldn't find the UUID associated with it..." + m_uuidsInUse.keySet());
                }
            }
        } else if (streams.first == null && streams.second == null) {
            // no streams yet: abort a connection attempt in progress
            synchronized (this) {
                // Null means no attempt is in flight, so a pair of nulls is then a no-op.
                if (null != m_connectingSocket) {
                    try {
                        m_connectingSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    m_connectingSocket = null;
                }
            }
        }
    }
}
