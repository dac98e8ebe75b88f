/*
 * Converts objects to and from streams with Java built-in serialization, and the byte array forms
 * inherited from AbstractSerializer go through these methods. Any Exception, including a class
 * that cannot be found on read, is rethrown as ObjectSerializationException.
 */
package com.albedor.android.girders.core.serialization.object;

import com.albedor.android.girders.core.io.IOUtils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Serializes an object to and from a byte array using Java built in (de)serialization.
 */
public class JavaSerializer extends AbstractSerializer {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object read(InputStream inputStream) throws ObjectSerializationException {
		ObjectInputStream objectInputStream = null;
		try {
			objectInputStream = new ObjectInputStream(inputStream);
			return objectInputStream.readObject();
		} catch (Exception e) {
			// No object exists yet when a read fails, so null is attached.
			throw new ObjectSerializationException(e, null);
		} finally {
			IOUtils.close(inputStream);
			IOUtils.close(objectInputStream);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void store(OutputStream outputStream, Object objectToStore) throws ObjectSerializationException {
		ObjectOutputStream objectOutputStream = null;
		try {
			// The constructor writes the serialization header to the target at once, so a target
			// that cannot be written fails here, before writeObject.
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(objectToStore);
		} catch (Exception e) {
			throw new ObjectSerializationException(e, objectToStore);
		} finally {
			IOUtils.close(objectOutputStream);
		}
	}
}
