package com.ralririo.icp;

import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface to implement to use as a provider for ICPClient IO Streams
 */
public interface StreamProvider {

    /**
     * Should return an input and output stream pair that is ready for use, and will remain open
     * while the connection needs them
     *
     * @return a Pair of streams for IO (InputStream, OutputStream)
     */
    Pair<InputStream, OutputStream> getIoStreams();

    /**
     * Should disconnect whatever it was given by getIoStreams
     *
     * @param streams the pair originally returned by getIoStreams
     */
    void disconnectStreams(Pair<InputStream, OutputStream> streams);

}
