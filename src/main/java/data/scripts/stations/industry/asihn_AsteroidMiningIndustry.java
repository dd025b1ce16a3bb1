/*
 * Station industry that consumes heavy machinery and supplies and then produces in one of three
 * ways. If the market has a mining industry, it adds a flat bonus to every supply line of that
 * industry and produces nothing itself. Otherwise it supplies the commodities named by the
 * market's resource deposit conditions, using a base row and a modifier row for each. If no
 * deposit applies, it falls back to ore and rare ore amounts set by tier conditions. unapply
 * removes both the deposit rows and the bonus on the mining industry.
 */
package data.scripts.stations.industry;

import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.terraforming.asihn_ResourceTiers;

/**
 * 小行星采矿站。
 *
 * <p>运营消耗重型机械与补给。本市场已有采矿业时，为其每项产出叠加
 * +1（再加核心加成）；否则按本市场天体矿藏条件直接产出，
 * 若无可用条件则按矿石档位兜底产出 ore / rare_ore。
 */
public class asihn_AsteroidMiningIndustry extends asihn_StationIndustry {

    /** 采矿业产出加成基础值。 */
    public static final int MINING_BONUS = 1;
    /** 运营消耗重型机械量。 */
    public static final int MACHINERY_DEMAND = 1;
    /** 运营消耗补给量。 */
    public static final int SUPPLIES_DEMAND = 1;

    @Override
    protected String requiredKind() { return "mining"; }

    /** 无恒定矿种，由开采矿类动态产出。 */
    @Override
    protected String primaryCommodity() { return null; }

    @Override
    protected void applyProduction() {
        // 运营消费
        demandWithCore("heavy_machinery", MACHINERY_DEMAND);
        demandWithCore("supplies", SUPPLIES_DEMAND);
        // 已有采矿业：给其每项产出叠加加成
        com.fs.starfarer.api.campaign.econ.Industry mIndForPlay = null;
        if (getMarket() != null) mIndForPlay = getMarket().getIndustry("mining");
        if (mIndForPlay != null) {
            // The bonus is 1 plus the core output bonus, for example 1 + 2 = 3 added to each
            // mining output line.
            int b = 1 + totalOutputBonus();
            for (com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity q :
                    mIndForPlay.getAllSupply()) {
                if (q == null) continue;
                try {
                    // The bonus is applied under this industry's mod id so that unapply can remove
                    // it from each line.
                    mIndForPlay.getSupply(q.getCommodityId()).getQuantity().modifyFlat(
                            getModId(), b, "小行星带矿业");
                } catch (Throwable ignored) {}
            }
            return;
        }
        // 无采矿业：按矿藏条件产出
        if (applyConditionDeposits()) return;
        // 无可用矿藏条件：按 ore/rare_ore 档位兜底产出
        int oreT = tierIndex(asihn_ResourceTiers.ORE);
        int rareT = tierIndex(asihn_ResourceTiers.RARE_ORE);
        int ob = totalOutputBonus(); // 核心提档加量
        if (oreT >= 0)  supply("ore", 2 + oreT + ob);
        if (rareT >= 0) supply("rare_ore", 1 + rareT + ob);
    }

    /**
     * 本市场无采矿业时，按天体矿藏条件（仅标准采矿业开采的矿类）
     * 以采矿业同样的公式直接产出：规模基座行 {@code <id>_0} 与条件修正行
     * {@code <id>_1}。
     *
     * @return 是否已按矿藏条件产出；false 时用兜底。
     */
    private boolean applyConditionDeposits() {
        com.fs.starfarer.api.campaign.econ.MarketAPI m = getMarket();
        if (m == null) return false;
        if (m.getIndustry("mining") != null) return false; // 已有采矿业→不走此路
        java.util.List<MarketConditionAPI> conds = m.getConditions();
        boolean any = false;
        int size = m.getSize();
        for (MarketConditionAPI cond : conds) {
            try {
                String cid = cond.getId();
                String res = com.fs.starfarer.api.impl.campaign.econ
                        .ResourceDepositsCondition.COMMODITY.get(cid);
                Integer add = com.fs.starfarer.api.impl.campaign.econ
                        .ResourceDepositsCondition.MODIFIER.get(cid);
                // Conditions that are not resource deposits have no entries in these maps and are
                // skipped.
                if (res == null || add == null) continue;
                Integer base = com.fs.starfarer.api.impl.campaign.econ
                        .ResourceDepositsCondition.BASE_MODIFIER.get(res);
                // 仅标准采矿业开采的矿类
                if (base == null) continue;
                String ind = com.fs.starfarer.api.impl.campaign.econ
                        .ResourceDepositsCondition.INDUSTRY.get(res);
                // Only commodities whose extracting industry is mining are produced here.
                if (!"mining".equals(ind)) continue;
                // The base row is market size plus the commodity's base modifier, or just the base
                // modifier for commodities in BASE_ZERO. For example, size 5 with a base of -1
                // gives 4, and the condition's own modifier goes into a second row.
                int baseQty = (com.fs.starfarer.api.impl.campaign.econ
                        .ResourceDepositsCondition.BASE_ZERO.contains(res)
                        ? 0 : size) + base;
                // Row ids are derived from the condition id so that unapply can remove exactly
                // these rows.
                supply(cid + "_0", res, baseQty, "殖民地规模");
                supply(cid + "_1", res, add,
                        Misc.ucFirst(cond.getName().toLowerCase()));
                any = true;
            } catch (Throwable ignored) {}
        }
        // False means no deposit produced anything, which sends the caller to the tier fallback.
        return any;
    }

    /** 返回本市场所带的第一个 tier cond 的下标，无则 -1。 */
    private int tierIndex(String[] conds) {
        if (getMarket() == null) return -1;
        for (int k = 0; k < conds.length; k++) {
            // The order of conds matters, because the first condition present wins.
            if (getMarket().hasCondition(conds[k])) return k;
        }
        return -1;
    }

    @Override
    public void unapply() {
        // 清除按矿藏条件建立的产出行。
        com.fs.starfarer.api.campaign.econ.MarketAPI m = getMarket();
        if (m != null) {
            // applyConditionDeposits uses the same row ids as the station's own deposit rows.
            clearConditionDeposits();
            // 移除叠加在本市场采矿业产出上的修正。
            com.fs.starfarer.api.campaign.econ.Industry mIndA = m.getIndustry("mining");
            if (mIndA != null) {
                java.util.List<com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity> msu =
                        mIndA.getAllSupply();
                for (com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity q : msu) {
                    if (q == null) continue;
                    try {
                        mIndA.getSupply(q.getCommodityId()).getQuantity()
                                .unmodifyFlat(getModId());
                    } catch (Throwable ignored) {}
                }
            }
        }
        super.unapply();
    }

    /** 采矿业加成说明文字。 */
    private String miningText(int b) {
        return "本市场采矿业产出 +" + (1 + b) + "。";
    }

    @Override
    public void addImproveDesc(TooltipMakerAPI info,
            com.fs.starfarer.api.campaign.econ.Industry.ImprovementDescriptionMode mode) {
        boolean tip = (mode ==
                com.fs.starfarer.api.campaign.econ.Industry.ImprovementDescriptionMode.INDUSTRY_TOOLTIP);
        // Tooltip mode uses a shorter phrasing, and both modes show the constant MINING_BONUS.
        info.addPara(tip ? "采矿业产出 +%s。" : "使本市场采矿业产出 +%s。",
                0f, Misc.getHighlightColor(),
                new String[] { String.valueOf(MINING_BONUS) });
        super.addImproveDesc(info, mode);
    }
}
