/* Stand-in: one commodity on a market (what its industries supply, and what is there). */
package com.fs.starfarer.api.campaign.econ;

public interface CommodityOnMarketAPI {
    String getId();
    int getMaxSupply();
    int getMaxDemand();
    float getAvailable();
}
