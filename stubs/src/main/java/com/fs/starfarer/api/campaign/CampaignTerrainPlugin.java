/* Stand-in: the behaviour behind a terrain. */
package com.fs.starfarer.api.campaign;

public interface CampaignTerrainPlugin {
    boolean containsEntity(SectorEntityToken other);
}
