package com.albedor.android.girders.core.network.http.exception;

/**
 * Base class of the checked HTTP failures.
 */
public abstract class HttpException extends Exception {

	private static final long serialVersionUID = -3276455612869387419L;

	/**
	 * Checked, so callers must handle or declare HTTP failures.
	 */
	public HttpException(Throwable e) {
		super(e);
	}

	public HttpException(String msg) {
		super(msg);
	}
}
