/* Stand-in game: a terrain region and its plugin. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;

public class Terrain extends Entity implements CampaignTerrainAPI {
    private final String type;
    private final CampaignTerrainPlugin plugin;

    public Terrain(String id, String type, CampaignTerrainPlugin plugin, float radius) {
        super(id, type);
        this.type = type;
        this.plugin = plugin;
        this.radius = radius;
    }

    public String getType() { return type; }
    public CampaignTerrainPlugin getPlugin() { return plugin; }

    @Override
    public String kind() { return "terrain:" + type; }
}
