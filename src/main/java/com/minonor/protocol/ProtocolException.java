package com.minonor.protocol;

/** A payload that does not conform to the MinoNor protocol, or could not be encoded. */
public class ProtocolException extends Exception {
    /**
     * Checked, unlike the storage and transport exceptions, so callers must handle payload
     * failures.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
