/*
 * Keeps the current UI appearance preferences in memory, persists them through a preferences store
 * and applies them to views. The constructor loads cached preferences, falling back to defaults
 * when none exist or loading throws, and immediately sets the app-wide night mode.
 * acceptAuthorized replaces, stores and applies new preferences. applyTo rescales text and spacing
 * down a view tree and tints navigation items with the accent, using original sizes, paddings and
 * margins saved in view tags so that repeated calls do not compound.
 */
package com.minonor.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.navigation.NavigationView;
import com.minonor.app.R;
import com.minonor.app.data.AndroidKeystoreUiPreferencesStore;
import com.minonor.protocol.WorkspaceDtos;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class AndroidAppearanceManager {
    private final AndroidKeystoreUiPreferencesStore store;
    /**
     * volatile so a value written by acceptAuthorized is seen by applyTo on another thread.
     * applyTo reads it once into a local, so one call works from a single snapshot.
     */
    private volatile WorkspaceDtos.UiPreferences current;

    public AndroidAppearanceManager(Context context, ObjectMapper mapper) {
        this.store = new AndroidKeystoreUiPreferencesStore(context, mapper);
        try {
            // Any RuntimeException from loading or mapping is swallowed and defaults are used, so
            // construction does not fail on load errors.
            this.current = store.load().map(AndroidKeystoreUiPreferencesStore.CachedUiPreferences::preferences).orElseGet(WorkspaceDtos.UiPreferences::defaults);
        } catch (RuntimeException ignored) {
            this.current = WorkspaceDtos.UiPreferences.defaults();
        }
        applyNightMode(current.themeMode());
    }
    public WorkspaceDtos.UiPreferences current() { return current; }
    public void acceptAuthorized(UUID userId, WorkspaceDtos.UiPreferences preferences) {
        current = Objects.requireNonNull(preferences, "preferences");
        store.store(Objects.requireNonNull(userId, "userId"), preferences);
        applyNightMode(preferences.themeMode());
    }
    public void applyTo(View root, NavigationView... navigationViews) {
        WorkspaceDtos.UiPreferences preferences = current;
        // textScale is a percentage: 125 becomes 1.25, so a 16sp base size is set to 20sp.
        applyTextScale(root, preferences.textScale() / 100F);
        // Compact density shrinks descendant padding and margins to 82%; for example, 16px becomes
        // Math.round(13.12) = 13. Any other density restores the stored originals at scale 1. The
        // root itself is passed with root true and left untouched.
        applyLayoutDensity(root, preferences.density() == WorkspaceDtos.DensityMode.COMPACT ? 0.82F : 1F, true);
        int accent = accentColor(preferences.accent());
        int onSurface = resolveColor(root.getContext(), com.google.android.material.R.attr.colorOnSurface);
        // The empty state set matches every state, so it must stay after state_checked. Checked
        // items get the accent, and all others get the onSurface color.
        ColorStateList navigationTint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{accent, onSurface});
        for (NavigationView navigationView : navigationViews) {
            navigationView.setItemIconTintList(navigationTint);
            navigationView.setItemTextColor(navigationTint);
        }
    }

    private static void applyTextScale(View view, float scale) {
        if (view instanceof TextView textView) {
            Object base = textView.getTag(R.id.tag_ui_base_text_size);
            // getTextSize is in pixels; dividing by scaledDensity gives the base size in sp, which
            // is recorded on the first visit only.
            float sp = base instanceof Float value ? value : textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity;
            if (!(base instanceof Float)) textView.setTag(R.id.tag_ui_base_text_size, sp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
        }
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) applyTextScale(group.getChildAt(index), scale);
    }

    private static void applyLayoutDensity(View view, float scale, boolean root) {
        if (!root) {
            Object storedPadding = view.getTag(R.id.tag_ui_base_padding);
            // Base padding is captured once per view and reused afterwards, so switching to
            // compact and back returns the exact original values.
            int[] padding = storedPadding instanceof int[] values
                    ? values : new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
            if (!(storedPadding instanceof int[])) view.setTag(R.id.tag_ui_base_padding, padding);
            view.setPadding(Math.round(padding[0] * scale), Math.round(padding[1] * scale), Math.round(padding[2] * scale), Math.round(padding[3] * scale));
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams margins) {
                Object storedMargins = view.getTag(R.id.tag_ui_base_margins);
                int[] values = storedMargins instanceof int[] array ? array : new int[]{margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin};
                if (!(storedMargins instanceof int[])) view.setTag(R.id.tag_ui_base_margins, values);
                margins.setMargins(Math.round(values[0] * scale), Math.round(values[1] * scale), Math.round(values[2] * scale), Math.round(values[3] * scale));
            }
        }
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) applyLayoutDensity(group.getChildAt(index), scale, false);
    }

    private static void applyNightMode(WorkspaceDtos.ThemeMode mode) {
        int target = switch (mode) { case SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; case LIGHT -> AppCompatDelegate.MODE_NIGHT_NO; case DARK -> AppCompatDelegate.MODE_NIGHT_YES; };
        if (AppCompatDelegate.getDefaultNightMode() != target) AppCompatDelegate.setDefaultNightMode(target);
    }

    private static int accentColor(WorkspaceDtos.UiAccent accent) {
        // CUSTOM accents use their value directly as a color string. Preset names are looked up,
        // with unknown names falling back to the sea-glass color. Color.parseColor throws
        // IllegalArgumentException for an unrecognised color string.
        String value = accent.kind() == WorkspaceDtos.AccentKind.CUSTOM ? accent.value() : PRESET_COLORS.getOrDefault(accent.value(), "#087D73");
        return Color.parseColor(value);
    }

    private static int resolveColor(Context context, int attribute) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, value, true)) return Color.DKGRAY;
        // With references resolved, a non-zero resourceId means the attribute points at a color
        // resource, which is read through getColor; otherwise data already holds the packed color.
        // An unresolvable attribute yields dark gray.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    private static final Map<String, String> PRESET_COLORS = Map.of(
            "sea-glass", "#087D73", "antique-gold", "#A96F16", "violet", "#7557A6",
            "azure", "#1769AA", "emerald", "#18794E", "coral", "#B24A38", "rose", "#A83F67", "slate", "#53657A");
}
