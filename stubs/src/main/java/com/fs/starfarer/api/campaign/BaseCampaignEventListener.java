/* Stand-in: a listener that ignores every event. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

public class BaseCampaignEventListener implements CampaignEventListener {
    /**
     * Unlike the game, true registers nothing.
     */
    public BaseCampaignEventListener(boolean permaRegister) { }
    public void reportEconomyTick(int iterIndex) { }
    public void reportPlayerOpenedMarket(MarketAPI market) { }
}
