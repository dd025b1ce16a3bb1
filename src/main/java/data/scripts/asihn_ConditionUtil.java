/*
 * Marks market conditions as surveyed and raises the market itself to at least PRELIMINARY survey
 * level so those conditions can be seen. One method flips every condition, another only this mod's
 * own, deposit and data.scripts-plugin conditions, and a third a single condition by ID.
 * Exceptions are swallowed and the count of newly flipped conditions is returned.
 */
package data.scripts;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.impl.campaign.econ.ResourceDepositsCondition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * asihn 条件勘测工具：把市场上的条件标记为已勘测，并确保市场至少为 PRELIMINARY 勘测等级。
 */
public class asihn_ConditionUtil {

    /** 视为本 mod 条件的 ID 集合。 */
    private static final Set<String> OURS = new HashSet<>(Arrays.asList(
            "asihn_station_environment",
            "asihn_megastructure",
            "asihn_benefits_of_art",
            "asihn_cramped_quarters",
            "asihn_equatorial_accelerator",
            "asihn_dangerous_husbandry",
            "asihn_core_heat_field",
            "asihn_lack_of_stable_point",
            "asihn_planet_station_access",
            "solar_array",
            "habitable"
    ));

    /**
     * Only static helpers; no instances.
     */
    private asihn_ConditionUtil() {}

    /** 是否为矿床类条件 */
    private static boolean isDepositCondition(String id) {
        if (id == null) return false;
        try {
            // An ID is a deposit when it is a key of the COMMODITY map; any throw is treated as
            // not a deposit.
            return ResourceDepositsCondition.COMMODITY.containsKey(id);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 勘测等级为 NONE 或 SEEN 的市场提升到 PRELIMINARY；已更高的市场不动。
     */
    private static void ensureMarketVisible(MarketAPI m) {
        if (m == null) return;
        try {
            MarketAPI.SurveyLevel lvl = m.getSurveyLevel();
            // PRELIMINARY and FULL markets are never lowered; only NONE and SEEN are raised.
            if (lvl == MarketAPI.SurveyLevel.NONE || lvl == MarketAPI.SurveyLevel.SEEN) {
                m.setSurveyLevel(MarketAPI.SurveyLevel.PRELIMINARY);
            }
        } catch (Throwable ignored) {}
    }

    /** 标记单个条件为"已勘测"。 */
    public static void markSurveyed(MarketAPI m, String conditionId) {
        if (m == null || conditionId == null) return;
        try {
            List<MarketConditionAPI> conds = m.getConditions();
            if (conds == null) return;
            for (MarketConditionAPI c : conds) {
                if (c == null) continue;
                // Every matching entry is flipped, not only the first, and the market is made
                // visible even when no condition matched.
                if (conditionId.equals(c.getId()) && !c.isSurveyed()) {
                    c.setSurveyed(true);
                }
            }
            ensureMarketVisible(m);
        } catch (Throwable ignored) {}
    }

    /**
     * 一次性给 market 上**所有现存条件**标记 isSurveyed=true。
     *
     * @return 新标记的条件数量
     */
    public static int markAllSurveyed(MarketAPI m) {
        if (m == null) return 0;
        int n = 0;
        try {
            List<MarketConditionAPI> conds = m.getConditions();
            if (conds == null) return 0;
            for (MarketConditionAPI c : conds) {
                if (c == null) continue;
                // The inner try lets one failing condition be skipped without stopping the loop,
                // and it is not counted. With five conditions, two already surveyed, the result is
                // 3.
                if (!c.isSurveyed()) {
                    try {
                        c.setSurveyed(true);
                        n++;
                    } catch (Throwable ignored) {}
                }
            }
            // Visibility is raised even when every condition was already surveyed.
            ensureMarketVisible(m);
        } catch (Throwable ignored) {}
        return n;
    }

    /**
     * 只标记本 mod 条件、插件类位于 data.scripts. 包下的条件及矿床类条件为已勘测。
     * @return 新标记的条件数量
     */
    public static int markAllOursSurveyed(MarketAPI m) {
        if (m == null) return 0;
        int n = 0;
        boolean touched = false;
        try {
            List<MarketConditionAPI> conds = m.getConditions();
            if (conds == null) return 0;
            for (MarketConditionAPI c : conds) {
                if (c == null) continue;
                String id = c.getId();
                // A condition qualifies by its ID in OURS, then by a plugin class under the
                // data.scripts. package, then as a deposit.
                boolean ours = OURS.contains(id);
                if (!ours) {
                    try {
                        ours = c.getPlugin() != null
                                && c.getPlugin().getClass().getName().startsWith("data.scripts.");
                    } catch (Throwable ignored) {}
                }
                if (!ours) ours = isDepositCondition(id);
                if (!ours) continue;
                // Set for any qualifying condition, even one already surveyed, so a market with no
                // qualifying conditions keeps its survey level.
                touched = true;
                if (!c.isSurveyed()) {
                    // Unlike markAllSurveyed, a throw here ends the loop, skips the visibility
                    // raise and returns the count so far.
                    c.setSurveyed(true);
                    n++;
                }
            }
            if (touched) ensureMarketVisible(m);
        } catch (Throwable ignored) {}
        return n;
    }
}
