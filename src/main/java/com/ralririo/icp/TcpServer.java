package com.ralririo.icp;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A simple TCP Server that accepts incoming tcp connections.  Not thread safe.
 */
public class TcpServer {

    private final static String TAG = "ICP-S";

    public interface TcpServerDelegate {
        /**
         * Announces a new connection
         *
         * @param server the server that accepted the socket
         * @param inStream a stream for input from the connected client
         * @param out a stream for sending data to the connected client
         */
        void didAcceptSocketForServer(TcpServer server, InputStream inStream, OutputStream out);
    }

    public TcpServerDelegate delegate = null;

    private ServerSocket m_serverSocket = null;
    private Thread m_tcpServerTask = null;

    /**
     * Starts the TCP Server Task, runs in a background thread
     * You are responsible for calling stop() on this before your application closes
     * @param handler called upon successful or unsuccessful startup of the server (and socket)
     */
    public void startTCPServer(CompletionHandler handler) {
        // Stopping any earlier task first keeps at most one accept thread and one server socket
        // alive. It also clears the delegate when a task was running, so assign the delegate after
        // this call, not before.
        stop();
        m_tcpServerTask = new Thread(new TCPServerTask(handler));
        m_tcpServerTask.start();
    }

    /**
     * Cleans up the task and closes the socket
     *
     * Call this to stop the background accepting and socket
     */
    public void stop() {
        if (m_tcpServerTask != null) {
            closeServerSocket();
            delegate = null;
            m_tcpServerTask.interrupt();
            m_tcpServerTask = null;
        }

    }

    /**
     * Gets the port the server socket is running on
     * @return the TCP port the server is running on, or 0 if the TCP Server isn't running
     */
    public int port() {
        // Port 0 here means no socket is open, because the socket itself is bound to an ephemeral
        // port.
        return m_serverSocket != null ? m_serverSocket.getLocalPort() : 0;
    }

    /**
     * The Task the server runs in the background
     *
     * This loops "forever" accepting connections, and announcing them to the delegate until an
     * exception is thrown
     */
    private class TCPServerTask implements Runnable {

        CompletionHandler m_handler;
        // This task's own socket: after stop() and a new start, the shared field holds the next
        // task's socket, which this task must neither accept on nor close.
        ServerSocket m_socket = null;

        TCPServerTask(CompletionHandler handler) {
            m_handler = handler;
        }

        @Override
        public void run() {
            Log.i(TAG, "ICP-TCPServerTask Thread start.");

            try {
                // Port 0 asks the system for any free port, which port() reports. The backlog of 1
                // queues at most one pending connection. Binding to the local host address limits
                // which interface accepts clients.
                m_serverSocket = m_socket = new ServerSocket(0, 1, InetAddress.getLocalHost());
                // An empty string tells the handler that startup succeeded. Any other text is an
                // error message.
                m_handler.startComplete("");
            } catch (Exception e) {
                m_handler.startComplete("Error preparing server socket");
                Log.e(TAG, "Error preparing server socket: " + e);
            }

            // A blocked accept() does not respond to interrupt. stop() closes the socket instead,
            // so accept() throws and the catch below ends the loop.
            while (!Thread.currentThread().isInterrupted()) {

                try {

                    Log.i(TAG, "Going for accept");
                    // If socket creation failed above, the socket is null here and the exception
                    // ends the loop at once.
                    Socket socket = m_socket.accept();
                    InputStream inStream = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();

                    Log.i(TAG, "Got IO, notifying delegate");
                    // The delegate is read on this thread but set from others. A connection
                    // accepted while it is null is closed without being handed to anyone.
                    if (delegate != null) {
                        delegate.didAcceptSocketForServer(TcpServer.this, inStream, out);
                    } else {
                        socket.close();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Exception accepting socket connection: " + e);
                    break;
                }
            }
            // This releases the socket when the loop ends on its own; after a close from stop() it
            // does nothing.
            if (m_serverSocket == m_socket) {
                closeServerSocket();
            }
            Log.i(TAG, "ICP-TCPServerTask Thread Dying.");
        }
    }

    private void closeServerSocket() {
        try {
            if (m_serverSocket != null) {
                m_serverSocket.close();
                m_serverSocket = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing server socket: " + e.getMessage());
        }
    }

    interface CompletionHandler {
        void startComplete(String error);
    }
}
