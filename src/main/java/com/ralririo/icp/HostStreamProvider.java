/*
 * Opens a plain TCP socket to a configured host and returns its input and output streams as a
 * pair, or a pair of nulls when the host is empty or the connection fails. getIoStreams picks the
 * port from the constructor settings. disconnectStreams keeps no state, so it has no required call
 * order.
 */
package com.ralririo.icp;

import android.net.Network;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This StreamProvider will connect to a host and
 * port, optionally through a given network.
 */
public class HostStreamProvider implements StreamProvider {
    private String m_host;
    /**
     * Zero means no override. Any other value replaces every other port choice.
     */
    private int m_vncPort = 0;
    private boolean m_useSecure;
    /**
     * Whenever m_useSecure is set, this port is used in place of 80 and in place of a port given
     * in the hostname.
     */
    private int m_securePort;
    /**
     * When null, the socket uses the process default network. Otherwise the socket comes from this
     * network's socket factory, so its traffic goes over that network.
     */
    private Network m_network;

    HostStreamProvider(String hostname, boolean useSsl, int httpsPort, int vncPort, Network network) {
        m_vncPort = vncPort;
        m_host = hostname;
        m_useSecure = useSsl;
        m_securePort = httpsPort;
        m_network = network;
    }

    @Override
    public Pair<InputStream, OutputStream> getIoStreams() {
        Pair<InputStream, OutputStream> ioStreams = Pair.create(null, null);

        if (null != m_host && m_host.length() > 0) {
            int portNumber = 80;
            if (m_useSecure) {
                portNumber = m_securePort;
            }
            String hostnameConnectingTo = m_host;
            // If we've got a port in the hostname, deal with that since it should
            // connect on that port. Takes lowest precedence to configured
            // portNumber.
            if (m_host.contains(":")) {
                String[] split = m_host.split(":");
                // Only a "host:port" form with exactly one colon is split. A value with several
                // colons is used unchanged.
                if (split.length == 2) {
                    int foundPortNumber = 0;
                    try {
                        foundPortNumber = Integer.parseInt(split[1]);
                    } catch (NumberFormatException e) {
                    }
                    if (foundPortNumber < 65535 && foundPortNumber > 0) {
                        portNumber = foundPortNumber;
                        if (m_useSecure) {
                            portNumber = m_securePort;
                        }
                        hostnameConnectingTo = split[0];
                    }
                }
            }

            // Highest precedence to passed vncPort
            if (m_vncPort != 0) {
                portNumber = m_vncPort;
            }

            Log.i("ICP HSP", "Going for socket creation for: " + hostnameConnectingTo + " : " + portNumber + " has network: " + (m_network != null));
            try {
                Socket socket;
                if (m_network != null) {
                    socket = m_network.getSocketFactory().createSocket(InetAddress.getByName(hostnameConnectingTo), portNumber);
                } else {
                    socket = new Socket(InetAddress.getByName(hostnameConnectingTo), portNumber);
                }
                // The socket itself is not kept, so the returned streams are the only handle to
                // it.
                ioStreams = Pair.create(socket.getInputStream(), socket.getOutputStream());

            } catch (IOException e) {
                // On failure the null pair is returned, so callers must check its members before
                // use.
                Log.e("ICP HSP", "Error connecting to: " + m_host);
                e.printStackTrace();
            }
        }
        return ioStreams;
    }

    @Override
    public void disconnectStreams(Pair<InputStream, OutputStream> streams) {
        // noop nothing to do here
        return;
    }
}
