package com.minonor.domain;

/** A campaign's lifecycle state; constant names match ApiDtos.CampaignStatusDto. */
public enum CampaignStatus {
    /**
     * Keep these constant names in step with CampaignStatusDto, as the doc above states.
     */
    ACTIVE,
    ARCHIVED
}
