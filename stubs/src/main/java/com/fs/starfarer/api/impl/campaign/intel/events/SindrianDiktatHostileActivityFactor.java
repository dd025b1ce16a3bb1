/* Stand-in: this faction's hostile activity against the player's colonies. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class SindrianDiktatHostileActivityFactor extends BaseHostileActivityFactor {
    public SindrianDiktatHostileActivityFactor(HostileActivityEventIntel intel) { super(intel, 30); }
}
