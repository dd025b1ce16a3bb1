/*
 * A colony industry that takes metals and rare metals scaled to market size and supplies heavy
 * machinery, supplies, hand weapons and ships, and adds a flat production quality bonus. apply()
 * recomputes every quantity from the market size each time it runs and registers the quality bonus
 * under a fixed key, which unapply() removes. The tooltip section repeats the output formula so
 * the panel figures follow apply(). There are two one-time diagnostic logs: the one in apply() is
 * limited by a static set of market ids shared by all instances, and the one in advance() by a
 * flag in market memory.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Stats;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.scripts.asihn_Settings;

import java.awt.Color;

/**
 * 巨型轨道工业：消耗金属与稀有金属，产出重型机械、补给、武器与舰船，并提供生产质量加成。
 */
public class asihn_MegaPortYard extends BaseIndustry {

    public static final String ID = "asihn_mega_port_yard";

    /** 每级规模产出倍率 */
    public static final float OUTPUT_MULT = 1.5f;
    /** 生产质量加成 */
    public static final float QUALITY_BONUS = 0.75f;
    /**
     * Added to the ship output in both apply() and the tooltip, where the tooltip also prices each
     * ship unit at 25000 credits of custom production.
     */
    public static final int CUSTOM_PRODUCTION_UNITS = 10;

    /**
     * The same key is used to add and to remove the quality modifier, so a changed value here
     * would leave the old bonus in place.
     */
    private static final String MOD_QUALITY = "asihn_mega_port_quality";

    // 诊断：每个市场只打印一次
    private static final java.util.Set<String> DIAGNOSED = new java.util.HashSet<>();

    @Override
    public void apply() {
        super.apply(true);
        int n = market.getSize();

        // For size 6 this demands 6 metals and 4 rare metals; at size 2 or below the rare metals
        // demand is 0.
        demand(Commodities.METALS, n);
        demand(Commodities.RARE_METALS, Math.max(0, n - 2));

        // Size 6 gives round(1.5 × 4) = 6, or 7 when improved. Size 5 gives round(4.5) = 5,
        // because Math.round rounds halves up. Size 2 or less gives 1 from the floor.
        int out = Math.max(1, Math.round(OUTPUT_MULT * (n - 2))) + (isImproved() ? 1 : 0);

        supply(Commodities.HEAVY_MACHINERY, out);
        supply(Commodities.SUPPLIES, out);
        supply(Commodities.HAND_WEAPONS, out);
        // 舰船分批供给：每批 ≤10，最多 9 批
        int ships = out + CUSTOM_PRODUCTION_UNITS;
        // 技能倍率作用于舰船总量，之后再分批
        try {
            // If the settings or skill call throws, the error is swallowed and the ship total
            // keeps its unmultiplied value.
            if (asihn_Settings.skillCoversPlayerMega()) {
                ships = Math.round(ships
                        * data.scripts.megastructure.skills.asihn_MegaSkills.patronShipQuotaMult());
            }
        } catch (Throwable ignored) {}
        // Each batch holds at most 10 ships, and at least 1 so the loop always advances.
        int shipBatchCap = Math.max(1, Math.min(10, ships));
        int batchIdx = 0;
        // For example, 17 ships become batches of 10 and 7 under indices 0 and 1. Each batch goes
        // to its own supply index, so the batches do not overwrite each other.
        while (ships > 0) {
            int n2 = Math.min(shipBatchCap, ships);
            supply(batchIdx, Commodities.SHIPS, n2, "巨型轨道工业");
            ships -= n2;
            // The loop stops after index 8, so at most 9 batches (90 ships) are supplied and any
            // remainder is dropped.
            if (++batchIdx > 8) break; // 安全出口
        }

        // 诊断：仅对已安装的实例
        if (!installedInstance()) return;
        // Only the installed instance reaches this point. Because of the early return above, the
        // quality bonus below is also applied only for that instance. Set.add returns false for a
        // market id that is already recorded, so each market logs once while the static set lives.
        if (market != null && DIAGNOSED.add(market.getId())) {
            try {
                // -1 marks a missing commodity entry in the log and is not a real capacity.
                int cap = market.getCommodityData(Commodities.SHIPS) == null
                        ? -1 : market.getCommodityData(Commodities.SHIPS).getMaxSupply();
                float sup = getSupply(Commodities.SHIPS) == null
                        ? -1 : getSupply(Commodities.SHIPS).getQuantity().getModifiedValue();
                Pair<String, Integer> maxD
                        = getMaxDeficit(Commodities.METALS, Commodities.RARE_METALS);
                com.fs.starfarer.api.Global.getLogger(asihn_MegaPortYard.class)
                        .info("[船坞诊断] market=" + market.getName() + " size=" + n
                                + " out=" + out + " shipsMaxSupply=" + cap
                                + " shipsQty=" + sup
                                + " deficit=" + (maxD == null ? "null" : maxD.one + " 缺 " + maxD.two));
            } catch (Throwable ignored) {}
        }

        // 生产质量加成
        market.getStats().getDynamic().getMod(Stats.PRODUCTION_QUALITY_MOD)
                .modifyFlat(MOD_QUALITY, QUALITY_BONUS, "巨型轨道工业");
    }

    @Override
    public void unapply() {
        super.unapply();
        // Removes only the flat modifier that apply() added under MOD_QUALITY.
        market.getStats().getDynamic().getMod(Stats.PRODUCTION_QUALITY_MOD).unmodifyFlat(MOD_QUALITY);
    }

    private boolean installedInstance() {
        com.fs.starfarer.api.campaign.econ.MarketAPI m = getMarket();
        // Compares references, so a separate object with the same id does not count as installed.
        return m != null && m.getIndustry(getId()) == this;
    }

    @Override
    public boolean isAvailableToBuild() { return false; }

    @Override
    public boolean showWhenUnavailable() { return false; }

    @Override
    public boolean canImprove() { return true; }

    @Override
    protected boolean canImproveToIncreaseProduction() { return true; }

    @Override
    protected int getImproveProductionBonus() { return 1; }

    @Override
    public void addImproveDesc(com.fs.starfarer.api.ui.TooltipMakerAPI info, com.fs.starfarer.api.campaign.econ.Industry.ImprovementDescriptionMode mode) {
        // The wording depends on the description mode, and the highlighted "1" matches
        // getImproveProductionBonus().
        info.addPara(mode == com.fs.starfarer.api.campaign.econ.Industry.ImprovementDescriptionMode.INDUSTRY_TOOLTIP
                ? "产量 +%s。" : "使本设施的产量 +%s。", 0f, Misc.getHighlightColor(), "1");
        super.addImproveDesc(info, mode);
    }

    @Override
    public boolean canInstallAICores() { return true; }

    /** 无其他可装物品时提供纳米锻炉槽 */
    @Override
    public java.util.List<com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin> getInstallableItems() {
        java.util.List<com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin> items = super.getInstallableItems();
        // The nanoforge slot is added only when the base class offers no installable items.
        if (items.isEmpty()) items.add(new asihn_NanoforgeItemPlugin(this));
        return items;
    }

    /** 纳米锻炉仅在尚未安装特殊物品时接受 */
    @Override
    public boolean wantsToUseSpecialItem(com.fs.starfarer.api.campaign.SpecialItemData data) {
        if (asihn_NanoforgeItemPlugin.isNanoforge(data)) {
            // A nanoforge is accepted only into an empty special-item slot. Other items go to the
            // base rule.
            return getSpecialItem() == null;
        }
        return super.wantsToUseSpecialItem(data);
    }

    // =========== 建造一次性投入 + 加成面板 ===========

    /** 建造一次性投入的信用点（仅用于面板显示） */
    private static final long CREDIT_COST = 2_000_000L;

    @Override
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip,
                                             IndustryTooltipMode mode) {
        super.addPostDescriptionSection(tooltip, mode);
        if (market == null) return;
        int n = market.getSize();
        // Same formula as apply(), but without the skill multiplier and the 9-batch cap, so the
        // ship figure shown can differ from what is actually supplied. For size 6, unimproved,
        // this gives out 6, ships 16 and 400,000 credits per month.
        int out = Math.max(1, Math.round(OUTPUT_MULT * (n - 2))) + (isImproved() ? 1 : 0);
        int shipsCut = out + CUSTOM_PRODUCTION_UNITS;
        tooltip.addPara("每月产出：重型机械 %s、补给 %s、武器 %s、舰船 %s（按规模 %s 折算）",
                6f, Misc.getHighlightColor(),
                "+" + out, "+" + out, "+" + out, "+" + shipsCut, String.valueOf(n));
        tooltip.addPara("每月消耗：金属 %s、稀有金属 %s",
                4f, Misc.getHighlightColor(),
                String.valueOf(n), String.valueOf(Math.max(0, n - 2)));
        tooltip.addPara("定制生产额度：%s 信用点/月；舰船质量 %s",
                4f, Misc.getHighlightColor(),
                String.format("%,d", (long) (shipsCut * 25000f)),
                "+75%");
        tooltip.addPara("建造一次性投入 %s 信用点，此后%s", 4f,
                new Color[]{Misc.getHighlightColor(), Misc.getHighlightColor()},
                String.format("%,d", CREDIT_COST), "没有固定维护费");
    }

    /** 诊断探针：每个市场首次运行时记录舰船供给与定制生产额度 */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        try {
            if (market == null) return;
            com.fs.starfarer.api.campaign.rules.MemoryAPI mem = market.getMemoryWithoutUpdate();
            // The flag is set before any logging, so the probe runs once per market even if a
            // later step throws. Because it lives in market memory, it is kept separately for each
            // market.
            if (mem == null || mem.getBoolean("$asihn_yard_probed")) return;
            mem.set("$asihn_yard_probed", true);
            // 舰船供给修正明细
            StringBuilder dbg = new StringBuilder();
            try {
                // If there is no ship supply entry, the exception is caught and the log shows only
                // the partial detail text.
                com.fs.starfarer.api.combat.MutableStat q = getSupply(Commodities.SHIPS).getQuantity();
                dbg.append(" flat{");
                for (java.util.Map.Entry<String, com.fs.starfarer.api.combat.MutableStat.StatMod> e : q.getFlatMods().entrySet())
                    dbg.append(e.getKey()).append('=').append(e.getValue().value).append(';');
                dbg.append("} mult{");
                for (java.util.Map.Entry<String, com.fs.starfarer.api.combat.MutableStat.StatMod> e : q.getMultMods().entrySet())
                    dbg.append(e.getKey()).append('=').append(e.getValue().value).append(';');
                dbg.append("} base=").append(q.base).append(" mod=").append(q.modified);
            } catch (Throwable ignored) {}
            com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI shipData =
                    market.getCommodityData(Commodities.SHIPS);
            // 面板额度估算：各玩家市场舰船可用量 × 25000 求和，再经定制生产加成
            float potential = 0f;
            try {
                for (com.fs.starfarer.api.campaign.econ.MarketAPI m :
                        com.fs.starfarer.api.Global.getSector().getEconomy().getMarketsCopy()) {
                    if (!m.isPlayerOwned()) continue;
                    com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI cd = m.getCommodityData(Commodities.SHIPS);
                    if (cd == null) continue;
                    // Each player market adds min(max supply, available) × 25000. For example, 12
                    // ships available under a cap of 10 adds 250,000. The total is then passed
                    // through the player's custom_production_mod stat.
                    float pot = Math.min(cd.getMaxSupply(), cd.getAvailable());
                    if (pot > 0) potential += pot * 25000f;
                }
                potential = com.fs.starfarer.api.Global.getSector().getPlayerStats().getDynamic()
                        .getMod("custom_production_mod").computeEffective(potential);
            } catch (Throwable ignored) {}
            com.fs.starfarer.api.Global.getLogger(asihn_MegaPortYard.class).info(
                    "探针·船坞额度: market=" + market.getName()
                    + " 势力=" + market.getFactionId()
                    + " 面板额度=(" + Math.round(potential) + ")"
                    + " shipsMaxSupply=" + (shipData == null ? -1 : shipData.getMaxSupply())
                    + " shipsAvailable=" + (shipData == null ? -1 : shipData.getAvailable())
                    + " 我们的供给=" + (getSupply(Commodities.SHIPS) == null
                            ? -1 : getSupply(Commodities.SHIPS).getQuantity().getModifiedValue())
                    + " 建造中=" + isBuilding() + " 运转=" + isFunctional()
                    + dbg);
        } catch (Throwable ignored) {}
    }
}
