package com.albedor.android.girders.core.serialization.object;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides functionality to (de)serialize objects.
 * 
 * Implementations of this interface should wrap all kind of potential
 * (checked) exceptions into an {@link ObjectSerializationException} in
 * order simplify using the API by not exposing internal exceptions.
 * 
 * @see AbstractSerializer
 */
public interface Serializer {

	/**
	 * Reads objects from a byte array.
	 * 
	 * @param data
	 *            byte array
	 * @return object
	 * @throws ObjectSerializationException
	 */
	Object read(byte[] data) throws ObjectSerializationException;

	/**
	 * Reads objects from an input stream.
	 * 
	 * @param inputStream
	 *            input stream
	 * @return object
	 * @throws ObjectSerializationException
	 */
	Object read(InputStream inputStream) throws ObjectSerializationException;

	/**
	 * Writes objects to a byte array.
	 * 
	 * @param objectToStore
	 *            object to store
	 * @return byte array
	 * @throws ObjectSerializationException
	 */
	byte[] store(Object objectToStore) throws ObjectSerializationException;

	/**
	 * Writes objects to a output stream.
	 * 
	 * @param objectToStore
	 *            object to store
	 * @param outputStream
	 *            output stream
	 * @throws ObjectSerializationException
	 */
	void store(OutputStream outputStream, Object objectToStore) throws ObjectSerializationException;

}
