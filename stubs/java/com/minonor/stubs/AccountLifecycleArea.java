// Stand-in for the MinoNor server's account data rights: the account export (the user's own data
// from the stand-in's state) and account deletion (request with recent MFA, and its cancellation).
package com.minonor.stubs;

import com.minonor.protocol.LifecycleDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * The account calls of {@code MinoNorApi} and {@code ProductionAuthCoordinator} (v1):
 * <ul>
 * <li>{@code GET /api/v1/account/export}: a {@code minonor-account-export-v1} document with the
 *     caller's account and every campaign they are an active member of (its members and
 *     characters), built from the stand-in's state at the time of the call;</li>
 * <li>{@code POST /api/v1/account/deletion} (recent MFA, else 403 {@code mfa_required}): schedules
 *     the deletion 30 days ahead and signs the account out everywhere (every grant is revoked);
 *     asking again answers the same schedule;</li>
 * <li>{@code DELETE /api/v1/account/deletion} (recent MFA): cancels a scheduled deletion; this is
 *     what the app's signed-out cancellation sends after its MFA hand-off (404 when none is
 *     scheduled).</li>
 * </ul>
 */
public final class AccountLifecycleArea implements Area {
    /** How long a scheduled deletion waits before the account would be purged. */
    public static final Duration GRACE_PERIOD = Duration.ofDays(30);

    private final StandInServer server;
    // Guarded by the state lock: user id -> purge time.
    private final Map<UUID, Instant> scheduled = new LinkedHashMap<>();

    AccountLifecycleArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        routes.get(Routes.API, "/api/v1/account/export", this::export);
        routes.post(Routes.API, "/api/v1/account/deletion", this::requestDeletion);
        routes.delete(Routes.API, "/api/v1/account/deletion", this::cancelDeletion);
    }

    private MockResponse export(Exchange exchange) {
        StandInState.User user = exchange.user();
        MockResponse response = exchange.ok(export(exchange.state(), user));
        return response.setHeader("Content-Disposition",
                "attachment; filename=\"minonor-account-" + user.handle + ".json\"");
    }

    static LifecycleDtos.AccountExportResponse export(StandInState state, StandInState.User user) {
        List<LifecycleDtos.ExportCampaign> campaigns = new ArrayList<>();
        for (StandInState.CampaignRecord campaign : state.campaignsOf(user.id)) {
            if (campaigns.size() == 100) break;
            campaigns.add(new LifecycleDtos.ExportCampaign(campaign.dto(),
                    state.activeMembers(campaign.id).stream().limit(20).map(StandInState.MemberRecord::dto).toList(),
                    state.liveCharacters(campaign.id).stream().limit(50).map(StandInState.CharacterRecord::dto).toList()));
        }
        return new LifecycleDtos.AccountExportResponse("minonor-account-export-v1", state.now(),
                new LifecycleDtos.ExportAccount(user.id, user.displayName, user.handle, "amz:" + user.handle),
                campaigns);
    }

    private MockResponse requestDeletion(Exchange exchange) {
        StandInState.User user = exchange.userWithRecentMfa();
        StandInState state = exchange.state();
        Instant purgeAfter = scheduled.get(user.id);
        if (purgeAfter == null) {
            purgeAfter = state.now().plus(GRACE_PERIOD);
            scheduled.put(user.id, purgeAfter);
            // The account is signed out everywhere; it can come back only through the MFA cancellation.
            for (StandInState.Grant grant : new ArrayList<>(state.grants.values())) {
                if (grant.user == user && grant != exchange.grant()) state.revoke(grant);
            }
            state.revoke(exchange.grant());
        }
        return exchange.ok(new LifecycleDtos.AccountDeletionResponse(LifecycleDtos.AccountDeletionStatus.SCHEDULED,
                purgeAfter));
    }

    private MockResponse cancelDeletion(Exchange exchange) {
        StandInState.User user = exchange.userWithRecentMfa();
        if (scheduled.remove(user.id) == null) {
            throw ApiError.notFound("No account deletion is scheduled for this account.");
        }
        return exchange.noContent();
    }

    // ---------------------------------------------------------------- test-facing calls

    /** When the user's account would be purged, if a deletion is scheduled. */
    public Optional<Instant> scheduledDeletion(String handle) {
        synchronized (server.state()) {
            return Optional.ofNullable(scheduled.get(server.userId(handle)));
        }
    }

    /** Schedules the user's deletion directly, as if they had asked from another device. */
    public Instant scheduleDeletion(String handle) {
        synchronized (server.state()) {
            return scheduled.computeIfAbsent(server.userId(handle), id -> server.state().now().plus(GRACE_PERIOD));
        }
    }

    /** The export the user would get now. */
    public LifecycleDtos.AccountExportResponse exportOf(String handle) {
        synchronized (server.state()) {
            return export(server.state(), server.state().requireUser(handle));
        }
    }
}
