/*
 * Condition "asihn_station_environment": marks a market that lives on one of this mod's space
 * stations. isStationMarket is the shared test for such markets, the same one the terraforming
 * panel uses.
 */
package data.scripts.stations.conditions;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.terraforming.ui.TerraformIntel;

/** 【空间站环境】 */
public class asihn_StationEnvironment extends BaseMarketConditionPlugin {

    public static final String CONDITION_ID = "asihn_station_environment";

    /** 是否为本 mod 的空间站市场。 */
    public static boolean isStationMarket(MarketAPI market) {
        return TerraformIntel.isStationMarket(market);
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        tooltip.addPara("这是一座空间站上的殖民地：没有可改造的地表，站内设施自带产出。", 10f);
    }
}
