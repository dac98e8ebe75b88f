package com.albedor.android.girders.core.network.http.exception;

/**
 * This exception is thrown when a resource can not be retrieved from offline dump.
 */
public class OfflineResourceNotFound extends RuntimeException {

	/**
	 * Constructor without parameters.
	 */
	public OfflineResourceNotFound() {
	}

	/**
	 * Constructor with only the detail message of the throwable cause.
	 * @param detailMessage Detail message of the inital throwable.
	 */
	public OfflineResourceNotFound(String detailMessage) {
		// Unchecked, so callers reading offline data are not forced to declare or catch it.
		super(detailMessage);
	}
}
