/*
 * Defines a fixed catalogue of user actions, with the screen each opens and the conditions under
 * which each is enabled, for use by menus, shortcuts and search. Each Action validates its own
 * fields when built, so a bad entry in the static list fails when the class is first loaded.
 * Callers read the whole list or filter it with a text query. They then ask each action whether it
 * is enabled for the current role, campaign selection and session state.
 */
package com.minonor.client.core;

import com.minonor.domain.MemberRole;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Static, role-aware action model shared by action surfaces. */
public final class ClientActionRegistry {
    /**
     * Target screens an action leads to; several actions can share one, as six of them lead to
     * LIVE.
     */
    public enum Destination { HOME, LIVE, OVERVIEW, STORY, WORLD, SOCIAL, CAMPAIGN_ACCESS, STUDIO, CHARACTER, MORE }

    public record Action(String id, String title, String icon, String shortcut,
                         Set<String> searchTerms, Destination destination,
                         boolean requiresCampaign, boolean requiresActiveSession,
                         Set<MemberRole> roles) {
        public Action {
            // Ids are 3 to 64 characters: a lowercase letter, then lowercase letters, digits, dots
            // or hyphens, as in "home.open".
            if (id == null || !id.matches("^[a-z][a-z0-9.-]{2,63}$")) {
                throw new IllegalArgumentException("action id is not canonical");
            }
            if (title == null || title.isBlank() || title.length() > 80) {
                throw new IllegalArgumentException("action title is invalid");
            }
            // Icon names are 2 to 32 characters of lowercase letters, digits and hyphens, start
            // with a letter and hold no dots.
            if (icon == null || !icon.matches("^[a-z][a-z0-9-]{1,31}$")) {
                throw new IllegalArgumentException("action icon is invalid");
            }
            // A null shortcut becomes an empty string, meaning no shortcut, and surrounding
            // whitespace is removed before the 32-character limit is checked.
            shortcut = shortcut == null ? "" : shortcut.strip();
            if (shortcut.length() > 32) throw new IllegalArgumentException("shortcut is invalid");
            // Set.copyOf takes an unmodifiable copy, so later changes to the caller's set do not
            // reach the action, and it throws NullPointerException on a null element.
            searchTerms = Set.copyOf(Objects.requireNonNull(searchTerms, "searchTerms"));
            if (searchTerms.stream().anyMatch(t -> t == null || t.isBlank() || t.length() > 40)) {
                throw new IllegalArgumentException("search term is invalid");
            }
            destination = Objects.requireNonNull(destination, "destination");
            roles = Set.copyOf(Objects.requireNonNull(roles, "roles"));
        }

        /**
         * An empty roles set means no role restriction, so even a null role passes; otherwise the
         * role must be listed. For example, session.end for a GM with a campaign selected but no
         * active session is disabled, because requiresActiveSession fails.
         */
        public boolean enabled(MemberRole role, boolean campaignSelected, boolean sessionActive) {
            return (!requiresCampaign || campaignSelected)
                    && (!requiresActiveSession || sessionActive)
                    && (roles.isEmpty() || (role != null && roles.contains(role)));
        }
    }

    /**
     * Every role, SPECTATOR included; PARTICIPANTS and DM_TEAM are narrower subsets
     * for actions that change campaign state.
     */
    private static final Set<MemberRole> EVERY_ROLE = Set.of(MemberRole.values());
    private static final Set<MemberRole> PARTICIPANTS =
            Set.of(MemberRole.OWNER, MemberRole.GM, MemberRole.PLAYER, MemberRole.SCRIBE);
    private static final Set<MemberRole> DM_TEAM = Set.of(MemberRole.OWNER, MemberRole.GM);

    /**
     * The order here is the order that all() and search() return. home, appearance, social and
     * community need no campaign and have an empty role set, so they stay enabled even with no
     * role.
     */
    private static final List<Action> ACTIONS = List.of(
            action("home.open", "Open Home", "home", "Ctrl+1", Set.of("campaigns", "recent"),
                    Destination.HOME, false, false, Set.of()),
            action("live.open", "Open Live", "live", "Ctrl+2", Set.of("session", "chat"),
                    Destination.LIVE, true, false, EVERY_ROLE),
            action("campaign.overview", "Open campaign overview", "overview", "Ctrl+3",
                    Set.of("dashboard", "summary"), Destination.OVERVIEW, true, false, EVERY_ROLE),
            action("campaign.story", "Open Story", "story", "", Set.of("timeline", "chapter", "scene"),
                    Destination.STORY, true, false, EVERY_ROLE),
            action("campaign.world", "Open World", "world", "", Set.of("map", "handout", "lore"),
                    Destination.WORLD, true, false, EVERY_ROLE),
            action("campaign.access.manage", "Manage campaign people", "people", "", Set.of("party", "roster",
                    "role", "permission", "invite"), Destination.CAMPAIGN_ACCESS, true, false, DM_TEAM),
            action("campaign.studio", "Open Studio", "studio", "", Set.of("schema", "template", "builder"),
                    Destination.STUDIO, true, false, DM_TEAM),
            action("character.open", "Open Character", "character", "Ctrl+4", Set.of("sheet", "inventory"),
                    Destination.CHARACTER, true, false, EVERY_ROLE),
            action("chat.post", "Write a message", "message", "M", Set.of("chat", "composer"),
                    Destination.LIVE, true, false, PARTICIPANTS),
            action("session.start", "Start session", "session-start", "", Set.of("chapter", "live"),
                    Destination.LIVE, true, false, DM_TEAM),
            action("session.end", "End session", "session-end", "", Set.of("chapter", "live"),
                    Destination.LIVE, true, true, DM_TEAM),
            action("roll.request", "Request a roll", "roll", "R", Set.of("dice", "check"),
                    Destination.LIVE, true, true, DM_TEAM),
            action("map.reveal", "Reveal map area", "map", "", Set.of("fog", "token"),
                    Destination.WORLD, true, true, DM_TEAM),
            action("sound.play", "Play shared sound", "audio", "", Set.of("music", "cue"),
                    Destination.LIVE, true, true, DM_TEAM),
            action("appearance.open", "Appearance & accessibility", "appearance", "",
                    Set.of("theme", "density", "contrast", "text"), Destination.MORE, false, false, Set.of()),
            action("social.open", "Open Social", "friends", "",
                    Set.of("azas", "friends", "messages", "requests", "people"),
                    Destination.SOCIAL, false, false, Set.of()),
            action("community.browse", "Browse community library", "community", "",
                    Set.of("discover", "library", "import"), Destination.MORE, false, false, Set.of()));

    private ClientActionRegistry() {}

    /**
     * Returns the shared list itself, which List.of made unmodifiable.
     */
    public static List<Action> all() { return ACTIONS; }

    /**
     * A null or blank query returns the full list. Otherwise the query is trimmed and lowercased,
     * and an action matches if its id, title or any search term contains it. For example, " Chat "
     * becomes "chat" and matches live.open through its term "chat" and chat.post through its id,
     * in that list order.
     */
    public static List<Action> search(String query) {
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return ACTIONS;
        // The id is compared without lowercasing because the id pattern already permits only
        // lowercase characters.
        return ACTIONS.stream().filter(action -> action.id().contains(needle)
                || action.title().toLowerCase(Locale.ROOT).contains(needle)
                || action.searchTerms().stream().anyMatch(term ->
                term.toLowerCase(Locale.ROOT).contains(needle))).toList();
    }

    private static Action action(String id, String title, String icon, String shortcut,
                                 Set<String> searchTerms, Destination destination,
                                 boolean requiresCampaign, boolean requiresActiveSession,
                                 Set<MemberRole> roles) {
        return new Action(id, title, icon, shortcut, searchTerms, destination,
                requiresCampaign, requiresActiveSession, roles);
    }
}
