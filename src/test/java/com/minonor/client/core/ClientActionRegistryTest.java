/*
 * Pins the registry's search and enablement rules through its public action list. Search trims the
 * query, ignores case, and matches id, title and extra terms. Hits come back in the registry's
 * display order, and a blank or null query returns everything. enabled takes a role and two
 * booleans, and role-gated actions need both the right role and the right flags.
 */
package com.minonor.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonor.domain.MemberRole;
import java.util.List;
import org.junit.Test;

public class ClientActionRegistryTest {
    @Test
    public void searchMatchesIdTitleAndTermsInDisplayOrder() {
        // live.open has no "chat" in its id, so it matches through its title or terms; it comes
        // first because results keep display order.
        assertEquals(List.of("live.open", "chat.post"), ids(ClientActionRegistry.search("  CHAT ")));
        assertEquals(List.of("campaign.access.manage", "appearance.open"), ids(ClientActionRegistry.search("access")));
        assertEquals(List.of(), ClientActionRegistry.search("no-such-action"));
        // Blank and null queries both yield the full list, not an empty one.
        assertEquals(ClientActionRegistry.all(), ClientActionRegistry.search(" "));
        assertEquals(ClientActionRegistry.all(), ClientActionRegistry.search(null));
    }

    @Test
    public void enabledNeedsCampaignSessionAndAllowedRole() {
        var endSession = action("session.end");
        assertTrue(endSession.enabled(MemberRole.GM, true, true));
        assertFalse(endSession.enabled(MemberRole.PLAYER, true, true));
        assertFalse(endSession.enabled(MemberRole.GM, true, false));
        assertFalse(endSession.enabled(MemberRole.GM, false, true));
        // A null role disables a role-gated action even with both flags true.
        assertFalse(endSession.enabled(null, true, true));

        // home.open needs no role and neither flag.
        assertTrue(action("home.open").enabled(null, false, false));
        // With identical inputs a spectator may open live but not post to chat.
        assertTrue(action("live.open").enabled(MemberRole.SPECTATOR, true, false));
        assertFalse(action("chat.post").enabled(MemberRole.SPECTATOR, true, false));
        assertTrue(action("campaign.access.manage").enabled(MemberRole.GM, true, false));
        assertFalse(action("campaign.access.manage").enabled(MemberRole.PLAYER, true, false));
    }

    private static ClientActionRegistry.Action action(String id) {
        // Exact id lookup; orElseThrow fails the test if the id is missing from the registry.
        return ClientActionRegistry.all().stream().filter(a -> a.id().equals(id)).findFirst().orElseThrow();
    }

    private static List<String> ids(List<ClientActionRegistry.Action> actions) {
        return actions.stream().map(ClientActionRegistry.Action::id).toList();
    }
}
