/* Stand-in: this faction's hostile activity against the player's colonies. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class HegemonyHostileActivityFactor extends BaseHostileActivityFactor {
    public HegemonyHostileActivityFactor(HostileActivityEventIntel intel) { super(intel, 40); }
}
