/* Stand-in game: hyperspace, holding its nebula terrain and the systems' jump points. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

public class Hyperspace extends BaseLocation {
    private final Terrain terrain;

    public Hyperspace() {
        super("hyperspace", "超空间");
        HyperspaceTerrainPlugin plugin = new HyperspaceTerrainPlugin();
        terrain = new Terrain("hyperspace_terrain", "hyperspace", plugin, 100000f);
        addEntity(terrain);
        plugin.init("hyperspace", terrain, null);
    }

    public CampaignTerrainAPI getHyperspaceTerrain() { return terrain; }
}
