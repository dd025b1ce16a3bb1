/* Stand-in: the two fleets and their goals for a battle. */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetGoal;

public class BattleCreationContext {
    private final CampaignFleetAPI playerFleet;
    private final FleetGoal playerGoal;
    private final CampaignFleetAPI otherFleet;
    private final FleetGoal otherGoal;

    public BattleCreationContext(CampaignFleetAPI playerFleet, FleetGoal playerGoal, CampaignFleetAPI otherFleet, FleetGoal otherGoal) {
        this.playerFleet = playerFleet;
        this.playerGoal = playerGoal;
        this.otherFleet = otherFleet;
        this.otherGoal = otherGoal;
    }

    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public CampaignFleetAPI getOtherFleet() { return otherFleet; }
}
