/* Stand-in: this faction's hostile activity against the player's colonies. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class TriTachyonHostileActivityFactor extends BaseHostileActivityFactor {
    public TriTachyonHostileActivityFactor(HostileActivityEventIntel intel) { super(intel, 35); }
}
