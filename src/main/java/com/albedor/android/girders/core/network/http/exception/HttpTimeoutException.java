package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when a timeout occurs during the HTTP communication.
 */
public class HttpTimeoutException extends HttpException {

	/*
	 * *********** Static members *********************************************
	 */

	private static final long serialVersionUID = 404419253472352854L;

	/*
	 * *********** Constructor ************************************************
	 */

	/**
	 * Constructor that initializes this exception with a cause.
	 *
	 * @param e Throwable
	 */
	public HttpTimeoutException(Throwable e) {
		// Wraps the lower-level timeout so callers can tell a timeout apart from other HTTP
		// failures by type.
		super(e);
	}

	/**
	 * Constructor that initializes this exception with a message.
	 *
	 * @param msg String
	 */
	public HttpTimeoutException(String msg) {
		// For timeouts found by the code itself rather than raised by a library.
		super(msg);
	}
}
