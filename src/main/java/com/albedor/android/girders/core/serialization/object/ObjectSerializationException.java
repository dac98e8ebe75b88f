package com.albedor.android.girders.core.serialization.object;

import com.albedor.android.girders.core.serialization.SerializationException;

/**
 * Thrown if an exception occurs during the serialization of an object.
 */
public class ObjectSerializationException extends SerializationException {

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
	public ObjectSerializationException(Throwable e, Object serializedObject) {
		// Shares its serialVersionUID value with JsonSerializationException; the two are separate
		// classes, so they do not clash.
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
	public ObjectSerializationException(String msg, Object serializedObject) {
		super(msg, serializedObject);
	}
}
