package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Wire contracts for UI preferences, upload initiation and the story timeline. Every type here
 * validates its invariants at construction so an invalid DTO cannot be built.
 */
public final class WorkspaceDtos {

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
         * Set.of gives an immutable set, so the accepted preset names cannot change at runtime.
         */
        private static final Set<String> PRESETS = Set.of("sea-glass", "antique-gold", "violet",
                "azure", "emerald", "coral", "rose", "slate");

        /**
         * The text check runs before the kind branch, so a null or out-of-range value fails with
         * the generic length error whatever the kind.
         */
        public UiAccent {
            Objects.requireNonNull(kind, "kind");
            value = WireChecks.text(value, "value", 3, 16);
            if (kind == AccentKind.PRESET) {
                // A preset must be one of the names in PRESETS; the length check above already
                // bounds it to 3..16 characters, which every listed name meets.
                if (!PRESETS.contains(value)) {
                    throw new IllegalArgumentException("accent preset is not supported");
                }
            } else {
                // Only the full six-digit form is accepted, so "#abc" or "aabbcc" fail here even
                // though the length check let them through.
                if (!value.matches("^#[0-9A-Fa-f]{6}$")) {
                    throw new IllegalArgumentException("custom accent is not canonical RGB");
                }
                // Upper-casing after the pattern check keeps equality and hashing stable, so
                // "#a1b2c3" and "#A1B2C3" build equal accents.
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
        @JsonProperty("prepare") PREPARE,
        @JsonProperty("run-session") RUN_SESSION,
        @JsonProperty("review") REVIEW,
        @JsonProperty("custom") CUSTOM
    }

    /** Social drawer mode enum values. */
    public enum SocialDrawerMode {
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
        private final long version;
        private final Instant updatedAt;

        /**
         * Shorter form that fills the fields added later with the same values defaults() uses:
         * navigation expanded, drawer closed on the people tab at standard width, and not
         * appearing offline.
         */
        public UiPreferences(ThemeMode themeMode, UiAccent accent, DensityMode density, int textScale,
                ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout, long version, Instant updatedAt) {
            this(themeMode, accent, density, textScale, contrast, motion, ribbonCollapsed, desktopLayout,
                    false, SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE, SocialDrawerWidth.STANDARD,
                    false, version, updatedAt);
        }

        public UiPreferences(ThemeMode themeMode, UiAccent accent, DensityMode density, int textScale,
                ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout, boolean navigationCollapsed,
                SocialDrawerMode socialDrawerMode, SocialDrawerTab socialDrawerTab,
                SocialDrawerWidth socialDrawerWidth, boolean appearOffline, long version, Instant updatedAt) {
            this.themeMode = Objects.requireNonNull(themeMode, "themeMode");
            this.accent = Objects.requireNonNull(accent, "accent");
            this.density = Objects.requireNonNull(density, "density");
            // The text scale range is enforced by the shared requireTextScale check, the same one
            // the update type uses, so stored state and updates accept the same values.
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
            // Versions are never negative; 0 is reserved for the defaults built by defaults().
            if (version < 0) {
                throw new IllegalArgumentException("version is invalid");
            }
            // Version 0 marks never-saved defaults, which must carry no timestamp; any saved
            // version needs a timestamp that passes the instant check.
            if (version == 0 && updatedAt != null) {
                throw new IllegalArgumentException("default preferences cannot have updatedAt");
            }
            this.version = version;
            // At version 0 updatedAt is already known to be null here, so it is stored unchanged.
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
         * Drops version and updatedAt, so the result can be sent back as a full update of the same
         * settings.
         */
        public UiPreferencesUpdate asUpdate() {
            return new UiPreferencesUpdate(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode, socialDrawerTab,
                    socialDrawerWidth, appearOffline);
        }

        /**
         * The defaults are the only valid state with version 0 and a null updatedAt.
         */
        public static UiPreferences defaults() {
            return new UiPreferences(ThemeMode.SYSTEM,
                    new UiAccent(AccentKind.PRESET, "sea-glass"), DensityMode.COMFORTABLE,
                    100, ContrastMode.STANDARD, MotionMode.SYSTEM, false,
                    new DesktopLayout(DesktopLayoutMode.PREPARE, Collections.emptyList()), false,
                    SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE,
                    SocialDrawerWidth.STANDARD, false, 0, null);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof UiPreferences that)) {
                return false;
            }
            // Equality includes version and updatedAt, so two preference states with the same
            // settings saved at different versions are not equal.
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

        @Override
        public int hashCode() {
            return Objects.hash(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode,
                    socialDrawerTab, socialDrawerWidth, appearOffline, version, updatedAt);
        }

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
         * Shorter form with the same defaults for the later fields as the matching UiPreferences
         * constructor.
         */
        public UiPreferencesUpdate(ThemeMode themeMode, UiAccent accent, DensityMode density,
                int textScale, ContrastMode contrast, MotionMode motion, boolean ribbonCollapsed,
                DesktopLayout desktopLayout) {
            this(themeMode, accent, density, textScale, contrast, motion, ribbonCollapsed, desktopLayout,
                    false, SocialDrawerMode.CLOSED, SocialDrawerTab.PEOPLE,
                    SocialDrawerWidth.STANDARD, false);
        }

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

        @Override
        public int hashCode() {
            return Objects.hash(themeMode, accent, density, textScale, contrast, motion,
                    ribbonCollapsed, desktopLayout, navigationCollapsed, socialDrawerMode,
                    socialDrawerTab, socialDrawerWidth, appearOffline);
        }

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
         * Matching is exact and case-sensitive, so "IMAGE/PNG" or a value with parameters such as
         * a charset is rejected; null is rejected too, since it equals no wire value.
         */
        public static UploadContentType fromWireValue(String value) {
            for (UploadContentType contentType : values()) {
                if (contentType.wireValue.equals(value)) {
                    return contentType;
                }
            }
            // Unknown types fail instead of mapping to a fallback, so the set of accepted uploads
            // stays closed.
            throw new IllegalArgumentException("unsupported upload content type");
        }
    }

    /** Validated body for upload initiation. */
    public record UploadInitiate(String filename, UploadContentType declaredContentType, long size,
            String sha256, Audience audience) {
        public UploadInitiate {
            // The filename is replaced by its normalized form before use, so the record never
            // holds the raw value.
            filename = safeFilename(filename);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            // Sizes run from 1 byte to 100 MiB inclusive, that is 104857600 bytes; an empty upload
            // is rejected.
            if (size < 1 || size > 100 * 1024 * 1024) {
                throw new IllegalArgumentException("upload size is outside its protocol limits");
            }
            // The digest is stored in canonical form, so two requests that differ only in how the
            // hash is written compare equal.
            sha256 = canonicalSha256(sha256, "sha256");
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    /** Story timeline item: a session and its scenes. */
    public record StoryTimelineItem(SessionSummary session, List<SceneSummary> scenes) {
        public StoryTimelineItem {
            session = Objects.requireNonNull(session, "session");
            // At most 1000 scenes per session; the validated list replaces the given one before
            // the loop reads it.
            scenes = WireChecks.list(scenes, "scenes", 1000);
            // An empty scene list passes, since the loop then checks nothing.
            for (SceneSummary scene : scenes) {
                // Both the campaign and the session id must match, so a scene from another
                // campaign that reuses the same session id is still rejected.
                if (!scene.campaignId().equals(session.campaignId())
                        || !scene.sessionId().equals(session.id())) {
                    throw new IllegalArgumentException("scene is outside its timeline session");
                }
            }
        }
    }

}
