/* Stand-in game: the markets of the sector, advanced each frame. */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Economy implements EconomyAPI {
    private final Map<String, MarketAPI> markets = new LinkedHashMap<>();

    public List<MarketAPI> getMarketsCopy() { return new ArrayList<>(markets.values()); }
    public MarketAPI getMarket(String id) { return id == null ? null : markets.get(id); }
    /**
     * The withJunkAndChatter flag is ignored in this stub, while the game uses it to add junk and
     * chatter around the market.
     */
    public void addMarket(MarketAPI market, boolean withJunkAndChatter) {
        markets.put(market.getId(), market);
        market.reapply();
    }
    public void removeMarket(MarketAPI market) { markets.remove(market.getId()); }

    public void advance(float amount) {
        for (MarketAPI m : getMarketsCopy()) ((Market) m).advance(amount);
    }
}
