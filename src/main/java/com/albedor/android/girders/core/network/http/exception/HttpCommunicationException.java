package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when a generic HTTP error occurs.
 */
public class HttpCommunicationException extends HttpException {

	private static final long serialVersionUID = -7915223169603684652L;

	/**
	 * Constructor that create an exception from a cause.
	 *
	 * @param e Throwable
	 */
	public HttpCommunicationException(Throwable e) {
		// The cause's own message becomes this exception's message, as Exception(Throwable) does.
		super(e);
	}

	/**
	 * Constructor that create an exception with an error message.
	 *
	 * @param msg String
	 */
	public HttpCommunicationException(String msg) {
		// Used when there is no underlying throwable to chain.
		super(msg);
	}
}
