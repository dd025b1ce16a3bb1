/*
 * Condition "asihn_cramped_quarters" on station markets. A station is crowded once its size
 * reaches the threshold (3, plus one per expansion). Each month it stays crowded the stability
 * penalty grows by one, up to MAX_PENALTY; the condition applies that penalty. An expansion raises
 * the threshold and clears the penalty. The counts live in the market's memory.
 */
package data.scripts.stations.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

/** 【拥挤居住区】 */
public class asihn_CrampedQuarters extends BaseMarketConditionPlugin {

    public static final String CONDITION_ID = "asihn_cramped_quarters";
    public static final int BASE_THRESHOLD = 3;
    /**
     * The monthly penalty stops growing at this value.
     */
    public static final int MAX_PENALTY = 5;

    /**
     * Counts stay in the market's memory; an unset key is read as 0, which advance relies on.
     */
    private static final String MEM_EXPANSIONS = "$asihn_cramped_expansions";
    private static final String MEM_PENALTY = "$asihn_cramped_penalty";
    private static final String MEM_LAST_MONTH = "$asihn_cramped_month";

    public static int getExpansions(MarketAPI market) {
        return market == null ? 0 : market.getMemoryWithoutUpdate().getInt(MEM_EXPANSIONS);
    }

    public static int getThreshold(MarketAPI market) {
        // Example: after 2 expansions the threshold is 5, so a size-5 market is crowded.
        return BASE_THRESHOLD + getExpansions(market);
    }

    public static int getPenalty(MarketAPI market) {
        return market == null ? 0 : market.getMemoryWithoutUpdate().getInt(MEM_PENALTY);
    }

    /**
     * Raising the threshold does not touch the penalty; clearPenalty is a separate call. Both
     * reapply so apply sees the new counts.
     */
    public static void addExpansion(MarketAPI market) {
        if (market == null) return;
        market.getMemoryWithoutUpdate().set(MEM_EXPANSIONS, getExpansions(market) + 1);
        market.reapply();
    }

    public static void clearPenalty(MarketAPI market) {
        if (market == null) return;
        market.getMemoryWithoutUpdate().set(MEM_PENALTY, 0);
        market.reapply();
    }

    public static boolean isCrowded(MarketAPI market) {
        return market != null && market.getSize() >= getThreshold(market);
    }

    @Override
    public void apply(String id) {
        int penalty = getPenalty(market);
        // The stability modifier is keyed by the condition's id, so each apply replaces the
        // previous value rather than stacking.
        if (penalty > 0) market.getStability().modifyFlat(id, -penalty, "拥挤居住区");
        else market.getStability().unmodifyFlat(id);
    }

    @Override
    public void unapply(String id) {
        market.getStability().unmodifyFlat(id);
    }

    /** 每过一个月，仍然拥挤就把惩罚加一。 */
    @Override
    public void advance(float amount) {
        if (market == null || Global.getSector() == null) return;
        // A month index unique across cycles, e.g. cycle 10 month 3 gives 123.
        int month = Global.getSector().getClock().getCycle() * 12 + Global.getSector().getClock().getMonth();
        int last = market.getMemoryWithoutUpdate().getInt(MEM_LAST_MONTH);
        if (last == month) return;
        market.getMemoryWithoutUpdate().set(MEM_LAST_MONTH, month);
        // A stored 0 means the month was never recorded; the first check only records it. A month
        // spent not crowded is recorded but adds nothing.
        if (last == 0 || !isCrowded(market)) return;
        int penalty = getPenalty(market);
        // At the cap the month is still recorded above, so the penalty holds at MAX_PENALTY.
        if (penalty >= MAX_PENALTY) return;
        market.getMemoryWithoutUpdate().set(MEM_PENALTY, penalty + 1);
        market.reapply();
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        // Shows the current threshold, the cap, and the current penalty as a negative number.
        tooltip.addPara("规模达到 %s 即拥挤：每月稳定度惩罚 +1（最多 %s），当前 %s。扩建空间站可提高上限并清除惩罚。", 10f,
                Misc.getHighlightColor(), "" + getThreshold(market), "" + MAX_PENALTY, "-" + getPenalty(market));
    }
}
