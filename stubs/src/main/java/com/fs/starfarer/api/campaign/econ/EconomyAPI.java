/* Stand-in: all markets in the economy. */
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface EconomyAPI {
    List<MarketAPI> getMarketsCopy();
    MarketAPI getMarket(String id);
    void addMarket(MarketAPI market, boolean withJunkAndChatter);
    void removeMarket(MarketAPI market);
}
