package com.minonor.app;

import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.ui.TacticalMapView;
import com.minonor.protocol.WorkspaceDtos;

/**
 * Lookup tables that map each enum constant's ordinal to a small case number, so a switch over
 * these enums in MainActivity can jump on a plain int instead of the enum itself. Each array is
 * indexed by ordinal() and holds 0 for any constant that has no case, which the switch treats as
 * its default branch.
 */
class MainActivity$9 {
    /**
     * Sized from values().length at load time, so the array always has one slot per constant of
     * the enum as it exists at run time. A constant added later gets slot 0 and falls to default
     * rather than throwing an index error.
     */
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind = new int[WorkspaceDtos.MapObjectKind.values().length];
    /**
     * Left unassigned here and created in the static block, in the same order as the fill below;
     * every array must be created before its first store or the block would throw a
     * NullPointerException.
     */
    static final int[] $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState;
    static final int[] $SwitchMap$com$minonor$app$MainActivity$Panel;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$PlaybackAction;
    static final int[] $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool;
    static final int[] $SwitchMap$com$minonor$protocol$WorkspaceDtos$UploadContentType;
    static final int[] $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination;

    static {
        try {
            // Case numbers start at 1 because 0 is reserved for "no case"; TOKEN here maps to case
            // 1, PIN to 2, and so on up to FOG_POLYGON at 6.
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.TOKEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.PIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.LABEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.ANNOTATION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.FOG_RECT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$MapObjectKind[WorkspaceDtos.MapObjectKind.FOG_POLYGON.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Numbers restart at 1 for each enum; they only need to be unique within one table, so
        // CONNECTED being 3 here has no relation to LABEL being 3 above.
        $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState = new int[CampaignRealtimeClient.ConnectionState.values().length];
        try {
            $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState[CampaignRealtimeClient.ConnectionState.DISCONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState[CampaignRealtimeClient.ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState[CampaignRealtimeClient.ConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState[CampaignRealtimeClient.ConnectionState.RETRYING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$data$CampaignRealtimeClient$ConnectionState[CampaignRealtimeClient.ConnectionState.ACCESS_REVOKED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // The case numbers follow the order the cases appear in the switch, not the enum's
        // declaration order, so reordering the enum constants changes ordinals but leaves these
        // case numbers valid.
        $SwitchMap$com$minonor$app$MainActivity$Panel = new int[MainActivity.Panel.values().length];
        try {
            $SwitchMap$com$minonor$app$MainActivity$Panel[MainActivity.Panel.LOGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$Panel[MainActivity.Panel.CAMPAIGNS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$Panel[MainActivity.Panel.WORKSPACE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind = new int[WorkspaceDtos.AudienceKind.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind[WorkspaceDtos.AudienceKind.EVERYONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind[WorkspaceDtos.AudienceKind.DM_TEAM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind[WorkspaceDtos.AudienceKind.ROLES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind[WorkspaceDtos.AudienceKind.MEMBERS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$AudienceKind[WorkspaceDtos.AudienceKind.PERSONAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind = new int[WorkspaceDtos.SemanticKind.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.NARRATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.IN_CHARACTER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.OOC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.ROLL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.WHISPER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.LOOT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.NOTE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.SYSTEM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$SemanticKind[WorkspaceDtos.SemanticKind.ACTION.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        // Eleven resource kinds get cases 1 through 11; a ResourceKind not listed keeps 0 and
        // reaches the switch's default branch.
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind = new int[WorkspaceDtos.ResourceKind.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.CHAPTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.NOTE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.HANDOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.CHARACTER_SHEET.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.ITEM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.SHOP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.LOOT_TABLE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.MAP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.ENCOUNTER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$ResourceKind[WorkspaceDtos.ResourceKind.AUDIO_CUE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction = new int[WorkspaceDtos.InventoryAction.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction[WorkspaceDtos.InventoryAction.PURCHASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction[WorkspaceDtos.InventoryAction.AWARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction[WorkspaceDtos.InventoryAction.TRANSFER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction[WorkspaceDtos.InventoryAction.EQUIP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$InventoryAction[WorkspaceDtos.InventoryAction.UNEQUIP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$PlaybackAction = new int[WorkspaceDtos.PlaybackAction.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$PlaybackAction[WorkspaceDtos.PlaybackAction.PLAY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$PlaybackAction[WorkspaceDtos.PlaybackAction.PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$PlaybackAction[WorkspaceDtos.PlaybackAction.STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Tool has its own TOKEN, PIN and FOG_POLYGON constants, unrelated to the same names in
        // MapObjectKind; each lookup reads its own enum's ordinal, so the two never mix.
        $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool = new int[TacticalMapView.Tool.values().length];
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.PAN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.MEASURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.MOVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.TOKEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.ASSIGN_OWNER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.REMOVE_TOKEN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.PIN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.ANNOTATION.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.FOG.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.FOG_POLYGON.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$ui$TacticalMapView$Tool[TacticalMapView.Tool.REVEAL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$minonor$protocol$WorkspaceDtos$UploadContentType = new int[WorkspaceDtos.UploadContentType.values().length];
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$UploadContentType[WorkspaceDtos.UploadContentType.AUDIO_MPEG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$UploadContentType[WorkspaceDtos.UploadContentType.AUDIO_OGG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$protocol$WorkspaceDtos$UploadContentType[WorkspaceDtos.UploadContentType.AUDIO_WAV.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // PrimaryDestination and Panel both have a CAMPAIGNS constant; they are separate enums and
        // get separate case numbers, 2 in each table by coincidence.
        $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination = new int[MainActivity.PrimaryDestination.values().length];
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.HOME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.CAMPAIGNS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.CHARACTERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.COMMUNITY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.DASHBOARD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.LIVE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.STORY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.WORLD.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.CAMPAIGN_ACCESS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.STUDIO.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$minonor$app$MainActivity$PrimaryDestination[MainActivity.PrimaryDestination.MORE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
    }
}
