/*
 * Stand-in game: one commodity on a market. Its supply and demand are its industries' sums (while
 * the market reapplies, the sums as they stood before). What is available is the local supply plus
 * what other markets produce beyond their own demand, up to the demand (with no demand, the local
 * supply).
 */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;

public class CommodityOnMarket implements CommodityOnMarketAPI {
    private final String id;
    private final MarketAPI market;

    public CommodityOnMarket(String id, MarketAPI market) {
        this.id = id;
        this.market = market;
    }

    public String getId() { return id; }

    static int supplyOf(MarketAPI m, String id) {
        int[] standing = m instanceof Market ? ((Market) m).standing(id) : null;
        if (standing != null) return standing[0];
        int sum = 0;
        for (Industry i : m.getIndustries()) {
            for (MutableCommodityQuantity q : i.getAllSupply()) if (id.equals(q.getCommodityId())) sum += Math.max(0, q.getQuantity().getModifiedInt());
        }
        return sum;
    }

    static int demandOf(MarketAPI m, String id) {
        int[] standing = m instanceof Market ? ((Market) m).standing(id) : null;
        if (standing != null) return standing[1];
        int sum = 0;
        for (Industry i : m.getIndustries()) {
            for (MutableCommodityQuantity q : i.getAllDemand()) if (id.equals(q.getCommodityId())) sum += Math.max(0, q.getQuantity().getModifiedInt());
        }
        return sum;
    }

    public int getMaxSupply() { return supplyOf(market, id); }
    public int getMaxDemand() { return demandOf(market, id); }

    public float getAvailable() {
        int local = getMaxSupply();
        int demand = getMaxDemand();
        if (demand <= 0) return local;
        int imports = 0;
        for (MarketAPI other : Global.getSector().getEconomy().getMarketsCopy()) {
            if (other == market) continue;
            imports += Math.max(0, supplyOf(other, id) - demandOf(other, id));
        }
        return Math.min(demand, local + imports);
    }
}
