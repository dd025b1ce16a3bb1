/* Stand-in: a market condition's behaviour; the market applies it on reapply() and advances it. */
package com.fs.starfarer.api.impl.campaign.econ;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseMarketConditionPlugin implements MarketConditionPlugin {
    protected MarketAPI market;
    protected MarketConditionAPI condition;

    public void init(MarketAPI market, MarketConditionAPI condition) {
        this.market = market;
        this.condition = condition;
    }

    public String getModId() { return condition.getIdForPluginModifications(); }
    public void apply(String id) { }
    public void unapply(String id) { }
    public void advance(float amount) { }
    public boolean showIcon() { return true; }

    /** The condition's tooltip: its name, then what the plugin adds. */
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded) {
        tooltip.addPara(condition.getName(), 0f);
        createTooltipAfterDescription(tooltip, expanded);
    }

    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) { }
}
