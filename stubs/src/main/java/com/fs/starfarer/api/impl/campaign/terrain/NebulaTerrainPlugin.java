/* Stand-in: a nebula; a fleet inside it is harder to see (a multiplier on its detected range). */
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class NebulaTerrainPlugin extends BaseTerrain {
    public static final String STAT_MOD = "nebula_stat_mod_1";

    @Override
    public void applyEffect(SectorEntityToken entity, float days) {
        if (entity instanceof CampaignFleetAPI f) f.getStats().getDetectedRangeMod().modifyMult(STAT_MOD, 0.5f, "星云");
    }
}
