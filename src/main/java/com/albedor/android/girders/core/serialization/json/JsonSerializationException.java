package com.albedor.android.girders.core.serialization.json;

import com.albedor.android.girders.core.serialization.SerializationException;

/**
 * Thrown if an exception occurs during the serialization of an JSON object.
 */
public class JsonSerializationException extends SerializationException {

	/*
	 * *********** Static members *********************************************
	 */

	private static final long serialVersionUID = 5888986060683945808L;

	/*
	 * *********** Constructor ************************************************
	 */

	/**
	 * Constructor that creates a new instance with a <code>Throwable</code> as
	 * cause.
	 * 
	 * @param e
	 *            Throwable
	 * @param serializedObject
	 *            the problematic serialized object, which has caused the
	 *            exception
	 */
	public JsonSerializationException(Throwable e, Object serializedObject) {
		// Wraps the JSON parser's exception together with the offending value, so callers catch
		// only this type.
		super(e, serializedObject);
	}

	/**
	 * Constructor that creates a new instance with a <code>String</code> message.
	 * 
	 * @param msg
	 *            String
	 * @param serializedObject
	 *            the problematic serialized object, which has caused the
	 *            exception
	 */
	public JsonSerializationException(String msg, Object serializedObject) {
		// For JSON problems the code finds itself, where there is no cause to chain.
		super(msg, serializedObject);
	}
}
