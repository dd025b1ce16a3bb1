/* Stand-in: a terrain region (ring, belt, nebula, field). */
package com.fs.starfarer.api.campaign;

public interface CampaignTerrainAPI extends SectorEntityToken {
    String getType();
    CampaignTerrainPlugin getPlugin();
}
