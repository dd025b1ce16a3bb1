/*
 * A market condition that rewards a market by its size: immigration weight gets a flat +(size −
 * 1), and income is multiplied by 0.9 + 0.05 × size. apply registers the object as the market's
 * immigration modifier, sets the income multiplier and calls the system sweep. unapply undoes each
 * of these. Between the two, advance compares the current size with lastSize and re-applies the
 * multiplier whenever the size has changed.
 */
package data.scripts.megastructure.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaEffectsScript;

/**
 * 艺术的效益。
 *   · 人口迁入：+（规模 − 1）点；
 *   · 市场收入：×(0.9 + 0.05 × 市场规模)。
 */
public class asihn_BenefitsOfArt extends BaseMarketConditionPlugin
        implements MarketImmigrationModifier {

    public static final String CONDITION_ID = "asihn_benefits_of_art";

    /**
     * Clamped at zero, so a size-1 market gets 0 points and a size-5 market gets 4; the result is
     * never negative.
     */
    public static float growthPoints(int marketSize) {
        return Math.max(0, marketSize - 1);
    }

    // 收入乘数口径：基础 0.9 + 每级 +0.05（规模下限按 1 算）。
    public static final float INCOME_BASE      = 0.9f;
    public static final float INCOME_PER_SIZE  = 0.05f;
    /**
     * Sizes below 1 count as 1. Size 6 gives 0.9 + 0.05 × 6 = 1.20, and size 0 or a negative size
     * gives 0.95.
     */
    public static float incomeMult(int marketSize) {
        return INCOME_BASE + INCOME_PER_SIZE * Math.max(1, marketSize);
    }

    // 上次算出收入乘数时的市场规模：advance() 靠它发现规模变化并重算。
    private int lastSize = -1;

    @Override
    public void modifyIncoming(MarketAPI market, PopulationComposition incoming) {
        if (market == null || incoming == null) return;
        // The weight is keyed by CONDITION_ID, so each call replaces this condition's earlier
        // contribution instead of stacking on it.
        incoming.getWeight().modifyFlat(CONDITION_ID, growthPoints(market.getSize()),
                "艺术的效益");
        // The log call is wrapped in its own try, so a logging failure can't undo or interrupt the
        // weight change made above.
        try {
            Global.getLogger(asihn_BenefitsOfArt.class).info(
                    "探针·艺术迁入: market=" + market.getName()
                    + " 规模=" + market.getSize()
                    + " 加点=" + growthPoints(market.getSize())
                    + " 迁入权重(前)=" + incoming.getWeight().getModifiedValue());
        } catch (Throwable ignored) {}
    }

    @Override
    public void apply(String id) {
        super.apply(id);
        if (market != null) try { market.addImmigrationModifier(this); } catch (Throwable ignored) {}
        applyIncome();
        // The sweep runs after both apply and unapply, once this market's own modifiers are in
        // place or removed.
        reconcileSystem();
    }

    @Override
    public void unapply(String id) {
        super.unapply(id);
        if (market != null) try { market.removeImmigrationModifier(this); } catch (Throwable ignored) {}
        // The key is the same getModId() that applyIncome uses, so this removes exactly the
        // multiplier it added.
        if (market != null) market.getIncomeMult().unmodifyMult(getModId());
        // No real market size equals -1, so the next advance or apply always recomputes the income
        // multiplier.
        lastSize = -1;
        reconcileSystem();
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (market == null) return;
        // 规模变化后重算收入乘数。
        if (market.getSize() != lastSize) applyIncome();
    }

    private void applyIncome() {
        try {
            if (market == null) return;
            // lastSize is stored before modifyMult. If modifyMult throws, nothing retries until
            // the size changes again.
            lastSize = market.getSize();
            market.getIncomeMult().modifyMult(getModId(),
                    incomeMult(lastSize), "艺术的效益");
        } catch (Throwable ignored) {}
    }

    private static void reconcileSystem() {
        try { asihn_MegaEffectsScript.sweepArtBenefit(); } catch (Throwable ignored) {}
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        super.createTooltipAfterDescription(tooltip, expanded);
        if (tooltip == null || market == null) return;
        // 只有星球条件的市场不显示数值。
        if (market.isPlanetConditionMarketOnly()) return;

        tooltip.addPara("人口迁入 %s 点（同原版宜居的口径：规模 - 1）",
                10f, Misc.getHighlightColor(),
                "+" + (Math.round(growthPoints(market.getSize()))));

        // For example, size 6 shows "×1.20" next to "6".
        tooltip.addPara("收入 %s（规模 %s：初始 ×0.90，每级 +0.05）",
                4f, Misc.getHighlightColor(),
                String.format("×%.2f", incomeMult(market.getSize())),
                String.valueOf(market.getSize()));
    }
}
