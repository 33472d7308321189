// Stand-in for the parts of the MinoNor server that opening a campaign reads before their own
// areas exist: chat items, story timeline, resources and inventory transactions, answered empty.
package com.minonor.stubs;

import com.minonor.protocol.WorkspaceDtos;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/**
 * The workspace load ({@code BaseMainViewModel.loadWorkspaceInternal}) reads these four lists;
 * until the live/story/world/inventory areas (issues 8, 9) serve them, each answers an empty,
 * well-formed list to members of the campaign (404 to others). This area is listed last in
 * {@link StandInServer}, so an area that registers the same route replaces the placeholder
 * without touching this file; delete a line here once its real route exists.
 */
public final class WorkspacePlaceholders implements Area {
    @Override
    public void register(Routes routes) {
        String v2 = "/api/v2/campaigns/{campaignId}";
        routes.get(Routes.API, v2 + "/chat/items", exchange -> {
            CampaignArea.access(exchange);
            if (exchange.query("channel_id") == null) throw ApiError.badRequest("channel_id is required.");
            exchange.intQuery("limit", 50, 1, 100);
            return exchange.ok(new WorkspaceDtos.ChatItemList(List.of(), null));
        });
        routes.get(Routes.API, v2 + "/story/timeline", exchange -> {
            CampaignArea.access(exchange);
            exchange.intQuery("limit", 50, 1, 100);
            return exchange.ok(new WorkspaceDtos.StoryTimeline(List.of()));
        });
        routes.get(Routes.API, v2 + "/resources", exchange -> {
            CampaignArea.access(exchange);
            exchange.intQuery("limit", 100, 1, 100);
            return exchange.ok(new WorkspaceDtos.WorkspaceResourceList(List.of(), null));
        });
        routes.get(Routes.API, v2 + "/inventory-transactions", this::inventory);
    }

    private MockResponse inventory(Exchange exchange) {
        CampaignArea.access(exchange);
        exchange.intQuery("limit", 100, 1, 100);
        return exchange.ok(new WorkspaceDtos.InventoryTransactionList(List.of(), null));
    }
}
