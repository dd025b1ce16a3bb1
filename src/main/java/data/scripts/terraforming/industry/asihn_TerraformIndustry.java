/*
 * Turns market size into commodity demand for a family of terraforming industries that share this
 * one class, using static tables keyed by industry id for demand letters, a scale factor and an
 * optional market condition. apply() sets demand from those tables. Finishing construction places
 * orbital structures and the mapped condition, and removal takes them off again. The orbital
 * thermal variant picks mirrors or shades from the market's light and temperature conditions, and
 * that choice sets its name, sprite and structures. Whether it can be built depends on station
 * kind, a water source and high gravity, and each block has matching refusal text.
 */
package data.scripts.terraforming.industry;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_ConditionUtil;
import data.scripts.stations.conditions.asihn_StationEnvironment;
import data.scripts.terraforming.asihn_OrbitalStructures;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 地貌改造类设施：按市场规模产生需求，并维护对应的市场条件与轨道结构（本身不产出资源）。
 */
public class asihn_TerraformIndustry extends BaseIndustry implements asihn_FinishedIndustry  {

    private static final Map<String, Map<String, Integer>> DEMANDS = new LinkedHashMap<>();

    private static final String ID_ORBITAL_THERMAL = "asihn_orbital_thermal";
    private static final String CONDITION_SOLAR_ARRAY = "solar_array";

    private static final String ID_WATER_LAUNCHER = "asihn_water_launcher";

    private static final String ID_CORE_HEATER = "asihn_core_heater";
    private static final String ID_CRUST_FRACTURER = "asihn_crust_fracturer";
    private static final String ID_EQUATORIAL_ACCELERATOR = "asihn_equatorial_accelerator";

    /**
     * Market memory key read by stationKindOf; only the stored values "planet" and "mining" allow
     * any build on a station.
     */
    private static final String MEM_STATION_KIND = "$asihn_station_kind";
    /**
     * Only these three ids carry a market condition; for any other id, syncThermalFacilities and
     * removeOwnCondition leave conditions alone.
     */
    private static final Map<String, String> INDUSTRY_CONDITIONS = new LinkedHashMap<>();
    /**
     * Each letter present turns on demand for one commodity in apply(); an id with no entry gets
     * no demand at all.
     */
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    /**
     * Demand multiplier per industry id; apply() uses 1.0 for ids missing here.
     */
    private static final Map<String, Float> SCALE = new LinkedHashMap<>();

    static {
        // Per-industry demand scaling.
        SCALE.put("asihn_mantle_cooler",  1.5f);
        SCALE.put("asihn_core_heater",    1.5f);
        SCALE.put("asihn_crust_fracturer", 1.5f);

        SCALE.put("asihn_magnetic_core",  1.0f);
        SCALE.put("asihn_orbital_thermal", 1.0f);
        SCALE.put("asihn_equatorial_accelerator", 1.0f);
        SCALE.put("asihn_water_launcher", 1.0f);

        SCALE.put("asihn_magnetic_shield", 0.75f);
        SCALE.put("asihn_atmospheric",     0.75f);
        SCALE.put("asihn_biomass_seeder",  0.75f);
        SCALE.put("asihn_dangerous_husbandry", 0.75f);

        // Which supply dimensions each industry uses (S=supplies, M=machinery, V=volatiles, F=fuel).
        CATEGORIES.put("asihn_magnetic_core",   "SMF");
        CATEGORIES.put("asihn_magnetic_shield", "MF");
        CATEGORIES.put("asihn_atmospheric",     "SMV");
        CATEGORIES.put("asihn_orbital_thermal", "SM");
        CATEGORIES.put("asihn_mantle_cooler",   "SMF");
        CATEGORIES.put("asihn_core_heater",     "MFV");
        CATEGORIES.put("asihn_water_launcher",  "MF");
        CATEGORIES.put("asihn_crust_fracturer", "MFV");
        CATEGORIES.put("asihn_biomass_seeder",  "MV");
        CATEGORIES.put("asihn_dangerous_husbandry", "SM");
        CATEGORIES.put("asihn_equatorial_accelerator", "MF");

        INDUSTRY_CONDITIONS.put(ID_ORBITAL_THERMAL, CONDITION_SOLAR_ARRAY);
        INDUSTRY_CONDITIONS.put(ID_CORE_HEATER, "asihn_core_heat_field");
        INDUSTRY_CONDITIONS.put(ID_EQUATORIAL_ACCELERATOR, "asihn_equatorial_accelerator");
    }

    private static Map<String, Integer> demand(int supplies, int machinery, int volatiles, int fuel) {
        Map<String, Integer> map = new LinkedHashMap<>();
        if (supplies > 0) map.put("supplies", supplies);
        if (machinery > 0) map.put("heavy_machinery", machinery);
        if (volatiles > 0) map.put("volatiles", volatiles);
        if (fuel > 0) map.put("fuel", fuel);
        return map;
    }

    /** 需求按市场规模缩放，至少为 1。 */
    private int adj(int size, float factor) {
        // Rounds the scaled size and never goes below 1: size 3 at 1.5 gives round(4.5)=5, size 1
        // at 0.75 gives round(0.75)=1, and size 0 still gives 1.
        return Math.max(1, Math.round(size * factor));
    }

    @Override
    public void apply() {
        super.apply(true);
        // Ids without a category string, or a null market, return before any demand is set.
        String cat = CATEGORIES.get(getId());
        if (cat == null || market == null) return;
        int size = market.getSize();
        float factor = SCALE.containsKey(getId()) ? SCALE.get(getId()) : 1.0f;
        // Every selected commodity gets the same amount; for core heater ("MFV", 1.5) at size 5
        // that is 8 machinery, 8 fuel and 8 volatiles, while supplies is set to 0.
        demand("supplies",        cat.indexOf('S') >= 0 ? adj(size, factor) : 0);
        demand("heavy_machinery", cat.indexOf('M') >= 0 ? adj(size, factor) : 0);
        demand("volatiles",       cat.indexOf('V') >= 0 ? adj(size, factor) : 0);
        demand("fuel",            cat.indexOf('F') >= 0 ? adj(size, factor) : 0);
        // This id also demands marines and hand weapons at the same scaled amount, e.g. size 6 at
        // 0.75 gives round(4.5)=5 of each.
        if ("asihn_dangerous_husbandry".equals(getId())) {
            demand("marines", adj(size, factor));
            demand("hand_weapons", adj(size, factor));
        }
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
    }

    @Override
    public void unapply() {
        super.unapply();
    }

    // 完工时立即施放轨道结构与市场条件。
    @Override
    protected void buildingFinished() {
        super.buildingFinished();
        // Passing true makes syncThermalFacilities treat the industry as built without consulting
        // isBuildFinished.
        syncThermalFacilities(true);
    }

    // 拆除时同步撤销轨道结构与市场条件。
    @Override
    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
        // Cleanup runs in this order before the base removal: for the orbital thermal array only,
        // orbital structures and the solar array condition, then whichever condition this id maps to.
        if (isOrbitalThermal()) {
            asihn_OrbitalStructures.clear(getMarket());
            removeSolarArray();
        }
        removeOwnCondition();
        super.notifyBeingRemoved(mode, forUpgrade);
    }

    /** 是否轨道热力阵列。 */
    public boolean isOrbitalThermal() {
        return ID_ORBITAL_THERMAL.equals(getId());
    }

    /** 装哪种结构：光弱或寒冷 → 轨道镜阵列；炎热 → 遮阳板阵列；其余及无市场时按镜阵列。 */
    public boolean wantsMirrors() {
        return wantsMirrorsFor(getMarket());
    }

    /** 同上，按市场判断。 */
    public static boolean wantsMirrorsFor(MarketAPI m) {
        // With no market, mirrors are the default.
        if (m == null) return true;
        // Light and cold are checked first, so a market that is both poor_light and hot still gets
        // mirrors.
        if (m.hasCondition("poor_light") || m.hasCondition("very_cold") || m.hasCondition("cold")) return true;
        if (m.hasCondition("very_hot") || m.hasCondition("hot")) return false;
        return true; // 温带及其他
    }

    @Override
    public String getCurrentName() {
        // 轨道热力阵列的名称随所建结构显示为镜阵列或遮阳板阵列。
        if (!isOrbitalThermal()) return super.getCurrentName();
        return wantsMirrors() ? "轨道镜阵列" : "遮阳板阵列";
    }

    @Override
    public String getCurrentImage() {
        // Image preference is the orbital thermal sprite for the current structure kind, then a
        // station variant, then the per-id sprite, then the base image; a null lookup falls
        // through to the next step.
        if (isOrbitalThermal()) {
            String image = asihn_IndustrySprites.get(wantsMirrors()
                    ? "asihn_orbital_mirror"
                    : "asihn_orbital_shade");
            return image != null ? image : super.getCurrentImage();
        }
        if (isStationMarket(getMarket())) {
            String overlay = asihn_IndustrySprites.get(getId() + "_station");
            if (overlay != null) return overlay;
        }
        String image = asihn_IndustrySprites.get(getId());
        return image != null ? image : super.getCurrentImage();
    }

    /** 本实例就是这个市场当前安装的设施。 */
    private boolean installedInstance() {
        MarketAPI m = getMarket();
        // The market's registered industry for this id must be this very object, so another
        // instance with the same id cannot place or remove structures.
        return m != null && m.getIndustry(getId()) == this;
    }

    /** 建造完成（非建造状态且进度满）。 */
    private boolean builtNow() {
        return isBuildFinished();
    }

    @Override
    public boolean isBuildFinished() {
        // Finished means functional, not building, and buildTime exactly 1.0; isBuiltEver checks
        // only the last of these.
        return isFunctional() && !isBuilding() && buildTime == 1.0f;
    }

    @Override
    public boolean isBuiltEver() {
        return buildTime == 1.0f;
    }

    private void syncThermalFacilities(boolean newlyFinished) {
        MarketAPI m = getMarket();
        if (m == null) return;
        if (!installedInstance()) return;
        // With false, only isBuildFinished decides, and an unbuilt state clears the structures and
        // withdraws the condition.
        boolean built = newlyFinished || builtNow();
        if (isOrbitalThermal()) {
            // The mirror or shade choice is read from the market's conditions at this moment.
            if (built) asihn_OrbitalStructures.ensure(m, wantsMirrors());
            else asihn_OrbitalStructures.clear(m);
        }
        String cond = INDUSTRY_CONDITIONS.get(getId());
        if (cond == null) return;
        if (built) {
            // Adds the condition only when it is absent, so repeated syncs do not stack it, and
            // marks it surveyed either way.
            if (!m.hasCondition(cond)) m.addCondition(cond);
            asihn_ConditionUtil.markSurveyed(m, cond);
        } else if (m.hasCondition(cond)) {
            m.removeCondition(cond);
        }
    }

    private void addSolarArray() {
        MarketAPI m = getMarket();
        if (m == null) return;
        if (!m.hasCondition(CONDITION_SOLAR_ARRAY)) m.addCondition(CONDITION_SOLAR_ARRAY);
        asihn_ConditionUtil.markSurveyed(m, CONDITION_SOLAR_ARRAY);
    }

    private void removeSolarArray() {
        MarketAPI m = getMarket();
        if (m == null) return;
        if (m.hasCondition(CONDITION_SOLAR_ARRAY)) m.removeCondition(CONDITION_SOLAR_ARRAY);
    }

    private void removeOwnCondition() {
        MarketAPI m = getMarket();
        if (m == null) return;
        String cond = INDUSTRY_CONDITIONS.get(getId());
        // Ids with no entry in INDUSTRY_CONDITIONS leave conditions untouched.
        if (cond != null && m.hasCondition(cond)) m.removeCondition(cond);
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        // The grey note appears only while the industry is functional.
        if (!isFunctional()) return;
        tooltip.addPara(
                "地貌改造设施：为改造项目提供作业条件。",
                10f, Misc.getGrayColor());
    }

    @Override
    public boolean isAvailableToBuild() {
        MarketAPI m = getMarket();
        // Station rules are checked first, and only when a market exists.
        if (m != null && isStationMarket(m)) {
            if (!allowedOnThisStation(getId(), m)) return false;
        }
        // Stations skip the water-source test, so on a station the station-kind table alone
        // decides.
        if (ID_WATER_LAUNCHER.equals(getId())
                && !isStationMarket(m)
                && !canLaunchWater(m)) {
            return false;
        }
        // The high-gravity requirement is enforced only when a market is present.
        if (ID_EQUATORIAL_ACCELERATOR.equals(getId()) && m != null && !m.hasCondition("high_gravity")) return false;
        return super.isAvailableToBuild();
    }

    @Override
    public String getUnavailableReason() {
        MarketAPI m = getMarket();
        // Checks follow the same order as isAvailableToBuild, so the text shown matches the first
        // rule that blocks building.
        if (m != null && isStationMarket(m) && !allowedOnThisStation(getId(), m)) {
            return "地貌改造设施需要行星地表与地壳，基本不能在空间站上建造（例外：行星站可建地壳破碎装置、采矿站可建水体发射）。";
        }
        if (ID_WATER_LAUNCHER.equals(getId())
                && !isStationMarket(m)
                && !canLaunchWater(m)) {
            return "只能建造在冰封、冰火山或海洋行星上：需要就近的冰质天体或液态水来源。";
        }
        if (m != null && ID_EQUATORIAL_ACCELERATOR.equals(getId()) && !m.hasCondition("high_gravity")) {
            return "该行星不是高重力世界，没有需要抵消的重力。";
        }
        return super.getUnavailableReason();
    }

    /** 站点例外表：行星站只可建地壳破碎装置；采矿站只可建水体发射。 */
    private static boolean allowedOnThisStation(String id, MarketAPI m) {
        String kind = stationKindOf(m);
        // A recorded kind decides on its own: planet stations allow only the crust fracturer, and
        // mining stations allow only the water launcher.
        if ("planet".equals(kind)) return ID_CRUST_FRACTURER.equals(id);
        if ("mining".equals(kind)) return ID_WATER_LAUNCHER.equals(id);
        // 未记录站点种类时，靠 boggled 矿站标签推断采矿站。
        if (kind == null && isForeignMiningStation(m)) return ID_WATER_LAUNCHER.equals(id);
        // Any other recorded kind, or an untagged station with no kind, allows nothing.
        return false;
    }

    /** 主实体带 boggled 矿站标签即视为外来采矿站。 */
    private static boolean isForeignMiningStation(MarketAPI m) {
        try {
            if (m == null) return false;
            SectorEntityToken e = m.getPrimaryEntity();
            return e != null && e.hasTag(TAG_TASC_MINING);
        } catch (Throwable t) {
            return false;
        }
    }

    /** boggled 的矿站标签。 */
    private static final String TAG_TASC_MINING = "boggled_mining";

    private static boolean isStationMarket(MarketAPI m) {
        return asihn_StationEnvironment.isStationMarket(m);
    }

    private static String stationKindOf(MarketAPI m) {
        if (m == null || m.getMemoryWithoutUpdate() == null) return null;
        // A stored value of any type other than String counts as no recorded kind.
        Object v = m.getMemoryWithoutUpdate().get(MEM_STATION_KIND);
        return v instanceof String ? (String) v : null;
    }

    /** 水源：行星带冰、冰火山或水体条件，或本身是冰封/冰火山类型；无市场时放行。 */
    private static boolean canLaunchWater(MarketAPI m) {
        // Without a market the water launcher is not blocked.
        if (m == null) return true;
        // Any one of these conditions is enough, whatever the planet type.
        if (m.hasCondition("ice")
                || m.hasCondition("cryovolcanic")
                || m.hasCondition("water")
                || m.hasCondition("water_surface")) {
            return true;
        }
        String type = planetTypeOf(m);
        // Otherwise the planet type id of the primary entity decides; an entity that is not a
        // planet gives null and so false.
        if (type != null) {
            return "cryovolcanic".equals(type)
                    || "frozen".equals(type)
                    || "frozen1".equals(type)
                    || "frozen2".equals(type)
                    || "frozen3".equals(type)
                    ;
        }
        return false;
    }

    private static String planetTypeOf(MarketAPI m) {
        try {
            SectorEntityToken pe = m.getPrimaryEntity();
            // Returns null for non-planet entities and on any error; the only caller passes a
            // non-null market.
            if (pe instanceof PlanetAPI) return ((PlanetAPI) pe).getTypeId();
        } catch (Throwable ignored) { }
        return null;
    }
}
