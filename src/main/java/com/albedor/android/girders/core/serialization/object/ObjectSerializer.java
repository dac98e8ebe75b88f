package com.albedor.android.girders.core.serialization.object;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Convenience serializer wrapping an internal static serialization implementation.
 */
public class ObjectSerializer {

    /**
     * Use this instance if you do not want to instantiate additional {@link JavaSerializer} instances.
     */
    private static final JavaSerializer JAVA_SERIALIZER = new JavaSerializer();

    /**
     * Reads an object from a byte array using the shared {@link JavaSerializer}.
     */
    public static Object read(byte[] data) throws ObjectSerializationException {
        // One shared instance handles every call; it holds no state apart from the buffer size,
        // and that is only read.
        return JAVA_SERIALIZER.read(data);
    }

    /**
     * Reads an object from an input stream using the shared {@link JavaSerializer}.
     */
    public static Object read(InputStream inputStream) throws ObjectSerializationException {
        // The stream passed in is always closed by the call, whether it succeeds or fails.
        return JAVA_SERIALIZER.read(inputStream);
    }

    /**
     * Writes an object to a byte array using the shared {@link JavaSerializer}.
     */
    public static byte[] store(Object objectToStore) throws ObjectSerializationException {
        return JAVA_SERIALIZER.store(objectToStore);
    }

    /**
     * Writes an object to an output stream using the shared {@link JavaSerializer}.
     */
    public static void store(OutputStream outputStream, Object objectToStore) throws ObjectSerializationException {
        JAVA_SERIALIZER.store(outputStream, objectToStore);
    }

}
