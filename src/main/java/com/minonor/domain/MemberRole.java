package com.minonor.domain;

/** A member's role in a campaign; constant names match ApiDtos.MemberRoleDto. */
public enum MemberRole {
    /**
     * Keep these constant names in step with MemberRoleDto, as the doc above states.
     */
    OWNER,
    GM,
    PLAYER,
    SCRIBE,
    SPECTATOR
}
