// Stand-in for the MinoNor server's per-user settings: appearance preferences
// (/api/v2/me/ui-preferences) and the notification inbox (/api/v2/me/notifications).
package com.minonor.stubs;

import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * <ul>
 * <li>{@code GET /api/v2/me/ui-preferences}: the user's saved preferences, or the defaults
 *     (version 0) before the first save;</li>
 * <li>{@code PATCH /api/v2/me/ui-preferences} (If-Match) stores a full
 *     {@code UiPreferencesUpdate} as the next version; {@code POST .../reset} (If-Match) stores
 *     the default values as the next version;</li>
 * <li>{@code GET /api/v2/me/notifications?unread_only=} lists the user's notifications (empty
 *     until an area adds some with {@link #addNotification}).</li>
 * </ul>
 */
public final class AccountArea implements Area {
    private final StandInServer server;

    AccountArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        routes.get(Routes.API, "/api/v2/me/ui-preferences", this::getPreferences);
        routes.patch(Routes.API, "/api/v2/me/ui-preferences", this::updatePreferences);
        routes.post(Routes.API, "/api/v2/me/ui-preferences/reset", this::resetPreferences);
        routes.get(Routes.API, "/api/v2/me/notifications", this::listNotifications);
    }

    private MockResponse getPreferences(Exchange exchange) {
        return exchange.ok(preferences(exchange.state(), exchange.user().id));
    }

    private MockResponse updatePreferences(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.UiPreferences current = preferences(exchange.state(), user.id);
        exchange.requireVersion(current.version());
        WorkspaceDtos.UiPreferencesUpdate update = exchange.body(WorkspaceDtos.UiPreferencesUpdate.class);
        WorkspaceDtos.UiPreferences saved = new WorkspaceDtos.UiPreferences(update.themeMode(),
                update.accent(), update.density(), update.textScale(), update.contrast(), update.motion(),
                update.ribbonCollapsed(), update.desktopLayout(), update.navigationCollapsed(),
                update.socialDrawerMode(), update.socialDrawerTab(), update.socialDrawerWidth(),
                update.appearOffline(), current.version() + 1, exchange.state().now());
        exchange.state().uiPreferences.put(user.id, saved);
        return exchange.ok(saved);
    }

    private MockResponse resetPreferences(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.UiPreferences current = preferences(exchange.state(), user.id);
        exchange.requireVersion(current.version());
        WorkspaceDtos.UiPreferencesUpdate defaults = WorkspaceDtos.UiPreferences.defaults().asUpdate();
        WorkspaceDtos.UiPreferences saved = new WorkspaceDtos.UiPreferences(defaults.themeMode(),
                defaults.accent(), defaults.density(), defaults.textScale(), defaults.contrast(),
                defaults.motion(), defaults.ribbonCollapsed(), defaults.desktopLayout(),
                defaults.navigationCollapsed(), defaults.socialDrawerMode(), defaults.socialDrawerTab(),
                defaults.socialDrawerWidth(), defaults.appearOffline(), current.version() + 1,
                exchange.state().now());
        exchange.state().uiPreferences.put(user.id, saved);
        return exchange.ok(saved);
    }

    private MockResponse listNotifications(Exchange exchange) {
        StandInState.User user = exchange.user();
        boolean unreadOnly = "true".equals(exchange.query("unread_only"));
        List<WorkspaceDtos.NotificationItem> items = new ArrayList<>();
        for (WorkspaceDtos.NotificationItem item : exchange.state().notifications.getOrDefault(user.id, List.of())) {
            if (!unreadOnly || item.readAt() == null) items.add(item);
        }
        // Newest first, at most one page of 100.
        List<WorkspaceDtos.NotificationItem> page = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0 && page.size() < 100; i--) page.add(items.get(i));
        return exchange.ok(new WorkspaceDtos.NotificationList(page, null));
    }

    private static WorkspaceDtos.UiPreferences preferences(StandInState state, UUID userId) {
        return state.uiPreferences.getOrDefault(userId, WorkspaceDtos.UiPreferences.defaults());
    }

    // ---------------------------------------------------------------- test-facing and area calls

    /** Adds a notification to the user's inbox (for areas that notify, and for tests). */
    public void addNotification(String handle, WorkspaceDtos.NotificationItem item) {
        StandInState state = server.state();
        synchronized (state) {
            state.notifications.computeIfAbsent(state.requireUser(handle).id, id -> new ArrayList<>()).add(item);
        }
    }

    /** The user's stored preferences (defaults before the first save). */
    public WorkspaceDtos.UiPreferences preferencesOf(String handle) {
        StandInState state = server.state();
        synchronized (state) {
            return preferences(state, state.requireUser(handle).id);
        }
    }
}
