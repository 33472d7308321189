/*
 * Builds, once per class load, the ordinal-to-case-number tables that the Javadoc below describes.
 * The field initializer and the static block run in textual order, so every table exists before
 * its slots are written. Each slot write sits in its own try block. If a named constant is missing
 * from the enum loaded at run time, the NoSuchFieldError that follows skips only that slot. The
 * slot then keeps its default 0, and class initialization still completes. Case numbers start at 1
 * within each table and follow the order the constants are listed here.
 */
package com.minonor.app;

import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.ui.TacticalMapView;
import com.minonor.protocol.WorkspaceDtos;

/**
 * Lookup tables that map each enum constant's ordinal to a small case number, one table for each
 * enum that MainActivity switches over. Each array is indexed by ordinal() and holds 0 for any
 * constant that has no case, which stands for a switch's default branch.
 */
class MainActivitySwitchMaps {
    /**
     * The size comes from values().length, so every ordinal of the enum has a slot. A constant
     * added later without a line below stays at 0 and reaches the default branch.
     */
    static final int[] MAP_OBJECT_KIND = new int[WorkspaceDtos.MapObjectKind.values().length];
    /**
     * The remaining tables are blank finals, each assigned exactly once in the static block. Each
     * allocation line comes before the writes into that table.
     */
    static final int[] CONNECTION_STATE;
    static final int[] PANEL;
    static final int[] AUDIENCE_KIND;
    static final int[] SEMANTIC_KIND;
    static final int[] RESOURCE_KIND;
    static final int[] INVENTORY_ACTION;
    static final int[] PLAYBACK_ACTION;
    static final int[] TACTICAL_MAP_TOOL;
    static final int[] UPLOAD_CONTENT_TYPE;
    static final int[] PRIMARY_DESTINATION;

    static {
        // The catch is per constant, not per table. One missing constant cannot stop the slots
        // after it from being filled.
        try {
            // A switch that reads MAP_OBJECT_KIND[kind.ordinal()] and gets 1 takes the TOKEN case.
            // A null kind throws NullPointerException at ordinal(), before any lookup.
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.TOKEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.PIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.LABEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.ANNOTATION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.FOG_RECT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            MAP_OBJECT_KIND[WorkspaceDtos.MapObjectKind.FOG_POLYGON.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Five connection states get the numbers 1 to 5. Any other ConnectionState constant reads
        // 0.
        CONNECTION_STATE = new int[CampaignRealtimeClient.ConnectionState.values().length];
        try {
            CONNECTION_STATE[CampaignRealtimeClient.ConnectionState.DISCONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CONNECTION_STATE[CampaignRealtimeClient.ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CONNECTION_STATE[CampaignRealtimeClient.ConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CONNECTION_STATE[CampaignRealtimeClient.ConnectionState.RETRYING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CONNECTION_STATE[CampaignRealtimeClient.ConnectionState.ACCESS_REVOKED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // For example, if Panel declares only LOGIN, CAMPAIGNS and WORKSPACE at ordinals 0 to 2,
        // this table ends up as {1, 2, 3}.
        PANEL = new int[MainActivity.Panel.values().length];
        try {
            PANEL[MainActivity.Panel.LOGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PANEL[MainActivity.Panel.CAMPAIGNS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PANEL[MainActivity.Panel.WORKSPACE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The five audience kinds take the numbers 1 to 5 in listing order.
        AUDIENCE_KIND = new int[WorkspaceDtos.AudienceKind.values().length];
        try {
            AUDIENCE_KIND[WorkspaceDtos.AudienceKind.EVERYONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIENCE_KIND[WorkspaceDtos.AudienceKind.DM_TEAM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIENCE_KIND[WorkspaceDtos.AudienceKind.ROLES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIENCE_KIND[WorkspaceDtos.AudienceKind.MEMBERS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIENCE_KIND[WorkspaceDtos.AudienceKind.PERSONAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Nine semantic kinds get the numbers 1 to 9. A tenth constant, if one exists, would read
        // 0.
        SEMANTIC_KIND = new int[WorkspaceDtos.SemanticKind.values().length];
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.NARRATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.IN_CHARACTER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.OOC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.ROLL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.WHISPER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.LOOT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.NOTE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.SYSTEM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            SEMANTIC_KIND[WorkspaceDtos.SemanticKind.ACTION.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        // Ordinals are read through ordinal() at run time rather than fixed here. Reordering
        // ResourceKind's constants therefore moves the slots, but each constant keeps its case
        // number; AUDIO_CUE, for example, stays at 11.
        RESOURCE_KIND = new int[WorkspaceDtos.ResourceKind.values().length];
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.CHAPTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // NOTE also appears in SemanticKind. The two belong to different enums, each with its
            // own table, so SEMANTIC_KIND's 7 and RESOURCE_KIND's 2 for NOTE never clash.
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.NOTE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.HANDOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.CHARACTER_SHEET.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.ITEM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.SHOP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.LOOT_TABLE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.MAP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.ENCOUNTER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            RESOURCE_KIND[WorkspaceDtos.ResourceKind.AUDIO_CUE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        // The five inventory actions get 1 to 5. An InventoryAction absent here falls through to
        // the switch's default branch.
        INVENTORY_ACTION = new int[WorkspaceDtos.InventoryAction.values().length];
        try {
            INVENTORY_ACTION[WorkspaceDtos.InventoryAction.PURCHASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            INVENTORY_ACTION[WorkspaceDtos.InventoryAction.AWARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            INVENTORY_ACTION[WorkspaceDtos.InventoryAction.TRANSFER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            INVENTORY_ACTION[WorkspaceDtos.InventoryAction.EQUIP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            INVENTORY_ACTION[WorkspaceDtos.InventoryAction.UNEQUIP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Only PLAY, PAUSE and STOP are listed, as 1 to 3. A further PlaybackAction constant would
        // read 0.
        PLAYBACK_ACTION = new int[WorkspaceDtos.PlaybackAction.values().length];
        try {
            PLAYBACK_ACTION[WorkspaceDtos.PlaybackAction.PLAY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYBACK_ACTION[WorkspaceDtos.PlaybackAction.PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYBACK_ACTION[WorkspaceDtos.PlaybackAction.STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Eleven tools take the numbers 1 to 11. The table covers every ordinal of
        // TacticalMapView.Tool, however many constants it has.
        TACTICAL_MAP_TOOL = new int[TacticalMapView.Tool.values().length];
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.PAN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.MEASURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.MOVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // TOKEN here is TacticalMapView.Tool.TOKEN, numbered 4. It is distinct from
            // MapObjectKind.TOKEN, which is numbered 1 in its own table.
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.TOKEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.ASSIGN_OWNER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.REMOVE_TOKEN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.PIN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.ANNOTATION.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.FOG.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.FOG_POLYGON.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            TACTICAL_MAP_TOOL[TacticalMapView.Tool.REVEAL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        // Three audio content types get 1 to 3. Any other UploadContentType reads 0.
        UPLOAD_CONTENT_TYPE = new int[WorkspaceDtos.UploadContentType.values().length];
        try {
            UPLOAD_CONTENT_TYPE[WorkspaceDtos.UploadContentType.AUDIO_MPEG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UPLOAD_CONTENT_TYPE[WorkspaceDtos.UploadContentType.AUDIO_OGG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UPLOAD_CONTENT_TYPE[WorkspaceDtos.UploadContentType.AUDIO_WAV.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The eleven primary destinations take 1 to 11. Their numbers are independent of PANEL,
        // even where constant names match, such as CAMPAIGNS.
        PRIMARY_DESTINATION = new int[MainActivity.PrimaryDestination.values().length];
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.HOME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.CAMPAIGNS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.CHARACTERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.COMMUNITY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.DASHBOARD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.LIVE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.STORY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.WORLD.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.CAMPAIGN_ACCESS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.STUDIO.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            // This is the last slot filled. After the static block ends, all eleven tables are
            // fully populated, and any unlisted ordinal in any table reads 0.
            PRIMARY_DESTINATION[MainActivity.PrimaryDestination.MORE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
    }
}
