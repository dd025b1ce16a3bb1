/* Stand-in: a submarket (storage, local resources). */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;

public interface SubmarketAPI {
    String getSpecId();
    String getNameOneLine();
    CargoAPI getCargo();
    SubmarketPlugin getPlugin();
    MarketAPI getMarket();
}
