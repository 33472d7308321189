// Stand-in for the MinoNor server's Idempotency-Key handling: a retried write with the same key and
// body gets the first answer again; the same key with another body is refused.
package com.minonor.stubs;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * Remembers the answers to keyed writes per user and route. Guarded by the state lock, like every
 * area's state.
 */
final class Idempotency {
    private record Stored(String fingerprint, int status, Object body) {}

    private final Map<String, Stored> answers = new HashMap<>();

    /** The key the request carries; 400 when it is missing or not 1..200 visible characters. */
    static String requireKey(Exchange exchange) {
        String key = exchange.idempotencyKey();
        if (key == null || key.isBlank() || key.length() > 200) {
            throw new ApiError(400, "idempotency_key_required", "This write needs an Idempotency-Key of 1 to 200 characters.");
        }
        return key;
    }

    /**
     * The stored answer when this key was used before with the same body, null when the key is
     * new; 409 {@code idempotency_key_reused} when it was used with a different body.
     */
    MockResponse replay(Exchange exchange, String scope) {
        Stored stored = answers.get(slot(exchange, scope));
        if (stored == null) return null;
        if (!stored.fingerprint().equals(exchange.textBody())) {
            throw ApiError.conflict("idempotency_key_reused", "This Idempotency-Key was already used for another request.");
        }
        return exchange.json(stored.status(), stored.body());
    }

    /** Stores the answer for the request's key and returns it. */
    MockResponse remember(Exchange exchange, String scope, int status, Object body) {
        answers.put(slot(exchange, scope), new Stored(exchange.textBody(), status, body));
        return exchange.json(status, body);
    }

    private static String slot(Exchange exchange, String scope) {
        return exchange.user().id + " " + scope + " " + requireKey(exchange);
    }
}
