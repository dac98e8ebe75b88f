/*
 * Moves data between streams, byte arrays and strings, and turns objects into bytes with Java
 * serialization and back again. The read and write helpers run through the two copy loops, then
 * close the stream they consumed via close, which turns a close failure into an unchecked
 * RuntimeException. The serialization helpers log failures and return null instead of throwing.
 */
package com.albedor.android.girders.core.io;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public final class IOUtils {
    private IOUtils() {
    }

    private static final String LOG_TAG = "IOUtils";

    /**
     * 4096, the chunk size that the shorter overloads pass on.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * An object that is not serializable raises NotSerializableException, which is an IOException,
     * so the result is null.
     */
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            // Closing the object stream flushes its buffered block data into bos; calling
            // toByteArray before this could lose the tail.
            out.close();
            bytes = bos.toByteArray();
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "error", ioe);
            bytes = null;
        }
        return bytes;
    }

    /**
     * Returns null when the bytes are not a serialized stream or when the class cannot be found;
     * the caller casts the result.
     */
    public static Object deserialize(byte[] b) {
        Object obj = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            obj = in.readObject();
            in.close();
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_TAG, "class not found error", cnfe);
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "io error", ioe);
        }
        return obj;
    }

    public static String readString(InputStream inputStream, String encoding) throws IOException {
        return readString(inputStream, encoding, DEFAULT_BUFFER_SIZE);
    }

    public static String readString(InputStream inputStream, String encoding, int bufferSize) throws IOException {
        // only use StringWriter here. close is not needed.
        StringWriter result = new StringWriter();
        InputStreamReader in = null;
        // A null encoding means UTF-8; an unknown charset name throws UnsupportedEncodingException
        // before any reading.
        if (encoding == null) {
            in = new InputStreamReader(inputStream, "UTF-8");
        } else {
            in = new InputStreamReader(inputStream, encoding);
        }

        try {
            copy(in, result, bufferSize);
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the reader also closes the caller's inputStream, whether the copy succeeded
            // or failed.
            close(in);
        }
        return result.toString();
    }

    /**
     * The output is closed even when data is null, so nothing more can be written to it
     * afterwards.
     */
    public static void writeString(String data, String encoding, OutputStream output) throws IOException {
        if (data != null) {
            output.write(data.getBytes(encoding));
        }
        close(output);
    }

    public static byte[] readByteArray(InputStream inputStream) throws IOException {
        return readByteArray(inputStream, DEFAULT_BUFFER_SIZE);
    }

    public static byte[] readByteArray(InputStream inputStream, int bufferSize) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(inputStream, output, bufferSize);
        // The caller's stream is closed here, so it cannot be read again after this call.
        close(inputStream);
        return output.toByteArray();
    }

    public static void writeByteArray(byte[] data, OutputStream output) throws IOException {
        writeByteArray(data, output, DEFAULT_BUFFER_SIZE);
    }

    public static void writeByteArray(byte[] data, OutputStream output, int bufferSize) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        copy(input, output, bufferSize);
        close(input);
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        copy(input, output, DEFAULT_BUFFER_SIZE);
    }

    public static void copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        int n;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // Only the n bytes that this read returned are written, since a read may fill the buffer
        // only partly. Neither stream is closed or flushed.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * A null argument is ignored; an IOException is logged and rethrown wrapped, so callers
     * without a throws clause still see it.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error closing stream");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The character version of the byte copy, used by readString, with a buffer of bufferSize
     * chars.
     */
    private static void copy(Reader input, Writer output, int bufferSize) throws IOException {
        char[] buffer = new char[bufferSize];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

}
