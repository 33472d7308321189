// Stand-in for one area of the MinoNor server (auth, campaigns, releases, ...): an area adds its
// routes to the stand-in's routing table; StandInServer lists the areas.
package com.minonor.stubs;

import okhttp3.mockwebserver.MockResponse;

/**
 * One area of the stand-in server. {@link #register} adds the area's routes, for example
 * {@code routes.get(Routes.API, "/api/v1/campaigns/{campaignId}", this::getCampaign)}.
 * A handler reads the request through its {@link Exchange} and answers with
 * {@code exchange.ok(dto)}, {@code exchange.created(dto)}, {@code exchange.noContent()}, or by
 * throwing an {@link ApiError}.
 */
public interface Area {
    /** Adds this area's routes. Called once when the server is built. */
    void register(Routes routes);

    /** Answers one routed request. */
    @FunctionalInterface
    interface Handler {
        MockResponse handle(Exchange exchange) throws Exception;
    }
}
