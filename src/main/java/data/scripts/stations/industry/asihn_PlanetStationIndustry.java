/*
 * Applies a flat accessibility bonus and a ground-defence multiplier, both scaled by coreTier(),
 * to the station's own market and to the market of the body its primary entity orbits.
 * applyProduction sets these modifiers and unapply removes them under the same fixed ids.
 * Separately, ensureAccess attaches a custom market condition and a "$asihn_planet_station_core"
 * tier memory value to both markets, and notifyBeingRemoved detaches them. The static reconcileAll
 * re-syncs that condition across every market, using builtAccordingToSwitch to decide which
 * stations count. advance keeps the orbited colony's tier memory current every frame.
 */
package data.scripts.stations.industry;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.econ.MarketCondition;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 行星站：为 <b>本市场及所环绕的殖民地市场</b> 提供加成：
 * <ul>
 *   <li><b>流通性</b> +0.10 + 0.02×档位；</li>
 *   <li><b>地面防御</b> +25% + 10%×档位，升级后再加 +5%。</li>
 * </ul>
 * 另在这些市场上挂行星站管制条件并记录档位 memory。
 */
public class asihn_PlanetStationIndustry extends asihn_StationIndustry {

    /** 流通性基础加成。 */
    public static final float ACCESS_BONUS = 0.10f;
    /** 地面防御倍率基础加成（+25%）。 */
    public static final float GROUND_DEFENSE_BONUS = 0.25f;

    /** 流通性随档位的增量（档位 T: 0.10 + 0.02×T）。 */
    public static final float ACCESS_PER_CORE = 0.02f;
    /** 地面防御倍率随档位的增量（档位 T: +(0.25 + 0.10×T)）。 */
    public static final float GROUND_DEFENSE_PER_CORE = 0.10f;
    /** 升级后再加的地面防御倍率（+5%）。 */
    public static final float GROUND_DEFENSE_IMPROVED = 0.05f;

    /**
     * Fixed modifier source ids. applyTo writes under them and removeFrom removes under the same
     * ids, so each market carries one entry per modifier from this class.
     */
    private static final String MOD_ACCESS = "asihn_planet_station_acc";
    private static final String MOD_GROUND = "asihn_planet_station_gd";

    /**
     * reconcileAll and stationTierFor use this id to find the station on any market through
     * getIndustry.
     */
    public static final String INDUSTRY_ID = "asihn_planet_station_industry";

    /** 行星站管制所挂的自定义市场条件 ID。 */
    public static final String CONDITION_ID = "asihn_planet_station_access";

    /** 档位 → 条件档位。 */
    public int coreTierForConditions() {
        // Passes coreTier() straight through; stationTierFor reads a station's tier only through
        // this method.
        return coreTier();
    }

    @Override
    protected boolean autoAdded() {
        return true;
    }

    @Override
    protected String requiredKind() {
        return "planet";
    }

    @Override
    protected String primaryCommodity() {
        // Returns null: applyProduction here only adds modifiers and calls no supply or demand
        // method.
        return null;
    }

    /** 加成作用于本市场及所环绕的殖民地市场。 */
    @Override
    protected void applyProduction() {
        // The host gets the bonus first, then the orbited colony. The m != market check keeps the
        // host from being handled twice when its orbit focus resolves to its own market.
        applyTo(market);
        MarketAPI m = orbitedColony();
        if (m != null && m != market) applyTo(m);
    }

    private void applyTo(MarketAPI m) {
        if (m == null) return;
        // Each modifier sits in its own try, so a failure in accessibility does not stop ground
        // defence from being applied.
        try {
            // Tier 2 gives 0.10 + 0.02×2 = 0.14, added flat.
            float access = ACCESS_BONUS + ACCESS_PER_CORE * coreTier();
            m.getAccessibilityMod().modifyFlat(MOD_ACCESS, access, "行星站");
        } catch (Throwable ignored) {}
        try {
            // Tier 2 gives 1 + 0.25 + 0.20 = 1.45, and 1.50 with the improvement; tier 0 gives
            // 1.25. applyTo is shared, so the colony also receives the improvement term.
            float mult = 1f + GROUND_DEFENSE_BONUS + GROUND_DEFENSE_PER_CORE * coreTier();
            float improved = isImproved() ? GROUND_DEFENSE_IMPROVED : 0f;
            m.getStats().getDynamic().getMod("ground_defenses_mod")
                    .modifyMult(MOD_GROUND, mult + improved, "行星站");
        } catch (Throwable ignored) {}
    }

    @Override
    protected void buildingFinished() {
        super.buildingFinished();
        // After the base build step, removes CONDITION_ID from every market in the economy, not
        // just this one; only ensureAccess or reconcileAll put it back.
        stripLegacyCondition();
    }

    /** 每帧把当前档位写入所环绕殖民地的 memory。 */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        MarketAPI m = orbitedColony();
        if (m != null && m != market) {
            // Only the colony is refreshed here; the host's tier memory is written only by
            // attachAccess. Errors are swallowed so the frame tick never fails.
            try { m.getMemoryWithoutUpdate().set("$asihn_planet_station_core",
                    coreTier()); } catch (Throwable ignored) {}
        }
    }

    /** 是否曾经建成（buildTime 为 1）。 */
    public boolean isBuiltEver() {
        // Exact float comparison on the inherited buildTime.
        return buildTime == 1f;
    }

    /**
     * 建成判定：设置允许停工时保留条件则以 {@link #isBuiltEver()} 为准，
     * 否则要求正常运转且不在施工中。
     */
    private static boolean builtAccordingToSwitch(asihn_PlanetStationIndustry ind) {
        if (ind == null) return false;
        // keep starts true, so if reading the setting throws, the isBuiltEver rule applies.
        boolean keep = true;
        try { keep = data.scripts.asihn_Settings.keepConditionWhenHalted(); } catch (Throwable ignored) {}
        // With keep on, a station that was once built still counts while halted; with keep off it
        // must be functional and not under construction.
        return keep ? ind.isBuiltEver() : (ind.isFunctional() && !ind.isBuilding());
    }

    /**
     * 全经济范围内按行星站建成状态同步管制条件：应有而缺的补上，不应有的移除。
     */
    public static void reconcileAll() {
        // Two passes: the first collects every market id that should carry the condition, and the
        // second adds or removes it. A colony marked by any station is therefore never stripped
        // just because it is visited before that station's market.
        try {
            List<MarketAPI> markets = Global.getSector().getEconomy().getMarketsCopy();
            Set<String> wanted = new HashSet<>();
            for (MarketAPI m : markets) {
                if (m == null) continue;
                Industry ind = m.getIndustry(INDUSTRY_ID);
                if (!(ind instanceof asihn_PlanetStationIndustry)
                        || !builtAccordingToSwitch((asihn_PlanetStationIndustry) ind)) continue;
                wanted.add(m.getId());
                MarketAPI colony = orbitedColonyOf(m);
                if (colony != null && colony != m) wanted.add(colony.getId());
            }
            for (MarketAPI m : markets) {
                if (m == null) continue;
                boolean want = wanted.contains(m.getId());
                boolean has = m.hasCondition(CONDITION_ID);
                if (want && !has) {
                    // A market that hosts a station goes through ensureAccess, which handles both
                    // it and its colony and writes the tier.
                    Industry ind = m.getIndustry(INDUSTRY_ID);
                    if (ind instanceof asihn_PlanetStationIndustry) {
                        ((asihn_PlanetStationIndustry) ind).ensureAccess();
                        continue;
                    }
                    // A market wanted only as an orbited colony gets the condition directly, with
                    // its tier from stationTierFor.
                    try {
                        m.addCondition(CONDITION_ID);
                        m.getMemoryWithoutUpdate().set("$asihn_planet_station_core", stationTierFor(m));
                        asihn_ConditionUtil.markSurveyed(m, CONDITION_ID);
                    } catch (Throwable ignored) {}
                    continue;
                }
                // Removal clears the tier memory too; the applyTo modifiers are not touched here.
                if (!want && has) {
                    try { m.removeCondition(CONDITION_ID); } catch (Throwable ignored) {}
                    m.getMemoryWithoutUpdate().unset("$asihn_planet_station_core");
                }
            }
        } catch (Throwable ignored) {}
    }

    /** m 的主实体所环绕天体的市场；无则 null。 */
    private static MarketAPI orbitedColonyOf(MarketAPI m) {
        // Same orbit lookup as orbitedColony but for any market, so static code can use it; any
        // exception yields null.
        try {
            SectorEntityToken entity = m == null ? null : m.getPrimaryEntity();
            if (entity == null || entity.getOrbit() == null) return null;
            SectorEntityToken focus = entity.getOrbit().getFocus();
            return focus == null ? null : focus.getMarket();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 找到环绕 colony 的行星站并取其档位；找不到为 0。 */
    private static int stationTierFor(MarketAPI colony) {
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                // Skips the colony itself and any market not orbiting it. The first station found
                // wins, and its build state is not checked.
                if (m == null || m == colony || orbitedColonyOf(m) != colony) continue;
                Industry ind = m.getIndustry(INDUSTRY_ID);
                if (ind instanceof asihn_PlanetStationIndustry) {
                    return ((asihn_PlanetStationIndustry) ind).coreTierForConditions();
                }
            }
            // 0 when no station orbits the colony.
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Counterpart of applyTo: removes the same two ids from both stats.
     */
    private void removeFrom(MarketAPI m) {
        if (m == null) return;
        try {
            m.getAccessibilityMod().unmodifyFlat(MOD_ACCESS);
        } catch (Throwable ignored) {}
        try {
            m.getStats().getDynamic().getMod("ground_defenses_mod").unmodifyMult(MOD_GROUND);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip, Industry.IndustryTooltipMode mode) {
        super.addPostDescriptionSection(tooltip, mode);
        try {
            int tier = coreTier();
            // Tier 1 shows access +0.12 and ground defence round((1.35 − 1)×100) = +35%, or +40%
            // when improved.
            tooltip.addPara("本建筑所在市场：流通性 %s；地面防御 %s",
                    6f, Misc.getHighlightColor(),
                    "+" + String.format("%.2f", ACCESS_BONUS + ACCESS_PER_CORE * tier),
                    "+" + Math.round((1f + GROUND_DEFENSE_BONUS + GROUND_DEFENSE_PER_CORE * tier
                            + (isImproved() ? GROUND_DEFENSE_IMPROVED : 0f) - 1f) * 100f) + "%");
            MarketAPI colony = orbitedColony();
            if (colony != null && colony != market) {
                // Same tier, and this ground figure includes the improvement term as applyTo does.
                tooltip.addPara("所环绕的殖民地【%s】：流通性 %s；地面防御 %s",
                        4f, Misc.getHighlightColor(),
                        colony.getName(),
                        "+" + String.format("%.2f", ACCESS_BONUS + ACCESS_PER_CORE * tier),
                        "+" + Math.round((1f + GROUND_DEFENSE_BONUS + GROUND_DEFENSE_PER_CORE * tier
                                + (isImproved() ? GROUND_DEFENSE_IMPROVED : 0f) - 1f) * 100f) + "%");
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void addAlphaCoreDescription(TooltipMakerAPI tooltip, Industry.AICoreDescriptionMode mode) {
        super.addAlphaCoreDescription(tooltip, mode);
        // Fixed text, not computed from the constants or coreTier().
        tooltip.addPara("本设施：流通性 %s、地面防御 %s（按 3 档计）。",
                4f, Misc.getHighlightColor(), "+0.16", "+40%");
    }

    @Override
    protected void addBetaCoreDescription(TooltipMakerAPI tooltip, Industry.AICoreDescriptionMode mode) {
        super.addBetaCoreDescription(tooltip, mode);
        tooltip.addPara("本设施：流通性 %s、地面防御 %s（按 2 档计）。",
                4f, Misc.getHighlightColor(), "+0.14", "+30%");
    }

    @Override
    protected void addGammaCoreDescription(TooltipMakerAPI tooltip, Industry.AICoreDescriptionMode mode) {
        super.addGammaCoreDescription(tooltip, mode);
        tooltip.addPara("本设施：流通性 %s、地面防御 %s（按 1 档计）。",
                4f, Misc.getHighlightColor(), "+0.12", "+20%");
    }

    /** 本市场主实体所环绕天体的市场；无则 null。 */
    private MarketAPI orbitedColony() {
        // Primary entity → orbit → focus → that focus's market; null at any missing link or
        // exception.
        try {
            SectorEntityToken entity = market == null ? null : market.getPrimaryEntity();
            if (entity == null || entity.getOrbit() == null) return null;
            SectorEntityToken focus = entity.getOrbit().getFocus();
            return focus == null ? null : focus.getMarket();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 撤掉本市场及所环绕殖民地上的加成。 */
    @Override
    public void unapply() {
        // Removes this class's modifiers from both markets before the base unapply runs.
        removeFrom(market);
        MarketAPI m = orbitedColony();
        if (m != null && m != market) removeFrom(m);
        super.unapply();
    }

    /** 移除时撤掉本市场及所环绕殖民地上的管制条件与档位 memory。 */
    @Override
    public void notifyBeingRemoved(com.fs.starfarer.api.campaign.econ.MarketAPI.MarketInteractionMode mode,
                                   boolean forUpgrade) {
        // Removes the condition and tier memory from host and colony before the base removal
        // handling.
        detachAccess(market);
        MarketAPI m = orbitedColony();
        if (m != null && m != market) detachAccess(m);
        super.notifyBeingRemoved(mode, forUpgrade);
    }

    /**
     * 确保行星站管制<b>条件</b>已挂在 宿主 与 所环绕的殖民地市场，并维护档位 memory。
     * 幂等（已挂即不重挂）。
     */
    public void ensureAccess() {
        // Idempotent, so reconcileAll can call it on every pass.
        attachAccess(market);
        MarketAPI m = orbitedColony();
        if (m != null && m != market) attachAccess(m);
    }

    /** 在 m 上挂行星站管制条件（幂等）+ 记档位 memory；不在此碰宿主加成（交 applyProduction）。 */
    private void attachAccess(MarketAPI m) {
        if (m == null) return;
        try {
            boolean need = !m.hasCondition(CONDITION_ID);
            // The tier is rewritten even when the condition is already present, so a tier change
            // reaches memory on the next call.
            m.getMemoryWithoutUpdate().set("$asihn_planet_station_core", coreTier());
            if (need) {
                m.addCondition(CONDITION_ID);
                Global.getLogger(asihn_PlanetStationIndustry.class)
                        .info("探针·挂上行星站管制: market=" + m.getName()
                                + " 档位=" + coreTier());
            }
            // 无论条件是否新挂，都确保其已勘察。
            asihn_ConditionUtil.markSurveyed(m, CONDITION_ID);
            // 探针（每市场限一次）：记录条件是否存在、是否可见。
            try {
                // The flag is set before the diagnostic is gathered, so the log runs once per
                // market even if later steps throw.
                if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_access_probed")) {
                    m.getMemoryWithoutUpdate().set("$asihn_access_probed", true);
                    MarketConditionAPI mc = m.getCondition(CONDITION_ID);
                    String ic = "?", tg = "?"; boolean pla = false;
                    try {
                        if (mc != null && mc.getSpec() != null) {
                            ic = mc.getSpec().getIcon();
                            tg = String.valueOf(mc.getSpec().getTags());
                            // If the condition is not a MarketCondition, the cast throws and is
                            // caught; pla stays false, and icon and tags keep whatever was read.
                            pla = ((MarketCondition) mc).isPlanetary();
                        }
                    } catch (Throwable ignored) {}
                    Global.getLogger(asihn_PlanetStationIndustry.class).info(
                            "探针·条件可见性: market=" + m.getName() + " 条件存在=" + (mc != null)
                                    + " isSurveyed=" + (mc == null ? "?" : mc.isSurveyed())
                                    + " showIcon=" + (mc != null && mc.getPlugin() != null ? mc.getPlugin().showIcon() : "?")
                                    + " planetary=" + pla + " icon=" + ic + " tags=" + tg);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Any failure in attaching is logged as a warning together with the exception.
            Global.getLogger(asihn_PlanetStationIndustry.class)
                    .warn("探针·挂行星站管制失败: " + (m == null ? "null" : m.getName()), t);
        }
    }

    /** 撤掉 m 上的行星站管制条件 + 清档位 memory（重复删/无条件为 no-op）。 */
    private void detachAccess(MarketAPI m) {
        if (m == null) return;
        try {
            // Memory is cleared in a separate try, so it runs even if condition removal throws.
            if (m.hasCondition(CONDITION_ID)) m.removeCondition(CONDITION_ID);
        } catch (Throwable ignored) {}
        try { m.getMemoryWithoutUpdate().unset("$asihn_planet_station_core"); } catch (Throwable ignored) {}
    }

    /** 遍历全经济的市场，移除其上的 {@link #CONDITION_ID} 条件。 */
    public static void stripLegacyCondition() {
        try {
            // Unlike reconcileAll, this leaves the tier memory in place.
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null) continue;
                try { if (m.hasCondition(CONDITION_ID)) m.removeCondition(CONDITION_ID); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void addImproveDesc(TooltipMakerAPI info, Industry.ImprovementDescriptionMode mode) {
        // The mode chooses the short industry-tooltip sentence or the longer one; the value shown
        // is round(0.05×100) = 5.
        info.addPara(mode == Industry.ImprovementDescriptionMode.INDUSTRY_TOOLTIP
                        ? "地面防御 +%s%%。"
                        : "使本设施提供的地面防御 +%s%%。", 0f,
                Misc.getHighlightColor(), String.valueOf(Math.round(GROUND_DEFENSE_IMPROVED * 100f)));
        super.addImproveDesc(info, mode);
    }
}
