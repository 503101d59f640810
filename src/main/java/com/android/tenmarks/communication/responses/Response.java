/*
 * Base for responses: success means status equals "success" ignoring case, and a null status
 * counts as failure.
 */
package com.android.tenmarks.communication.responses;

public abstract class Response {
    public String status;
    public String message;

    public boolean isSuccessful() {
        return "success".equalsIgnoreCase(status);
    }
}
