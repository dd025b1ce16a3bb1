/*
 * Decides whether a market, or another market in the same star system, has a running industry or
 * its TASC counterpart, and labels industries for the UI with that counterpart. A fixed
 * three-entry map links each asihn industry id to a TASC industry id. Counterparts are looked for
 * only when the TASC mod is reported enabled, and that check is made once and then cached. An
 * industry counts as running when it is functional and not under construction, and counterpart ids
 * are matched ignoring case.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 等价建筑识别与描述。TASC 是可选依赖，只靠一张静态对照表：
 * <ol>
 *   <li><b>兼容</b>：{@code hasIndustryOrEquivalent} 把 TASC 等价建筑也判入。</li>
 *   <li><b>描述</b>：{@code describe} 为原版建筑名注明其 TASC 等价物；
 *       {@code table} 返回完整映射。</li>
 * </ol>
 *
 * <p>{@link #enabled} 为一次缓存的 mod 启用判定，未装 TASC 时只按原版建筑判定。</p>
 */
public class asihn_TascBuildingCompat {

    private static final String TASC_ID = "Terraforming & Station Construction";

    /** 原版 industry id → TASC 等价 industry id。 */
    private static final Map<String, String> EQUIVALENTS = new LinkedHashMap<>();

    static {
        // Insertion order here is the row order that table returns, because the map is a
        // LinkedHashMap.
        EQUIVALENTS.put("asihn_orbital_thermal", "BOGGLED_STELLAR_REFLECTOR_ARRAY");
        EQUIVALENTS.put("asihn_atmospheric",     "BOGGLED_ATMOSPHERE_PROCESSOR");
        EQUIVALENTS.put("asihn_crust_fracturer", "BOGGLED_PLANET_CRACKER");
    }

    /**
     * Stays null until the first call to enabled. After that it is fixed for the session,
     * including a false stored after a failed query.
     */
    private static Boolean enabled = null;

    private asihn_TascBuildingCompat() {}

    /** TASC mod 是否启用（缓存一次）。 */
    public static boolean enabled() {
        if (enabled != null) return enabled;
        boolean on = false;
        try {
            on = Global.getSettings().getModManager().isModEnabled(TASC_ID);
        } catch (Throwable t) { /* 查询失败按未启用处理 */ }
        enabled = on;
        return on;
    }

    // =====================================================================
    // 兼容：等价判定
    // =====================================================================

    /** industry 是否存在等价（不管 TASC 是否启用）。 */
    public static boolean hasEquivalent(String industryId) {
        return industryId != null && EQUIVALENTS.containsKey(industryId);
    }

    /** 取等价 industry id；无等价返 null。 */
    public static String equivalentOf(String industryId) {
        return industryId == null ? null : EQUIVALENTS.get(industryId);
    }

    /**
     * market 是否有 industryId **或其 TASC 等价建筑**（只算运行且不在建）。
     */
    public static boolean hasIndustryOrEquivalent(MarketAPI market, String industryId) {
        if (market == null || industryId == null) return false;
        // The given id is looked up exactly first. The counterpart is searched only if that
        // industry is absent or not running.
        if (running(market.getIndustry(industryId))) return true;
        String eq = equivalentOf(industryId);
        if (eq != null && enabled()) {
            return hasIndustryIgnoreCase(market, eq);
        }
        return false;
    }

    /**
     * 同 star system 内除本市场以外的任意市场是否有该 industry 或其 TASC 等价（运营中）。
     *
     * <p>本市场按引用和 id 两种方式排除。</p>
     *
     * <p>star system 为 null 时返 false。</p>
     */
    public static boolean sameSystemHasIndustryOrEquivalent(MarketAPI market,
                                                            String industryId) {
        if (market == null || industryId == null) return false;
        try {
            StarSystemAPI sys = market.getStarSystem();
            if (sys == null) return false;
            // The counterpart is resolved once before the loop. It is null when TASC is off, so
            // then only the given id is checked.
            String eq = enabled() ? equivalentOf(industryId) : null;
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null) continue;
                if (m == market) continue;
                if (m.getId().equals(market.getId())) continue;
                // Star systems are compared by reference.
                if (m.getStarSystem() != sys) continue;
                if (running(m.getIndustry(industryId))) return true;
                if (eq != null && hasIndustryIgnoreCase(m, eq)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 大小写不敏感的 industry 命中（只算运行且不在建）。
     */
    private static boolean hasIndustryIgnoreCase(MarketAPI market, String industryId) {
        try {
            // Compares every industry's id ignoring case, instead of a single exact lookup, so a
            // counterpart stored in different letter case still matches.
            for (Industry ind : market.getIndustries()) {
                if (ind == null || ind.getId() == null) continue;
                if (ind.getId().equalsIgnoreCase(industryId) && running(ind)) return true;
            }
        } catch (Throwable t) { /* 防御 */ }
        return false;
    }

    /** industry 运行且非在建中。 */
    private static boolean running(Industry ind) {
        return ind != null && ind.isFunctional() && !ind.isBuilding();
    }

    // =====================================================================
    // 描述：UI 注释用
    // =====================================================================

    /**
     * 生成原版工业名注释。对有 TASC 等价且 TASC 已启用的条目，
     * 注明"或 TASC 的 xxx"；其余返原版 name（为 null 时返 id）。
     */
    public static String describe(String industryId, String vanillaName) {
        // With no id, returns the name, or "?" when both are null.
        if (industryId == null) return vanillaName == null ? "?" : vanillaName;
        String eq = equivalentOf(industryId);
        String base = vanillaName == null ? industryId : vanillaName;
        if (eq != null && enabled()) {
            return base + "（或 TASC 的" + tascName(eq) + "）";
        }
        return base;
    }

    /** 取 TASC 等价 industry 的显示名；先按原 id，再按小写 id，都取不到返回 id 本身。 */
    private static String tascName(String tascId) {
        try {
            return Global.getSettings().getIndustrySpec(tascId).getName();
        } catch (Throwable t) {
            try {
                // The second attempt uses the lowercased id, since the counterpart ids in the map
                // are upper case.
                return Global.getSettings().getIndustrySpec(tascId.toLowerCase()).getName();
            } catch (Throwable t2) {
                return tascId;
            }
        }
    }

    /**
     * 对照表：原版 id → TASC 等价 id，与是否启用无关。返回新 List。
     */
    public static List<String[]> table() {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : EQUIVALENTS.entrySet()) {
            // Each row is a fresh two-element array, so editing the rows cannot change the map.
            rows.add(new String[]{ e.getKey(), e.getValue() });
        }
        return rows;
    }
}
