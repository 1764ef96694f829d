package com.ralririo.icp;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** An instrument on a local TCP port that answers each request with "pong", and the page's side. */
class Instrument implements Closeable {
    /**
     * Port 0 takes any free port, and the server listens on loopback only.
     */
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final Thread acceptor;

    Instrument() throws IOException {
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Each connection gets one read: the request is whatever the first read
                    // returns, at most 256 bytes.
                    received.add(read(socket));
                    socket.getOutputStream().write("pong".getBytes());
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The port keeps listening until the blocked accept returns, so wait for that.
        try {
            acceptor.join(10000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Connects to the local port of a baseUrl as the page does. */
    static Socket open(String baseUrl) throws IOException {
        Socket socket = new Socket("localhost", Integer.parseInt(baseUrl.replaceAll(".*:", "")));
        // With this 10-second read timeout, a missing answer fails with SocketTimeoutException
        // instead of hanging the test.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Sends a request through the local port of a baseUrl and returns the answer. */
    static String exchange(String baseUrl, String request) throws IOException {
        try (Socket socket = open(baseUrl)) {
            socket.getOutputStream().write(request.getBytes());
            return read(socket);
        }
    }

    static String read(Socket socket) throws IOException {
        byte[] buffer = new byte[256];
        int count = socket.getInputStream().read(buffer);
        // A closed stream (-1) reads as "".
        return count < 0 ? "" : new String(buffer, 0, count);
    }
}
