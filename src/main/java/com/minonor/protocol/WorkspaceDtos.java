package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Wire records of the workspace protocol.
 * Wire envelopes for workspace, campaign, and audio playback contracts.
 *
 * Wire contracts for UI preferences, upload initiation and the story timeline. Every type here
 * validates its invariants at construction so an invalid DTO cannot be built.
 */
public final class WorkspaceDtos {

    /**
     * The private constructor keeps the holder class from being instantiated; it only groups the
     * nested wire types and the static helpers they share.
     */
    private WorkspaceDtos() {
    }

    /** A shared campaign workspace resource of one of the {@link ResourceKind} kinds. */
    public record WorkspaceResource(UUID id, UUID campaignId, UUID ownerMemberId, ResourceKind kind, String title,
                                    Map<String, Object> body, Audience audience, long version, Instant deletedAt,
                                    Instant createdAt, Instant updatedAt) {
        /**
         * Each component is normalised in place before the record stores it, so the stored values
         * are the checked ones. Titles must be 1 to 200 characters, and the three IDs must pass
         * the UUIDv7 check. deletedAt is stored as given, null included.
         */
        public WorkspaceResource {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            ownerMemberId = WireChecks.uuidV7(ownerMemberId, "ownerMemberId");
            kind = Objects.requireNonNull(kind, "kind");
            title = WireChecks.text(title, "title", 1, 200);
            // The body is copied into a LinkedHashMap that keeps the caller's iteration order and
            // is then wrapped unmodifiable, so later changes to the caller's map do not reach the
            // record. The copy is shallow, so maps and lists nested inside the body are still the
            // caller's objects.
            body = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(body, "body")));
            audience = Objects.requireNonNull(audience, "audience");
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }
    /**
     * Creation body for a workspace resource. It applies the same kind, title, body and audience
     * rules as WorkspaceResource but carries none of its IDs, owner, version or timestamps.
     */
    public record WorkspaceResourceCreate(ResourceKind kind, String title, Map<String, Object> body,
                                          Audience audience) {
        /**
         * The body map is required here, although it may be empty, and it gets the same shallow,
         * order-keeping, unmodifiable copy as in WorkspaceResource.
         */
        public WorkspaceResourceCreate {
            kind = Objects.requireNonNull(kind, "kind");
            title = WireChecks.text(title, "title", 1, 200);
            body = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(body, "body")));
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    /**
     * Partial update in which a null component means that the value is not being changed. A title
     * is length-checked and a body copied only when present; an audience is checked only by its
     * own record.
     */
    public record WorkspaceResourcePatch(String title, Map<String, Object> body, Audience audience) {
        public WorkspaceResourcePatch {
            if (title != null) title = WireChecks.text(title, "title", 1, 200);
            if (body != null) body = Collections.unmodifiableMap(new LinkedHashMap<>(body));
            // At least one component must be set. A patch carrying only an audience passes, while
            // a patch with title, body and audience all null throws, so an empty patch cannot be
            // built.
            if (title == null && body == null && audience == null) {
                throw new IllegalArgumentException("resource patch requires a change");
            }
        }
    }

    /**
     * One page of workspace resources, capped at 100 items by WireChecks.list.
     */
    public record WorkspaceResourceList(List<WorkspaceResource> items, String nextCursor) {
        public WorkspaceResourceList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is only validated, as 1 to 500 characters when present; the value
            // WireChecks.text returns is not assigned back, so the record keeps the cursor exactly
            // as given.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    /**
     * Server-side state of one upload. It joins the metadata declared at initiation with what was
     * received, detected and digested, and it ties extra fields to the status.
     */
    public record UploadSession(UUID id, UUID campaignId, String filename, UploadContentType declaredContentType,
                                String detectedContentType, long declaredSize, long receivedSize, String expectedSha256,
                                String observedSha256, UUID deduplicatedFromId, UploadStatus status,
                                UploadRejectionCode rejectionCode, Audience audience, Instant expiresAt,
                                Instant readyAt) {
        public UploadSession {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            // safeFilename rejects path separators, NUL and the names "." and "..", and it returns
            // its argument, so the stored filename is the one supplied.
            filename = safeFilename(filename);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            // The detected type is free text of 1 to 100 characters rather than an
            // UploadContentType, so it can hold a type outside the closed set that was declared.
            if (detectedContentType != null) detectedContentType = WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
            // Both sizes share the ceiling of 104,857,600 bytes, which equals the 100 * 1024 *
            // 1024 limit of UploadInitiate. A declared size must be at least 1, while receivedSize
            // may be 0.
            if (declaredSize < 1 || declaredSize > 104_857_600L
                    || receivedSize < 0 || receivedSize > 104_857_600L) {
                throw new IllegalArgumentException("upload sizes are outside protocol limits");
            }
            // The expected digest is required and the observed one optional; both must be exactly
            // 64 lowercase hex characters when present.
            expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
            if (observedSha256 != null) observedSha256 = canonicalSha256(observedSha256, "observedSha256");
            if (deduplicatedFromId != null) deduplicatedFromId = WireChecks.uuidV7(deduplicatedFromId, "deduplicatedFromId");
            status = Objects.requireNonNull(status, "status");
            audience = Objects.requireNonNull(audience, "audience");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
            // Only READY and REJECTED carry extra requirements: READY needs readyAt and REJECTED
            // needs rejectionCode. Every other status accepts either field null or set, and
            // readyAt is stored as given.
            if (status == UploadStatus.READY && readyAt == null) {
                throw new IllegalArgumentException("ready uploads require readyAt");
            }
            if (status == UploadStatus.REJECTED && rejectionCode == null) {
                throw new IllegalArgumentException("rejected uploads require rejectionCode");
            }
        }
    }
    /**
     * Requires exactly length characters, since both the minimum and the maximum passed to
     * WireChecks.text equal length. Every character must come from the URL-safe base64 alphabet
     * A-Z, a-z, 0-9, '_' and '-', so '=' padding, '+' and '/' all fail. The value WireChecks.text
     * returned is what the method returns.
     */
    private static String base64Url(String value, String name, int length) {
        value = WireChecks.text(value, name, length, length);
        if (!value.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }
    /**
     * Accepts only the six listed percentages, so a value between them, such as 120, throws.
     * UiPreferences and UiPreferencesUpdate both call this method, so changing the allowed set
     * here changes both.
     */
    private static void requireTextScale(int textScale) {
        if (Set.of(100, 110, 125, 150, 175, 200).contains(textScale)) return;
        throw new IllegalArgumentException("textScale is not supported");
    }
    /** Contrast ratio between two #rrggbb colours, from their relative luminance. */
    private static double contrastRatio(String foreground, String background) {
        // The argument order does not matter because the larger luminance always becomes the
        // numerator. The result runs from 1 for equal colours to 21 for black against white, (1 +
        // 0.05) / (0 + 0.05); the 0.05 offsets keep the ratio finite when one colour is pure
        // black.
        double first = relativeLuminance(foreground);
        double second = relativeLuminance(background);
        double lighter = Math.max(first, second);
        double darker = Math.min(first, second);
        return (lighter + 0.05) / (darker + 0.05);
    }
    /**
     * Reads two hex digits per channel from positions 1-2, 3-4 and 5-6, so it needs a leading '#'
     * followed by exactly six hex digits, which UiAccent checks before calling. Each channel is
     * scaled to 0..1, linearised and weighted, so green dominates: pure green #00FF00 gives 0.7152
     * and pure blue #0000FF gives only 0.0722.
     */
    private static double relativeLuminance(String color) {
        double red = linearChannel(Integer.parseInt(color.substring(1, 3), 16) / 255.0);
        double green = linearChannel(Integer.parseInt(color.substring(3, 5), 16) / 255.0);
        double blue = linearChannel(Integer.parseInt(color.substring(5, 7), 16) / 255.0);
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
    }
    /**
     * Undoes the sRGB transfer curve. Values at or below 0.04045 lie on the linear segment and are
     * divided by 12.92, while larger values go through the 2.4 power. The ends map to themselves,
     * 0 to 0 and 1 to 1, and mid-grey 0.5 becomes about 0.214.
     */
    private static double linearChannel(double channel) {
        return channel <= 0.04045
                ? channel / 12.92
                : Math.pow((channel + 0.055) / 1.055, 2.4);
    }
    /**
     * A canonical key is 1 to 64 characters long, starts with a lowercase ASCII letter and
     * continues with lowercase letters, digits, '_', '.' or '-'. For example "hit_points" and
     * "dnd.5e" pass, while "HP", "1st" and "a b" fail. The result of WireChecks.text is discarded,
     * and the argument itself is returned once the pattern matches.
     */
    private static String canonicalKey(String value, String name) {
        WireChecks.text(value, name, 1, 64);
        if (!value.matches("^[a-z][a-z0-9_.-]{0,63}$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    /**
     * A handle is 3 to 32 characters of lowercase letters, digits, '.', '_' or '-'. There is no
     * rule for the first character, so unlike a canonical key, "1ab" and "_ab" both pass. The
     * argument is returned unchanged.
     */
    private static String socialHandle(String value, String name) {
        WireChecks.text(value, name, 3, 32);
        if (!value.matches("^[a-z0-9._-]+$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    /**
     * Accepts a bare name of 1 to 240 characters. The exact names "." and "..", any '/' or '\'
     * separator and a NUL character are refused, so the value cannot name a path through
     * directories; nothing else about the characters is checked here.
     */
    private static String safeFilename(String filename) {
        WireChecks.text(filename, "filename", 1, 240);
        if (filename.equals(".") || filename.equals("..") || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0 || filename.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("filename must be plain");
        }
        return filename;
    }
    /**
     * The length is checked by WireChecks.text and then the character set by the pattern, so a
     * 63-character digest and a 64-character one that contains 'A' both throw.
     */
    private static String canonicalSha256(String value, String name) {
        WireChecks.text(value, name, 64, 64);
        if (!value.matches("^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    /**
     * Allows -1,000,000 to 1,000,000 inclusive. Negative values pass here, and MapBody later
     * rejects objects and points that sit left of or above the map origin.
     */
    private static void boundedCoordinate(int value, String name) {
        if (value < -1_000_000 || value > 1_000_000) {
            throw new IllegalArgumentException(name + " is outside map bounds");
        }
    }
    /**
     * Sizes run from 0 to 1,000,000 inclusive. Zero passes here and is refused only for fog
     * rectangles, in MapObject.
     */
    private static void boundedSize(int value, String name) {
        if (value < 0 || value > 1_000_000) {
            throw new IllegalArgumentException(name + " is outside map bounds");
        }
    }
    /**
     * A playback position runs from 0 up to 24 * 60 * 60 * 1,000 = 86,400,000 milliseconds, one
     * day, both ends included.
     */
    private static void boundedPosition(int value) {
        if (value < 0 || value > 24 * 60 * 60 * 1_000) {
            throw new IllegalArgumentException("positionMs is invalid");
        }
    }
    /**
     * Checks at most maximum entries, each with a canonical key and a value inside the range, then
     * returns Map.copyOf, an unmodifiable copy whose iteration order is unspecified. Error
     * messages are built from name, for example "currencies value is outside the safe range", so
     * callers pass the component name.
     */
    private static Map<String, Long> immutableNumbers(Map<String, Long> values, String name, int maximum) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            canonicalKey(key, name + " key");
            // The value is checked for null before it is unboxed. The limit of ±10^12 sits well
            // inside the double-exact integer range.
            if (value == null || value < -1_000_000_000_000L || value > 1_000_000_000_000L) {
                throw new IllegalArgumentException(name + " value is outside the safe range");
            }
        });
        return Map.copyOf(values);
    }
    /**
     * Works like immutableNumbers for strings: each value must be between a minimum and
     * maxValueLength characters. The minimum is 1 only when name is exactly "formulas" and 0
     * otherwise, so CharacterSheetBody accepts empty text values but not empty formulas. Changing
     * the name passed by a caller therefore also changes the rule.
     */
    private static Map<String, String> immutableTexts(Map<String, String> values, String name,
                                                      int maximum, int maxValueLength) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            canonicalKey(key, name + " key");
            WireChecks.text(value, name + " value", name.equals("formulas") ? 1 : 0, maxValueLength);
        });
        return Map.copyOf(values);
    }
    /**
     * Keys must be canonical and values non-null; a Boolean has no range to check, so null is the
     * only bad value, and it throws NullPointerException that names the map.
     */
    private static Map<String, Boolean> immutableBooleans(Map<String, Boolean> values, String name,
                                                         int maximum) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            canonicalKey(key, name + " key");
            Objects.requireNonNull(value, name + " value");
        });
        return Map.copyOf(values);
    }

    /**
     * Lifecycle states of an UploadSession. The UploadSession constructor ties extra fields only
     * to READY and REJECTED.
     */
    public enum UploadStatus {
        @JsonProperty("initiated") INITIATED,
        @JsonProperty("transferring") TRANSFERRING,
        @JsonProperty("scanning") SCANNING,
        @JsonProperty("quarantined") QUARANTINED,
        @JsonProperty("ready") READY,
        @JsonProperty("rejected") REJECTED
    }

    /**
     * The reason carried by an UploadSession. One is required when the status is REJECTED, and the
     * constructor does not forbid one for any other status.
     */
    public enum UploadRejectionCode {
        @JsonProperty("digest_mismatch") DIGEST_MISMATCH,
        @JsonProperty("content_type_mismatch") CONTENT_TYPE_MISMATCH,
        @JsonProperty("malware_detected") MALWARE_DETECTED,
        @JsonProperty("scan_unavailable") SCAN_UNAVAILABLE,
        @JsonProperty("upload_size_mismatch") UPLOAD_SIZE_MISMATCH,
        @JsonProperty("upload_failed") UPLOAD_FAILED
    }

    /**
     * Kinds a WorkspaceResource may have. WorkspaceResource does not check its body map against
     * the kind.
     */
    public enum ResourceKind {
        @JsonProperty("chapter") CHAPTER,
        @JsonProperty("note") NOTE,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("character_sheet") CHARACTER_SHEET,
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("audio_cue") AUDIO_CUE
    }

    /** Theme preference enum values. */
    public enum ThemeMode {
        @JsonProperty("system") SYSTEM,
        @JsonProperty("light") LIGHT,
        @JsonProperty("dark") DARK
    }

    /** Accent preference discriminator enum values. */
    public enum AccentKind {
        @JsonProperty("preset") PRESET,
        @JsonProperty("custom") CUSTOM
    }

    /** Accent preference record. */
    public record UiAccent(AccentKind kind, String value) {
        /**
         * The names a PRESET accent may use, compared exactly, so "Violet" fails.
         * UiPreferences.defaults() builds a "sea-glass" preset, so removing that name from this
         * set would make defaults() throw.
         */
        private static final Set<String> PRESETS = Set.of("sea-glass", "antique-gold", "violet",
                "azure", "emerald", "coral", "rose", "slate");

        /**
         * Both accent kinds share the 3 to 16 character bound, which fits the longest preset,
         * "antique-gold" at 12 characters, and the seven characters of a custom colour. A PRESET
         * value must be in PRESETS, and a CUSTOM value must be '#' followed by six hex digits in
         * either case.
         */
        public UiAccent {
            Objects.requireNonNull(kind, "kind");
            value = WireChecks.text(value, "value", 3, 16);
            if (kind == AccentKind.PRESET) {
                if (!PRESETS.contains(value)) {
                    throw new IllegalArgumentException("accent preset is not supported");
                }
            } else {
                if (!value.matches("^#[0-9A-Fa-f]{6}$")) {
                    throw new IllegalArgumentException("custom accent is not canonical RGB");
                }
                // Custom colours are stored in upper case, so "#1a2b3c" and "#1A2B3C" build equal
                // accents, and the contrast test below works on the stored form.
                value = value.toUpperCase(Locale.ROOT);
                // The accent must stay legible against both the light and the dark theme background.
                if (Math.min(contrastRatio(value, "#FFFCF7"), contrastRatio(value, "#22163A")) < 3) {
                    throw new IllegalArgumentException("custom accent is not distinguishable in both themes");
                }
            }
        }
    }

    /** Layout density enum values. */
    public enum DensityMode {
        @JsonProperty("comfortable") COMFORTABLE,
        @JsonProperty("compact") COMPACT
    }

    /** Accessible contrast mode enum values. */
    public enum ContrastMode {
        @JsonProperty("standard") STANDARD,
        @JsonProperty("increased") INCREASED
    }

    /** Motion preference enum values. */
    public enum MotionMode {
        @JsonProperty("system") SYSTEM,
        @JsonProperty("full") FULL,
        @JsonProperty("reduced") REDUCED
    }

    /** Desktop layout mode enum values. */
    public enum DesktopLayoutMode {
        /**
         * Every mode except CUSTOM is a preset that DesktopLayout requires to have an empty panel
         * list.
         */
        @JsonProperty("prepare") PREPARE,
        /**
         * This constant is spelled with a hyphen on the wire, "run-session", unlike underscore
         * spellings such as "loot_table" used by other enums here, so clients must send the
         * hyphen.
         */
        @JsonProperty("run-session") RUN_SESSION,
        @JsonProperty("review") REVIEW,
        @JsonProperty("custom") CUSTOM
    }

    /** Social drawer mode enum values. */
    public enum SocialDrawerMode {
        /**
         * CLOSED, together with PEOPLE and STANDARD below, is what the shorter UiPreferences and
         * UiPreferencesUpdate constructors and UiPreferences.defaults() fill in for the drawer.
         */
        @JsonProperty("closed") CLOSED,
        @JsonProperty("open") OPEN,
        @JsonProperty("pinned") PINNED
    }

    /** Social drawer tab enum values. */
    public enum SocialDrawerTab {
        @JsonProperty("people") PEOPLE,
        @JsonProperty("messages") MESSAGES,
        @JsonProperty("requests") REQUESTS
    }

    /** Social drawer width enum values. */
    public enum SocialDrawerWidth {
        @JsonProperty("standard") STANDARD,
        @JsonProperty("wide") WIDE
    }

    /** Committed UI preference state. */
    public static final class UiPreferences {
        private final ThemeMode themeMode;
        private final UiAccent accent;
        private final DensityMode density;
        private final int textScale;
        private final ContrastMode contrast;
        private final MotionMode motion;
        private final boolean ribbonCollapsed;
        private final DesktopLayout desktopLayout;
        private final boolean navigationCollapsed;
        private final SocialDrawerMode socialDrawerMode;
        private final SocialDrawerTab socialDrawerTab;
        private final SocialDrawerWidth socialDrawerWidth;
        private final boolean appearOffline;
        /**
         * Zero marks the built-in defaults, which carry no updatedAt; every positive version comes
         * with an updatedAt that has passed WireChecks.instant.
         */
        private final long version;
        /**
         * Must be null when version is 0; for any other version it holds the checked instant.
         */
        private final Instant updatedAt;

        /**
         * Convenience constructor for callers that leave out the navigation, drawer and offline
         * fields. It delegates with navigation expanded, the drawer CLOSED on PEOPLE at STANDARD
         * width and appearOffline false, so every check of the full constructor still applies.
         */
        public UiPreferences(ThemeMode themeMode, UiAccent accent, DensityMode density, int textScale,
                ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout, long version, Instant updatedAt) {
            this(themeMode, accent, density, textScale, contrast, motion, ribbonCollapsed, desktopLayout,
                    false, SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE, SocialDrawerWidth.STANDARD,
                    false, version, updatedAt);
        }

        /**
         * Jackson builds preferences through this full constructor, so deserialised preferences
         * pass the same checks as those built in code.
         */
        @JsonCreator
        public UiPreferences(ThemeMode themeMode, UiAccent accent, DensityMode density, int textScale,
                ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout, boolean navigationCollapsed,
                SocialDrawerMode socialDrawerMode, SocialDrawerTab socialDrawerTab,
                SocialDrawerWidth socialDrawerWidth, boolean appearOffline, long version, Instant updatedAt) {
            this.themeMode = Objects.requireNonNull(themeMode, "themeMode");
            this.accent = Objects.requireNonNull(accent, "accent");
            this.density = Objects.requireNonNull(density, "density");
            // The scale is checked before it is stored, so a rejected scale leaves no partly built
            // object behind.
            requireTextScale(textScale);
            this.textScale = textScale;
            this.contrast = Objects.requireNonNull(contrast, "contrast");
            this.motion = Objects.requireNonNull(motion, "motion");
            this.ribbonCollapsed = ribbonCollapsed;
            this.desktopLayout = Objects.requireNonNull(desktopLayout, "desktopLayout");
            this.navigationCollapsed = navigationCollapsed;
            this.socialDrawerMode = Objects.requireNonNull(socialDrawerMode, "socialDrawerMode");
            this.socialDrawerTab = Objects.requireNonNull(socialDrawerTab, "socialDrawerTab");
            this.socialDrawerWidth = Objects.requireNonNull(socialDrawerWidth, "socialDrawerWidth");
            this.appearOffline = appearOffline;
            // Negative versions are refused. Version 0 must come without updatedAt: version 0 with
            // a timestamp throws, while version 3 without one fails inside WireChecks.instant.
            if (version < 0) {
                throw new IllegalArgumentException("version is invalid");
            }
            if (version == 0 && updatedAt != null) {
                throw new IllegalArgumentException("default preferences cannot have updatedAt");
            }
            this.version = version;
            // For version 0 the ternary keeps the null updatedAt without calling
            // WireChecks.instant, which is applied only to positive versions.
            this.updatedAt = version == 0 ? updatedAt : WireChecks.instant(updatedAt, "updatedAt");
        }

        public ThemeMode themeMode() {
            return themeMode;
        }

        public UiAccent accent() {
            return accent;
        }

        public DensityMode density() {
            return density;
        }

        public int textScale() {
            return textScale;
        }

        public ContrastMode contrast() {
            return contrast;
        }

        public MotionMode motion() {
            return motion;
        }

        public boolean ribbonCollapsed() {
            return ribbonCollapsed;
        }

        public DesktopLayout desktopLayout() {
            return desktopLayout;
        }

        public boolean navigationCollapsed() {
            return navigationCollapsed;
        }

        public SocialDrawerMode socialDrawerMode() {
            return socialDrawerMode;
        }

        public SocialDrawerTab socialDrawerTab() {
            return socialDrawerTab;
        }

        public SocialDrawerWidth socialDrawerWidth() {
            return socialDrawerWidth;
        }

        public boolean appearOffline() {
            return appearOffline;
        }

        public long version() {
            return version;
        }

        public Instant updatedAt() {
            return updatedAt;
        }

        /**
         * Copies every setting into an update and drops version and updatedAt, so the current
         * state can be submitted again unchanged. The update constructor repeats the text-scale
         * and null checks, which these values have already passed.
         */
        public UiPreferencesUpdate asUpdate() {
            return new UiPreferencesUpdate(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode, socialDrawerTab,
                    socialDrawerWidth, appearOffline);
        }

        /**
         * Version 0 with a null updatedAt is the only combination the full constructor accepts
         * without a timestamp. The "sea-glass" preset, scale 100 and a PREPARE layout with an
         * empty panel list each pass their own checks, since a preset layout must have no panels.
         */
        public static UiPreferences defaults() {
            return new UiPreferences(ThemeMode.SYSTEM,
                    new UiAccent(AccentKind.PRESET, "sea-glass"), DensityMode.COMFORTABLE,
                    100, ContrastMode.STANDARD, MotionMode.SYSTEM, false,
                    new DesktopLayout(DesktopLayoutMode.PREPARE, Collections.emptyList()), false,
                    SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE,
                    SocialDrawerWidth.STANDARD, false, 0, null);
        }

        /**
         * Compares all fifteen fields, version and updatedAt included, so two objects with
         * identical settings but different versions are unequal; compare asUpdate() results to
         * compare settings alone.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof UiPreferences that)) {
                return false;
            }
            return ribbonCollapsed == that.ribbonCollapsed
                    && navigationCollapsed == that.navigationCollapsed
                    && appearOffline == that.appearOffline
                    && textScale == that.textScale && version == that.version
                    && Objects.equals(themeMode, that.themeMode) && Objects.equals(accent, that.accent)
                    && density == that.density && contrast == that.contrast && motion == that.motion
                    && Objects.equals(desktopLayout, that.desktopLayout)
                    && socialDrawerMode == that.socialDrawerMode
                    && socialDrawerTab == that.socialDrawerTab
                    && socialDrawerWidth == that.socialDrawerWidth
                    && Objects.equals(updatedAt, that.updatedAt);
        }

        /**
         * Hashes the same fifteen fields that equals compares, which keeps equal objects' hashes
         * equal; a field added to one of the two methods must be added to the other.
         */
        @Override
        public int hashCode() {
            return Objects.hash(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode,
                    socialDrawerTab, socialDrawerWidth, appearOffline, version, updatedAt);
        }

        /**
         * Uses the Name[field=value, ...] layout that records print, so this class reads like the
         * records around it in logs.
         */
        @Override
        public String toString() {
            return "UiPreferences[themeMode=" + themeMode + ", accent=" + accent + ", density=" + density
                    + ", textScale=" + textScale + ", contrast=" + contrast + ", motion=" + motion
                    + ", ribbonCollapsed=" + ribbonCollapsed + ", desktopLayout=" + desktopLayout
                    + ", navigationCollapsed=" + navigationCollapsed + ", socialDrawerMode=" + socialDrawerMode
                    + ", socialDrawerTab=" + socialDrawerTab + ", socialDrawerWidth=" + socialDrawerWidth
                    + ", appearOffline=" + appearOffline + ", version=" + version + ", updatedAt=" + updatedAt
                    + "]";
        }
    }

    /** Complete UI preference update. */
    public static final class UiPreferencesUpdate {
        private final ThemeMode themeMode;
        private final UiAccent accent;
        private final DensityMode density;
        private final int textScale;
        private final ContrastMode contrast;
        private final MotionMode motion;
        private final boolean ribbonCollapsed;
        private final DesktopLayout desktopLayout;
        private final boolean navigationCollapsed;
        private final SocialDrawerMode socialDrawerMode;
        private final SocialDrawerTab socialDrawerTab;
        private final SocialDrawerWidth socialDrawerWidth;
        private final boolean appearOffline;

        /**
         * Fills in the same defaults as the short UiPreferences constructor: navigation expanded,
         * drawer CLOSED on PEOPLE at STANDARD width, and appearOffline false.
         */
        public UiPreferencesUpdate(ThemeMode themeMode, UiAccent accent, DensityMode density,
                int textScale, ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout) {
            this(themeMode, accent, density, textScale, contrast, motion, ribbonCollapsed, desktopLayout,
                    false, SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE,
                    SocialDrawerWidth.STANDARD, false);
        }

        /**
         * Jackson's entry point. It applies every UiPreferences check except those tied to version
         * and updatedAt, which an update does not carry, and each object field is required, so an
         * update states every preference rather than patching a few.
         */
        @JsonCreator
        public UiPreferencesUpdate(ThemeMode themeMode, UiAccent accent, DensityMode density,
                int textScale, ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout, boolean navigationCollapsed,
                SocialDrawerMode socialDrawerMode, SocialDrawerTab socialDrawerTab,
                SocialDrawerWidth socialDrawerWidth, boolean appearOffline) {
            this.themeMode = Objects.requireNonNull(themeMode, "themeMode");
            this.accent = Objects.requireNonNull(accent, "accent");
            this.density = Objects.requireNonNull(density, "density");
            requireTextScale(textScale);
            this.textScale = textScale;
            this.contrast = Objects.requireNonNull(contrast, "contrast");
            this.motion = Objects.requireNonNull(motion, "motion");
            this.ribbonCollapsed = ribbonCollapsed;
            this.desktopLayout = Objects.requireNonNull(desktopLayout, "desktopLayout");
            this.navigationCollapsed = navigationCollapsed;
            this.socialDrawerMode = Objects.requireNonNull(socialDrawerMode, "socialDrawerMode");
            this.socialDrawerTab = Objects.requireNonNull(socialDrawerTab, "socialDrawerTab");
            this.socialDrawerWidth = Objects.requireNonNull(socialDrawerWidth, "socialDrawerWidth");
            this.appearOffline = appearOffline;
        }

        public ThemeMode themeMode() {
            return themeMode;
        }

        public UiAccent accent() {
            return accent;
        }

        public DensityMode density() {
            return density;
        }

        public int textScale() {
            return textScale;
        }

        public ContrastMode contrast() {
            return contrast;
        }

        public MotionMode motion() {
            return motion;
        }

        public boolean ribbonCollapsed() {
            return ribbonCollapsed;
        }

        public DesktopLayout desktopLayout() {
            return desktopLayout;
        }

        public boolean navigationCollapsed() {
            return navigationCollapsed;
        }

        public SocialDrawerMode socialDrawerMode() {
            return socialDrawerMode;
        }

        public SocialDrawerTab socialDrawerTab() {
            return socialDrawerTab;
        }

        public SocialDrawerWidth socialDrawerWidth() {
            return socialDrawerWidth;
        }

        public boolean appearOffline() {
            return appearOffline;
        }

        /**
         * Compares the thirteen setting fields; there is no version or timestamp here, unlike
         * UiPreferences.equals.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof UiPreferencesUpdate that)) {
                return false;
            }
            return ribbonCollapsed == that.ribbonCollapsed
                    && navigationCollapsed == that.navigationCollapsed
                    && appearOffline == that.appearOffline
                    && textScale == that.textScale && Objects.equals(themeMode, that.themeMode)
                    && Objects.equals(accent, that.accent)
                    && density == that.density && contrast == that.contrast && motion == that.motion
                    && Objects.equals(desktopLayout, that.desktopLayout)
                    && socialDrawerMode == that.socialDrawerMode
                    && socialDrawerTab == that.socialDrawerTab
                    && socialDrawerWidth == that.socialDrawerWidth;
        }

        /**
         * Hashes exactly the thirteen fields compared by equals, which keeps the equals and
         * hashCode contract.
         */
        @Override
        public int hashCode() {
            return Objects.hash(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode,
                    socialDrawerTab, socialDrawerWidth, appearOffline);
        }

        /**
         * The same record-style layout as UiPreferences.toString, without version and updatedAt.
         */
        @Override
        public String toString() {
            return "UiPreferencesUpdate[themeMode=" + themeMode + ", accent=" + accent + ", density=" + density
                    + ", textScale=" + textScale + ", contrast=" + contrast + ", motion=" + motion
                    + ", ribbonCollapsed=" + ribbonCollapsed + ", desktopLayout=" + desktopLayout
                    + ", navigationCollapsed=" + navigationCollapsed + ", socialDrawerMode=" + socialDrawerMode
                    + ", socialDrawerTab=" + socialDrawerTab + ", socialDrawerWidth=" + socialDrawerWidth
                    + ", appearOffline=" + appearOffline + "]";
        }
    }

    /** Closed upload content types. */
    public enum UploadContentType {
        @JsonProperty("image/png") IMAGE_PNG("image/png"),
        @JsonProperty("image/jpeg") IMAGE_JPEG("image/jpeg"),
        @JsonProperty("image/webp") IMAGE_WEBP("image/webp"),
        @JsonProperty("audio/mpeg") AUDIO_MPEG("audio/mpeg"),
        @JsonProperty("audio/ogg") AUDIO_OGG("audio/ogg"),
        @JsonProperty("audio/wav") AUDIO_WAV("audio/wav"),
        @JsonProperty("application/pdf") APPLICATION_PDF("application/pdf"),
        @JsonProperty("text/plain") TEXT_PLAIN("text/plain"),
        @JsonProperty("text/markdown") TEXT_MARKDOWN("text/markdown");

        private final String wireValue;

        UploadContentType(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }

        /**
         * Scans the nine constants in declaration order and compares exactly, so case matters and
         * "image/PNG" fails. A null argument equals no wireValue, so it ends in
         * IllegalArgumentException rather than NullPointerException.
         */
        public static UploadContentType fromWireValue(String value) {
            for (UploadContentType contentType : values()) {
                if (contentType.wireValue.equals(value)) {
                    return contentType;
                }
            }
            throw new IllegalArgumentException("unsupported upload content type");
        }
    }

    /** Validated body for upload initiation. */
    public record UploadInitiate(String filename, UploadContentType declaredContentType, long size,
            String sha256, Audience audience) {
        public UploadInitiate {
            // safeFilename only checks the name and returns it unchanged, so the record keeps
            // the value as given.
            filename = safeFilename(filename);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            // 100 * 1024 * 1024 is 104,857,600 bytes, the same ceiling UploadSession writes as a
            // literal; a zero-byte upload is refused.
            if (size < 1 || size > 100 * 1024 * 1024) {
                throw new IllegalArgumentException("upload size is outside its protocol limits");
            }
            // Only lowercase hex is accepted, so a digest written in upper case is rejected
            // rather than converted.
            sha256 = canonicalSha256(sha256, "sha256");
            // The audience is required at initiation, so who may see the file is fixed before any
            // bytes are sent.
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    /** Story timeline item: a session and its scenes. */
    public record StoryTimelineItem(SessionSummary session, List<SceneSummary> scenes) {
        /**
         * Each scene must name the session's campaign and the session's own id, so a scene from
         * another session throws even within the same campaign. An empty scene list passes, up to
         * 1,000 scenes are allowed, and their order is not checked.
         */
        public StoryTimelineItem {
            session = Objects.requireNonNull(session, "session");
            scenes = WireChecks.list(scenes, "scenes", 1000);
            for (SceneSummary scene : scenes) {
                if (!scene.campaignId().equals(session.campaignId())
                        || !scene.sessionId().equals(session.id())) {
                    throw new IllegalArgumentException("scene is outside its timeline session");
                }
            }
        }
    }

  /**
   * Semantic category of a chat message, required in both ChatItemCreate and ChatItem.
   */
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

  /**
   * A page of up to 100 timeline items. Each item has already tied its scenes to its session, so
   * only the item count is checked here.
   */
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
    /**
     * The id, campaign, creator, start time and version are all required; endedAt is stored as
     * given, null included.
     */
    public SessionSummary {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      title = WireChecks.text(title, "title", 1, 200);
      startedByMemberId = WireChecks.uuidV7(startedByMemberId, "startedByMemberId");
      startedAt = WireChecks.instant(startedAt, "startedAt");
      version = WireChecks.version(version);
    }
  }

  /**
   * Typed slot of a sheet field. SheetFieldDefinition accepts a default only of the matching type
   * and a formula only for NUMBER.
   */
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
      // Field keys follow the canonical-key rule, so a key defined here can also appear as a key
      // in a CharacterSheetBody value map.
      key = canonicalKey(key, "field key");
      label = WireChecks.text(label, "field label", 1, 120);
      section = WireChecks.text(section, "field section", 1, 80);
      // Positions 0 to 199 give exactly 200 slots, the same as SchemaTemplateBody's 200-field cap.
      if (position < 0 || position > 199)
        throw new IllegalArgumentException("field position is invalid");
      kind = Objects.requireNonNull(kind, "kind");
      // A default number uses the same range of -10^12 to 10^12 that immutableNumbers applies to
      // sheet values.
      if (defaultNumber != null
          && (defaultNumber < -1_000_000_000_000L || defaultNumber > 1_000_000_000_000L))
        throw new IllegalArgumentException("default number is outside the safe range");
      // A default text may be empty, 0 to 2,000 characters, while a formula must be 1 to 200
      // characters.
      defaultText = defaultText == null ? null : WireChecks.text(defaultText, "default text", 0, 2_000);
      formula = formula == null ? null : WireChecks.text(formula, "formula", 1, 200);
      // At most one default may be set, and it (and any formula) must fit the field kind.
      int defaults = (defaultNumber == null ? 0 : 1) + (defaultText == null ? 0 : 1)
        + (defaultBoolean == null ? 0 : 1);
      // A NUMBER field with defaultNumber 10 and a formula passes, with one default and its
      // formula on NUMBER. A TEXT field with a formula fails, and a BOOLEAN field with both
      // defaultBoolean and defaultText fails because the count reaches 2.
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
    /**
     * A template needs between 1 and 200 fields. With positions limited to 0..199 and kept unique,
     * a full 200-field template uses every position exactly once. systemData is required and is
     * copied shallowly in the caller's order.
     */
    public SchemaTemplateBody {
      fields = WireChecks.list(fields, "fields", 200);
      if (fields.isEmpty()) throw new IllegalArgumentException("template requires a field");
      var keys = new HashSet<String>();
      var positions = new HashSet<Integer>();
      for (var field : fields) {
        // The || short-circuits, so a duplicate key throws before its position is recorded; either
        // kind of duplicate throws the same message.
        if (!keys.add(field.key()) || !positions.add(field.position()))
          throw new IllegalArgumentException("template fields require unique keys and positions");
      }
      systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
    }
  }

  /**
   * A quantity may be 0 up to 1,000,000,000, a wider range than the 1 to 1,000,000 accepted for a
   * single inventory transaction.
   */
  public record SheetInventoryEntry(UUID itemId, long quantity, boolean equipped) {
    public SheetInventoryEntry {
      itemId = WireChecks.uuidV7(itemId, "itemId");
      if (quantity < 0 || quantity > 1_000_000_000L)
        throw new IllegalArgumentException("inventory quantity is invalid");
    }
  }

  public record SocialPerson(String handle, String displayName, String avatarPath) {
    /**
     * Only the handle is required. displayName and avatarPath are length-checked when present and
     * kept null otherwise.
     */
    public SocialPerson {
      handle = socialHandle(handle, "handle");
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
    /**
     * Each people list holds at most 100 entries, and checkedAt is optional. The flags are not
     * tied to the lists, so available false with non-empty lists is accepted.
     */
    public SocialSnapshot {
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
    /**
     * people may hold 200 entries, twice the limit of the other lists. The two badge counts must
     * be zero or more, but they are not compared with list sizes, so pendingRequests can differ
     * from incoming.size().
     */
    public SocialInbox {
      checkedAt = checkedAt == null ? null : WireChecks.instant(checkedAt, "checkedAt");
      people = WireChecks.list(people, "people", 200);
      incoming = WireChecks.list(incoming, "incoming", 100);
      outgoing = WireChecks.list(outgoing, "outgoing", 100);
      campaignInvitations = WireChecks.list(campaignInvitations, "campaignInvitations", 100);
      if (unreadMessages < 0 || pendingRequests < 0)
        throw new IllegalArgumentException("social badge counts are invalid");
    }
  }

  /** A social action to authorize again; refresh takes no handle, every other action requires one. */
  public record SocialReauthorization(String clientKind, String action, String handle) {
    /**
     * Putting the literal first makes a null clientKind fail this check with
     * IllegalArgumentException rather than NullPointerException; only "android" and "desktop"
     * pass.
     */
    public SocialReauthorization {
      if (!"android".equals(clientKind) && !"desktop".equals(clientKind)) {
        throw new IllegalArgumentException("clientKind is invalid");
      }
      // Testing for null first keeps a missing action on the IllegalArgumentException path, since
      // contains on a List.of list throws for null.
      if (action == null || !List.of("refresh", "send_request", "accept_request",
        "decline_request", "cancel_request", "remove_friend").contains(action)) {
        throw new IllegalArgumentException("action is invalid");
      }
      // For example ("refresh", null) passes and ("refresh", "abc") throws, while ("send_request",
      // null) fails inside socialHandle.
      if ("refresh".equals(action)) {
        if (handle != null) throw new IllegalArgumentException("refresh does not accept a handle");
      } else {
        handle = socialHandle(handle, "handle");
      }
    }
  }

    /**
     * AudioPlaybackCommand requires positionMs 0 for STOP; PLAY and PAUSE may carry any position
     * within the one-day range.
     */
    public enum PlaybackAction {
        @JsonProperty("play") PLAY,
        @JsonProperty("pause") PAUSE,
        @JsonProperty("stop") STOP
    }

    /**
     * Shared by NotificationItem and NotificationHint, so a hint and the stored notification it
     * points to use the same kind values.
     */
    public enum NotificationKind {
        @JsonProperty("invitation") INVITATION,
        @JsonProperty("mention") MENTION,
        @JsonProperty("roll_request") ROLL_REQUEST,
        @JsonProperty("session_start") SESSION_START,
        @JsonProperty("assignment") ASSIGNMENT,
        @JsonProperty("direct_message") DIRECT_MESSAGE
    }

    public record PushSubscriptionPut(String platform, String endpoint, String p256dh, String auth) {
        public PushSubscriptionPut {
            // The exact 7-character length and then the equality test leave only "android", so any
            // other platform, desktop included, throws.
            platform = WireChecks.text(platform, "platform", 7, 7);
            if (!"android".equals(platform)) throw new IllegalArgumentException("platform is invalid");
            endpoint = WireChecks.text(endpoint, "endpoint", 16, 1000);
            if (!endpoint.startsWith("https://")) throw new IllegalArgumentException("endpoint must use HTTPS");
            // The two keys go through base64Url, which requires exactly 87 and exactly 22 URL-safe
            // base64 characters.
            p256dh = base64Url(p256dh, "p256dh", 87);
            auth = base64Url(auth, "auth", 22);
        }
    }

    public record PushSubscriptionStatus(UUID installationId, String platform, long version, boolean active, Instant updatedAt) {
        /**
         * installationId must be non-null and version at least 1; the platform rule is the same
         * "android"-only check as in PushSubscriptionPut.
         */
        public PushSubscriptionStatus {
            installationId = Objects.requireNonNull(installationId, "installationId");
            platform = WireChecks.text(platform, "platform", 7, 7);
            if (!"android".equals(platform)) throw new IllegalArgumentException("platform is invalid");
            if (version < 1) throw new IllegalArgumentException("version is invalid");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }

    public record PushConfig(boolean enabled, String vapidPublicKey) {
        /**
         * A disabled config must leave the key null. An enabled one needs an 87-character URL-safe
         * base64 key, the same length and alphabet test as base64Url, written out here after a
         * null check, so enabled with a null key throws "vapidPublicKey is invalid".
         */
        public PushConfig {
            if (enabled) {
                if (vapidPublicKey == null || vapidPublicKey.length() != 87 || !vapidPublicKey.matches("^[A-Za-z0-9_-]+$")) {
                    throw new IllegalArgumentException("vapidPublicKey is invalid");
                }
            } else if (vapidPublicKey != null) {
                throw new IllegalArgumentException("disabled push config cannot include a VAPID key");
            }
        }
    }

    public record NotificationItem(
            UUID id,
            UUID campaignId,
            UUID recipientMemberId,
            NotificationKind kind,
            UUID navigationId,
            Instant createdAt,
            Instant readAt
    ) {
        /**
         * The four IDs are UUIDv7-checked and the kind and createdAt are required; readAt is
         * stored as given, so null can stand for an unread notification.
         */
        public NotificationItem {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            recipientMemberId = WireChecks.uuidV7(recipientMemberId, "recipientMemberId");
            kind = Objects.requireNonNull(kind, "kind");
            navigationId = WireChecks.uuidV7(navigationId, "navigationId");
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    /**
     * A page of up to 100 notifications; the cursor is validated as 1 to 500 characters when
     * present and stored as given.
     */
    public record NotificationList(List<NotificationItem> items, String nextCursor) {
        public NotificationList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record SceneSummary(UUID id, UUID campaignId, UUID sessionId, String title, int position, Instant startedAt, Instant endedAt, long version) {
        /**
         * The three IDs, title, start time and version are required; position has only a floor of
         * 0 and endedAt is stored as given.
         */
        public SceneSummary {
            id = WireChecks.uuidV7(id, "id"); campaignId = WireChecks.uuidV7(campaignId, "campaignId"); sessionId = WireChecks.uuidV7(sessionId, "sessionId");
            title = WireChecks.text(title, "title", 1, 200); if (position < 0) throw new IllegalArgumentException("position is invalid");
            startedAt = WireChecks.instant(startedAt, "startedAt"); version = WireChecks.version(version);
        }
    }

    /**
     * Only an affirmative attestation can be built. Both statements are length-checked first, 10
     * to 1,000 and 3 to 500 characters, and then false for ownedOrAuthorized throws, so a short
     * statement reports its own error before the flag is examined.
     */
    public record RightsAttestation(boolean ownedOrAuthorized, String sourceStatement, String licenseStatement) {
        public RightsAttestation {
            sourceStatement = WireChecks.text(sourceStatement, "sourceStatement", 10, 1000);
            licenseStatement = WireChecks.text(licenseStatement, "licenseStatement", 3, 500);
            if (!ownedOrAuthorized) throw new IllegalArgumentException("rights attestation must be affirmative");
        }
    }

    /**
     * Public community pages are capped at 50 items, half the 100 used by most other lists in this
     * class.
     */
    public record PublicCommunityEntryList(List<PublicCommunityEntry> items, String nextCursor) {
        public PublicCommunityEntryList {
            items = WireChecks.list(items, "items", 50);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record PublicCommunityEntry(
            UUID id,
            String title,
            String summary,
            CommunityContentType contentType,
            String language,
            String accessibilityNotes,
            UUID versionId,
            String version,
            String contentDigest,
            Instant publishedAt
    ) {
        /**
         * summary needs at least 10 characters, and accessibilityNotes may be empty but not longer
         * than 2,000. language and version are only length-checked in this record.
         */
        public PublicCommunityEntry {
            id = WireChecks.uuidV7(id, "id");
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            language = WireChecks.text(language, "language", 2, 5);
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2000);
            versionId = WireChecks.uuidV7(versionId, "versionId");
            version = WireChecks.text(version, "version", 5, 32);
            // canonicalSha256 accepts only lowercase hex and returns the value unchanged, so the
            // stored digest is the input as given.
            contentDigest = canonicalSha256(contentDigest, "contentDigest");
            publishedAt = WireChecks.instant(publishedAt, "publishedAt");
        }
    }

    /**
     * Navigation hint. It carries no title, body, preview, or recipient list.
     */
    public record NotificationHint(
            String type,
            UUID eventId,
            NotificationKind kind,
            UUID navigationId
    ) {
        /**
         * Requires the exact type string checked below, so this record only ever carries that one
         * type. The hint itself is an event id, a kind and a navigation id.
         */
        public NotificationHint {
            // The exact 17-character length is checked before the equality test, so a type of any
            // other length fails on length first.
            type = WireChecks.text(type, "type", 17, 17);
            if (!"notification.hint".equals(type)) throw new IllegalArgumentException("type is invalid");
            eventId = WireChecks.uuidV7(eventId, "eventId");
            kind = Objects.requireNonNull(kind, "kind");
            navigationId = WireChecks.uuidV7(navigationId, "navigationId");
        }
    }

    /**
     * Each coordinate must lie within plus or minus 1,000,000. Whether a point falls inside the
     * map is decided later by MapBody, which knows the map's width and height.
     */
    public record MapPoint(int x, int y) {
        public MapPoint {
            boundedCoordinate(x, "x");
            boundedCoordinate(y, "y");
        }
    }

    /**
     * MapBody ties each kind to layer kinds: tokens to TOKENS or GM, both fog kinds to FOG only,
     * and pins, labels and annotations to ANNOTATIONS or GM.
     */
    public enum MapObjectKind {
        @JsonProperty("token") TOKEN,
        @JsonProperty("pin") PIN,
        @JsonProperty("label") LABEL,
        @JsonProperty("annotation") ANNOTATION,
        @JsonProperty("fog_rect") FOG_RECT,
        @JsonProperty("fog_polygon") FOG_POLYGON
    }

    public record MapObject(
            UUID id, UUID layerId, MapObjectKind kind, int x, int y, int width, int height,
            String label, UUID memberId, List<MapPoint> points
    ) {
        /**
         * Only IDs, ranges and the kind-specific geometry are checked here; the placement on a
         * layer and the fit inside the map are checked by MapBody.
         */
        public MapObject {
            id = WireChecks.uuidV7(id, "id");
            layerId = WireChecks.uuidV7(layerId, "layerId");
            kind = Objects.requireNonNull(kind, "kind");
            boundedCoordinate(x, "x");
            boundedCoordinate(y, "y");
            boundedSize(width, "width");
            boundedSize(height, "height");
            label = WireChecks.text(label, "label", 0, 200);
            // A null memberId is allowed for every kind, but only a TOKEN may name an owning
            // member.
            memberId = memberId == null ? null : WireChecks.uuidV7(memberId, "memberId");
            if (memberId != null && kind != MapObjectKind.TOKEN) {
                throw new IllegalArgumentException("only map tokens can have an owner");
            }
            points = WireChecks.list(points, "points", 200);
            // MapPoint is a record with value equality, so duplicate coordinates collapse in the
            // HashSet and uniquePoints counts distinct points.
            int uniquePoints = new HashSet<>(points).size();
            // The minimum-count tests run before the uniqueness test, so an annotation given (1,1)
            // and (1,1) reports "at least two points" rather than "must be unique".
            if (kind == MapObjectKind.FOG_POLYGON && uniquePoints < 3) {
                throw new IllegalArgumentException("fog polygons require at least three points");
            }
            if (kind == MapObjectKind.ANNOTATION && uniquePoints < 2) {
                throw new IllegalArgumentException("freehand annotations require at least two points");
            }
            if (uniquePoints != points.size()) {
                throw new IllegalArgumentException("map geometry points must be unique");
            }
            // Only fog polygons and annotations may carry points; a token, pin, label or fog
            // rectangle with any point throws.
            if (kind != MapObjectKind.FOG_POLYGON && kind != MapObjectKind.ANNOTATION && !points.isEmpty()) {
                throw new IllegalArgumentException("points are allowed only for fog polygons and annotations");
            }
            // A fog rectangle needs a width and a height of at least 1; the other kinds may be
            // zero-sized.
            if (kind == MapObjectKind.FOG_RECT && (width == 0 || height == 0)) {
                throw new IllegalArgumentException("fog rectangles require non-zero dimensions");
            }
        }
    }

    /**
     * Since MapBody ties every object kind to other layer kinds, no object can sit on a BASE
     * layer. A GM layer can hold tokens, pins, labels and annotations, but not fog.
     */
    public enum MapLayerKind {
        @JsonProperty("base") BASE,
        @JsonProperty("tokens") TOKENS,
        @JsonProperty("annotations") ANNOTATIONS,
        @JsonProperty("fog") FOG,
        @JsonProperty("gm") GM
    }

    public record MapLayer(
            UUID id, String name, MapLayerKind kind, int position, boolean visibleToPlayers, boolean locked
    ) {
        /**
         * Positions run 0 to 63, one slot for each of the 64 layers MapBody allows, and MapBody
         * also requires them unique.
         */
        public MapLayer {
            id = WireChecks.uuidV7(id, "id");
            name = WireChecks.text(name, "name", 1, 80);
            kind = Objects.requireNonNull(kind, "kind");
            if (position < 0 || position > 63) throw new IllegalArgumentException("position is invalid");
            // A GM layer built with visibleToPlayers true throws; every other kind may take either
            // value.
            if (kind == MapLayerKind.GM && visibleToPlayers) {
                throw new IllegalArgumentException("GM layers cannot be visible to players");
            }
        }
    }

    /**
     * Positions run 0 to 999. MapBody requires each tokenId to be unique and names at most one
     * active entry, but it does not require the positions to be unique.
     */
    public record MapInitiativeEntry(UUID tokenId, int position, boolean active) {
        public MapInitiativeEntry {
            tokenId = WireChecks.uuidV7(tokenId, "tokenId");
            if (position < 0 || position > 999) throw new IllegalArgumentException("initiative position is invalid");
        }
    }

    public enum GridKind {
        @JsonProperty("none") NONE,
        @JsonProperty("square") SQUARE,
        @JsonProperty("hex_flat") HEX_FLAT,
        @JsonProperty("hex_pointy") HEX_POINTY
    }

    public record MapGrid(GridKind kind, int sizePx, String unitLabel, int unitsPerCell) {
        /**
         * sizePx must be 8 to 512 and unitsPerCell 1 to 1,000,000. The grid is required even for
         * kind NONE, so a map without a grid still supplies values that pass these checks.
         */
        public MapGrid {
            kind = Objects.requireNonNull(kind, "kind");
            if (sizePx < 8 || sizePx > 512) throw new IllegalArgumentException("sizePx is invalid");
            unitLabel = WireChecks.text(unitLabel, "unitLabel", 1, 32);
            if (unitsPerCell < 1 || unitsPerCell > 1_000_000) {
                throw new IllegalArgumentException("unitsPerCell is invalid");
            }
        }
    }

    /** Map contents; the upload ID is optional. */
    public record MapBody(
            UUID uploadId, int width, int height, MapGrid grid, List<MapLayer> layers, List<MapObject> objects,
            List<MapInitiativeEntry> initiative, Map<String, Object> systemData
    ) {
        public MapBody {
            // A missing upload ID is kept as null; a present one must pass the UUIDv7 check.
            uploadId = uploadId == null ? null : WireChecks.uuidV7(uploadId, "uploadId");
            // Width and height each run 1 to 100,000, inside the coordinate range MapObject
            // already allows, so the bounds test later in this constructor is the tighter limit.
            if (width < 1 || width > 100_000 || height < 1 || height > 100_000) {
                throw new IllegalArgumentException("map dimensions are invalid");
            }
            grid = Objects.requireNonNull(grid, "grid");
            // Between 1 and 64 layers, up to 2,000 objects and up to 1,000 initiative entries are
            // allowed.
            layers = WireChecks.list(layers, "layers", 64);
            if (layers.isEmpty()) throw new IllegalArgumentException("map requires a layer");
            objects = WireChecks.list(objects, "objects", 2_000);
            initiative = WireChecks.list(initiative, "initiative", 1_000);
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));

            // Layers are checked first because layerIds is reused below to decide whether an
            // object's layerId names a layer of this map.
            Set<UUID> layerIds = new HashSet<>();
            Set<Integer> layerPositions = new HashSet<>();
            for (MapLayer layer : layers) {
                if (!layerIds.add(layer.id()) || !layerPositions.add(layer.position())) {
                    throw new IllegalArgumentException("map layers must have unique IDs and positions");
                }
            }
            Set<UUID> objectIds = new HashSet<>();
            Set<UUID> tokenIds = new HashSet<>();
            // Gives each object's layer kind for the placement rules. Layer IDs are already unique
            // at this point, so no entry is overwritten.
            Map<UUID, MapLayerKind> layersById = new HashMap<>();
            layers.forEach(layer -> layersById.put(layer.id(), layer.kind()));
            for (MapObject object : objects) {
                // Object IDs must be unique within the map, and an object naming a layer that is
                // not in this body throws.
                if (!objectIds.add(object.id()) || !layerIds.contains(object.layerId())) {
                    throw new IllegalArgumentException("map objects must be unique and reference a layer");
                }
                // Fog shapes must sit on a FOG layer; unlike the other kinds, they are refused on
                // a GM layer.
                if ((object.kind() == MapObjectKind.FOG_RECT || object.kind() == MapObjectKind.FOG_POLYGON)
                        && layersById.get(object.layerId()) != MapLayerKind.FOG) {
                    throw new IllegalArgumentException("fog objects must be placed on a fog layer");
                }
                if (object.kind() == MapObjectKind.TOKEN
                        && layersById.get(object.layerId()) != MapLayerKind.TOKENS
                        && layersById.get(object.layerId()) != MapLayerKind.GM) {
                    throw new IllegalArgumentException("tokens must be placed on a token or GM layer");
                }
                if ((object.kind() == MapObjectKind.PIN || object.kind() == MapObjectKind.LABEL
                        || object.kind() == MapObjectKind.ANNOTATION)
                        && layersById.get(object.layerId()) != MapLayerKind.ANNOTATIONS
                        && layersById.get(object.layerId()) != MapLayerKind.GM) {
                    throw new IllegalArgumentException("annotations must be placed on an annotation or GM layer");
                }
                // Token IDs are gathered while the objects are walked and are complete only after
                // the loop, which is why the initiative check follows it.
                if (object.kind() == MapObjectKind.TOKEN) tokenIds.add(object.id());
                // An object must fit inside the map: x and y from 0 to the width and height, with
                // x + width and y + height no larger, summed as long. On a 100-wide map an object
                // at x 90 with width 20 reaches 110 and throws, while x 80 with width 20 ends on
                // the edge and passes. Shape points are held to the same edges.
                if (object.x() < 0 || object.y() < 0 || object.x() > width || object.y() > height
                        || object.x() + (long) object.width() > width
                        || object.y() + (long) object.height() > height
                        || object.points().stream().anyMatch(point ->
                        point.x() < 0 || point.x() > width || point.y() < 0 || point.y() > height)) {
                    throw new IllegalArgumentException("map object geometry must stay within bounds");
                }
            }
            Set<UUID> initiativeTokens = new HashSet<>();
            int activeEntries = 0;
            // Each entry must name a distinct token of this map, so an entry for a pin or for an
            // unknown id throws. Any number of entries may be inactive, but at most one may be
            // active.
            for (MapInitiativeEntry entry : initiative) {
                if (!initiativeTokens.add(entry.tokenId()) || !tokenIds.contains(entry.tokenId())) {
                    throw new IllegalArgumentException("initiative must reference unique map tokens");
                }
                if (entry.active()) activeEntries++;
            }
            if (activeEntries > 1) throw new IllegalArgumentException("only one initiative entry can be active");
        }
    }

    /**
     * A page of up to 100 inventory transactions; the cursor is validated as 1 to 500 characters
     * when present and stored as given.
     */
    public record InventoryTransactionList(List<InventoryTransaction> items, String nextCursor) {
        public InventoryTransactionList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

  /**
   * A PENDING transaction must have no decidedAt, while APPLIED and REJECTED need both decidedAt
   * and decisionReason, as InventoryTransaction checks.
   */
  public enum InventoryStatus {
    @JsonProperty("pending") PENDING,
    @JsonProperty("applied") APPLIED,
    @JsonProperty("rejected") REJECTED
  }

  public record InventoryTransaction(
      UUID id,
      UUID campaignId,
      UUID requestedByMemberId,
      InventoryAction action,
      UUID itemResourceId,
      UUID sourceSheetId,
      UUID targetSheetId,
      UUID shopResourceId,
      long quantity,
      String currencyKey,
      InventoryStatus status,
      UUID decidedByUserId,
      String decisionReason,
      Map<String, Long> appliedVersions,
      Instant createdAt,
      Instant updatedAt,
      Instant decidedAt) {
    public InventoryTransaction {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      requestedByMemberId = WireChecks.uuidV7(requestedByMemberId, "requestedByMemberId");
      // requireNonNull is called only for its check here; the component keeps the same reference
      // because it is not reassigned.
      Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      if (sourceSheetId != null) sourceSheetId = WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      if (shopResourceId != null) shopResourceId = WireChecks.uuidV7(shopResourceId, "shopResourceId");
      // The quantity runs 1 to 1,000,000, the same range InventoryTransactionCreate accepts.
      if (quantity < 1 || quantity > 1_000_000) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      if (currencyKey != null) currencyKey = canonicalKey(currencyKey, "currencyKey");
      Objects.requireNonNull(status, "status");
      if (decidedByUserId != null) decidedByUserId = WireChecks.uuidV7(decidedByUserId, "decidedByUserId");
      if (decisionReason != null) decisionReason = WireChecks.text(decisionReason, "decisionReason", 3, 1000);
      // At most four applied versions, keyed by UUID strings. UUID.fromString throws
      // IllegalArgumentException for a malformed key, each parsed UUID must pass the UUIDv7 check,
      // and each version must be at least 1. The keys keep their original spelling in the copy.
      Objects.requireNonNull(appliedVersions, "appliedVersions");
      if (appliedVersions.size() > 4) throw new IllegalArgumentException("too many applied versions");
      appliedVersions.forEach((key, version) -> {
        WireChecks.uuidV7(UUID.fromString(key), "appliedVersions key");
        if (version == null || version < 1) throw new IllegalArgumentException("invalid applied version");
      });
      appliedVersions = Map.copyOf(appliedVersions);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
      // A pending transaction with decidedAt throws, though a pending one may still carry a
      // decisionReason or decidedByUserId. Any decided status needs decidedAt and decisionReason,
      // while decidedByUserId stays optional.
      if (status == InventoryStatus.PENDING && decidedAt != null) {
        throw new IllegalArgumentException("pending inventory transaction cannot be decided");
      }
      if (status != InventoryStatus.PENDING && (decidedAt == null || decisionReason == null)) {
        throw new IllegalArgumentException("decided inventory transaction lacks decision metadata");
      }
    }
  }

  /**
   * Only PURCHASE and TRANSFER may name a shop or a source sheet; InventoryTransactionCreate
   * rejects both for the other actions.
   */
  public enum InventoryAction {
    @JsonProperty("purchase") PURCHASE,
    @JsonProperty("award") AWARD,
    @JsonProperty("transfer") TRANSFER,
    @JsonProperty("equip") EQUIP,
    @JsonProperty("unequip") UNEQUIP
  }

  /**
   * The verdict carried by InventoryTransactionDecision; a reason is required for either value.
   */
  public enum InventoryDecisionKind {
    @JsonProperty("approve") APPROVE,
    @JsonProperty("reject") REJECT
  }

  public record InventoryTransactionCreate(
      InventoryAction action,
      UUID itemResourceId,
      UUID sourceSheetId,
      UUID targetSheetId,
      UUID shopResourceId,
      long quantity,
      String currencyKey) {
    public InventoryTransactionCreate {
      Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      if (sourceSheetId != null) sourceSheetId = WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      if (shopResourceId != null) shopResourceId = WireChecks.uuidV7(shopResourceId, "shopResourceId");
      if (quantity < 1 || quantity > 1_000_000) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      if (currencyKey != null) currencyKey = canonicalKey(currencyKey, "currencyKey");
      // A purchase needs both a shop and a currency key, so a purchase with a shop but no
      // currencyKey throws.
      if (action == InventoryAction.PURCHASE && (shopResourceId == null || currencyKey == null)) {
        throw new IllegalArgumentException("purchase requires a shop and currency");
      }
      // A transfer needs a source sheet; the target sheet is required for every action, by the
      // UUIDv7 check above.
      if (action == InventoryAction.TRANSFER && sourceSheetId == null) {
        throw new IllegalArgumentException("transfer requires a source sheet");
      }
      // AWARD, EQUIP and UNEQUIP must leave both the shop and the source sheet null; currencyKey
      // is not limited by action.
      if (action != InventoryAction.PURCHASE
          && action != InventoryAction.TRANSFER
          && (shopResourceId != null || sourceSheetId != null)) {
        throw new IllegalArgumentException("inventory action has unused resources");
      }
    }
  }

  public record InventoryTransactionDecision(
      InventoryDecisionKind decision,
      String reason,
      Map<UUID, Long> expectedVersions) {
    /**
     * The reason is required for approvals and rejections alike, 3 to 1,000 characters. At most
     * four expected versions, keyed by UUIDv7 and each at least 1, are checked before Map.copyOf,
     * so a null version throws IllegalArgumentException and not the copy's NullPointerException.
     */
    public InventoryTransactionDecision {
      Objects.requireNonNull(decision, "decision");
      reason = WireChecks.text(reason, "reason", 3, 1000);
      Objects.requireNonNull(expectedVersions, "expectedVersions");
      if (expectedVersions.size() > 4) throw new IllegalArgumentException("too many inventory versions");
      expectedVersions.forEach((id, version) -> {
        WireChecks.uuidV7(id, "expectedVersions key");
        if (version == null || version < 1) throw new IllegalArgumentException("inventory version must be positive");
      });
      expectedVersions = Map.copyOf(expectedVersions);
    }
  }

  public record FormulaEvaluationRequest(Map<String, Long> values, Map<String, String> formulas) {
    /**
     * values reuses immutableNumbers with a 200-entry cap. formulas is copied with Map.copyOf
     * before its entries are checked, so a null key or value throws NullPointerException from the
     * copy before canonicalKey or the length check sees it; the checks then run on the copy that
     * is kept.
     */
    public FormulaEvaluationRequest {
      values = immutableNumbers(values, "values", 200);
      Objects.requireNonNull(formulas, "formulas");
      // Up to 50 formulas, the same cap as FormulaEvaluationResponse.results and the formulas map
      // of CharacterSheetBody.
      if (formulas.size() > 50) throw new IllegalArgumentException("too many formulas");
      formulas = Map.copyOf(formulas);
      formulas.forEach((key, formula) -> {
        canonicalKey(key, "formula key");
        WireChecks.text(formula, "formula", 1, 200);
      });
    }
  }

  public record FormulaEvaluationResponse(Map<String, Long> results) {
    /**
     * Results use the immutableNumbers rules: canonical keys, non-null values within -10^12 to
     * 10^12, and an unmodifiable copy.
     */
    public FormulaEvaluationResponse {
      results = immutableNumbers(results, "results", 50);
    }
  }

  public record DirectReportMessageEvidence(
      UUID authorUserId,
      String content,
      UUID replyToId,
      long version,
      Instant createdAt,
      Instant editedAt,
      Instant deletedAt,
      List<DirectReportAttachmentEvidence> attachments) {
    /**
     * A report snapshot of one message. Its content may be empty, 0 to 10,000 characters, which is
     * the content a deleted DirectMessage must have, and up to four attachments are kept.
     */
    public DirectReportMessageEvidence {
      authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
      content = WireChecks.text(content, "content", 0, 10_000);
      if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      if (editedAt != null) editedAt = WireChecks.instant(editedAt, "editedAt");
      if (deletedAt != null) deletedAt = WireChecks.instant(deletedAt, "deletedAt");
      attachments = WireChecks.list(attachments, "attachments", 4);
    }
  }

    public record DirectReactionPut(
            DirectReactionKind reaction,
            boolean active) {
        /**
         * Only the reaction kind is required; active is a plain flag that may be true or false.
         */
        public DirectReactionPut {
            reaction = Objects.requireNonNull(reaction, "reaction");
        }
    }

    public record DirectReaction(
            DirectReactionKind reaction,
            List<UUID> userIds) {
        /**
         * Duplicates are tested on the list WireChecks.list returned, before each id gets its
         * UUIDv7 check, and that same list is stored, so userIds holds at most 100 distinct users.
         */
        public DirectReaction {
            reaction = Objects.requireNonNull(reaction, "reaction");
            List<UUID> copy = WireChecks.list(userIds, "userIds", 100);
            if (new HashSet<>(copy).size() != copy.size()) {
                throw new IllegalArgumentException("reaction userIds must be unique");
            }
            copy.forEach(id -> WireChecks.uuidV7(id, "userId"));
            userIds = copy;
        }
    }

    /**
     * Six kinds, which is also the cap on DirectMessage.reactions.
     */
    public enum DirectReactionKind {
        @JsonProperty("acknowledge")
        ACKNOWLEDGE,
        @JsonProperty("like")
        LIKE,
        @JsonProperty("love")
        LOVE,
        @JsonProperty("laugh")
        LAUGH,
        @JsonProperty("surprised")
        SURPRISED,
        @JsonProperty("sad")
        SAD
    }

    public record DirectReadPut(
            @JsonProperty(required = true) UUID messageId) {
        public DirectReadPut {
            // A missing id is kept as null; a present one must be a V7 UUID.
            messageId = messageId == null ? null : WireChecks.uuidV7(messageId, "messageId");
        }
    }

    /**
     * Both relations together have their own constant, so a person who is a friend and a campaign
     * member carries one value, not two.
     */
    public enum DirectRelationship {
        @JsonProperty("friend")
        FRIEND,
        @JsonProperty("campaign_member")
        CAMPAIGN_MEMBER,
        @JsonProperty("friend_and_campaign_member")
        FRIEND_AND_CAMPAIGN_MEMBER,
        @JsonProperty("former")
        FORMER
    }

    public enum DirectPresence {
        @JsonProperty("online")
        ONLINE,
        @JsonProperty("away")
        AWAY,
        @JsonProperty("offline")
        OFFLINE
    }

    public record DirectPerson(
            UUID userId,
            String handle,
            String displayName,
            String avatarPath,
            DirectRelationship relationship,
            DirectPresence presence,
            boolean blocked) {
        /**
         * displayName is required here, 1 to 120 characters, while avatarPath stays optional.
         */
        public DirectPerson {
            userId = WireChecks.uuidV7(userId, "userId");
            // socialHandle checks the handle and returns it unchanged.
            handle = socialHandle(handle, "handle");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            avatarPath = avatarPath == null ? null : WireChecks.text(avatarPath, "avatarPath", 1, 500);
            relationship = Objects.requireNonNull(relationship, "relationship");
            presence = Objects.requireNonNull(presence, "presence");
        }
    }

    /**
     * The single boolean needs no checks, so the record has no constructor body.
     */
    public record DirectMutePut(boolean muted) {
    }

    public record DirectReportAttachmentEvidence(
            UUID id,
            String filename,
            String contentType,
            long size,
            String sha256) {
        /**
         * Size may be 0 up to 25 MiB, 26,214,400 bytes. contentType and sha256 are optional, and a
         * digest that is present must be 64 lowercase hex characters; the filename is only
         * length-checked here.
         */
        public DirectReportAttachmentEvidence {
            id = WireChecks.uuidV7(id, "id");
            filename = WireChecks.text(filename, "filename", 1, 240);
            contentType = contentType == null ? null : WireChecks.text(contentType, "contentType", 1, 100);
            if (size < 0 || size > 25L * 1024L * 1024L) throw new IllegalArgumentException("size is invalid");
            sha256 = sha256 == null ? null : canonicalSha256(sha256, "sha256");
        }
    }

    public record DirectReportEvidence(
            UUID messageId,
            DirectReportMessageEvidence snapshot,
            Instant createdAt) {
        /**
         * The snapshot's own constructor has already checked it, so only its presence is required
         * here, with a UUIDv7 message id and a checked createdAt.
         */
        public DirectReportEvidence {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record DirectReport(
            UUID id,
            UUID conversationId,
            UUID reporterUserId,
            UUID reportedUserId,
            DirectReportCategory category,
            String reason,
            DirectReportStatus status,
            long version,
            List<DirectReportEvidence> evidence,
            String decisionReason,
            Instant createdAt,
            Instant updatedAt,
            Instant decidedAt) {
        /**
         * evidence may hold up to 20 entries, the same cap as the messageIds a DirectReportCreate
         * may name. decisionReason and decidedAt are each optional and are not tied to the status
         * here.
         */
        public DirectReport {
            id = WireChecks.uuidV7(id, "id");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            reporterUserId = WireChecks.uuidV7(reporterUserId, "reporterUserId");
            reportedUserId = WireChecks.uuidV7(reportedUserId, "reportedUserId");
            category = Objects.requireNonNull(category, "category");
            reason = WireChecks.text(reason, "reason", 3, 2000);
            status = Objects.requireNonNull(status, "status");
            // WireChecks.version rejects a version below 1 and returns the value unchanged, and
            // that value is what the record keeps.
            version = WireChecks.version(version);
            evidence = WireChecks.list(evidence, "evidence", 20);
            decisionReason = decisionReason == null ? null
                    : WireChecks.text(decisionReason, "decisionReason", 3, 2000);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
            decidedAt = decidedAt == null ? null : WireChecks.instant(decidedAt, "decidedAt");
        }
    }

    public enum DirectReportCategory {
        @JsonProperty("harassment")
        HARASSMENT,
        @JsonProperty("threat")
        THREAT,
        @JsonProperty("spam")
        SPAM,
        @JsonProperty("privacy")
        PRIVACY,
        @JsonProperty("other")
        OTHER
    }

    /**
     * DirectReportDecision refuses OPEN, so a decision can only name REVIEWING, RESOLVED or
     * DISMISSED.
     */
    public enum DirectReportStatus {
        @JsonProperty("open")
        OPEN,
        @JsonProperty("reviewing")
        REVIEWING,
        @JsonProperty("resolved")
        RESOLVED,
        @JsonProperty("dismissed")
        DISMISSED
    }

    public record DirectReportCreate(
            DirectReportCategory category,
            String reason,
            List<UUID> messageIds) {
        /**
         * The list is capped at 20 by WireChecks.list and must then be non-empty and free of
         * duplicates, so a list holding one id twice throws although the id is valid. Each id's
         * UUIDv7 check runs last.
         */
        public DirectReportCreate {
            category = Objects.requireNonNull(category, "category");
            reason = WireChecks.text(reason, "reason", 3, 2000);
            messageIds = WireChecks.list(messageIds, "messageIds", 20);
            if (messageIds.isEmpty() || new HashSet<>(messageIds).size() != messageIds.size()) {
                throw new IllegalArgumentException("messageIds must be non-empty and unique");
            }
            messageIds.forEach(id -> WireChecks.uuidV7(id, "messageId"));
        }
    }

    public record DirectReportDecision(
            DirectReportStatus status,
            String reason) {
        public DirectReportDecision {
            // OPEN is refused, and the reason is required at 3 to 2,000 characters for every other
            // status.
            status = Objects.requireNonNull(status, "status");
            if (status == DirectReportStatus.OPEN) throw new IllegalArgumentException("status is invalid");
            reason = WireChecks.text(reason, "reason", 3, 2000);
        }
    }

    public record DirectReportList(
            List<DirectReport> items,
            String nextCursor) {
        public DirectReportList {
            items = WireChecks.list(items, "items", 100);
            // Only validated; the cursor is kept as given.
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
        }
    }

    public record DirectAttachmentInitiate(
            String filename,
            UploadContentType declaredContentType,
            long size,
            String sha256) {
        public DirectAttachmentInitiate {
            filename = WireChecks.text(filename, "filename", 1, 240);
            // Reject path components and control characters.
            if (filename.equals(".")
                    || filename.equals("..")
                    || filename.contains("/")
                    || filename.contains("\\")
                    || filename.indexOf('\0') >= 0
                    || filename.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
                throw new IllegalArgumentException("filename is invalid");
            }
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            // 25L * 1024 * 1024 is 26,214,400 bytes, a quarter of the 100 MiB ceiling for campaign
            // uploads; an empty file is refused.
            if (size < 1 || size > 25L * 1024 * 1024) throw new IllegalArgumentException("size is invalid");
            // canonicalSha256 accepts only lowercase hex and returns the string unchanged, so
            // later comparisons can use it as given.
            sha256 = canonicalSha256(sha256, "sha256");
        }
    }

    public record DirectMessageCreate(String content, UUID replyToId, List<UUID> attachmentIds) {
        /**
         * Content must be 1 to 10,000 characters, so a new message cannot be empty even with
         * attachments. Up to four distinct attachment ids are allowed, each UUIDv7.
         */
        public DirectMessageCreate {
            content = WireChecks.text(content, "content", 1, 10000);
            if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
            attachmentIds = WireChecks.list(attachmentIds, "attachmentIds", 4);
            if (new HashSet<>(attachmentIds).size() != attachmentIds.size()) {
                throw new IllegalArgumentException("attachmentIds must be unique");
            }
            attachmentIds.forEach(id -> WireChecks.uuidV7(id, "attachmentId"));
        }
    }

    public record DirectMessagePatch(String content) {
        /**
         * An edit must leave 1 to 10,000 characters, so it cannot empty a message.
         */
        public DirectMessagePatch {
            content = WireChecks.text(content, "content", 1, 10000);
        }
    }

    public record DirectConversation(
            UUID id,
            DirectPerson other,
            boolean muted,
            boolean blocked,
            boolean eligibleToSend,
            int unreadCount,
            UUID lastReadMessageId,
            UUID otherLastReadMessageId,
            DirectMessage lastMessage,
            long version,
            Instant createdAt,
            Instant updatedAt) {
        /**
         * The conversation id, the other person, the version and both timestamps are required, and
         * unreadCount must be zero or more. The two read markers are UUIDv7-checked only when
         * present, and lastMessage is stored as given, null included.
         */
        public DirectConversation {
            id = WireChecks.uuidV7(id, "id");
            other = Objects.requireNonNull(other, "other");
            if (unreadCount < 0) throw new IllegalArgumentException("unreadCount is invalid");
            if (lastReadMessageId != null) lastReadMessageId = WireChecks.uuidV7(lastReadMessageId, "lastReadMessageId");
            if (otherLastReadMessageId != null) {
                otherLastReadMessageId = WireChecks.uuidV7(otherLastReadMessageId, "otherLastReadMessageId");
            }
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }

    public record DirectBlockPut(UUID targetUserId, boolean blocked) {
        /**
         * Only the target user id is checked; blocked may be true or false.
         */
        public DirectBlockPut {
            targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
        }
    }

    public record DirectMessage(
            UUID id,
            UUID conversationId,
            UUID authorUserId,
            String content,
            UUID replyToId,
            List<DirectAttachment> attachments,
            List<DirectReaction> reactions,
            long version,
            Instant createdAt,
            Instant editedAt,
            Instant deletedAt) {
        public DirectMessage {
            id = WireChecks.uuidV7(id, "id");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
            content = WireChecks.text(content, "content", 0, 10000);
            if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
            // At most four attachments, as in DirectMessageCreate, and at most six reactions, the
            // number of DirectReactionKind constants.
            attachments = WireChecks.list(attachments, "attachments", 4);
            reactions = WireChecks.list(reactions, "reactions", 6);
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            if (editedAt != null) editedAt = WireChecks.instant(editedAt, "editedAt");
            if (deletedAt != null) deletedAt = WireChecks.instant(deletedAt, "deletedAt");
            // Content may be empty because the minimum above is 0, and a deleted message must be
            // empty. A deleted message that keeps text throws, while an empty message without
            // deletedAt is accepted here.
            if (deletedAt != null && !content.isEmpty()) {
                throw new IllegalArgumentException("deleted direct messages must be tombstones");
            }
        }
    }

    public record DirectMessageList(List<DirectMessage> items, String nextCursor) {
        public DirectMessageList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is 1 to 500 characters when present, and the value WireChecks.text
            // returns is the one stored.
            if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record DirectConversationList(List<DirectConversation> items, String nextCursor) {
        public DirectConversationList {
            // A page of up to 100 conversations, with the same cursor handling as
            // DirectMessageList.
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record DirectConversationCreate(UUID targetUserId) {
        public DirectConversationCreate {
            // The only component is the other user's id, which must pass the UUIDv7 check.
            targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
        }
    }

    public record DirectAttachment(UUID id, UUID conversationId, UUID messageId, String filename,
            UploadContentType declaredContentType, String detectedContentType, long declaredSize, long receivedSize,
            String expectedSha256, String observedSha256, String status, String rejectionCode, Instant readyAt) {
        /**
         * messageId is optional and UUIDv7-checked when present; the declared type comes from the
         * closed enum, while the detected type is free text of 1 to 100 characters.
         */
        public DirectAttachment {
            id = WireChecks.uuidV7(id, "id"); conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = messageId == null ? null : WireChecks.uuidV7(messageId, "messageId");
            filename = WireChecks.text(filename, "filename", 1, 240);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            detectedContentType = detectedContentType == null ? null : WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
            // Declared size is capped at 25 MiB; received bytes may not exceed the declared size.
            if (declaredSize < 1 || declaredSize > 25L * 1024L * 1024L || receivedSize < 0 || receivedSize > declaredSize) {
                throw new IllegalArgumentException("direct attachment size is invalid");
            }
            expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
            observedSha256 = observedSha256 == null ? null : canonicalSha256(observedSha256, "observedSha256");
            // The status is one of five strings rather than an enum. The set includes "uploaded",
            // which UploadStatus lacks, so the two state sets differ; a null status fails inside
            // contains before the message of this check.
            if (!List.of("initiated", "uploaded", "scanning", "ready", "rejected").contains(status)) {
                throw new IllegalArgumentException("direct attachment status is invalid");
            }
            // rejectionCode is free text of 1 to 40 characters, and readyAt is checked when
            // present. Neither is tied to the status here, as UploadSession ties its own.
            rejectionCode = rejectionCode == null ? null : WireChecks.text(rejectionCode, "rejectionCode", 1, 40);
            readyAt = readyAt == null ? null : WireChecks.instant(readyAt, "readyAt");
        }
    }

    public record DesktopPanel(String id, int position, int span, boolean collapsed) {
        /**
         * The eight ids a panel may use. With DesktopLayout's eight-panel cap and its unique-id
         * rule, a custom layout can use each id at most once.
         */
        private static final Set<String> IDS = Set.of("navigation", "content", "inspector", "timeline",
                "chat", "initiative", "audio", "pinned");
        /**
         * The id must be one of IDS, position runs 0 to 11 and span 1 to 12.
         */
        public DesktopPanel {
            id = WireChecks.text(id, "id", 3, 24);
            if (!IDS.contains(id)) throw new IllegalArgumentException("desktop panel is invalid");
            if (position < 0 || position > 11) throw new IllegalArgumentException("desktop panel position is invalid");
            if (span < 1 || span > 12) throw new IllegalArgumentException("desktop panel span is invalid");
        }
    }

    public record DesktopLayout(DesktopLayoutMode mode, List<DesktopPanel> panels) {
        public DesktopLayout {
            mode = Objects.requireNonNull(mode, "mode");
            panels = WireChecks.list(panels, "panels", 8);
            // Preset modes must carry an empty panel list; only CUSTOM lists panels.
            if (mode != DesktopLayoutMode.CUSTOM) {
                if (!panels.isEmpty()) throw new IllegalArgumentException("preset layouts cannot include panels");
            } else {
                // A custom layout needs 2 to 8 panels with unique ids and positions, exactly one
                // "content" panel, and expanded spans summing to 24 or less; collapsed panels do
                // not count. Expanded spans of 12, 8 and 6 total 26 and throw, while collapsing
                // the 6 brings the total to 20, which passes.
                if (panels.size() < 2) throw new IllegalArgumentException("custom layout requires at least two panels");
                Set<String> ids = new HashSet<>();
                Set<Integer> positions = new HashSet<>();
                int contentPanels = 0;
                int expandedSpan = 0;
                for (var panel : panels) {
                    if (!ids.add(panel.id()) || !positions.add(panel.position())) {
                        throw new IllegalArgumentException("custom layout panels must be unique");
                    }
                    if ("content".equals(panel.id())) contentPanels++;
                    if (!panel.collapsed()) expandedSpan += panel.span();
                }
                if (contentPanels != 1 || expandedSpan > 24) {
                    throw new IllegalArgumentException("custom layout topology is invalid");
                }
            }
        }
    }

    public record CommunitySubmission(String title, String summary, CommunityContentType contentType,
            String language, String accessibilityNotes, String version, Map<String, Object> manifest,
            RightsAttestation rightsAttestation) {
        public CommunitySubmission {
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2_000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            language = WireChecks.text(language, "language", 2, 5);
            // A language is two lowercase letters, optionally followed by '-' and two upper-case
            // letters: "en" and "pt-BR" pass, "EN" and "en-us" fail.
            if (!language.matches("^[a-z]{2}(?:-[A-Z]{2})?$")) {
                throw new IllegalArgumentException("language is invalid");
            }
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2_000);
            version = WireChecks.text(version, "version", 5, 32);
            // A version is three dot-separated non-negative integers without leading zeros:
            // "1.0.0" and "10.2.33" pass, while "01.0.0" and "1.0" fail. The 5-character minimum
            // matches the shortest such form, "0.0.0".
            if (!version.matches("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")) {
                throw new IllegalArgumentException("version is invalid");
            }
            Objects.requireNonNull(manifest, "manifest");
            // The manifest must have exactly the keys description, tags and systemData; a missing
            // key or an extra one fails the keySet equality.
            if (!manifest.keySet().equals(Set.of("description", "tags", "systemData"))) {
                throw new IllegalArgumentException("manifest is not canonical");
            }
            // The pattern matches bind description and tags for the checks below. A null value
            // fails instanceof, so all three values are non-null afterwards, which Map.copyOf
            // requires.
            if (!(manifest.get("description") instanceof String description)
                    || !(manifest.get("tags") instanceof List<?> tags)
                    || !(manifest.get("systemData") instanceof Map<?, ?>)) {
                throw new IllegalArgumentException("manifest is not canonical");
            }
            WireChecks.text(description, "manifest description", 1, 10_000);
            // At most 20 tags, each of which must be a String.
            if (tags.size() > 20 || tags.stream().anyMatch(value -> !(value instanceof String))) {
                throw new IllegalArgumentException("manifest tags are invalid");
            }
            // Map.copyOf copies only the top level, so the tags list and the systemData map inside
            // remain the caller's objects.
            manifest = Map.copyOf(manifest);
            rightsAttestation = Objects.requireNonNull(rightsAttestation, "rightsAttestation");
        }
    }

    public enum CommunityReviewStatus {
        @JsonProperty("none") NONE, @JsonProperty("submitted") SUBMITTED, @JsonProperty("rejected") REJECTED
    }

    public enum CommunityReportCategory {
        @JsonProperty("rights") RIGHTS, @JsonProperty("safety") SAFETY,
        @JsonProperty("malware") MALWARE, @JsonProperty("privacy") PRIVACY,
        @JsonProperty("other") OTHER
    }

    /**
     * A report names a category and gives details of 10 to 4,000 characters.
     */
    public record CommunityReportCreate(CommunityReportCategory category, String details) {
        public CommunityReportCreate {
            category = Objects.requireNonNull(category, "category");
            details = WireChecks.text(details, "details", 10, 4_000);
        }
    }

    public enum CommunityReportDecisionAction {
        @JsonProperty("review") REVIEW, @JsonProperty("resolve") RESOLVE,
        @JsonProperty("dismiss") DISMISS
    }

    public record CommunityReportDecision(CommunityReportDecisionAction action, String reason) {
        public CommunityReportDecision {
            action = Objects.requireNonNull(action, "action");
            // A report decision needs a reason of 10 to 2,000 characters, a higher minimum than
            // the 3 characters of direct-report reasons.
            reason = WireChecks.text(reason, "reason", 10, 2_000);
        }
    }

    /**
     * A page of up to 100 admin report views; the cursor is validated when present and stored as
     * given.
     */
    public record CommunityReportList(List<CommunityReportAdmin> items, String nextCursor) {
        public CommunityReportList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record ChatProvenance(
            String command,
            String kind,
            String expression,
            List<Integer> values,
            Integer modifier,
            Integer total,
            UUID sessionId,
            UUID sceneId
    ) {
        /**
         * An explicit canonical constructor: each parameter is normalised first and then written
         * to its field at the end, and leaving a field unassigned would not compile. Every
         * component is optional; kind may only be null or "server", command must be a canonical
         * key, values is capped at 100 entries, and modifier and total are stored unchecked.
         */
        public ChatProvenance(String command, String kind, String expression, List<Integer> values,
                              Integer modifier, Integer total, UUID sessionId, UUID sceneId) {
            if (command != null) {
                command = canonicalKey(command, "command");
            }
            if (kind != null && !"server".equals(kind)) {
                throw new IllegalArgumentException("provenance kind is invalid");
            }
            if (expression != null) {
                expression = WireChecks.text(expression, "expression", 1, 100);
            }
            if (values != null) {
                values = WireChecks.list(values, "values", 100);
            }
            if (sessionId != null) {
                sessionId = WireChecks.uuidV7(sessionId, "sessionId");
            }
            if (sceneId != null) {
                sceneId = WireChecks.uuidV7(sceneId, "sceneId");
            }
            this.command = command;
            this.kind = kind;
            this.expression = expression;
            this.values = values;
            this.modifier = modifier;
            this.total = total;
            this.sessionId = sessionId;
            this.sceneId = sceneId;
        }
    }

    public record ChatItemCreate(
            UUID channelId,
            SemanticKind semanticKind,
            String content,
            Audience audience,
            UUID replyToId,
            List<UUID> mentionMemberIds
    ) {
        /**
         * Same pattern as ChatProvenance: the parameters are checked, then assigned to the fields.
         * replyToId is UUIDv7-checked but stored as passed in, and the mention ids, up to 100, are
         * checked one by one, with duplicates not rejected here.
         */
        public ChatItemCreate(UUID channelId, SemanticKind semanticKind, String content, Audience audience,
                              UUID replyToId, List<UUID> mentionMemberIds) {
            channelId = WireChecks.uuidV7(channelId, "channelId");
            semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
            content = WireChecks.text(content, "content", 1, 10000);
            audience = Objects.requireNonNull(audience, "audience");
            if (replyToId != null) {
                WireChecks.uuidV7(replyToId, "replyToId");
            }
            mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
            mentionMemberIds.forEach(mentionMemberId -> WireChecks.uuidV7(mentionMemberId, "mentionMemberId"));
            this.channelId = channelId;
            this.semanticKind = semanticKind;
            this.content = content;
            this.audience = audience;
            this.replyToId = replyToId;
            this.mentionMemberIds = mentionMemberIds;
        }
    }

    public record ChatItemList(
            List<ChatItem> items,
            String nextCursor
    ) {
        /**
         * Up to 100 items; the cursor is validated when present and stored as passed in.
         */
        public ChatItemList(List<ChatItem> items, String nextCursor) {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    /**
     * Seven of these wire names also appear in ResourceKind; original_content has no ResourceKind
     * counterpart.
     */
    public enum CommunityContentType {
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("original_content") ORIGINAL_CONTENT
    }

    public enum CommunityPublicationStatus {
        @JsonProperty("draft") DRAFT,
        @JsonProperty("approved") APPROVED,
        @JsonProperty("unlisted") UNLISTED,
        @JsonProperty("taken_down") TAKEN_DOWN
    }

    public enum CommunityCurationAction {
        @JsonProperty("approve") APPROVE,
        @JsonProperty("reject") REJECT,
        @JsonProperty("unlist") UNLIST,
        @JsonProperty("relist") RELIST,
        @JsonProperty("take_down") TAKE_DOWN
    }

    public record CommunityCuration(
            CommunityCurationAction action,
            String reason
    ) {
        /**
         * Every curation action needs a reason of 10 to 2,000 characters.
         */
        public CommunityCuration(CommunityCurationAction action, String reason) {
            action = Objects.requireNonNull(action, "action");
            reason = WireChecks.text(reason, "reason", 10, 2000);
            this.action = action;
            this.reason = reason;
        }
    }

    public record CommunityEntry(
            UUID id,
            String title,
            String summary,
            CommunityContentType contentType,
            String language,
            String accessibilityNotes,
            CommunityPublicationStatus publicationStatus,
            CommunityReviewStatus reviewStatus,
            String submissionVersion,
            UUID currentVersionId,
            Instant updatedAt
    ) {
        /**
         * currentVersionId is UUIDv7-checked only when present, and the original reference is
         * stored either way. submissionVersion gets only the 5 to 32 character length rule, not
         * CommunitySubmission's version pattern.
         */
        public CommunityEntry(UUID id, String title, String summary, CommunityContentType contentType,
                              String language, String accessibilityNotes,
                              CommunityPublicationStatus publicationStatus,
                              CommunityReviewStatus reviewStatus, String submissionVersion,
                              UUID currentVersionId, Instant updatedAt) {
            id = WireChecks.uuidV7(id, "id");
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            language = WireChecks.text(language, "language", 2, 5);
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2000);
            publicationStatus = Objects.requireNonNull(publicationStatus, "publicationStatus");
            reviewStatus = Objects.requireNonNull(reviewStatus, "reviewStatus");
            submissionVersion = WireChecks.text(submissionVersion, "submissionVersion", 5, 32);
            if (currentVersionId != null) {
                WireChecks.uuidV7(currentVersionId, "currentVersionId");
            }
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.contentType = contentType;
            this.language = language;
            this.accessibilityNotes = accessibilityNotes;
            this.publicationStatus = publicationStatus;
            this.reviewStatus = reviewStatus;
            this.submissionVersion = submissionVersion;
            this.currentVersionId = currentVersionId;
            this.updatedAt = updatedAt;
        }
    }

    public record CommunityEntryList(
            List<CommunityEntry> items,
            String nextCursor
    ) {
        /**
         * Up to 100 entries per page; the cursor is validated when present and stored as passed
         * in.
         */
        public CommunityEntryList(List<CommunityEntry> items, String nextCursor) {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    public record CommunityReport(
            UUID id,
            UUID entryId,
            CommunityReportCategory category,
            String status,
            Instant createdAt
    ) {
        /**
         * status here may be any string of 4 to 16 characters, while CommunityReportAdmin narrows
         * it to four values.
         */
        public CommunityReport(UUID id, UUID entryId, CommunityReportCategory category, String status, Instant createdAt) {
            id = WireChecks.uuidV7(id, "id");
            entryId = WireChecks.uuidV7(entryId, "entryId");
            category = Objects.requireNonNull(category, "category");
            status = WireChecks.text(status, "status", 4, 16);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            this.id = id;
            this.entryId = entryId;
            this.category = category;
            this.status = status;
            this.createdAt = createdAt;
        }
    }

    public record CommunityReportAdmin(
            UUID id,
            UUID entryId,
            CommunityReportCategory category,
            String status,
            Instant createdAt,
            String details,
            String resolutionReason,
            Instant resolvedAt
    ) {
        /**
         * status must be one of four strings, details must be 10 to 4,000 characters, and
         * resolutionReason stays optional even for closed reports.
         */
        public CommunityReportAdmin(UUID id, UUID entryId, CommunityReportCategory category, String status,
                                    Instant createdAt, String details, String resolutionReason,
                                    Instant resolvedAt) {
            id = WireChecks.uuidV7(id, "id");
            entryId = WireChecks.uuidV7(entryId, "entryId");
            category = Objects.requireNonNull(category, "category");
            status = WireChecks.text(status, "status", 4, 16);
            if (!Set.of(
                    "open",
                    "reviewing",
                    "resolved",
                    "dismissed"
            ).contains(status)) {
                throw new IllegalArgumentException("status is invalid");
            }
            createdAt = WireChecks.instant(createdAt, "createdAt");
            details = WireChecks.text(details, "details", 10, 4000);
            if (resolutionReason != null) {
                resolutionReason = WireChecks.text(resolutionReason, "resolutionReason", 10, 2000);
            }
            if (resolvedAt != null) {
                resolvedAt = WireChecks.instant(resolvedAt, "resolvedAt");
            }
            // closed reports carry a resolution time, open ones must not
            if (Set.of("resolved", "dismissed").contains(status) != (resolvedAt != null)) {
                // For example "resolved" without resolvedAt throws, and so does "reviewing" with
                // one.
                throw new IllegalArgumentException("resolvedAt is inconsistent with status");
            }
            this.id = id;
            this.entryId = entryId;
            this.category = category;
            this.status = status;
            this.createdAt = createdAt;
            this.details = details;
            this.resolutionReason = resolutionReason;
            this.resolvedAt = resolvedAt;
        }
    }

    public record ChatCommand(String command, Audience audience) {
        /**
         * A command is '/' followed by a lowercase letter and up to 499 characters other than CR
         * or LF, so "/roll 2d6" passes while "/Roll", "roll" and any two-line text fail. The
         * pattern alone would allow 501 characters, so the 2 to 500 length check is the real cap.
         */
        public ChatCommand {
            command = WireChecks.text(command, "command", 2, 500);
            if (!command.matches("^/[a-z][^\\r\\n]{0,499}$"))
                throw new IllegalArgumentException("command is not canonical");
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    public record ChatItem(
            UUID id,
            UUID campaignId,
            UUID channelId,
            UUID authorMemberId,
            SemanticKind semanticKind,
            String content,
            Audience audience,
            List<UUID> mentionMemberIds,
            UUID replyToId,
            String commandName,
            ChatProvenance provenance,
            boolean pinned,
            long version,
            Instant createdAt,
            Instant editedAt,
            Instant deletedAt
    ) {
        /**
         * Content needs at least one character, and a provenance object is required, even though
         * all of its own components may be null. Mention ids are capped at 100 and each is
         * UUIDv7-checked.
         */
        public ChatItem {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            channelId = WireChecks.uuidV7(channelId, "channelId");
            authorMemberId = WireChecks.uuidV7(authorMemberId, "authorMemberId");
            semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
            content = WireChecks.text(content, "content", 1, 10_000);
            audience = Objects.requireNonNull(audience, "audience");
            mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
            mentionMemberIds.forEach(memberId -> WireChecks.uuidV7(memberId, "mentionMemberId"));
            // replyToId is checked but not reassigned, so the record keeps the reference it was
            // given.
            if (replyToId != null) WireChecks.uuidV7(replyToId, "replyToId");
            // Unlike replyToId, commandName is replaced by the value canonicalKey returns.
            if (commandName != null) commandName = canonicalKey(commandName, "commandName");
            provenance = Objects.requireNonNull(provenance, "provenance");
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record CharacterSheetBody(
            UUID templateResourceId,
            Map<String, Long> values,
            Map<String, String> textValues,
            Map<String, Boolean> booleanValues,
            Map<String, String> formulas,
            Map<String, Long> currencies,
            List<SheetInventoryEntry> inventory,
            List<UUID> equipped,
            Map<String, Object> systemData
    ) {
        /**
         * Every map and list may arrive null and is replaced by an empty one, so a body with only
         * a template id passes; templateResourceId stays null when absent.
         */
        public CharacterSheetBody {
            if (templateResourceId != null) templateResourceId =
                    WireChecks.uuidV7(templateResourceId, "templateResourceId");
            // The caps are 200 numbers, 100 currencies, 200 texts of up to 2,000 characters, 200
            // booleans and 50 formulas of 1 to 200 characters; currencies share the number range
            // of values.
            values = immutableNumbers(values == null ? Map.of() : values, "values", 200);
            currencies = immutableNumbers(currencies == null ? Map.of() : currencies, "currencies", 100);
            textValues = immutableTexts(textValues == null ? Map.of() : textValues, "textValues", 200, 2_000);
            booleanValues = immutableBooleans(booleanValues == null ? Map.of() : booleanValues,
                    "booleanValues", 200);
            formulas = immutableTexts(formulas == null ? Map.of() : formulas, "formulas", 50, 200);

            // A key may appear in only one of the five maps: the union of all keys must be as
            // large as the sum of the map sizes. With "gold" in both values and currencies the sum
            // is 2 but the union holds 1, so the body throws.
            var fieldKeys = new HashSet<String>();
            var declaredFields = values.size() + textValues.size() + booleanValues.size()
                    + formulas.size() + currencies.size();
            fieldKeys.addAll(values.keySet());
            fieldKeys.addAll(textValues.keySet());
            fieldKeys.addAll(booleanValues.keySet());
            fieldKeys.addAll(formulas.keySet());
            fieldKeys.addAll(currencies.keySet());
            if (fieldKeys.size() != declaredFields)
                throw new IllegalArgumentException("sheet field keys must belong to exactly one typed collection");

            inventory = WireChecks.list(inventory == null ? List.of() : inventory, "inventory", 1_000);
            equipped = WireChecks.list(equipped == null ? List.of() : equipped, "equipped", 1_000);
            // Inventory item IDs must be unique, which makes the id set below exact.
            var inventoryIds = new HashSet<UUID>();
            for (var entry : inventory)
                if (!inventoryIds.add(entry.itemId()))
                    throw new IllegalArgumentException("inventory item IDs must be unique");
            // equipped must be free of duplicates and a subset of the inventory ids, so equipping
            // an item that is not in inventory throws.
            var equippedItems = new HashSet<>(equipped);
            if (equippedItems.size() != equipped.size() || !inventoryIds.containsAll(equippedItems))
                throw new IllegalArgumentException("equipped items must be unique inventory entries");

            // systemData is copied shallowly in the caller's order and wrapped unmodifiable.
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(systemData == null ? Map.of() : systemData));
        }
    }

    public record CampaignRoleSummary(
            UUID id,
            String key,
            String name,
            String kind,
            int rank,
            List<String> permissions
    ) {
        /**
         * kind is compared through kind.equals, so a null kind throws NullPointerException, while
         * only "builtin" and "custom" pass. rank runs 0 to 100, and up to 20 permissions are
         * allowed, each a canonical key.
         */
        public CampaignRoleSummary {
            id = WireChecks.uuidV7(id, "id");
            key = canonicalKey(key, "key");
            name = WireChecks.text(name, "name", 1, 200);
            if (!kind.equals("builtin") && !kind.equals("custom"))
                throw new IllegalArgumentException("kind is invalid");
            if (rank < 0 || rank > 100) throw new IllegalArgumentException("rank is invalid");
            permissions = WireChecks.list(permissions, "permissions", 20);
            permissions.forEach(permission -> canonicalKey(permission, "permission"));
        }
    }

    public record CampaignInvitationCreate(String targetKind, String targetHandle, String initialRoleKey) {
        public CampaignInvitationCreate {
            // targetKind must be "friend" or "exact_handle". With the literal first, a null
            // targetKind throws IllegalArgumentException.
            if (!"friend".equals(targetKind) && !"exact_handle".equals(targetKind))
                throw new IllegalArgumentException("targetKind is invalid");
            targetHandle = socialHandle(targetHandle, "targetHandle");
            initialRoleKey = canonicalKey(initialRoleKey, "initialRoleKey");
            // canonicalKey has already refused any upper-case spelling, so this comparison catches
            // every spelling of "owner" that could reach it.
            if ("owner".equals(initialRoleKey))
                throw new IllegalArgumentException("owner invitations use the protected owner flow");
        }
    }

    /**
     * A page of up to 100 invitations; the cursor is validated when present and stored as given.
     */
    public record CampaignInvitationList(List<CampaignInvitation> items, String nextCursor) {
        public CampaignInvitationList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record CampaignInvitationDecision(String decision) {
        public CampaignInvitationDecision {
            // Only "accept" and "decline" pass, and a null decision fails with
            // IllegalArgumentException because the literal is the receiver.
            if (!"accept".equals(decision) && !"decline".equals(decision))
                throw new IllegalArgumentException("decision is invalid");
        }
    }

    /**
     * Audience requires non-empty lists only for ROLES and MEMBERS; the other kinds accept lists
     * as well, checked the same way.
     */
    public enum AudienceKind { @JsonProperty("everyone") EVERYONE, @JsonProperty("dm_team") DM_TEAM, @JsonProperty("roles") ROLES, @JsonProperty("members") MEMBERS, @JsonProperty("personal") PERSONAL }

    public record CampaignHub(UUID campaignId, UUID memberId, List<String> hubs, UUID campaignChannelId,
                              String builtInRole, SessionSummary activeSession, List<CampaignRoleSummary> roles) {
        /**
         * The campaign, member and channel IDs must be UUIDv7; the role list is capped at 100 and
         * builtInRole must be a canonical key.
         */
        public CampaignHub {
            campaignId = WireChecks.uuidV7(campaignId, "campaignId"); memberId = WireChecks.uuidV7(memberId, "memberId");
            campaignChannelId = WireChecks.uuidV7(campaignChannelId, "campaignChannelId");
            hubs = WireChecks.list(hubs, "hubs", 6);
            // hubs must equal this six-name list in exactly this order, so a reordered or shorter
            // list throws.
            if (!hubs.equals(List.of("dashboard", "live", "story", "world", "roster", "studio"))) {
                throw new IllegalArgumentException("hubs are not canonical");
            }
            roles = WireChecks.list(roles, "roles", 100); builtInRole = canonicalKey(builtInRole, "builtInRole");
        }
    }

    public record Audience(AudienceKind kind, List<String> roleKeys, List<UUID> memberIds) {
        /**
         * Up to 20 role keys and 100 member ids are checked for every kind, and only ROLES and
         * MEMBERS also require their list to be non-empty. A ROLES audience with empty roleKeys
         * throws, while an EVERYONE audience that lists role keys passes.
         */
        public Audience {
            kind = Objects.requireNonNull(kind, "kind"); roleKeys = WireChecks.list(roleKeys, "roleKeys", 20);
            memberIds = WireChecks.list(memberIds, "memberIds", 100); roleKeys.forEach(value -> canonicalKey(value, "roleKey"));
            memberIds.forEach(value -> WireChecks.uuidV7(value, "memberId"));
            if (kind == AudienceKind.ROLES && roleKeys.isEmpty()) {
                throw new IllegalArgumentException("roles audiences require roleKeys");
            }
            if (kind == AudienceKind.MEMBERS && memberIds.isEmpty()) {
                throw new IllegalArgumentException("members audiences require memberIds");
            }
        }
    }

    public record CampaignInvitation(UUID id, UUID campaignId, String campaignName, UUID invitedByMemberId,
                                     String targetKind, String targetHandleSnapshot, String initialRoleKey,
                                     String status, Instant expiresAt, Instant respondedAt, Instant createdAt) {
        /**
         * targetKind.equals throws NullPointerException for a null targetKind. The handle snapshot
         * and the role key follow the social-handle and canonical-key rules, and respondedAt is
         * stored as given.
         */
        public CampaignInvitation {
            id = WireChecks.uuidV7(id, "id"); campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            campaignName = WireChecks.text(campaignName, "campaignName", 1, 200); invitedByMemberId = WireChecks.uuidV7(invitedByMemberId, "invitedByMemberId");
            if (!targetKind.equals("friend") && !targetKind.equals("exact_handle")) throw new IllegalArgumentException("targetKind is invalid");
            targetHandleSnapshot = socialHandle(targetHandleSnapshot, "targetHandleSnapshot");
            initialRoleKey = canonicalKey(initialRoleKey, "initialRoleKey");
            // A null status throws NullPointerException here, because List.of(...).contains(null)
            // throws rather than returning false.
            if (!List.of("pending", "accepted", "declined", "cancelled", "expired").contains(status)) throw new IllegalArgumentException("status is invalid");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt"); createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record AudioPlaybackState(PlaybackAction action, int positionMs, UUID cueId, Instant issuedAt, UUID issuedByMemberId) {
        /**
         * Every component is required: the action, a position within one day, the cue id, the
         * issue time and the issuing member. A STOP state is not held to position 0 here.
         */
        public AudioPlaybackState { action = Objects.requireNonNull(action, "action"); boundedPosition(positionMs); cueId = WireChecks.uuidV7(cueId, "cueId"); issuedAt = WireChecks.instant(issuedAt, "issuedAt"); issuedByMemberId = WireChecks.uuidV7(issuedByMemberId, "issuedByMemberId"); }
    }

    public record AudioPlaybackCommand(PlaybackAction action, int positionMs) {
        /**
         * STOP must carry position 0, while PLAY and PAUSE may use any position from 0 to
         * 86,400,000.
         */
        public AudioPlaybackCommand { action = Objects.requireNonNull(action, "action"); boundedPosition(positionMs); if (action == PlaybackAction.STOP && positionMs != 0) throw new IllegalArgumentException("stopped cues must use positionMs 0"); }
    }

    public record AudioCueBody(UUID uploadId, int volume, boolean loop, AudioPlaybackState playback, Map<String, Object> systemData) {
        /**
         * uploadId is required and volume runs 0 to 100. playback is stored as given, null
         * included, and systemData is required and copied shallowly in the caller's order.
         */
        public AudioCueBody {
            uploadId = WireChecks.uuidV7(uploadId, "uploadId"); if (volume < 0 || volume > 100) throw new IllegalArgumentException("volume is invalid");
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
        }
    }

    public record AdvancedStatus(boolean available, Instant checkedAt, String releaseVersion, UUID requestId) {
        /**
         * Every component except available is checked: checkedAt as an instant, releaseVersion as
         * 5 to 64 characters and requestId as UUIDv7.
         */
        public AdvancedStatus { checkedAt = WireChecks.instant(checkedAt, "checkedAt"); releaseVersion = WireChecks.text(releaseVersion, "releaseVersion", 5, 64); requestId = WireChecks.uuidV7(requestId, "requestId"); }
    }
}
