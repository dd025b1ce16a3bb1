/*
 * Prices and performs station expansion for a market. The cost is a base cost chosen by the
 * station kind in market memory, scaled by a multiplier that grows with each expansion already
 * recorded by asihn_CrampedQuarters. getBlockingReason checks size against the current threshold,
 * then checks each resource against the pooled fleet cargo and local colony storage, and returns
 * the first shortfall. expand assumes that check passed: it records the expansion, clears the
 * penalty and deducts the same cost from those sources.
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_MegaCostSources;
import data.scripts.stations.conditions.asihn_CrampedQuarters;

import java.util.List;

/**
 * "Station Expansion" — a player action that raises a station-mode
 * colony's crowding threshold, staving off the Cramped Quarters penalty.
 *
 * <p>This is a plain helper. It computes the cost, tests whether the
 * fleet cargo and this system's colony storage can pay it, consumes it,
 * increments the expansion count and clears any penalty.</p>
 *
 * @see asihn_CrampedQuarters
 */
public class asihn_StationExpansion {

    private asihn_StationExpansion() {}

    /**
     * The expansion multiplier for this market, as a float.
     *
     * <p>Each expansion adds the corresponding expansion step, so the first expansion costs
     * the step*1, the second step*2, and so on – a linear ramp.
     */
    public static float getCostMultiplier(MarketAPI market) {
        // Example: with a step of 0.5 and two expansions already made, the multiplier is 0.5 × 3 =
        // 1.5.
        return asihn_Settings.expansionStep() * (asihn_CrampedQuarters.getExpansions(market) + 1);
    }

    /**
     * Market's base cost, looked up by the station kind stored in
     * {@code $asihn_station_kind}. The expansion formula
     * (getCostMultiplier: step × (expansions+1)) scales this base.
     */
    public static asihn_SiphonStation.StationCost baseCostFor(
            com.fs.starfarer.api.campaign.econ.MarketAPI market) {
        String kind = null;
        if (market != null && market.getMemoryWithoutUpdate() != null) {
            Object o = market.getMemoryWithoutUpdate().get("$asihn_station_kind");
            if (o instanceof String) kind = (String) o;
        }
        // A missing memory, a missing key or a non-String value leaves kind null, and costFor
        // decides what a null kind costs.
        return asihn_SiphonStation.costFor(kind);
    }

    public static asihn_SiphonStation.StationCost expansionCost(MarketAPI market) {
        asihn_SiphonStation.StationCost base = baseCostFor(market);
        float soFar = getCostMultiplier(market);
        // Each field is scaled and then cast to int, which truncates toward zero. A base of 100
        // metals at multiplier 1.5 gives 150, and 33 credits at 1.5 gives 49, because 49.5 is
        // truncated.
        return new asihn_SiphonStation.StationCost(
                (int) (base.credits * soFar),
                (int) (base.metals * soFar),
                (int) (base.rareMetals * soFar),
                (int) (base.crew * soFar),
                (int) (base.machinery * soFar)
        );
    }

    /**
     * null if the player can expand right now, else a localized blocking reason.
     */
    public static String getBlockingReason(MarketAPI market) {
        if (market == null) return "没有选中的空间站";
        int threshold = asihn_CrampedQuarters.getThreshold(market);
        // Expansion is blocked while size is below the threshold, for example size 4 against a
        // threshold of 6.
        if (market.getSize() < threshold) {
            return "规模尚未达到拥挤上限（" + market.getSize() + " / " + threshold + "）";
        }
        if (Global.getSector().getPlayerFleet() == null) return "没有舰队";

        // Expansion cost reads fleet cargo plus this system's colony
        // storage, if there is one.
        StarSystemAPI sys = market.getStarSystem();
        List sources =
                asihn_MegaCostSources.localAndFleet(sys);
        if (sources.isEmpty()) return "无法读取货舱";
        asihn_SiphonStation.StationCost cost = expansionCost(market);
        // The tag only tells the player which pool was summed; the checks below use the same
        // sources either way.
        String tag = asihn_MegaCostSources.localColony(sys) != null
                ? "（本星系殖民地仓库与舰队货舱合并计算）"
                : "（只统计舰队货舱）";
        // Resources are checked in a fixed order, and only the first shortfall is reported.
        if (asihn_MegaCostSources.credits(sources) < cost.credits) {
            return "信用点不足（需要 " + cost.credits + "）" + tag;
        }
        if (asihn_MegaCostSources.qty(sources, "metals") < cost.metals) {
            return "金属不足（需要 " + cost.metals + "）" + tag;
        }
        if (asihn_MegaCostSources.qty(sources, "rare_metals") < cost.rareMetals) {
            return "稀有金属不足（需要 " + cost.rareMetals + "）" + tag;
        }
        if (asihn_MegaCostSources.qty(sources, "crew") < cost.crew) {
            return "船员不足（需要 " + cost.crew + "）" + tag;
        }
        if (asihn_MegaCostSources.qty(sources, "heavy_machinery") < cost.machinery) {
            return "重型机械不足（需要 " + cost.machinery + "）" + tag;
        }
        return null;
    }

    /**
     * Performs the expansion and consumes the cost.
     */
    public static void expand(MarketAPI market) {
        if (market == null) return;
        if (Global.getSector().getPlayerFleet() == null) return;

        List sources =
                asihn_MegaCostSources.localAndFleet(market.getStarSystem());
        if (sources.isEmpty()) return;
        
        // The cost is taken before addExpansion so the price uses the count before this expansion;
        // computing it afterwards would charge the next step's multiplier.
        asihn_SiphonStation.StationCost cost = expansionCost(market);

        asihn_CrampedQuarters.addExpansion(market);
        asihn_CrampedQuarters.clearPenalty(market);

        // Pay cost
        asihn_MegaCostSources.deductCredits(sources, cost.credits);
        asihn_MegaCostSources.deduct(sources, "metals", cost.metals);
        asihn_MegaCostSources.deduct(sources, "rare_metals", cost.rareMetals);
        asihn_MegaCostSources.deduct(sources, "crew", cost.crew);
        asihn_MegaCostSources.deduct(sources, "heavy_machinery", cost.machinery);
        Global.getSoundPlayer().playUISound("ui_upgrade_industry", 1f, 1f);

        // The log reads the count and threshold after addExpansion, so it shows the new values.
        Global.getLogger(asihn_StationExpansion.class).info(
            "空间站扩建完成：" + market.getName()
                + "（已扩建 " + asihn_CrampedQuarters.getExpansions(market) + " 次，"
                + "新阈值 " + asihn_CrampedQuarters.getThreshold(market) + "）"
        );
    }
}
