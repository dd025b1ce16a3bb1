/* Stand-in: the intel entry of a usable hypershunt tap. */
package com.fs.starfarer.api.impl.campaign.intel.misc;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;

public class HypershuntIntel extends BaseIntelPlugin {
    private final SectorEntityToken entity;

    public HypershuntIntel(SectorEntityToken entity, TextPanelAPI text) { this.entity = entity; }

    public static HypershuntIntel getHypershuntIntel(SectorEntityToken entity) {
        for (Object o : Global.getSector().getIntelManager().getIntel(HypershuntIntel.class)) {
            if (((HypershuntIntel) o).entity == entity) return (HypershuntIntel) o;
        }
        return null;
    }

    @Override
    protected String getName() { return "超空间分流器：" + entity.getName(); }
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) { return entity; }
}
