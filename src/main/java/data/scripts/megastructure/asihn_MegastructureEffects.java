/*
 * Applies a megastructure spec's effects in two stages. applyOnBuild runs on the market once it is
 * built: it adds the listed industries and puts flat modifiers on the market's dynamic stats.
 * applyEntityEffects runs on the placed entity and handles only hypershuntTap, which marks the
 * entity usable and registers a HypershuntIntel for it. Each effect runs in its own try block, so
 * one failure is logged and the rest still apply.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.misc.HypershuntIntel;

/**
 * 巨构规格的效果引擎：
 *   建成时套 addIndustry / statFlat；
 *   实体落定后注册原版"星冕分流器"，并把实体标 $usable。
 */
public class asihn_MegastructureEffects {

    public static final String TYPE_ADD_INDUSTRY = "addIndustry";
    public static final String TYPE_STAT_FLAT = "statFlat";
    /** 预留：本类不处理 */
    public static final String TYPE_SYSTEM_LINK = "systemLink";
    /** 预留：本类不处理 */
    public static final String TYPE_MONTHLY_CORE_ROLL = "monthlyCoreRoll";
    /** 注册原版「星冕分流器」 */
    public static final String TYPE_HYPERSHUNT_TAP = "hypershuntTap";

    /** 实体记忆标记：可用 / 防御已清除 */
    private static final String MEM_USABLE = "$usable";
    private static final String MEM_DEFENDERS_DEFEATED = "$defenderFleetDefeated";

    private asihn_MegastructureEffects() {}

    /** 建成即应用（addIndustry / statFlat）。已存在 industry 不重复加 */
    public static void applyOnBuild(asihn_MegastructureSpec spec, MarketAPI market) {
        if (spec == null || market == null) return;
        // Every statFlat effect of one spec shares this source id. Applying again with the same id
        // replaces the earlier modifier instead of adding a second one.
        String modId = "asihn_mega_" + spec.id;
        for (asihn_MegastructureSpec.Effect e : spec.effects) {
            if (e == null) continue;
            try {
                if (TYPE_ADD_INDUSTRY.equals(e.type)) {
                    if (e.industry != null && !e.industry.isEmpty() && !market.hasIndustry(e.industry)) {
                        market.addIndustry(e.industry);
                    }
                } else if (TYPE_STAT_FLAT.equals(e.type)) {
                    if (e.stat != null && !e.stat.isEmpty()) {
                        // The spec name is passed as the modifier's description text.
                        market.getStats().getDynamic().getMod(statId(e.stat)).modifyFlat(modId, e.value, spec.name);
                    }
                }
            } catch (Throwable t) {
                Global.getLogger(asihn_MegastructureEffects.class)
                        .warn("应用巨构效果失败：" + spec.id + " / " + e.type, t);
            }
        }
    }

    /** 实体落定后应用（hypershuntTap）。幂等 */
    public static void applyEntityEffects(asihn_MegastructureSpec spec, SectorEntityToken entity) {
        if (spec == null || entity == null) return;
        for (asihn_MegastructureSpec.Effect e : spec.effects) {
            if (e == null) continue;
            if (TYPE_HYPERSHUNT_TAP.equals(e.type)) {
                try {
                    // This runs once per hypershuntTap entry; repeated calls are harmless because
                    // ensureHypershuntTap checks for an existing intel.
                    ensureHypershuntTap(entity);
                } catch (Throwable t) {
                    Global.getLogger(asihn_MegastructureEffects.class)
                            .warn("注册原版星冕分流器失败：" + spec.id, t);
                }
            }
        }
    }

    /**
     * 标记实体可用、防御已清除，并在尚无 HypershuntIntel 时注册一条。
     * 幂等：已有 HypershuntIntel 即跳过。
     */
    public static void ensureHypershuntTap(SectorEntityToken entity) {
        if (entity == null) return;
        if (entity.getMemoryWithoutUpdate() != null) {
            // The memory flags are written before the intel check, so they are set again even when
            // the intel already exists.
            entity.getMemoryWithoutUpdate().set(MEM_USABLE, true);
            entity.getMemoryWithoutUpdate().set(MEM_DEFENDERS_DEFEATED, true);
        }
        if (HypershuntIntel.getHypershuntIntel(entity) == null) {
            Global.getSector().getIntelManager().addIntel(new HypershuntIntel(entity, null), true);
        }
    }

    /** stat 名映射；未知名原样返回 */
    public static String statId(String marketStat) {
        // Every listed name maps to itself, so the result always equals the argument, null
        // included.
        if ("custom_production_mod".equals(marketStat)) return "custom_production_mod";
        if ("production_quality_mod".equals(marketStat)) return "production_quality_mod";
        if ("fleet_quality_mod".equals(marketStat)) return "fleet_quality_mod";
        if ("max_industries".equals(marketStat)) return "max_industries";
        return marketStat; // 尽量原样
    }
}
