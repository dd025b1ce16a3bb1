/* Stand-in: the quality of the ships a faction's market produces. */
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

public class ShipQuality {
    public static float getShipQuality(MarketAPI market, String factionId) {
        if (market == null) return 0.5f;
        return 0.5f + market.getStats().getDynamic().getMod("production_quality_mod").computeEffective(0f);
    }
}
