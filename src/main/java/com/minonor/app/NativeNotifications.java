/*
 * Registers six notification channels and posts local notifications for workspace notification
 * items and hints. Both public show overloads pass their fields to one private show, which checks
 * the notification permission, maps the kind to a channel, title and body, and builds a tap intent
 * that reopens MainActivity with navigation extras. createChannels should run before show so that
 * every channel id used there exists on API 26 and later.
 */
package com.minonor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.minonor.protocol.WorkspaceDtos;

import java.util.List;
import java.util.UUID;

public final class NativeNotifications {
    /**
     * These ids are both registered in createChannels and chosen in show; renaming one creates a
     * separate channel on devices that already have the old id.
     */
    public static final String INVITATIONS = "minonor.invitations";
    public static final String MENTIONS = "minonor.mentions";
    public static final String ROLL_REQUESTS = "minonor.roll_requests";
    public static final String SESSIONS = "minonor.sessions";
    public static final String ASSIGNMENTS = "minonor.assignments";
    public static final String DIRECT_MESSAGES = "minonor.direct_messages";

    private NativeNotifications() {
    }

    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no manager, no channels are registered and the method returns quietly.
        if (manager == null) {
            return;
        }
        // Re-running this with existing ids updates names and descriptions but keeps any
        // importance the user changed, so calling it on every start is harmless.
        manager.createNotificationChannels(List.of(
                channel(INVITATIONS, "Campaign invitations", "Invitations that require your response"),
                channel(MENTIONS, "Mentions", "Campaign chat messages that mention you"),
                channel(ROLL_REQUESTS, "Roll requests", "Server and manual roll requests"),
                channel(SESSIONS, "Session starts", "Campaign live-session starts"),
                channel(ASSIGNMENTS, "Assignments", "Role and campaign assignments"),
                channel(DIRECT_MESSAGES, "Direct messages", "Private MinoNor messages")
        ));
    }

    public static void show(Context context, WorkspaceDtos.NotificationItem item) {
        show(context, item.id(), item.kind(), item.navigationId(), item.campaignId());
    }

    public static void show(Context context, WorkspaceDtos.NotificationHint hint) {
        // Hints carry no campaign id, so the tap intent for a hint has no campaign extra.
        show(context, hint.eventId(), hint.kind(), hint.navigationId(), null);
    }

    private static void show(
            Context context,
            UUID eventId,
            WorkspaceDtos.NotificationKind kind,
            UUID navigationId,
            UUID campaignId
    ) {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the event is
        // dropped rather than queued. Older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // None of the three switches has a default branch, so adding a NotificationKind will not
        // compile until each switch handles it.
        String channel = switch (kind) {
            case INVITATION -> INVITATIONS;
            case MENTION -> MENTIONS;
            case ROLL_REQUEST -> ROLL_REQUESTS;
            case SESSION_START -> SESSIONS;
            case ASSIGNMENT -> ASSIGNMENTS;
            case DIRECT_MESSAGE -> DIRECT_MESSAGES;
        };
        String title = switch (kind) {
            case INVITATION -> "Campaign invitation";
            case MENTION -> "MinoNor mention";
            case ROLL_REQUEST -> "Roll requested";
            case SESSION_START -> "Session started";
            case ASSIGNMENT -> "Campaign assignment";
            case DIRECT_MESSAGE -> "New direct message";
        };
        // Bodies are fixed text with no event content, which fits the private lock-screen
        // visibility set below.
        String body = switch (kind) {
            case INVITATION -> "Open MinoNor to review this invitation.";
            case MENTION -> "Open MinoNor to view the audience-authorized message.";
            case ROLL_REQUEST -> "Open MinoNor to submit the requested roll.";
            case SESSION_START -> "Open MinoNor to join live play.";
            case ASSIGNMENT -> "Open MinoNor to review the assignment.";
            case DIRECT_MESSAGE -> "Open MinoNor to view your private conversation.";
        };

        // navigationId must be non-null because toString is called on it. CLEAR_TOP with
        // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the stack
        // instead of stacking a new copy.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ID, navigationId.toString())
                .putExtra("notificationKind", kind.name())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (campaignId != null) {
            intent.putExtra(MainActivity.EXTRA_CAMPAIGN_ID, campaignId.toString());
        }
        // Intent equality ignores extras, so the request code keeps PendingIntents apart: two
        // events with different ids get different codes, and FLAG_UPDATE_CURRENT cannot overwrite
        // another event's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                eventId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // The same hash as the notification id means that reposting one event id replaces its
        // notification rather than adding a second one.
        NotificationManagerCompat.from(context).notify(eventId.hashCode(), builder.build());
    }

    /**
     * Default importance makes sound but no heads-up popup, and these settings take effect only
     * when the channel is first created.
     */
    private static NotificationChannel channel(String id, String name, String description) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(description);
        channel.enableVibration(true);
        return channel;
    }
}
