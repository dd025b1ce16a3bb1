/* Stand-in: campaign events the host reports to listeners. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

public interface CampaignEventListener {
    void reportEconomyTick(int iterIndex);
    void reportPlayerOpenedMarket(MarketAPI market);
}
