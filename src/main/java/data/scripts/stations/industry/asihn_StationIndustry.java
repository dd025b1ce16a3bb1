/*
 * Base class for industries that exist inside a station market and are mostly created with the
 * station rather than built by hand. During apply, the base application runs first. Then, only for
 * the instance actually registered in the market, the installed AI core's tier sets an upkeep
 * multiplier, and applyProduction supplies the primary commodity at base plus core and improvement
 * bonuses. Any supply bonus coming from other industries is then added flat to every commodity
 * this industry supplies. Subclasses supply the station kind and, optionally, the variant,
 * commodity and base amount; the deposit helpers let them add and later remove mining-style supply
 * from market conditions.
 */
package data.scripts.stations.industry;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.impl.campaign.econ.ResourceDepositsCondition;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.stations.asihn_SiphonStation;
import data.scripts.stations.conditions.asihn_StationEnvironment;

import java.util.List;

/**
 * 空间站站内设施基类
 *
 * 站内设施硬性要求：
 * 1. 必须在对应空间站市场内
 * 2. 市场的 $asihn_station_kind 必须与 requiredKind() 一致
 * 3. 设施默认随站点自动创建，不允许人工新建，可强化
 * 4. 安装 AI 核心时，按等级获得：
 *    Gamma：减免需求
 *    Beta：减免需求 + 维护费 ×0.75
 *    Alpha：减免需求 + 维护费 ×0.75 + 产量 +1
 */
public abstract class asihn_StationIndustry extends BaseIndustry {

    /**
     * Stacks with the Alpha core bonus in totalOutputBonus.
     */
    public static final int IMPROVE_OUTPUT_BONUS = 1;

    public static final int CORE_DEMAND_CUT = 1;
    public static final float CORE_UPKEEP_MULT = 0.75f;
    public static final int CORE_OUTPUT_BONUS = 1;

    /**
     * The same id is used in apply and unapply, so the upkeep multiplier is replaced rather than
     * stacked, and can be removed.
     */
    private static final String MOD_CORE = "asihn_station_industry_core";

    /**
     * Compared against the market memory value $asihn_station_kind in isAvailableToBuild.
     */
    protected abstract String requiredKind();
    /**
     * Null accepts any variant.
     */
    protected String requiredVariant() { return null; }
    /**
     * Null means applyProduction adds no primary supply, only the external bonus.
     */
    protected String primaryCommodity() { return null; }
    protected int baseSupply() { return 2; }
    protected boolean autoAdded() { return true; }

    /** 0=未安装，1=Gamma，2=Beta，3=Alpha */
    protected int coreTier() {
        // No core, or any other core id, gives tier 0.
        String id = getAICoreId();
        if (Commodities.ALPHA_CORE.equals(id)) return 3;
        if (Commodities.BETA_CORE.equals(id)) return 2;
        if (Commodities.GAMMA_CORE.equals(id)) return 1;
        return 0;
    }

    /**
     * Tiers are cumulative: Gamma and above cut demand, Beta and above also cut upkeep, and Alpha
     * adds output as well.
     */
    protected int coreDemandCut() { return coreTier() >= 1 ? CORE_DEMAND_CUT : 0; }

    protected float coreUpkeepMult() { return coreTier() >= 2 ? CORE_UPKEEP_MULT : 1f; }

    protected int coreOutputBonus() { return coreTier() >= 3 ? CORE_OUTPUT_BONUS : 0; }

    /**
     * Example: an Alpha core on an improved facility gives 1 + 1 = 2, so with baseSupply 2 the
     * primary supply becomes 4.
     */
    protected int totalOutputBonus() {
        return coreOutputBonus() + (isImproved() ? IMPROVE_OUTPUT_BONUS : 0);
    }

    protected void demandWithCore(String commodity, int qty) {
        // Clamped at zero, so with any core a demand of 1 becomes 0 and a demand of 0 stays 0
        // rather than going to -1.
        demand(commodity, Math.max(0, qty - coreDemandCut()), "站内自带设施");
    }

    @Override
    public void apply() {
        super.apply(true);
        // An instance that is not the one stored under its id in the market skips core and
        // production effects.
        if (!installedInstance()) return;

        float mult = coreUpkeepMult();
        // When the multiplier is 1 it is removed, so the 0.75 does not linger after a Beta or
        // Alpha core is taken out.
        if (mult != 1f) getUpkeep().modifyMult(MOD_CORE, mult, "AI 核心");
        else getUpkeep().unmodifyMult(MOD_CORE);

        applyProduction();
    }

    /** 为特定商品按殖民地规模与资源条件添加供给；市场已有采矿产业时不添加。 */
    protected boolean applyConditionDepositsFor(String commodity) {
        MarketAPI market = getMarket();
        if (market == null || commodity == null) return false;
        // When the market already has a mining industry, this returns false and adds no deposit
        // supply here.
        if (market.getIndustry(Industries.MINING) != null) {
            clearConditionDeposits();
            return false;
        }
        boolean applied = false;
        int marketSize = market.getSize();
        for (MarketConditionAPI cond : market.getConditions()) {
            try {
                String res = ResourceDepositsCondition.COMMODITY.get(cond.getId());
                if (res == null || !res.equals(commodity)) continue;
                Integer mod = ResourceDepositsCondition.MODIFIER.get(cond.getId());
                if (mod == null) continue;
                Integer baseMod = ResourceDepositsCondition.BASE_MODIFIER.get(res);
                if (baseMod == null) continue;
                String ind = ResourceDepositsCondition.INDUSTRY.get(res);
                if (!Industries.MINING.equals(ind)) continue;
                // Example: on a size 5 market with a base modifier of -2, the "_0" entry supplies
                // 3, and the condition's own modifier is added under "_1".
                int amt = ResourceDepositsCondition.BASE_ZERO.contains(res) ? 0 : marketSize;
                amt += baseMod;
                // The "_0" and "_1" suffixes must match the ids removed in clearConditionDeposits.
                supply(cond.getId() + "_0", res, amt, "殖民地规模");
                supply(cond.getId() + "_1", res, mod, Misc.ucFirst(cond.getName().toLowerCase()));
                applied = true;
            } catch (Throwable t) { }
        }
        return applied;
    }

    /** 清除由 applyConditionDepositsFor 添加的供给。 */
    protected void clearConditionDeposits() {
        MarketAPI market = getMarket();
        if (market == null) return;
        // Every known deposit condition id is tried, so rows of a condition that has since been
        // removed go too.
        for (String cid : ResourceDepositsCondition.COMMODITY.keySet()) {
            try {
                String res = ResourceDepositsCondition.COMMODITY.get(cid);
                // Only commodities this industry currently supplies are touched.
                if (res != null && getSupply(res) != null) {
                    getSupply(res).getQuantity().unmodifyFlat(cid + "_0");
                    getSupply(res).getQuantity().unmodifyFlat(cid + "_1");
                }
            } catch (Throwable t) { }
        }
    }

    protected void applyProduction() {
        String commodity = primaryCommodity();
        if (commodity != null) {
            // With no core and no improvement, this supplies baseSupply alone, 2 by default.
            supply(commodity, baseSupply() + totalOutputBonus(), "站内自带设施");
        }
        applyExternalSupplyBonus();
    }

    /**
     * 将其他产业提供的供给加成，以 flat 形式叠加到本设施的全部供给上。
     */
    protected void applyExternalSupplyBonus() {
        try {
            float external = 0f;
            if (getSupplyBonusFromOther() != null) {
                external = getSupplyBonusFromOther().getModifiedValue();
            }
            // A missing or non-positive bonus returns before any supply is touched.
            if (external <= 0f) return;
            // 在现有供给上叠加 flat 加成
            for (MutableCommodityQuantity q : getAllSupply()) {
                if (q != null && q.getQuantity() != null) {
                    q.getQuantity().modifyFlat(getModId() + "_other", external, "外部供给加成");
                }
            }
            if (market != null) {
                Global.getLogger(asihn_StationIndustry.class).info(
                        "探针·站供给加成: market=" + market.getName()
                        + " 产业=" + getId() + " 外部加成=" + external);
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public void unapply() {
        super.unapply();
        // Removes the core upkeep modifier set in apply.
        if (market != null) getUpkeep().unmodifyMult(MOD_CORE);
    }

    private boolean installedInstance() {
        MarketAPI m = getMarket();
        // Identity comparison, so a separate instance with the same id does not count as
        // installed.
        return m != null && m.getIndustry(getId()) == this;
    }

    protected MarketAPI stationMarket() {
        return getMarket();
    }

    @Override
    public boolean isAvailableToBuild() {
        // Auto-added facilities never show as buildable; they come only with station creation.
        if (autoAdded()) return false;
        MarketAPI m = getMarket();
        if (m == null) return false;
        if (!asihn_StationEnvironment.isStationMarket(m)) return false;
        // If the market memory is null, kind is null and the kind check fails.
        Object kind = m.getMemoryWithoutUpdate() == null ? null : m.getMemoryWithoutUpdate().get("$asihn_station_kind");
        if (!requiredKind().equals(kind)) return false;
        String variant = requiredVariant();
        // Otherwise the variant reported by siphonVariant for this market must match exactly.
        return variant == null || variant.equals(asihn_SiphonStation.siphonVariant(m));
    }

    /** 不可建造时不在建造列表中显示。 */
    @Override
    public boolean showWhenUnavailable() {
        return false;
    }

    @Override
    public String getUnavailableReason() {
        return "只能建在对应的空间站上。";
    }

    @Override
    public boolean canInstallAICores() {
        return true;
    }

    private static String coreText(int tier) {
        if (tier >= 3) return "需求 1，维护费 ×0.75，产出 +1。";
        if (tier >= 2) return "需求 1，维护费 ×0.75。";
        return "需求 1。";
    }

    @Override
    public boolean canImprove() {
        return true;
    }

    @Override
    public void addImproveDesc(TooltipMakerAPI tooltip, Industry.ImprovementDescriptionMode mode) {
        // The industry tooltip gets the shorter wording; other modes get the longer sentence.
        boolean compact = mode == Industry.ImprovementDescriptionMode.INDUSTRY_TOOLTIP;
        String c = primaryCommodity();
        // Facilities without a primary commodity show only the base improvement text.
        if (c != null) {
            tooltip.addPara(compact ? "产出 +%s。" : "使本设施产出 +%s。",
                    0f, Misc.getHighlightColor(), String.valueOf(IMPROVE_OUTPUT_BONUS));
        }
        super.addImproveDesc(tooltip, mode);
    }
}
