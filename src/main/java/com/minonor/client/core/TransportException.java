package com.minonor.client.core;

import java.util.UUID;

/** A server answer outside 2xx, read from the error contract (error.code, error.message). */
public class TransportException extends RuntimeException {
    private final int statusCode;
    private final String code;
    private final UUID requestId;

    public TransportException(int statusCode, String code, String message, UUID requestId) {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
        this.requestId = requestId;
    }

    public int statusCode() {
        return statusCode;
    }

    public String code() {
        return code;
    }

    public UUID requestId() {
        return requestId;
    }

    /** An If-Match version that no longer matches the server's copy. */
    public boolean versionConflict() {
        // 412 is a failed If-Match precondition. A 409 counts only with the code version_conflict,
        // so other 409 conflicts stay ordinary errors.
        return statusCode == 412 || (statusCode == 409 && "version_conflict".equals(code));
    }
}
