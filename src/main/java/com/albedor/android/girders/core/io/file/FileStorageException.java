/*
 * A file storage failure carrying a message or a cause; as an IOException, it is caught by any
 * IOException handler.
 */
package com.albedor.android.girders.core.io.file;

import java.io.IOException;

public class FileStorageException extends IOException {

	private static final long serialVersionUID = -1989162637234377141L;

	public FileStorageException(String detailMessage) {
		super(detailMessage);
	}

	public FileStorageException(Throwable throwable) {
		super(throwable);
	}

}
