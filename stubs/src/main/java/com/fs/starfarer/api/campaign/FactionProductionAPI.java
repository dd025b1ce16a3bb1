/* Stand-in: an order of ships and items. */
package com.fs.starfarer.api.campaign;

import java.util.List;

/**
 * Only part of the game's FactionProductionAPI.
 */
public interface FactionProductionAPI {
    enum ProductionItemType { SHIP, WEAPON, FIGHTER }

    interface ItemInProductionAPI {
        ProductionItemType getType();
        String getSpecId();
        int getQuantity();
    }

    List<ItemInProductionAPI> getCurrent();
    int getTotalCurrentCost();
    int getAccruedProduction();
    com.fs.starfarer.api.campaign.econ.MarketAPI getGatheringPoint();
    void setGatheringPoint(com.fs.starfarer.api.campaign.econ.MarketAPI market);
}
