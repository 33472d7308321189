// Stand-in for the MinoNor server's request handling: one routed request with helpers to read
// it (path values, query, JSON body, bearer user, If-Match) and to write JSON answers.
package com.minonor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** One request as a handler sees it. Created by the dispatcher; the state lock is held. */
public final class Exchange {
    private final StandInServer server;
    private final RecordedRequest request;
    private final String host;
    private final String path;
    private final String query;
    private final Map<String, String> parameters;

    Exchange(StandInServer server, RecordedRequest request, String host, String path, String query,
             Map<String, String> parameters) {
        this.server = server;
        this.request = request;
        this.host = host;
        this.path = path;
        this.query = query;
        this.parameters = parameters;
    }

    public StandInServer server() { return server; }

    public StandInState state() { return server.state(); }

    public RecordedRequest request() { return request; }

    public ObjectMapper mapper() { return server.mapper(); }

    public String method() { return request.getMethod(); }

    public String host() { return host; }

    /** The path without its query. */
    public String path() { return path; }

    public String header(String name) { return request.getHeader(name); }

    /** A path placeholder's value, e.g. {@code param("campaignId")}. */
    public String param(String name) {
        String value = parameters.get(name);
        if (value == null) throw new IllegalStateException("route has no {" + name + "}");
        return value;
    }

    /** A path placeholder read as a UUID; a malformed one answers 404. */
    public UUID uuidParam(String name) {
        try {
            return UUID.fromString(param(name));
        } catch (IllegalArgumentException malformed) {
            throw ApiError.notFound("Nothing is stored under " + param(name) + ".");
        }
    }

    /** A query parameter, decoded, or null. */
    public String query(String name) {
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** An integer query parameter within bounds; absent gives the default, out of range 400. */
    public int intQuery(String name, int defaultValue, int min, int max) {
        String value = query(name);
        if (value == null) return defaultValue;
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < min || parsed > max) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException bad) {
            throw ApiError.badRequest(name + " must be between " + min + " and " + max + ".");
        }
    }

    public byte[] rawBody() {
        return request.getBody().clone().readByteArray();
    }

    public String textBody() {
        return request.getBody().clone().readUtf8();
    }

    /**
     * The JSON body read into one of the project's wire records. A body the record refuses
     * (missing fields, out-of-range values) answers 400 with the record's own reason.
     */
    public <T> T body(Class<T> type) {
        String text = textBody();
        if (text.isBlank()) throw ApiError.badRequest("A JSON body is required.");
        try {
            return mapper().readValue(text, type);
        } catch (Exception failure) {
            Throwable reason = failure;
            while (reason.getCause() != null) reason = reason.getCause();
            String message = reason.getMessage() == null ? "The request body is not valid." : reason.getMessage();
            int newline = message.indexOf('\n');
            if (newline > 0) message = message.substring(0, newline);
            throw new ApiError(400, "validation_failed",
                    message.length() > 500 ? message.substring(0, 500) : message);
        }
    }

    /** The signed-in user's grant from the bearer token; a missing, wrong or revoked one is 401. */
    public StandInState.Grant grant() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) throw ApiError.unauthorized();
        return state().grantForAccessToken(authorization.substring("Bearer ".length()).trim())
                .orElseThrow(ApiError::unauthorized);
    }

    /** The signed-in user (see {@link #grant()}). */
    public StandInState.User user() {
        return grant().user;
    }

    /** Requires an MFA confirmation within {@link StandInState#RECENT_MFA}; else 403 mfa_required. */
    public StandInState.User userWithRecentMfa() {
        StandInState.Grant grant = grant();
        if (!grant.recentMfa(java.time.Instant.now())) throw ApiError.mfaRequired();
        return grant.user;
    }

    /** The If-Match version ({@code "v7"} gives 7), or null when the header is absent. */
    public Long ifMatch() {
        String value = header("If-Match");
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.startsWith("W/")) trimmed = trimmed.substring(2);
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        if (!trimmed.matches("v[0-9]{1,18}")) throw ApiError.badRequest("If-Match must look like \"v7\".");
        return Long.parseLong(trimmed.substring(1));
    }

    /** Checks If-Match against the stored version: absent 428, different 412 version_conflict. */
    public void requireVersion(long current) {
        Long expected = ifMatch();
        if (expected == null) throw ApiError.preconditionRequired();
        if (expected != current) throw ApiError.versionConflict(current);
    }

    /** Checks If-Match only when the app sent one. */
    public void checkOptionalVersion(long current) {
        Long expected = ifMatch();
        if (expected != null && expected != current) throw ApiError.versionConflict(current);
    }

    public String idempotencyKey() { return header("Idempotency-Key"); }

    // ---------------------------------------------------------------- answers

    public MockResponse json(int status, Object body) {
        return server.json(status, body);
    }

    public MockResponse ok(Object body) { return json(200, body); }

    public MockResponse created(Object body) { return json(201, body); }

    public MockResponse noContent() { return new MockResponse().setResponseCode(204); }
}
