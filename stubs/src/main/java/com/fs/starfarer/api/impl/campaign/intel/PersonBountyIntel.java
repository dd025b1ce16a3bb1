/* Stand-in: a bounty on a person's fleet. */
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class PersonBountyIntel extends BaseIntelPlugin {
    private final CampaignFleetAPI fleet;
    private final int bountyCredits;

    public PersonBountyIntel(CampaignFleetAPI fleet, int bountyCredits) {
        this.fleet = fleet;
        this.bountyCredits = bountyCredits;
    }

    public CampaignFleetAPI getFleet() { return fleet; }
    public int getBountyCredits() { return bountyCredits; }

    @Override
    protected String getName() { return "个人悬赏：" + (fleet == null ? "?" : fleet.getName()); }
}
