/* Stand-in: this faction's hostile activity against the player's colonies. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class LuddicChurchHostileActivityFactor extends BaseHostileActivityFactor {
    public LuddicChurchHostileActivityFactor(HostileActivityEventIntel intel) { super(intel, 25); }
}
