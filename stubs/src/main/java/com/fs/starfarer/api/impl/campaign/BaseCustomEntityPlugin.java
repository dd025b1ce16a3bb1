/* Stand-in: a custom entity's behaviour; the location advances it every frame. */
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;

public class BaseCustomEntityPlugin implements CustomCampaignEntityPlugin {
    protected SectorEntityToken entity;

    public void init(SectorEntityToken entity, Object pluginParams) { this.entity = entity; }
    public void advance(float amount) { }
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) { }
}
