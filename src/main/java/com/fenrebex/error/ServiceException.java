package com.fenrebex.error;

/**
 * Exception that carries its error state in a BillingResult object.
 */
public class ServiceException extends Exception {
    BillingResult error;

    /**
     * Constructs a new exception using parsed response object.
     * 
     * @param error parsed error object.
     */
    public ServiceException(BillingResult error) {
        this(error, null);
    }

    /**
     * @return the error
     */
    public BillingResult getError() {
        return error;
    }

    /**
     * Constructs a new exception using simple error details.
     * 
     * @param code error code.
     * @param msg error message.
     */
    public ServiceException(int code, String msg) {
        this(new BillingResult(code, msg));
    }

    /**
     * Constructs a new exception using parsed response and cause exception.
     * 
     * @param error parsed error object.
     * @param cause cause exception.
     */
    public ServiceException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    /**
     * Constructs a new exception using simple error details and cause exception.
     * 
     * @param code error code.
     * @param msg error message.
     * @param cause cause exception.
     */
    public ServiceException(int code, String msg, Exception cause) {
        this(new BillingResult(code, msg), cause);
    }
}
