/*
 * Market condition that adds a flat accessibility bonus of 0.10 plus 0.02 per AI core tier. The
 * tier comes from the planet station industry when present, or else from a memory int. apply
 * installs the bonus and unapply removes it. advance re-installs the bonus whenever the computed
 * value drifts from the last applied one, so a core change takes effect without reapplying the
 * condition.
 */
package data.scripts.stations.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.stations.industry.asihn_PlanetStationIndustry;

/**
 * 行星站管制：为市场提供流通性加成（{@link #bonus()}），
 * 基础 +0.10，AI 核心每级再 +0.02。核心档位优先从行星站工业读取，
 * 否则读 memory 键 {@link #MEM_CORE_TIER}。
 * @see asihn_PlanetStationIndustry#coreTierForConditions
 */
public class asihn_PlanetStationAccess extends BaseMarketConditionPlugin {

    public static final String CONDITION_ID = "asihn_planet_station_access";
    public static final String MEM_CORE_TIER = "$asihn_planet_station_core";

    /** 上次 apply 时的加成值，advance 内变更时重建。 */
    private float applied = -1f;

    /** 流通性加成：基础 +0.10，AI 核心每级 +0.02。 */
    private float bonus() {
        int core = coreTier();
        // Example: tier 2 gives 0.10 + 0.04 = 0.14. Any failure to read the tier counts as tier 0,
        // which gives 0.10.
        return 0.10f + 0.02f * core;
    }

    private int coreTier() {
        if (market == null) return 0;
        try {
            com.fs.starfarer.api.campaign.econ.Industry ind =
                    market.getIndustry("asihn_planet_station_industry");
            // An exception or a different industry type falls through to the memory key, and a
            // null memory returns 0.
            if (ind instanceof data.scripts.stations.industry.asihn_PlanetStationIndustry) {
                return ((data.scripts.stations.industry.asihn_PlanetStationIndustry) ind)
                        .coreTierForConditions();
            }
        } catch (Throwable ignored) {}
        // 兜底：读 memory 键
        try {
            if (market.getMemoryWithoutUpdate() == null) return 0;
            return market.getMemoryWithoutUpdate().getInt(MEM_CORE_TIER);
        } catch (Throwable ignored) { return 0; }
    }

    /** Bonus 变更（提级）时重建。 */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (market == null) return;
        float target = bonus();
        // The tolerance keeps float rounding from counting as a change. Since applied starts at
        // -1, the first advance always applies the bonus.
        if (Math.abs(target - applied) > 1e-4f) applyBonus();
    }

    @Override
    public void apply(String id) {
        super.apply(id);
        applyBonus();
        try {
            Global.getLogger(asihn_PlanetStationAccess.class)
                    .info("探针·行星站管制 apply: "
                    + "market=" + (market == null ? "null" : market.getName())
                    + " 档位=" + coreTier()
                    + " 加成=" + bonus());
        } catch (Throwable ignored) {}
    }

    private void applyBonus() {
        if (market == null) return;
        try {
            // Applying under getModId keeps one entry for this condition, which unapply later
            // removes by the same id.
            applied = bonus();
            // 流通性属 AccessibilityMod（flat）。
            market.getAccessibilityMod().modifyFlat(
                    getModId(), applied, "行星站管制");
        } catch (Throwable ignored) {}
    }

    @Override
    public void unapply(String id) {
        super.unapply(id);
        // 清 AccessibilityMod 加成
        if (market != null) {
            try { market.getAccessibilityMod().unmodifyFlat(getModId()); }
            catch (Throwable ignored) {}
        }
        // Resetting to -1 makes the next advance see a difference and apply the bonus again.
        applied = -1f;
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip,
            boolean expanded) {
        super.createTooltipAfterDescription(tooltip, expanded);
        if (tooltip == null || market == null) return;
        float b = bonus();
        // Shows the bonus to two decimals, for example +0.14.
        tooltip.addPara(
                "流通性 %s"
                        + "（基础 +0.10，AI 核心每级再 +0.02）",
                10f, Misc.getHighlightColor(),
                "+" + String.format("%.2f", b));
    }
}
