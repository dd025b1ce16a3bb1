/*
 * Decides, for one colony market and one terraforming project id, whether the project is
 * completed, in progress, available or locked, and builds the player-facing reason when it is
 * locked. getStatus checks recorded state from TerraformStateManager first, then infers completion
 * from the planet's current conditions, and only then asks getBlockingReason. getBlockingReason
 * looks up the project definition and runs an ordered chain of checks: habitability,
 * buried-resource rules, planet type, special-case projects, buildings, orbiting stations,
 * prerequisite memory flags and conditions. The first failing check's text is returned.
 * stateRequirementsMet repeats only the state checks as a boolean, without building requirements
 * and without building strings.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.stations.asihn_SiphonStation;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TerraformAvailabilityChecker {

    // 条件键
    private static final String CONDITION_IRRADIATED = "irradiated";
    private static final String CONDITION_VERY_COLD = "very_cold";
    private static final String CONDITION_COLD = "cold";

    // 项目 id
    private static final String PROJECT_DERAD = "asihn_derad";
    private static final String PROJECT_TEMP_EXTREME = "asihn_temp_extreme";
    
    // 建筑 id
    private static final String BUILDING_MANTLE_COOLER = "asihn_mantle_cooler";
    private static final String ORBITAL_THERMAL = "asihn_orbital_thermal";
    private static final String BUILDING_CORE_HEATER = "asihn_core_heater";
    private static final String WATER_LAUNCHER = "asihn_water_launcher";

    /**
     * Display states in priority order: getStatus returns the first one that applies, so a project
     * that is both recorded complete and active reports COMPLETED.
     */
    public enum Status {
        COMPLETED, ACTIVE, AVAILABLE, LOCKED
    }

    // 本星球自带水源：有水/宜居条件，或属于带水的行星类型。
    private static boolean hasNativeWaterSources(MarketAPI market) {
        // Checked before the planet type, so a water, water_surface or habitable condition counts
        // even on an otherwise dry planet type.
        if (market == null) return false;
        if (market.hasCondition("water") || market.hasCondition("water_surface") || market.hasCondition("habitable")) return true;
        // A market with no planet entity, such as a station, falls through to false here.
        String t = market.getPlanetEntity() == null ? null : market.getPlanetEntity().getTypeId();
        if (t == null) return false;
        return "terran".equals(t) || "terran-eccentric".equals(t)
                || "water".equals(t) || "jungle".equals(t) || "arid".equals(t)
                || "tundra".equals(t)
                || "asihn_semi_terran".equals(t);
    }

    /**
     * Never throws for a null market or id, or for an unknown project; all three report LOCKED,
     * and getBlockingReason is reached only after these guards.
     */
    public static Status getStatus(MarketAPI market, String projectId) {
        if (market == null || projectId == null) return Status.LOCKED;
        TerraformProjectDef def = TerraformProjectLoader.get(projectId);
        if (def == null) return Status.LOCKED;

        // The recorded completion flag wins first; stateSaysCompleted then catches projects whose
        // result already holds without a recorded flag, and only after both is the active flag
        // consulted.
        if (TerraformStateManager.isCompleted(market, projectId)) return Status.COMPLETED;
        if (stateSaysCompleted(market, def)) return Status.COMPLETED;
        if (TerraformStateManager.isActive(market, projectId)) return Status.ACTIVE;

        // 有具体阻断原因，就按锁定展示。
        if (getBlockingReason(market, projectId) != null) return Status.LOCKED;
        return Status.AVAILABLE;
    }

    /**
     * Infers completion from the planet itself: every prerequisite memory key must be satisfied,
     * then either all conditions the project would add are present or all it would remove are
     * absent.
     */
    private static boolean stateSaysCompleted(MarketAPI market, TerraformProjectDef def) {
        if (market == null || def == null) return false;
        for (String key : def.requiresMemory) {
            if (!memorySatisfied(market, key)) return false;
        }

        // 非资源项目：要添加的条件已全部存在，即视为完成。
        if (def.effectAddConditions != null && !asihn_ResourceTiers.isResourceProject(def.id) && !def.effectAddConditions.isEmpty()) {
            // Example: with effectAddConditions of habitable and mild_climate, completion needs
            // both present; one missing breaks out with all false and falls through to the removal
            // check.
            boolean all = true;
            for (String c : def.effectAddConditions) {
                if (!market.hasCondition(c)) { all = false; break; }
            }
            if (all) return true;
        }
        // An empty removal list is skipped, so a project whose lists are both empty is never
        // inferred complete here.
        if (def.effectRemoveConditions != null && !def.effectRemoveConditions.isEmpty()) {
            // 资源项目不以“条件已不存在”判定完成。
            if (asihn_ResourceTiers.isResourceProject(def.id)) {
                return false;
            }
            boolean all = true;
            for (String c : def.effectRemoveConditions) {
                if (market.hasCondition(c)) { all = false; break; }
            }
            if (all) return true;
        }
        return false;
    }

    /**
     * An explicit true memory flag always satisfies the key; otherwise a few known keys are
     * accepted when the planet already shows the result, so a planet that started habitable counts
     * as having finished the habitability and water steps.
     */
    private static boolean memorySatisfied(MarketAPI market, String key) {
        if (market.getMemoryWithoutUpdate().getBoolean(key)) return true;
        // 没有完成标记时，按星球的实际状态判断。
        if (key == null) return false;
        if ("$asihn_habitable_done".equals(key) && market.hasCondition("habitable")) return true;
        if ("$asihn_magnetized".equals(key)
                && marketHasIndustry(market, "asihn_magnetic_core")) return true;
        if ("$asihn_derad_done".equals(key) && !market.hasCondition(CONDITION_IRRADIATED)) return true;
        if ("$asihn_atmo_done".equals(key) && atmosphereRebuilt(market)) return true;
        // Atmosphere normalisation counts as done either on a habitable planet or when none of the
        // four abnormal atmosphere conditions remain.
        if ("$asihn_atmo_norm_done".equals(key) && (market.hasCondition("habitable") || normalizedAtmosphere(market))) return true;
        if ("$asihn_temp_extreme_done".equals(key) && tempNormal(market)) return true;
        if ("$asihn_water_done".equals(key) && market.hasCondition("habitable")) return true;
        return false;
    }

    // 没有任何异常大气条件（无/稀薄/稠密/有毒）。
    private static boolean normalizedAtmosphere(MarketAPI market) {
        return !market.hasCondition("no_atmosphere")
                && !market.hasCondition("thin_atmosphere")
                && !market.hasCondition("dense_atmosphere")
                && !market.hasCondition("toxic_atmosphere");
    }

    /**
     * 已有大气：带任一大气条件，或没有 no_atmosphere。
     */
    private static boolean atmosphereRebuilt(MarketAPI market) {
        // Evaluates true whenever no_atmosphere is absent; when no_atmosphere is present, the
        // result depends on whether one of the three other atmosphere conditions is also present.
        return market.hasCondition("thin_atmosphere")
                || market.hasCondition("dense_atmosphere")
                || market.hasCondition("toxic_atmosphere")
                || !market.hasCondition("no_atmosphere");
    }


    /**
     * 没有过热或过冷的温度条件。
     */
    private static boolean tempNormal(MarketAPI market) {
        return !market.hasCondition("very_hot")
                && !market.hasCondition("hot")
                && !market.hasCondition(CONDITION_VERY_COLD)
                && !market.hasCondition(CONDITION_COLD);
    }

    /**
     * Returns null for any project that is neither a bury nor an unbury project, so
     * getBlockingReason can call it unconditionally.
     */
    private static String getBuriedBlockingReason(MarketAPI market, String projectId) {
        boolean isBury = asihn_ResourceTiers.isBuryProject(projectId);
        boolean isUnbury = asihn_ResourceTiers.isUnburyProject(projectId);
        if (!isBury && !isUnbury) return null;
        
        String familyKey = asihn_ResourceTiers.familyKeyOf(projectId);
        String[] family = asihn_ResourceTiers.familyOfKey(familyKey);
        if (family == null) return "未定义的资源族：" + projectId;
        
        // A negative index means the planet has no tier of this resource family, which makes
        // burying meaningless.
        int currentIdx = asihn_ResourceTiers.currentIndex(market, family);
        if (isBury) {
            // The buried flag is a per-family memory key: bury is refused when it is already set,
            // unbury is refused when it is not. It is read before the tier, since a finished bury
            // leaves no tier behind.
            if (market.getMemoryWithoutUpdate().getBoolean(asihn_ResourceTiers.buriedFlagKey(familyKey)))
                return "这类资源已经被掩埋了";
            if (currentIdx < 0) return "该星球本来就没有这类资源";
        } else {
            if (!market.getMemoryWithoutUpdate().getBoolean(asihn_ResourceTiers.buriedFlagKey(familyKey)))
                return "这类资源没有被掩埋，不需要挖开";
        }

        // Any active project whose id starts with the family prefix blocks, for example asihn_ore_
        // for the ore family; a family without a known prefix skips this check.
        String prefix = prefixOfFamily(familyKey);
        if (prefix != null) {
            Map active = TerraformStateManager.getActiveProjects(market);
            if (active != null) {
                for (String activeId : (Set<String>) active.keySet()) {
                    if (activeId == null) continue;
                    if (activeId.startsWith(prefix)) {
                        return "该资源族有进行中的改造项目，等它完成再做";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a resource family key to the id prefix its projects share; any other key yields null.
     */
    private static String prefixOfFamily(String familyKey) {
        if ("ore".equals(familyKey)) return "asihn_ore_";
        if ("rare_ore".equals(familyKey)) return "asihn_rare_ore_";
        if ("volatiles".equals(familyKey)) return "asihn_vol_";
        if ("organics".equals(familyKey)) return "asihn_org_";
        if ("farmland".equals(familyKey)) return "asihn_farm_";
        return null;
    }

    /**
     * Assumes a non-null market, since the first checks call it directly. The checks run in a
     * fixed order and the first failing one returns its message, so the reason shown is always the
     * earliest unmet requirement; null means nothing blocks.
     */
    public static String getBlockingReason(MarketAPI market, String projectId) {
        TerraformProjectDef def = TerraformProjectLoader.get(projectId);
        if (def == null) return "未定义";

        // 已宜居星球不再做资源拓展（埋藏/挖掘除外）。
        boolean habitableLike = market.hasCondition("habitable")
                || market.getMemoryWithoutUpdate().getBoolean("$asihn_habitable_done");
        // Bury and unbury ids are exempt, so asihn_ore_bury on a habitable planet passes this gate
        // while asihn_ore_rich is refused.
        boolean resourceHardwarePrep = projectId != null
                && (projectId.endsWith("_bury") || projectId.endsWith("_unbury"));
        boolean resourceExpansion = projectId != null && (projectId.startsWith("asihn_ore_")
                || projectId.startsWith("asihn_rare_ore_") || projectId.startsWith("asihn_vol_"));
        if (habitableLike && !resourceHardwarePrep && resourceExpansion) {
            return "已宜居的星球不再进行资源拓展";
        }

        // 资源埋藏/挖掘：不能重复埋/重复挖；同族有进行中的项目时也阻断。
        String buriedReason = getBuriedBlockingReason(market, projectId);
        if (buriedReason != null) return buriedReason;

        // Planet type projects are blocked only when the planet already has the target type; an
        // unknown target (null) never blocks here.
        if (projectId != null && projectId.startsWith("asihn_type_")) {
            String currentTypeId = market.getPlanetEntity() == null ? null : market.getPlanetEntity().getTypeId();
            String targetId = TerraformVisuals.targetTypeOf(projectId);
            if (targetId != null && targetId.equals(currentTypeId)) return "该星球已经是这个类型";
        }

        // De-radiation has nothing to do without the irradiated condition, so it is locked rather
        // than offered.
        if (PROJECT_DERAD.equals(projectId) && !market.hasCondition(CONDITION_IRRADIATED)) {
            return "该殖民地没有辐射（完成磁场重建后本步会自动记为完成）";
        }

        // 极端温度项目的建筑要求由温度条件决定；星系无恒星时轨道热能站不起作用。
        boolean tenreiBandWithoutStar = PROJECT_TEMP_EXTREME.equals(projectId) && !hasStar(market);
        // Worked cases: very_cold with no star returns the no-star message; cold with no star
        // needs only the core heater; hot with a star needs the mantle cooler and the orbital
        // thermal station.
        if (PROJECT_TEMP_EXTREME.equals(projectId)) {
            boolean isCold = market.hasCondition(CONDITION_VERY_COLD) || market.hasCondition(CONDITION_COLD);
            if (tenreiBandWithoutStar && market.hasCondition(CONDITION_VERY_COLD)) {
                return "该星系里没有恒星：轨道设施无从生效，极端寒冷无法抵消（地热场只能补偿温和寒冷）";
            }
            // 寒冷用核心加热器，否则用地幔冷却器。
            String requiredBuilding = isCold ? BUILDING_CORE_HEATER : BUILDING_MANTLE_COOLER;
            if (!marketHasIndustry(market, requiredBuilding)) {
                return "需要建筑：" + getIndustryName(requiredBuilding);
            }
            if (!tenreiBandWithoutStar && !marketHasIndustry(market, ORBITAL_THERMAL)) {
                return "需要建筑：" + getIndustryName(ORBITAL_THERMAL);
            }
        }

        // Resource projects add their own tier-based reason, checked after the building
        // prerequisites specific to this class.
        if (asihn_ResourceTiers.isResourceProject(projectId)) {
            String resourceBlock = asihn_ResourceTiers.getBlockingReason(market, def);
            if (resourceBlock != null) return resourceBlock;
        }

        // 无恒星的极端温度项目不要求轨道热能站。
        if (def.requiresBuilding != null
                && !marketHasIndustry(market, def.requiresBuilding)
                && (!tenreiBandWithoutStar || !ORBITAL_THERMAL.equals(def.requiresBuilding))) {
            // The extra clause keeps the starless exemption consistent when a temperature
            // definition also lists the orbital thermal station as its single required building.
            return "需要建筑：" + getIndustryName(def.requiresBuilding);
        }

        // Any one functional building from the list satisfies this requirement.
        if (def.requiresBuildingAny != null && !def.requiresBuildingAny.isEmpty()
                && !marketHasAnyIndustry(market, def.requiresBuildingAny)) {
            return "需要建筑（以下其一）：" + namesOf(def.requiresBuildingAny);
        }

        // 同星系要求：要求水源发射器时，本星球有水源则跳过。
        if (def.requiresSameSystemBuilding != null
                && !(WATER_LAUNCHER.equals(def.requiresSameSystemBuilding) && hasNativeWaterSources(market))
                && !sameSystemHasIndustry(market, def.requiresSameSystemBuilding)) {
            // A water launcher elsewhere in the system is not demanded when the planet has its own
            // water, as decided by hasNativeWaterSources.
            return "同星系其他殖民地需要建筑：" + getIndustryName(def.requiresSameSystemBuilding);
        }

        if (def.requiresSameSystemBuildingAny != null && !def.requiresSameSystemBuildingAny.isEmpty()
                && !sameSystemHasAnyIndustry(market, def.requiresSameSystemBuildingAny)) {
            return "同星系其他殖民地需要建筑（以下其一）：" + namesOf(def.requiresSameSystemBuildingAny);
        }

        // 行星轨道要求：带标签的实体绕本行星轨道
        if (def.requiresOrbitingTag != null && !def.requiresOrbitingTag.isEmpty()
                && !hasOrbitingEntity(market, def.requiresOrbitingTag)) {
            return "需要该行星轨道上有空间站（行星站）";
        }

        // Memory prerequisites use memorySatisfied, so the planet's actual state can stand in for
        // a missing completion flag.
        for (String mem : def.requiresMemory) {
            if (!memorySatisfied(market, mem)) {
                return "缺少前置：" + describeMemory(mem);
            }
        }

        for (String cond : def.requiresConditions) {
            if (!market.hasCondition(cond)) return "缺少条件：" + cond;
        }
        if (def.requiresConditionsAny != null && !def.requiresConditionsAny.isEmpty()
                && !marketHasAnyCondition(market, def.requiresConditionsAny)) {
            return "缺少条件（以下其一）：" + joinIds(def.requiresConditionsAny);
        }
        // Forbidden memory uses only the raw flag, with no inference from conditions, unlike the
        // required keys above.
        for (String mem : def.forbiddenMemory) {
            if (market.getMemoryWithoutUpdate().getBoolean(mem)) {
                return "已存在：" + describeMemory(mem);
            }
        }
        for (String cond : def.forbiddenConditions) {
            if (market.hasCondition(cond)) return "已存在条件：" + cond;
        }

        return null;
    }

    /** 轻量满足判断，不生成字符串。 */
    public static boolean stateRequirementsMet(MarketAPI market, String projectId) {
        // Mirrors the state parts of getBlockingReason but omits every building and orbit check,
        // and uses the resource cap instead of the full resource reason, so it can be true while
        // getStatus still reports LOCKED for missing buildings.
        if (market == null || projectId == null) return false;
        TerraformProjectDef def = TerraformProjectLoader.get(projectId);
        if (def == null) return false;
        for (String mem : def.requiresMemory) if (!memorySatisfied(market, mem)) return false;
        for (String mem : def.forbiddenMemory) if (market.getMemoryWithoutUpdate().getBoolean(mem)) return false;
        for (String cond : def.requiresConditions) if (!market.hasCondition(cond)) return false;
        if (def.requiresConditionsAny != null && !def.requiresConditionsAny.isEmpty()
                && !hasAnyCondition(market, def.requiresConditionsAny)) return false;
        for (String cond : def.forbiddenConditions) if (market.hasCondition(cond)) return false;
        if (PROJECT_DERAD.equals(projectId) && !market.hasCondition(CONDITION_IRRADIATED)) return false;
        if (PROJECT_TEMP_EXTREME.equals(projectId) && !hasStar(market) && market.hasCondition(CONDITION_VERY_COLD)) return false;
        if (asihn_ResourceTiers.isResourceProject(projectId) && asihn_ResourceTiers.isCapped(market, def)) return false;
        return true;
    }

    private static boolean hasAnyCondition(MarketAPI market, List<String> conds) {
        for (String cond : conds) if (market.hasCondition(cond)) return true;
        return false;
    }

    /**
     * Any exception from the market's system lookup is swallowed and reported as no system, so
     * callers treat it like a market outside a star system.
     */
    public static StarSystemAPI systemOf(MarketAPI market) {
        if (market == null) return null;
        try {
            return market.getStarSystem();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 检查是否有带指定标签之一的实体绕本殖民地所在行星运行。
     */
    private static boolean hasOrbitingEntity(MarketAPI market, List<String> tags) {
        // Scans every entity in the market's system; an entity passes if it carries any one of the
        // tags and its orbit focus is this market's planet.
        if (market == null || market.getPlanetEntity() == null) return false;
        StarSystemAPI sys = systemOf(market);
        if (sys == null) return false;
        PlanetAPI myPlanet = market.getPlanetEntity();
        for (SectorEntityToken e : sys.getAllEntities()) {
            if (e == null) continue;
            boolean tagOk = false;
            for (String tg : tags) { if (e.hasTag(tg)) { tagOk = true; break; } }
            if (!tagOk) continue;
            SectorEntityToken focus = e.getOrbitFocus();
            if (focus != null && focus.equals(myPlanet)) return true;
        }
        return false;
    }

    private static boolean hasStar(MarketAPI market) {
        // Passes the possibly null system straight through; the star check itself is delegated.
        return asihn_SiphonStation.systemHasStar(systemOf(market));
    }

    private static boolean marketHasIndustry(MarketAPI market, String id) {
        // A null id counts as present, so an unset requirement never blocks. Ids with a
        // compatibility equivalent are decided by the compatibility layer instead.
        if (id == null) return true;
        // TASC 兼容：有等价建筑时交给兼容层判断。
        if (asihn_TascBuildingCompat.hasEquivalent(id)) {
            return asihn_TascBuildingCompat.hasIndustryOrEquivalent(market, id);
        }
        Industry i = market.getIndustry(id);
        // The building must exist, be functional and be finished; one still under construction
        // does not count.
        return i != null && i.isFunctional() && !i.isBuilding();
    }

    private static boolean marketHasAnyIndustry(MarketAPI market, List<String> ids) {
        for (String id : ids) if (marketHasIndustry(market, id)) return true;
        return false;
    }

    private static boolean marketHasAnyCondition(MarketAPI market, List<String> conds) {
        for (String cond : conds) if (market.hasCondition(cond)) return true;
        return false;
    }

    private static String joinIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) { if (sb.length() > 0) sb.append(" / "); sb.append(id); }
        return sb.toString();
    }

    /**
     * 同星系是否有别的殖民地拥有某个 industry（不含本 market）。
     */
    private static boolean sameSystemHasIndustry(MarketAPI market, String buildingId) {
        // Mirrors marketHasIndustry but searches other markets, so a building on this colony alone
        // does not satisfy a same-system requirement.
        if (buildingId == null) return true;
        if (asihn_TascBuildingCompat.hasEquivalent(buildingId)) {
            return asihn_TascBuildingCompat.sameSystemHasIndustryOrEquivalent(market, buildingId);
        }
        StarSystemAPI sys = systemOf(market);
        if (sys == null) return false;
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            // Systems are compared by reference; markets with no system never match. This market
            // is skipped by reference or by equal id.
            if (m == null || systemOf(m) != sys) continue;
            if (m == market || m.getId().equals(market.getId())) continue;
            Industry i = m.getIndustry(buildingId);
            if (i != null && i.isFunctional() && !i.isBuilding()) return true;
        }
        return false;
    }

    private static boolean sameSystemHasAnyIndustry(MarketAPI market, List<String> buildingIds) {
        for (String id : buildingIds) if (sameSystemHasIndustry(market, id)) return true;
        return false;
    }

    private static String namesOf(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) { if (sb.length() > 0) sb.append(" / "); sb.append(getIndustryName(id)); }
        return sb.toString();
    }

    // 建筑 id → 显示名。
    private static String getIndustryName(String buildingId) {
        String n;
        // If the spec lookup throws, the raw building id is used as the name before the
        // compatibility layer adds its description.
        try {
            n = Global.getSettings().getIndustrySpec(buildingId).getName();
        } catch (Throwable t) {
            n = buildingId;
        }
        return asihn_TascBuildingCompat.describe(buildingId, n);
    }

    private static String describeMemory(String key) {
        if (key == null) return "?";
        if (key.endsWith("_done")) {
            // Strips the leading character and the trailing _done to get a project id:
            // $asihn_derad_done becomes asihn_derad, shown as that project's name followed by the
            // completion word.
            String pid = key.substring(1, key.length() - 5);
            TerraformProjectDef def = TerraformProjectLoader.get(pid);
            if (def != null) return def.name + " 完成";
        }
        if (key.contains("magnetized")) return "磁场已重建";
        return key;
    }
}
