/*
 * Receives UnifiedPush callbacks and passes endpoint, failure and unregistration events to
 * MinoNorApplication, which owns the push state. An incoming message becomes a native notification
 * only if it is decrypted, at most 1024 bytes, and parses as a NotificationHint.
 */
package com.minonor.app;

import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;

import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.PushService;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

public final class MinoNorPushService extends PushService {
    @Override public void onNewEndpoint(PushEndpoint endpoint, String instance) {
        application().onPushEndpoint(endpoint, instance);
    }

    @Override public void onMessage(PushMessage message, String instance) {
        // Undecrypted or oversized payloads are discarded before any parsing, so no JSON work is
        // done on them.
        if (!message.getDecrypted() || message.getContent().length > 1024) return;
        try {
            var hint = application().container().mapper()
                    .readValue(message.getContent(), WorkspaceDtos.NotificationHint.class);
            NativeNotifications.show(this, hint);
        } catch (IOException | RuntimeException ignored) {
            // Malformed wake-up payloads are dropped before they reach the UI.
        }
    }

    /**
     * A failed registration is handled like an unregistration, which marks the endpoint pending.
     */
    @Override public void onRegistrationFailed(FailedReason reason, String instance) {
        application().onPushUnregistered(instance);
    }

    @Override public void onUnregistered(String instance) {
        application().onPushUnregistered(instance);
    }

    private MinoNorApplication application() {
        return (MinoNorApplication) getApplication();
    }
}
