package com.albedor.android.girders.core.network.http;

/**
 * The classes of HTTP status codes, by their first digit.
 */
public enum HttpStatusCodeCategory {
    INFORMATIONAL,
    SUCCESS,
    REDIRECTION,
    CLIENT_ERROR,
    SERVER_ERROR,
    UNKNOWN;

    /**
     * Gets the category of a status code.
     * @param statusCode the HTTP status code
     * @return the category, UNKNOWN for anything outside 100-599
     */
    public static HttpStatusCodeCategory getStatusCodeCategory(int statusCode) {
        // Integer division keeps the hundreds digit: 404 / 100 = 4, so CLIENT_ERROR. Codes 0-99,
        // negatives and 600 upward fall to UNKNOWN.
        switch (statusCode / 100) {
            case 1:
                return INFORMATIONAL;
            case 2:
                return SUCCESS;
            case 3:
                return REDIRECTION;
            case 4:
                return CLIENT_ERROR;
            case 5:
                return SERVER_ERROR;
            default:
                return UNKNOWN;
        }
    }
}
