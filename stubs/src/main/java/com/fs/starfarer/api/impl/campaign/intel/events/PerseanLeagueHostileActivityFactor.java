/* Stand-in: this faction's hostile activity against the player's colonies. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class PerseanLeagueHostileActivityFactor extends BaseHostileActivityFactor {
    public PerseanLeagueHostileActivityFactor(HostileActivityEventIntel intel) { super(intel, 20); }
}
