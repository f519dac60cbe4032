package com.fenrebex.error;

/**
 * Exception with a detail message.
 */
public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
