/* Stand-in game: a condition on a market, with the plugin named for its id in market_conditions.csv. */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.characters.MarketConditionSpecAPI;

public class MarketCondition implements MarketConditionAPI {
    private final String id;
    private final String modId;
    private final MarketAPI market;
    private final MarketConditionPlugin plugin;
    private boolean surveyed;

    public MarketCondition(String id, String modId, MarketAPI market, MarketConditionPlugin plugin) {
        this.id = id;
        this.modId = modId;
        this.market = market;
        this.plugin = plugin;
    }

    public String getId() { return id; }
    public String getName() { MarketConditionSpecAPI s = getSpec(); return s == null ? id : s.getName(); }
    public String getIdForPluginModifications() { return modId; }
    public MarketConditionPlugin getPlugin() { return plugin; }
    public MarketConditionSpecAPI getSpec() { return Global.getSettings().getMarketConditionSpec(id); }
    public boolean isSurveyed() { return surveyed; }
    public void setSurveyed(boolean surveyed) { this.surveyed = surveyed; }
    public MarketAPI getMarket() { return market; }

    /** A planetary condition describes the body itself (it is tagged "planetary" in its row). */
    public boolean isPlanetary() {
        MarketConditionSpecAPI s = getSpec();
        return s != null && s.getTags().contains("planetary");
    }
}
