/* Stand-in: a condition on a market. */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.characters.MarketConditionSpecAPI;

public interface MarketConditionAPI {
    String getId();
    String getName();
    String getIdForPluginModifications();
    MarketConditionPlugin getPlugin();
    MarketConditionSpecAPI getSpec();
    boolean isSurveyed();
    void setSurveyed(boolean surveyed);
    MarketAPI getMarket();
}
