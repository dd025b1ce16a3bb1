/*
 * Runs an AI-training industry whose installed AI core sets a tier, and that tier drives demand
 * cuts, re-roll chances and an upkeep multiplier. apply() first lets the base class set up, and
 * then acts only for the instance registered on its market. That instance places three commodity
 * demands, base income and upkeep, a combined station and temperature multiplier, and a core
 * discount for beta or better; unapply() clears the same keyed multipliers. coreTier() feeds
 * coreDemandCut() and extraRollChance(), which are public, and the core tooltip hooks describe
 * those same values.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.stations.conditions.asihn_StationEnvironment;

/**
 * <p>万能 AI 训练核心。
 *
 * <ul>
 *   <li>AI 核心效果：α 再抽判定、β 降维护、γ 降基础需求且再抽判定；</li>
 *   <li>维护费随空间站市场与环境温度调整。</li>
 * </ul>
 */
public class asihn_AiTrainingUniversal extends BaseIndustry {

    public static final String ID = "asihn_ai_training_universal";

    /** β 核心维护倍率。 */
    public static final float CORE_BETA_UPKEEP_MULT = 0.7f;
    public static final float UPKEEP_SIZE_BASE = 8f;
    /** 空间站市场的维护倍率。 */
    public static final float STATION_UPKEEP_MULT = 8f;

    private static final String MOD_UPKEEP = "asihn_ai_training_universal_upkeep";
    private static final String MOD_TEMP = "asihn_ai_training_universal_temp";
    private static final String MOD_CORE = "asihn_ai_training_universal_core";

    /** 通过 {@link #getAICoreId()} 判断当前安装的核心档位。 */
    public int coreTier() {
        // Any other core id gives tier 0, including the case where no core is installed.
        String id = getAICoreId();
        if ("alpha_core".equals(id)) return 3;
        if ("beta_core".equals(id)) return 2;
        if ("gamma_core".equals(id)) return 1;
        return 0;
    }

    /** 装有任意 AI 核心时三项需求 -1。 */
    public int coreDemandCut() {
        return coreTier() >= 1 ? 1 : 0;
    }

    /** 训练判定再抽几率（α 50% / β、γ 10% / 无核心 0%）。 */
    public float extraRollChance() {
        int t = coreTier();
        if (t >= 3) return 0.5f;
        if (t >= 1) return 0.1f;
        return 0f;
    }

    @Override
    public void apply() {
        super.apply(true);
        // Copies that are not the industry registered under getId() on the market stop here, so
        // they add no demand or upkeep modifiers.
        if (!installedInstance()) return;

        int size = market.getSize();
        int cut = coreDemandCut();

        // Example at size 6 with any core: supplies 6-2-1=3, heavy machinery 6-3-1=2, fuel 6-1=5.
        // The max(0, …) keeps small markets at zero, as at size 2 with no core, where heavy
        // machinery would otherwise be -1.
        demand("supplies", Math.max(0, size - 2 - cut), "AI 训练");
        demand("heavy_machinery", Math.max(0, size - 3 - cut), "AI 训练");
        demand("fuel", Math.max(0, size - cut), "AI 训练");

        applyIncomeAndUpkeep(3f);

        // The multiplier starts at 1 and each factor multiplies into it. A station market with
        // very_cold and no heat field gets 8×0.25=2, while a station with very_hot gets 8×4=32.
        float upkeepMult = 1f;
        // 空间站市场维护放大。
        if (asihn_StationEnvironment.isStationMarket(market)) {
            upkeepMult *= STATION_UPKEEP_MULT;
        }
        // 低温逐级减免；存在核心热场时不享受低温减免。
        if (!effective("asihn_core_heat_field")) {
            if (effective("very_cold")) {
                upkeepMult *= 0.25f;
            } else if (effective("cold")) {
                upkeepMult *= 0.5f;
            }
        }
        // 过热：very_hot ×4，hot ×2。
        if (effective("very_hot")) upkeepMult *= 4f;
        else if (effective("hot")) upkeepMult *= 2f;
        // All station and temperature factors go under one key, so each apply() replaces the
        // previous value instead of stacking onto it.
        getUpkeep().modifyMult(MOD_TEMP, upkeepMult, "环境温度");

        // Tier 3 also passes this check, so an alpha core gets the 0.7 upkeep multiplier just as
        // beta does. Below tier 2 the key is removed, so switching to gamma or to no core drops
        // the discount.
        if (coreTier() >= 2) {
            getUpkeep().modifyMult(MOD_CORE, CORE_BETA_UPKEEP_MULT, "AI 核心（β）");
        } else {
            getUpkeep().unmodifyMult(MOD_CORE);
        }
    }

    /**
     * A condition counts only when it is present and not suppressed, and any exception from the
     * market queries counts as absent.
     */
    private boolean effective(String id) {
        try {
            return market.hasCondition(id) && !market.isConditionSuppressed(id);
        } catch (Throwable ignore) {
            return false;
        }
    }

    @Override
    public void unapply() {
        super.unapply();
        if (market != null) {
            getUpkeep().unmodifyMult(MOD_UPKEEP);
            getUpkeep().unmodifyMult(MOD_TEMP);
            getUpkeep().unmodifyMult(MOD_CORE);
        }
    }

    private boolean installedInstance() {
        MarketAPI m = getMarket();
        return m != null && m.getIndustry(getId()) == this;
    }

    @Override
    public boolean canInstallAICores() {
        return true;
    }

    @Override
    public boolean canImprove() {
        return true;
    }

    /** 改良说明：训练判定 +10。 */
    @Override
    public void addImproveDesc(TooltipMakerAPI info, ImprovementDescriptionMode mode) {
        info.addPara(mode == ImprovementDescriptionMode.INDUSTRY_TOOLTIP
                        ? "训练判定 +%s（点值越高，α/β 越容易命中）"
                        : "使 AI 核心训练的判定 +%s（点值越高，α/β 越容易命中）。",
                0f, Misc.getHighlightColor(), "10");
        super.addImproveDesc(info, mode);
    }

    @Override
    protected void addAlphaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addAlphaCoreDescription(info, mode);
        info.addPara("本设施：每次训练判定有 %s 的几率再抽一次。", 4f, Misc.getHighlightColor(), "50%");
    }

    @Override
    protected void addBetaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addBetaCoreDescription(info, mode);
        info.addPara("本设施：维护费 %s。", 4f, Misc.getHighlightColor(), "-30%");
    }

    @Override
    protected void addGammaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addGammaCoreDescription(info, mode);
        info.addPara("本设施：三项需求（补给 / 重型机械 / 燃料）各 %s，且每次训练判定有 %s 的几率再抽一次。",
                4f, Misc.getHighlightColor(), "-1", "10%");
    }
}
