package com.fenrebex.error;

/**
 * The outcome of a billing call: a response code, 0 when it went through, and a message.
 */
public class BillingResult {

    public static final int OK = 0;

    private int code;
    private String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFailure() {
        return code != OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + code + ")";
    }
}
