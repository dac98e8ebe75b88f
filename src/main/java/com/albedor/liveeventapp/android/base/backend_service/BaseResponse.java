/*
 * Plain bean holding the three string fields shared by backend responses. Each starts null and is
 * set through its setter. Nothing here interprets the status value or ties the error to the
 * message.
 */
package com.albedor.liveeventapp.android.base.backend_service;

/**
 * Fields every backend response carries: status, and an optional error and message.
 */
public class BaseResponse {
    private String status;
    private String error;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
