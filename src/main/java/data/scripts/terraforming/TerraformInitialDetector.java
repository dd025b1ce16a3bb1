/*
 * Per-colony bookkeeping the terraforming code reads. detect records the planet's original type
 * once, before any project changes it. markHabitableMemory sets the habitable-done flag on a
 * colony that is already habitable, which the generated planet-type projects require.
 * reconcileBuildingConditions keeps the conditions terraforming buildings bring in step with those
 * buildings: present while the building counts as built, gone otherwise.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;
import data.scripts.terraforming.industry.asihn_FinishedIndustry;

import java.util.LinkedHashMap;
import java.util.Map;

/** 改造初始状态探测与建筑条件同步 */
public class TerraformInitialDetector {

    public static final String ORIGINAL_TYPE_KEY = "$asihn_original_type";
    public static final String HABITABLE_DONE_KEY = "$asihn_habitable_done";
    /** 前缀 + 条件 id：该条件是由改造建筑补上的 */
    private static final String ADDED_BY_BUILDING_PREFIX = "$asihn_bldcond_";

    /** 改造建筑 → 它带来的市场条件 */
    private static final Map<String, String> BUILDING_CONDITIONS = new LinkedHashMap<String, String>();

    static {
        BUILDING_CONDITIONS.put("asihn_orbital_thermal", "solar_array");
        BUILDING_CONDITIONS.put("asihn_core_heater", "asihn_core_heat_field");
        BUILDING_CONDITIONS.put("asihn_equatorial_accelerator", "asihn_equatorial_accelerator");
        BUILDING_CONDITIONS.put("asihn_dangerous_husbandry", "asihn_dangerous_husbandry");
    }

    private TerraformInitialDetector() {}

    /** 首次见到时记下星球原始类型；已记过则不动。 */
    public static void detect(MarketAPI market) {
        if (market == null || market.getPlanetEntity() == null) return;
        if (market.getMemoryWithoutUpdate().get(ORIGINAL_TYPE_KEY) != null) return;
        market.getMemoryWithoutUpdate().set(ORIGINAL_TYPE_KEY, market.getPlanetEntity().getTypeId());
    }

    /** 已宜居的殖民地打上宜居化完成标记。 */
    public static void markHabitableMemory(MarketAPI market) {
        if (market == null || !market.hasCondition("habitable")) return;
        if (!market.getMemoryWithoutUpdate().getBoolean(HABITABLE_DONE_KEY)) {
            market.getMemoryWithoutUpdate().set(HABITABLE_DONE_KEY, true);
        }
    }

    /** 建筑带来的条件与建筑同步：建成（按停工保留设置）则补上，未建成或已拆则撤掉。 */
    public static void reconcileBuildingConditions(MarketAPI market) {
        if (market == null) return;
        boolean keep = asihn_Settings.keepConditionWhenHalted();
        for (Map.Entry<String, String> e : BUILDING_CONDITIONS.entrySet()) {
            Industry ind = market.getIndustry(e.getKey());
            boolean built = ind instanceof asihn_FinishedIndustry
                    && (keep ? ((asihn_FinishedIndustry) ind).isBuiltEver() : ((asihn_FinishedIndustry) ind).isBuildFinished());
            boolean has = market.hasCondition(e.getValue());
            String addedKey = ADDED_BY_BUILDING_PREFIX + e.getValue();
            boolean owned = market.getMemoryWithoutUpdate().getBoolean(addedKey) || e.getValue().startsWith("asihn_");
            if (built && !has) {
                market.addCondition(e.getValue());
                market.getMemoryWithoutUpdate().set(addedKey, true);
                asihn_ConditionUtil.markSurveyed(market, e.getValue());
            } else if (!built && has && owned) {
                market.removeCondition(e.getValue());
                market.getMemoryWithoutUpdate().unset(addedKey);
            }
        }
    }
}
