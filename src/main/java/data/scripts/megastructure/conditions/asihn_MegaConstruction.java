/*
 * A market condition that holds a market at a size cached in its memory. When nothing is cached,
 * the size comes from the "maxColonySize" setting, or 6 if that can't be read. It also adds
 * industry slots and stability taken from asihn_Settings. The static getSize, setSize and pinSize
 * are the entry points for other code. pinSize also lowers the max_market_size stat down to the
 * current size and removes population_N conditions above that size.
 */
package data.scripts.megastructure.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;

/**
 * 巨型结构条件。
 *
 *   - apply 时把市场规模设为缓存值（未缓存时取设置里的殖民地规模上限），
 *     并按设置加工业槽与稳定度。
 *   - 缓存挂 market.getMemoryWithoutUpdate()，键名 $asihn_mega_size。
 */
public class asihn_MegaConstruction extends BaseMarketConditionPlugin {

    public static final float INDUSTRY_SLOT_MODIFIER = -2f;

    public static final float STABILITY_BONUS = 3f;

    /** 缓存键（挂 market.getMemoryWithoutUpdate()），存市场应有的规模。 */
    public static final String MEM_SIZE = "$asihn_mega_size";

    private static final String MOD_ID = "asihn_mega_construction";

    /** 读不到设置时的兜底规模。 */
    public static final int FALLBACK_SIZE = 6;

    /** 默认规模 = 设置里的殖民地规模上限。 */
    public static int defaultSize() {
        try {
            int m = Global.getSettings().getInt("maxColonySize");
            // A non-positive or unreadable setting falls back to FALLBACK_SIZE.
            return m > 0 ? m : FALLBACK_SIZE;
        } catch (Throwable ignored) { return FALLBACK_SIZE; }
    }

    // ===== 对外 API：缓存读写 =====

    /** 读缓存；没有有效的缓存值时用默认规模。 */
    public static int getSize(MarketAPI market) {
        if (market == null || market.getMemoryWithoutUpdate() == null) return defaultSize();
        try {
            Object o = market.getMemoryWithoutUpdate().get(MEM_SIZE);
            // Values that aren't a Number, or are ≤ 0, are ignored and the default size is used.
            if (o instanceof Number) {
                int n = ((Number) o).intValue();
                if (n > 0) return n;
            }
        } catch (Throwable ignored) {}
        return defaultSize();
    }

    /** 写缓存；size<=0 清缓存。写完立刻 applySize 把规模生效。 */
    public static void setSize(MarketAPI market, int size) {
        if (market == null) return;
        if (size <= 0) {
            // Clearing the cache means the applySize call below sets the market to defaultSize().
            market.getMemoryWithoutUpdate().unset(MEM_SIZE);
        } else {
            market.getMemoryWithoutUpdate().set(MEM_SIZE, size);
        }
        applySize(market);
    }

    /** 把市场规模对齐到缓存值，压住规模上限，并移除超出规模的 population_N。 */
    public static void pinSize(MarketAPI market) {
        if (market == null) return;
        try {
            // setSize is only called when the current size differs from the cached one.
            if (market.getSize() != getSize(market)) applySize(market);
        } catch (Throwable ignored) {}
        try {
            clampMaxSizeStat(market);
        } catch (Throwable ignored) {}
        try {
            dropExtraPopulationConditions(market);
        } catch (Throwable ignored) {}
    }

    // 若规模上限高于当前规模，用一个负的加值把它压回当前规模。
    private static void clampMaxSizeStat(MarketAPI market) {
        int size = market.getSize();
        if (size <= 0) {
            return;
        }
        StatBonus bonus = market.getStats().getDynamic().getMod("max_market_size");
        if (bonus == null) {
            return;
        }
        // This method's own cap is removed first, so computeEffective measures the uncapped
        // maximum. Otherwise an earlier cap would already be counted and the new offset would be
        // wrong.
        bonus.unmodifyFlat(MOD_ID + "_cap");
        float current = bonus.computeEffective(Misc.MAX_COLONY_SIZE);
        if (current <= size) {
            return;
        }
        // For example, an effective maximum of 10 at size 6 gets a flat −4, bringing it to exactly
        // 6.
        bonus.modifyFlat(MOD_ID + "_cap", size - current, "巨型结构");
    }

    private static void dropExtraPopulationConditions(MarketAPI market) {
        // The loop checks population_(size+1) through population_10. At size 6 it removes
        // population_7 to population_10 wherever they are present.
        for (int size = market.getSize() + 1; size <= 10; size++) {
            String id = "population_" + size;
            if (market.hasCondition(id)) {
                market.removeCondition(id);
            }
        }
    }

    // ===== 内部：把"市场规模"落到缓存值 =====

    /** 把市场规模设为当前缓存值。 */
    private static void applySize(MarketAPI market) {
        try {
            market.setSize(getSize(market));
        } catch (Throwable ignored) {}
    }

    // ===== 生命周期 =====

    @Override public void apply(String modId) {
        // Each apply sets the size from the cache again, so the pinned size is re-imposed every
        // time the condition applies.
        applySize(market);
        market.getStats().getDynamic().getMod("max_industries")
                .modifyFlat(MOD_ID, asihn_Settings.megaIndustrySlots(), "巨型结构");
        market.getStability().modifyFlat(MOD_ID, asihn_Settings.megaStabilityBonus(), "巨型结构");
    }

    @Override public void unapply(String modId) {
        // Only the slot and stability modifiers are removed here; the size set by applySize stays
        // as it is.
        market.getStats().getDynamic().getMod("max_industries").unmodifyFlat(MOD_ID);
        market.getStability().unmodifyFlat(MOD_ID);
    }
}
