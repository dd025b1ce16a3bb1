/* Stand-in: the behaviour of a custom entity, named in custom_entities.json. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.ViewportAPI;

public interface CustomCampaignEntityPlugin {
    void init(SectorEntityToken entity, Object pluginParams);
    void advance(float amount);
    void render(CampaignEngineLayers layer, ViewportAPI viewport);
}
