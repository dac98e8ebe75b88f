package com.albedor.android.girders.core.serialization;

/**
 * Abstract exception for signalizing serialization problems. To make it convenient for the API
 * consumers every {@link SerializationException} must have the capability to hold a reference to the
 * serialized value that has caused the problem.
 */
public abstract class SerializationException extends Exception {

    private static final long serialVersionUID = 1209261661600795560L;

    /**
     * May be null, for example when a read fails before any object exists.
     */
    private final Object serializedObject;

    /**
     * Creates a serialization exception.
     * 
     * @param serializedObject
     *            the problematic serialized object which has caused the exception
     */
    public SerializationException(Object serializedObject) {
        // No message or cause is set here; only the object is kept for the caller.
        this.serializedObject = serializedObject;
    }

    /**
     * Creates a serialization exception.
     * 
     * @param detailMessage
     * @param throwable
     * @param serializedObject
     *            the problematic serialized object which has caused the exception
     * @see Exception#Exception(String, Throwable)
     */
    public SerializationException(String detailMessage, Throwable throwable, Object serializedObject) {
        super(detailMessage, throwable);
        this.serializedObject = serializedObject;
    }

    /**
     * Creates a serialization exception.
     * 
     * @param detailMessage
     * @param serializedObject
     *            the problematic serialized object which has caused the exception
     * @see Exception#Exception(String)
     */
    public SerializationException(String detailMessage, Object serializedObject) {
        super(detailMessage);
        this.serializedObject = serializedObject;
    }

    /**
     * Creates a serialization exception.
     * 
     * @param throwable
     * @param serializedObject
     *            the problematic serialized object which has caused the exception
     * @see Exception#Exception(Throwable)
     */
    public SerializationException(Throwable throwable, Object serializedObject) {
        // The cause's message becomes this exception's message.
        super(throwable);
        this.serializedObject = serializedObject;
    }

    /**
     * Returns the problematic serialized object which has caused the exception.
     */
    public Object getSerializedObject() {
        // Returns the object passed in, which may be null.
        return this.serializedObject;
    }
}
