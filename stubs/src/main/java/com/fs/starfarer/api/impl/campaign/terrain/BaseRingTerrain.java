/* Stand-in: a ring-shaped terrain (rings, asteroid belts) around its focus. */
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

public class BaseRingTerrain extends BaseTerrain {
    public static class RingParams {
        public float bandWidthInEngine;
        public float middleRadius;
        public SectorEntityToken relatedEntity;
        public String name;

        public RingParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity, String name) {
            this.bandWidthInEngine = bandWidthInEngine;
            this.middleRadius = middleRadius;
            this.relatedEntity = relatedEntity;
            this.name = name;
        }
    }

    protected RingParams params;

    @Override
    public void init(String terrainId, CampaignTerrainAPI entity, Object param) {
        super.init(terrainId, entity, param);
        params = (RingParams) param;
    }

    public RingParams getRingParams() { return params; }

    /** Inside when the distance from the ring's centre lies within the band. */
    @Override
    public boolean containsEntity(SectorEntityToken other) {
        if (other == null || other.getContainingLocation() != entity.getContainingLocation()) return false;
        float d = Misc.getDistance(entity, other);
        return Math.abs(d - params.middleRadius) <= params.bandWidthInEngine / 2f;
    }
}
