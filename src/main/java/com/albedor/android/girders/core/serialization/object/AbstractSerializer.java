package com.albedor.android.girders.core.serialization.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Abstract base implementation for a wrapper serializer. Provides the byte array
 * variants on top of the stream based methods.
 * 
 * @see JavaSerializer
 */
public abstract class AbstractSerializer implements Serializer {

	/**
	 * Only the starting size of the output buffer; the stream still grows past it as needed.
	 */
	private int bufferSize;

	/**
	 * Constructor which uses a default buffer size 2048.
	 */
	public AbstractSerializer() {
		// 2048 bytes to start; bigger objects only cause the buffer to be resized.
		this.bufferSize = 2048;
	}

	/**
	 * Constructor which takes a parameter for the internal buffer size (in
	 * bytes).
	 * 
	 * @param bufferSize
	 */
	public AbstractSerializer(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object read(byte[] data) throws ObjectSerializationException {
		// read(byte[]) and store(Object) are built on the stream methods, so subclasses need only
		// implement those two.
		return read(new ByteArrayInputStream(data));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] store(Object objectToStore) throws ObjectSerializationException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(this.bufferSize);
		store(bos, objectToStore);
		// The stream method closes bos; toByteArray still works afterwards, since closing a
		// ByteArrayOutputStream has no effect.
		return bos.toByteArray();
	}

	/**
	 * Returns the size of the internal buffer (in bytes) used for
	 * serialization.
	 * 
	 * @return buffer size in bytes
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Sets the size of the internal buffer (in bytes) used for serialization.
	 * 
	 * @param bufferSize
	 *            buffer size in bytes
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
