package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown only if the HTTP service can not be initiated.
 */
public class ServiceInitializationException extends Exception {

	/*
	 * *********** Static members *********************************************
	 */

	private static final long serialVersionUID = 543479102626128969L;

	/*
	 * *********** Constructor ************************************************
	 */

	/**
	 * Constructor for the exception, that accepts a descriptive cause error
	 * message.
	 *
	 * @param msg
	 *            String
	 */
	public ServiceInitializationException(String msg) {
		// Checked, so callers that create the service must handle a failed start.
		super(msg);
	}

	/**
	 * Constructor for the exception, that accepts the root cause throwable.
	 *
	 * @param e
	 *            Throwable
	 */
	public ServiceInitializationException(Throwable e) {
		// Keeps the root cause in the chain for logging.
		super(e);
	}
}
