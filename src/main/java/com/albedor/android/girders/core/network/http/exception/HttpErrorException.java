package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when an Http error occures.
 */
public class HttpErrorException extends HttpException {
    private static final long serialVersionUID = -862341566096875280L;
    /**
     * Kept apart from the message so callers can branch on the code without parsing text.
     */
    private final int statusCode;

    /**
     * Constructor for the exception.
     *
     * @param message
     *            Error message which describes why HTTP error occurred
     * @param statusCode
     *            Status code of the HTTP response error occurred
     */
    public HttpErrorException(String message, int statusCode) {
        // A null message is spelled out as "null", so the text always carries the status code,
        // e.g. code 404 with message "Not Found" gives "HTTP error with code 404 appeared: Not
        // Found".
        super("HTTP error with code " + statusCode + " appeared: " + (message == null ? "null" : message));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
