/*
 * Runs a market industry that, while installed and working, takes one AI core out of the market's
 * storage each time a stored "fed until" day passes, and keeps one market modifier that depends on
 * a stored mode: income, fleet size, ground defense, accessibility or stability. advance drives
 * the cycle. It reapplies the modifier when the installed core tier changes. Once the current day
 * reaches the fed-until day, it calls burnOneCore and then clears and reapplies the modifier.
 * Strength comes from ratio(), which combines the installed core with whether the fed-until day
 * still lies ahead. Mode and fed-until live in market memory, while lastTier lives only on this
 * instance.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * AI Powered Supercomputer Industry
 * ---------------------------------
 * 周期性消耗市场仓库中的 AI 核心, 按当前职能模式给目标市场挂载加成.
 *
 * - 每隔 burnDays() 天自动消耗市场仓库里的 1 个 AI 核心(按 alpha/beta/gamma/omega 顺序).
 *   效果倍率由安装的核心决定: alpha=2.0 / beta=1.5 / 其余=1.0;
 *   断供时按 beta=0.5, 其余=0.4 计.
 * - alpha 核心: 作用于同星系所有玩家殖民地. 其余: 仅本市场.
 * - 5 种职能模式(面板"切换超算职能"循环切换):
 *   income 信用清算 / fleet 舰队调度 / ground_defense 防御推演 / accessibility 航路解算 / stability 秩序推演.
 */
public class asihn_SupercomputerIndustry extends BaseIndustry {

    /* 下次消耗时间(游戏天) 与 当前业务模式, 存储于市场内存(存档持久化) */
    public static final String MEM_FED_UNTIL = "$asihn_supercomputer_fed_until";
    /**
     * Holds the mode index as a float, because mode() reads it back with getFloat and casts it to
     * int.
     */
    public static final String MEM_MODE = "$asihn_supercomputer_mode";
    public static final String MEM_BURN_TIER = "$asihn_supercomputer_burn_tier";

    /**
     * Joined with the market id in modId, so each market's modifiers have their own source id.
     */
    private static final String MOD = "asihn_supercomputer"; // 数值挂载源id前缀
    /**
     * Days between burns for beta, gamma or no installed core; an installed alpha uses 15 instead.
     */
    public static final float BURN_BASE_DAYS = 90f;

    /* 五种业务模式: { id, 名称, 图像键, 效果描述 } */
    public static final String[][] MODES = {
            {"income",         "信用清算", "asihn_supercomputer_income",         "市场收入 ×1.5"},
            {"fleet",          "舰队调度", "asihn_supercomputer_fleet",          "舰队规模 ×1.3"},
            {"ground_defense", "防御推演", "asihn_supercomputer_ground_defense", "地面防御 ×1.5"},
            {"accessibility",  "航路解算", "asihn_supercomputer_accessibility",  "流通性 +0.25"},
            {"stability",      "秩序推演", "asihn_supercomputer_stability",      "稳定度 +3"}
    };

    // 各模式的基础加成, 实际数值按 ratio() 缩放
    public static final float INCOME_MULT = 0.5f;
    /**
     * Multiplicative modes apply 1 + base × ratio(); for example, fleet with a fed alpha gives 1 +
     * 0.3 × 2 = 1.6.
     */
    public static final float FLEET_MULT = 0.3f;
    public static final float DEFENSE_MULT = 0.5f;
    /**
     * Flat modes add base × ratio(); for example, an unfed gamma gives accessibility 0.25 × 0.4 =
     * 0.1, and a fed alpha gives stability 3 × 2 = 6.
     */
    public static final float ACCESS_BONUS = 0.25f;
    public static final float STABILITY_BONUS = 3f;

    public static int modeCount() { return MODES.length; }
    /**
     * floorMod wraps any index into range, so -1 gives the last mode's name and 5 gives the first.
     */
    public static String modeName(int i) { return MODES[Math.floorMod(i, MODES.length)][1]; }

    /* ===== 模式 ===== */
    public int mode() {
        try {
            // The stored float is cast to int and wrapped. Any exception falls back to mode 0,
            // income.
            return Math.floorMod((int) market.getMemoryWithoutUpdate().getFloat(MEM_MODE), MODES.length);
        } catch (Throwable t) { return 0; }
    }

    public void setMode(int m) {
        try {
            // Stores the already wrapped index; cycling from 4 stores 5 mod 5 = 0.
            market.getMemoryWithoutUpdate().set(MEM_MODE, (float) Math.floorMod(m, MODES.length));
        } catch (Throwable ignore) {}
        // All modifiers share one source id, so the old mode's modifier must be removed before the
        // new one is added, or both would stay active.
        clearEffect();
        applyEffect();
    }

    /* 循环切换到下一模式 */
    public void cycleMode() { setMode(mode() + 1); }

    @Override
    public String getCurrentImage() {
        try {
            // Looks up the sprite from the mode's image key under the "asihn_industry" category; a
            // null result or a failed lookup falls back to the default image.
            String s = Global.getSettings().getSpriteName("asihn_industry", MODES[mode()][2]);
            if (s != null) return s;
        } catch (Throwable ignore) {}
        return super.getCurrentImage();
    }

    /* ===== 安装的 AI 核心 ===== */
    private String installedCore() {
        try {
            String c = getAICoreId();
            // Only these three ids count as installed. Any other id, or no core, returns null and
            // is treated as the lowest tier.
            if ("alpha_core".equals(c) || "beta_core".equals(c) || "gamma_core".equals(c)) return c;
        } catch (Throwable ignore) {}
        return null;
    }
    private boolean alphaCore() { return "alpha_core".equals(installedCore()); }
    private boolean betaCore() { return "beta_core".equals(installedCore()); }
    /* 满功效倍率: alpha 2.0 / beta 1.5 / 其余 1.0 */
    private float tierMult() { return alphaCore() ? 2f : betaCore() ? 1.5f : 1f; }
    /* 断供时的效果系数: beta 50%, 其余 40% */
    private float unfedRatio() { return betaCore() ? 0.5f : 0.4f; }
    /* 消耗周期(天): alpha 15 天 1 个, 其余 90 天 1 个 */
    private float burnDays() { return alphaCore() ? 15f : BURN_BASE_DAYS; }
    /**
     * Fed only while the current day is strictly below the stored day; on the due day itself the
     * facility counts as unfed.
     */
    private boolean fed() { return days() < fedUntil(); }
    /* 数值倍率: 有供给时按档位倍率, 断供时按断供系数 */
    private float ratio() { return fed() ? tierMult() : unfedRatio(); }

    @Override
    public void apply() {
        // Only the instance the market actually holds under this id adds demand and modifiers.
        if (!installedInstance()) return; // 非市场上实际安装的实例不生效
        super.apply(true);

        /* 补给/燃料需求 = 市场规模, 改造后各 -1 */
        int m = market == null ? 0 : market.getSize();
        int pad = isImproved() ? 1 : 0;
        // Demand is market size minus 1 when improved, never below 0; for example, size 6 improved
        // gives 5 supplies and 5 fuel.
        int d = Math.max(0, m - pad);
        demand("supplies", d);
        demand("fuel", d);

        // Re-adding a modifier under the same source id replaces its value, so repeated apply
        // calls do not stack.
        applyEffect();
    }

    @Override
    public void unapply() {
        // Removes only the modifiers; cores already burned stay gone, and the fed-until day stays
        // in memory.
        super.unapply();
        // 仅摘除加成, 不退还核心
        clearEffect();
    }

    /* ===== 每帧推进 ===== */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (!installedInstance()) return; // 同上, 残留实例不干活
        // While disrupted or under construction, neither tier checks nor burns happen.
        if (!isFunctional() || isBuilding()) return;
        // lastTier starts at -1, so the first working frame always clears and reapplies the
        // modifier.
        if (tierChanged()) { clearEffect(); applyEffect(); } // 安装的核心档位变化: 先清旧效果再按新档位重挂
        if (days() < fedUntil()) return; // 未到消耗时点
        // If storage holds no core, fed-until becomes today. The same check then fails again on
        // every frame, so a burn is retried until a core shows up.
        burnOneCore();
        clearEffect(); // 消耗后按新的供给状态重挂效果
        applyEffect();
    }

    /**
     * Tier code of the last check (2 alpha, 1 beta, 0 other). It is not saved to memory, so after
     * loading it restarts at -1.
     */
    private int lastTier = -1;

    private boolean tierChanged() {
        int t = alphaCore() ? 2 : betaCore() ? 1 : 0;
        boolean ch = t != lastTier;
        lastTier = t;
        return ch;
    }

    /* ===== 效果: 挂载源id按市场区分 ===== */
    private String modId() { return MOD + "_" + (market == null ? "x" : market.getId()); }

    /**
     * The own market always comes first. With an alpha installed, other player-owned markets whose
     * star system id matches are added too.
     */
    private List<MarketAPI> targets() {
        List<MarketAPI> out = new ArrayList<>();
        if (market == null) return out;
        out.add(market);
        if (alphaCore() && market.getStarSystem() != null) { // alpha: 附带同星系其他玩家市场
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m != null && m != market && m.getStarSystem() != null
                        && market.getStarSystem().getId().equals(m.getStarSystem().getId())
                        && m.isPlayerOwned()) out.add(m);
            }
        }
        return out;
    }

    private void applyEffect() {
        if (market == null) return;
        // For example, a fed beta gives income ×1.75, and the same beta unfed gives ×1.25.
        float k = ratio();
        String id = modId();
        try {
            // Case numbers follow the row order of MODES; case 4 and any other value both apply
            // stability.
            switch (mode()) {
                case 0: // income: 市场收入 ×(1 + 0.5k)
                    for (MarketAPI m : targets()) m.getIncomeMult().modifyMult(id, 1f + INCOME_MULT * k, "超算设施（收入）");
                    break;
                case 1: // fleet: 舰队规模 ×(1 + 0.3k)
                    for (MarketAPI m : targets()) m.getStats().getDynamic().getMod("combat_fleet_size_mult").modifyMult(id, 1f + FLEET_MULT * k, "超算设施（舰队规模）");
                    break;
                case 2: // ground_defense: 地面防御 ×(1 + 0.5k)
                    for (MarketAPI m : targets()) m.getStats().getDynamic().getMod("ground_defenses_mod").modifyMult(id, 1f + DEFENSE_MULT * k, "超算设施（地面防御）");
                    break;
                case 3: // accessibility: 流通性 +0.25k
                    for (MarketAPI m : targets()) m.getAccessibilityMod().modifyFlat(id, ACCESS_BONUS * k, "超算设施（流通性）");
                    break;
                case 4: // stability: 稳定度 +3k
                default:
                    for (MarketAPI m : targets()) m.getStability().modifyFlat(id, STABILITY_BONUS * k, "超算设施（稳定度）");
                    break;
            }
        } catch (Throwable ignore) {}
    }

    private void clearEffect() {
        if (market == null) return;
        String id = modId();
        try {
            // Removes all five stats for the current targets and every economy market whatever the
            // mode, so a mode or core switch leaves nothing from the old setup behind on them.
            List<MarketAPI> all = targets();
            all.addAll(Global.getSector().getEconomy().getMarketsCopy());
            for (MarketAPI m : all) {
                m.getIncomeMult().unmodifyMult(id);
                m.getStats().getDynamic().getMod("combat_fleet_size_mult").unmodifyMult(id);
                m.getStats().getDynamic().getMod("ground_defenses_mod").unmodifyMult(id);
                m.getAccessibilityMod().unmodifyFlat(id);
                m.getStability().unmodifyFlat(id);
            }
        } catch (Throwable ignore) {}
    }

    /* ===== 消耗: 市场仓库中的 AI 核心 1 个 ===== */
    private void burnOneCore() {
        try {
            CargoAPI cargo = null;
            // A missing storage submarket throws and leaves cargo null, which skips to the unfed
            // branch that sets fed-until to today.
            try { cargo = market.getSubmarket("storage").getCargo(); } catch (Throwable ignore) {}
            if (cargo != null) {
                // Whichever core is eaten first in this order does not matter for the result;
                // period and strength come only from the installed core.
                String[] cores = {"alpha_core", "beta_core", "gamma_core", "asihn_omega_core"};
                for (String c : cores) {
                    if (cargo.getCommodityQuantity(c) >= 1f) {
                        cargo.removeCommodity(c, 1f);
                        // For example, with an alpha installed on day 1000, the new fed-until is
                        // 1015.
                        setFedUntil(days() + burnDays());
                        Global.getLogger(asihn_SupercomputerIndustry.class).info("超算设施：" + market.getName() + " 吃掉 1 个 " + c + "，维持到第 " + (int) fedUntil() + " 天（档位由安装的核心决定 对）");
                        return;
                    }
                }
            }
            // 仓库缺料: 设为立即到期(断供)
            setFedUntil(days());
        } catch (Throwable ignore) {}
    }

    /* 近似的游戏天数 */
    private float days() {
        try {
            CampaignClockAPI clock = Global.getSector().getClock();
            // Counts months as 31 days and cycles as 12 such months; cycle 2, month 3, day 10 gives
            // 744 + 93 + 10 = 847.
            return clock.getCycle() * 372f + clock.getMonth() * 31f + clock.getDay();
        } catch (Throwable t) { return 0f; }
    }

    private float fedUntil() {
        // A failed read gives 0, which counts as unfed once the day count is above 0.
        try { return market.getMemoryWithoutUpdate().getFloat(MEM_FED_UNTIL); }
        catch (Throwable t) { return 0f; }
    }

    private void setFedUntil(float d) {
        try { market.getMemoryWithoutUpdate().set(MEM_FED_UNTIL, d); }
        catch (Throwable ignore) {}
    }

    @Override
    public void addImproveDesc(TooltipMakerAPI info, ImprovementDescriptionMode mode) {
        // Describes the -1 to supply and fuel demand that apply subtracts when the facility is
        // improved.
        info.addPara(mode == ImprovementDescriptionMode.INDUSTRY_TOOLTIP
                        ? "补给与燃料消耗各 -%s。" : "使本设施的补给与燃料消耗各 -%s。", 0f,
                Misc.getHighlightColor(), "1");
        super.addImproveDesc(info, mode);
    }

    @Override
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip, IndustryTooltipMode mode) {
        super.addPostDescriptionSection(tooltip, mode);
        if (market == null) return;
        try {
            int m = mode();
            // Uses the same alpha test as targets(), so the shown scope matches where the
            // modifiers actually go.
            String scope = alphaCore() ? "全星系玩家殖民地" : "本市场";
            String fx = MODES[m][3] + "，作用范围：" + scope;
            // Shows the unfed ratio as a percentage; for example, 0.4 shows as 40%.
            if (!fed()) fx += "（断供中，按 " + Math.round(unfedRatio() * 100f) + "% 计）";
            tooltip.addPara("当前职能：%s => %s", 6f, Misc.getHighlightColor(), MODES[m][1], fx);
            // Clamped at 0, so a lapsed fed-until day never shows as negative days left.
            int left = (int) Math.max(0f, fedUntil() - days());
            if (fed()) {
                tooltip.addPara("下次消耗：第 %s 天（剩余 %s 天）。",
                        4f, Misc.getHighlightColor(), String.valueOf((int) fedUntil()), String.valueOf(left));
            } else {
                tooltip.addPara("已断供：仓库中没有可消耗的 AI 核心，补充后按 %s 日间隔恢复。",
                        4f, Misc.getHighlightColor(), "90");
            }
            tooltip.addPara("点击面板里的【%s】可循环切换五种职能。",
                    4f, Misc.getHighlightColor(), "切换超算职能");
        } catch (Throwable ignore) {}
    }

    @Override
    protected void addAlphaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) {
        // The 15 days and ×2 shown here are the values burnDays and tierMult use for an installed
        // alpha.
        tooltip.addPara("本设施根据实际情况消耗 AI 核心：%s 日 1 个；效果 %s，并作用于全星系的玩家殖民地。",
                4f, Misc.getHighlightColor(), "15", "×2");
    }

    @Override
    protected void addBetaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) {
        tooltip.addPara("本设施根据实际情况消耗 AI 核心：%s 日 1 个；效果 %s，断供时保留 %s。",
                4f, Misc.getHighlightColor(), "90", "×1.5", "50%");
    }

    @Override
    protected void addGammaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) {
        tooltip.addPara("本设施根据实际情况消耗 AI 核心：初始 %s 日 1 个；效果 %s，断供时保留 %s。",
                4f, Misc.getHighlightColor(), "90", "×1.0", "40%");
    }

    protected boolean installedInstance() {
        // Compares by reference, so a stray copy of this class not held by the market neither
        // burns cores nor applies modifiers.
        try { return market != null && market.getIndustry(getId()) == this; }
        catch (Throwable t) { return false; }
    }
}
