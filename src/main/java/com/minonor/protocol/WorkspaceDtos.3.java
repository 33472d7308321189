package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Wire records of the workspace protocol. */
public final class WorkspaceDtos {

  public enum SemanticKind {
    @JsonProperty("narration")
    NARRATION,
    @JsonProperty("in_character")
    IN_CHARACTER,
    @JsonProperty("ooc")
    OOC,
    @JsonProperty("roll")
    ROLL,
    @JsonProperty("whisper")
    WHISPER,
    @JsonProperty("loot")
    LOOT,
    @JsonProperty("note")
    NOTE,
    @JsonProperty("system")
    SYSTEM,
    @JsonProperty("action")
    ACTION
  }

  public record StoryTimeline(List<StoryTimelineItem> items) {
    public StoryTimeline {
      items = WireChecks.list(items, "items", 100);
    }
  }

  public record SessionSummary(
    UUID id,
    UUID campaignId,
    String title,
    UUID startedByMemberId,
    Instant startedAt,
    Instant endedAt,
    long version
  ) {
    public SessionSummary {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      title = WireChecks.text(title, "title", 1, 200);
      startedByMemberId = WireChecks.uuidV7(startedByMemberId, "startedByMemberId");
      startedAt = WireChecks.instant(startedAt, "startedAt");
      version = WireChecks.version(version);
    }
  }

  public enum SheetFieldKind {
    @JsonProperty("number")
    NUMBER,
    @JsonProperty("text")
    TEXT,
    @JsonProperty("boolean")
    BOOLEAN
  }

  public record SheetFieldDefinition(
    String key,
    String label,
    String section,
    int position,
    SheetFieldKind kind,
    Long defaultNumber,
    String defaultText,
    Boolean defaultBoolean,
    String formula,
    boolean quickAction,
    boolean playerEditable
  ) {
    public SheetFieldDefinition {
      key = roleKey(key, "field key");
      label = WireChecks.text(label, "field label", 1, 120);
      section = WireChecks.text(section, "field section", 1, 80);
      // Positions run from 0 to 199 inclusive, matching the template's limit of 200 fields.
      if (position < 0 || position > 199)
        throw new IllegalArgumentException("field position is invalid");
      kind = Objects.requireNonNull(kind, "kind");
      // Defaults must stay within plus or minus one trillion; larger magnitudes are rejected
      // rather than clamped.
      if (defaultNumber != null && Math.abs(defaultNumber) > 1_000_000_000_000L)
        throw new IllegalArgumentException("default number is outside the safe range");
      defaultText = defaultText == null ? null : WireChecks.text(defaultText, "default text", 0, 2_000);
      // Unlike the default text, which may be empty, a formula given at all must hold at least one
      // character.
      formula = formula == null ? null : WireChecks.text(formula, "formula", 1, 200);
      // At most one default may be set, and it (and any formula) must fit the field kind.
      int defaults = (defaultNumber == null ? 0 : 1) + (defaultText == null ? 0 : 1)
        + (defaultBoolean == null ? 0 : 1);
      // A field may carry no default at all, but never two; a formula is allowed only on number
      // fields, so text and boolean fields cannot be computed.
      if (defaults > 1
        || defaultNumber != null && kind != SheetFieldKind.NUMBER
        || defaultText != null && kind != SheetFieldKind.TEXT
        || defaultBoolean != null && kind != SheetFieldKind.BOOLEAN
        || formula != null && kind != SheetFieldKind.NUMBER)
        throw new IllegalArgumentException("field default or formula does not match its kind");
    }
  }

  public record SchemaTemplateBody(
    List<SheetFieldDefinition> fields,
    Map<String, Object> systemData
  ) {
    public SchemaTemplateBody {
      fields = WireChecks.list(fields, "fields", 200);
      // A template with no fields is rejected even though the list check itself permits an empty
      // list.
      if (fields.isEmpty()) throw new IllegalArgumentException("template requires a field");
      var keys = new HashSet<String>();
      var positions = new HashSet<Integer>();
      for (var field : fields) {
        // Keys and positions must each be unique across the template, since duplicate keys would
        // be ambiguous and duplicate positions would give no single ordering; the first repeat
        // aborts the whole template.
        if (!keys.add(field.key()) || !positions.add(field.position()))
          throw new IllegalArgumentException("template fields require unique keys and positions");
      }
      // The system data is copied into an insertion-ordered map and wrapped read-only, so later
      // changes to the caller's map do not reach the record; a null map is rejected.
      systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
    }
  }

  public record SheetInventoryEntry(UUID itemId, long quantity, boolean equipped) {
    public SheetInventoryEntry {
      itemId = WireChecks.uuidV7(itemId, "itemId");
      // Zero is a valid quantity, so an entry can be kept while holding none of the item.
      if (quantity < 0 || quantity > 1_000_000_000L)
        throw new IllegalArgumentException("inventory quantity is invalid");
    }
  }

  public record SocialPerson(String handle, String displayName, String avatarPath) {
    public SocialPerson {
      handle = socialHandle(handle, "handle");
      // Display name and avatar path are optional, but when present they must be non-empty and
      // within their length limits.
      displayName = displayName == null ? null : WireChecks.text(displayName, "displayName", 1, 200);
      avatarPath = avatarPath == null ? null : WireChecks.text(avatarPath, "avatarPath", 1, 500);
    }
  }

  public record SocialSnapshot(
    boolean available,
    Instant checkedAt,
    boolean refreshRequired,
    List<SocialPerson> friends,
    List<SocialPerson> incoming,
    List<SocialPerson> outgoing
  ) {
    public SocialSnapshot {
      // A missing check time stays null, so a snapshot that was never checked is representable.
      checkedAt = checkedAt == null ? null : WireChecks.instant(checkedAt, "checkedAt");
      friends = WireChecks.list(friends, "friends", 100);
      incoming = WireChecks.list(incoming, "incoming", 100);
      outgoing = WireChecks.list(outgoing, "outgoing", 100);
    }
  }

  /** Social inbox with people, requests, campaign invitations and unread badge counts. */
  public record SocialInbox(
    boolean available,
    Instant checkedAt,
    boolean refreshRequired,
    List<DirectPerson> people,
    List<SocialPerson> incoming,
    List<SocialPerson> outgoing,
    List<CampaignInvitation> campaignInvitations,
    int unreadMessages,
    int pendingRequests
  ) {
    public SocialInbox {
      checkedAt = checkedAt == null ? null : WireChecks.instant(checkedAt, "checkedAt");
      people = WireChecks.list(people, "people", 200);
      incoming = WireChecks.list(incoming, "incoming", 100);
      outgoing = WireChecks.list(outgoing, "outgoing", 100);
      campaignInvitations = WireChecks.list(campaignInvitations, "campaignInvitations", 100);
      // Badge counts may be zero but never negative.
      if (unreadMessages < 0 || pendingRequests < 0)
        throw new IllegalArgumentException("social badge counts are invalid");
    }
  }

  public enum SocialDrawerMode {
    @JsonProperty("closed")
    CLOSED,
    @JsonProperty("open")
    OPEN,
    @JsonProperty("pinned")
    PINNED
  }

  public enum SocialDrawerTab {
    @JsonProperty("people")
    PEOPLE,
    @JsonProperty("messages")
    MESSAGES,
    @JsonProperty("requests")
    REQUESTS
  }

  public enum SocialDrawerWidth {
    @JsonProperty("standard")
    STANDARD,
    @JsonProperty("wide")
    WIDE
  }

  /** A social action to authorize again; refresh takes no handle, every other action requires one. */
  public record SocialReauthorization(String clientKind, String action, String handle) {
    public SocialReauthorization {
      // Only the two client kinds listed here pass; comparing from the literal side means a null
      // kind is rejected rather than throwing a null pointer error.
      if (!"android".equals(clientKind) && !"desktop".equals(clientKind)) {
        throw new IllegalArgumentException("clientKind is invalid");
      }
      // Only these six action names are accepted; any other value, including null, is rejected.
      if (!List.of("refresh", "send_request", "accept_request",
        "decline_request", "cancel_request", "remove_friend").contains(action)) {
        throw new IllegalArgumentException("action is invalid");
      }
      // Refresh must arrive without a handle, while every other action must carry one that passes
      // the social handle check.
      if ("refresh".equals(action)) {
        if (handle != null) throw new IllegalArgumentException("refresh does not accept a handle");
      } else {
        handle = socialHandle(handle, "handle");
      }
    }
  }
}
