/*
 * Stand-in game: the host's own industries (population, spaceport, mining, farming, ...). Each
 * supplies and demands what its industries.csv row lists ("commodity:offset" pairs, quantity =
 * market size + offset); mining and farming also supply from the market's resource deposits.
 */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.impl.campaign.econ.ResourceDepositsCondition;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.loading.Settings;

public class HostIndustry extends BaseIndustry {
    @Override
    public void apply() {
        super.apply(true);
        Settings.IndustrySpec spec = (Settings.IndustrySpec) getSpec();
        if (spec == null) return;
        int size = market.getSize();
        for (String[] p : spec.pairs("supply")) supply(p[0], Math.max(0, size + Integer.parseInt(p[1])));
        for (String[] p : spec.pairs("demand")) demand(p[0], Math.max(0, size + Integer.parseInt(p[1])));
        for (MarketConditionAPI c : market.getConditions()) {
            String commodity = ResourceDepositsCondition.COMMODITY.get(c.getId());
            if (commodity == null || !id.equals(ResourceDepositsCondition.INDUSTRY.get(commodity))) continue;
            if (market.isConditionSuppressed(c.getId())) continue;
            int base = ResourceDepositsCondition.BASE_ZERO.contains(commodity) ? 0 : size;
            supply(c.getId() + "_0", commodity, base + ResourceDepositsCondition.BASE_MODIFIER.get(commodity), "殖民地规模");
            supply(c.getId() + "_1", commodity, ResourceDepositsCondition.MODIFIER.get(c.getId()), c.getName());
        }
        if (!isFunctional()) supply.clear();
    }

    @Override
    public boolean isAvailableToBuild() { return Global.getSettings().getIndustrySpec(id) != null; }
}
