/* Stand-in: a fleet's mind, as far as the mod asks it. */
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAIAPI {
    boolean isHostileTo(CampaignFleetAPI other);
}
