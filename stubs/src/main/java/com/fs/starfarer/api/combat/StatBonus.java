/* Stand-in: a bonus applied to some base value: flat, percent and multiplier modifiers by source id. */
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;

public class StatBonus {
    private final LinkedHashMap<String, MutableStat.StatMod> flatBonuses = new LinkedHashMap<>();
    private final LinkedHashMap<String, MutableStat.StatMod> percentBonuses = new LinkedHashMap<>();
    private final LinkedHashMap<String, MutableStat.StatMod> multBonuses = new LinkedHashMap<>();

    /**
     * Here the percent bonus also scales the flat bonus. The game's StatBonus scales only the base
     * by the percent and adds flat afterwards. So base 10, flat 5 and +50% give 22.5 here but 20
     * in the game.
     */
    public void modifyFlat(String source, float value, String desc) { flatBonuses.put(source, new MutableStat.StatMod(source, value, desc)); }
    public void modifyPercent(String source, float value, String desc) { percentBonuses.put(source, new MutableStat.StatMod(source, value, desc)); }
    public void modifyMult(String source, float value, String desc) { multBonuses.put(source, new MutableStat.StatMod(source, value, desc)); }
    public void unmodify(String source) { flatBonuses.remove(source); percentBonuses.remove(source); multBonuses.remove(source); }
    public void unmodifyFlat(String source) { flatBonuses.remove(source); }
    public void unmodifyPercent(String source) { percentBonuses.remove(source); }
    public void unmodifyMult(String source) { multBonuses.remove(source); }

    public float getFlatBonus() { float f = 0f; for (MutableStat.StatMod m : flatBonuses.values()) f += m.value; return f; }
    public float getPercentBonus() { float f = 0f; for (MutableStat.StatMod m : percentBonuses.values()) f += m.value; return f; }
    public float getBonusMult() { float f = 1f; for (MutableStat.StatMod m : multBonuses.values()) f *= m.value; return f; }

    public float computeEffective(float base) {
        return (base + getFlatBonus()) * (1f + getPercentBonus() / 100f) * getBonusMult();
    }

    public LinkedHashMap<String, MutableStat.StatMod> getFlatBonuses() { return flatBonuses; }
    public LinkedHashMap<String, MutableStat.StatMod> getMultBonuses() { return multBonuses; }
}
