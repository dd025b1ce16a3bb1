/* Stand-in game: a custom entity of a type from custom_entities.json, with that type's plugin. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;

public class CustomEntity extends Entity implements CustomCampaignEntityAPI {
    public CustomEntity(String id, String name, String type, CustomCampaignEntityPlugin plugin, float radius) {
        super(id, name);
        this.customEntityType = type;
        this.customPlugin = plugin;
        this.radius = radius;
    }
}
