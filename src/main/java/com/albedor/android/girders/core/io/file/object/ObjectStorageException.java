/*
 * A checked failure of object storage, carrying either a message or the underlying cause.
 */
package com.albedor.android.girders.core.io.file.object;

public class ObjectStorageException extends Exception {

	private static final long serialVersionUID = -1989162637234377141L;

	public ObjectStorageException(String detailMessage) {
		super(detailMessage);
	}

	public ObjectStorageException(Throwable throwable) {
		super(throwable);
	}

}
