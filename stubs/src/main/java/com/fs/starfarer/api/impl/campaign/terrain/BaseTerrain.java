/* Stand-in: a terrain's behaviour: a circle of its radius around its entity. */
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

public class BaseTerrain implements CampaignTerrainPlugin {
    protected CampaignTerrainAPI entity;
    protected String terrainId;

    public void init(String terrainId, CampaignTerrainAPI entity, Object param) {
        this.terrainId = terrainId;
        this.entity = entity;
    }


    public boolean containsEntity(SectorEntityToken other) {
        return other != null && other.getContainingLocation() == entity.getContainingLocation()
                && Misc.getDistance(entity, other) <= entity.getRadius();
    }

    /** What the terrain does this frame to an entity inside it; plain terrain does nothing. */
    public void applyEffect(SectorEntityToken entity, float days) { }
}
