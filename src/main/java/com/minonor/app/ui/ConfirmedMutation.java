package com.minonor.app.ui;

import java.util.Objects;

/**
 * Runs a server mutation followed by local hydration. A failure of the mutation
 * is thrown; a failure of the hydration is returned alongside the confirmed result.
 */
final class ConfirmedMutation {
    private ConfirmedMutation() {
    }

    @FunctionalInterface
    interface Mutation<T> { T run() throws Exception; }

    @FunctionalInterface
    interface Hydration<T> { void run(T confirmed) throws Exception; }

    record Result<T>(T confirmed, Exception hydrationFailure) { }

    static <T> Result<T> run(Mutation<T> mutation, Hydration<T> hydration)
            throws Exception {
        Objects.requireNonNull(mutation, "mutation");
        Objects.requireNonNull(hydration, "hydration");
        // A failing mutation is thrown before hydration runs. Only hydration failures are caught
        // and returned.
        T confirmed = mutation.run();
        try {
            hydration.run(confirmed);
            return new Result<>(confirmed, null);
        } catch (Exception hydrationFailure) {
            // The mutation is already confirmed on the server, so its result is returned with the
            // hydration failure instead of being lost.
            return new Result<>(confirmed, hydrationFailure);
        }
    }
}
