// Stand-in for the MinoNor server's error answers: an error a handler throws becomes the
// server's error contract {"error":{"code","message"},"requestId"} with its HTTP status.
package com.minonor.stubs;

/**
 * Thrown by a route handler to answer with the MinoNor error contract. The app reads
 * {@code error.code}, {@code error.message} and the status (see {@code MinoNorApi.transportError});
 * 412 (or 409 with code {@code version_conflict}) is what it treats as a stale edit.
 */
public final class ApiError extends RuntimeException {
    private final int status;
    private final String code;

    public ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int status() { return status; }

    public String code() { return code; }

    public static ApiError badRequest(String message) {
        return new ApiError(400, "invalid_request", message);
    }

    public static ApiError unauthorized() {
        return new ApiError(401, "unauthorized", "Your MinoNor session is not valid. Sign in again.");
    }

    public static ApiError forbidden(String message) {
        return new ApiError(403, "forbidden", message);
    }

    public static ApiError mfaRequired() {
        return new ApiError(403, "mfa_required",
                "This action needs a recent MFA confirmation. Confirm and try again.");
    }

    public static ApiError notFound(String message) {
        return new ApiError(404, "not_found", message);
    }

    public static ApiError conflict(String code, String message) {
        return new ApiError(409, code, message);
    }

    /** The answer to an If-Match that names an older version than the server holds. */
    public static ApiError versionConflict(long currentVersion) {
        return new ApiError(412, "version_conflict",
                "This item was changed elsewhere (now version " + currentVersion
                        + "). Reload it and try again.");
    }

    public static ApiError preconditionRequired() {
        return new ApiError(428, "precondition_required",
                "This change needs an If-Match version.");
    }
}
