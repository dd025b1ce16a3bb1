/* Stand-in game: a submarket (storage, local resources) and its plugin. */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.BaseSubmarketPlugin;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;

public class Submarket implements SubmarketAPI {
    private final String specId;
    private final MarketAPI market;
    private final BaseSubmarketPlugin plugin;

    public Submarket(String specId, MarketAPI market) {
        this.specId = specId;
        this.market = market;
        // Only "storage" gets its own plugin here. In the game, each submarket's spec names its
        // plugin class.
        this.plugin = "storage".equals(specId) ? new StoragePlugin() : new BaseSubmarketPlugin();
        plugin.init(this);
    }

    public String getSpecId() { return specId; }
    public String getNameOneLine() { return "storage".equals(specId) ? "仓库" : "local_resources".equals(specId) ? "本地资源" : specId; }
    public CargoAPI getCargo() { return plugin.getCargo(); }
    public SubmarketPlugin getPlugin() { return plugin; }
    public MarketAPI getMarket() { return market; }
}
