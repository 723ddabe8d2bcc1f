package com.tellelin.android.appauth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class that contains a set of tools and constants used for several AppAuth operations
 */
public class AppAuthUtils {
    private static final int INITIAL_READ_BUFFER_SIZE = 1024;

    /**
     * Holds only static helpers; construction always throws.
     */
    private AppAuthUtils() {throw new IllegalStateException("This type is not intended to be instantiated");}


    /**
     * Reads all data from an {@link InputStream}, and returns it as a string.
     */
    public static String readInputStream(InputStream inStream) throws IOException {
        // Decodes with the platform default charset. offset stays 0, so each read refills the
        // buffer from the start and only the chars just read are appended, until end of stream.
        BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));

        char[] readBuffer = new char[INITIAL_READ_BUFFER_SIZE];
        int offset = 0;
        StringBuilder responseBuilder = new StringBuilder();
        int readLength;
        while ((readLength = inReader.read(readBuffer, offset, readBuffer.length - offset)) != -1) {
            responseBuilder.append(readBuffer, offset, readLength);
        }
        return responseBuilder.toString();
    }

    /**
     * Close an {@link InputStream} without causing an {@link IOException} to be thrown.
     *
     * @param inStream the stream to close
     */
    public static void closeQuietly(InputStream inStream) {
        // A null stream is ignored, so a stream that was never opened can be passed.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }
}
