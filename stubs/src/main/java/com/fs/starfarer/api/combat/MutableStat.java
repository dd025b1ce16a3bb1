/* Stand-in: a value with flat, percent and multiplier modifiers by source id. */
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;

public class MutableStat {
    public static class StatMod {
        public String source;
        public String desc;
        public float value;

        public StatMod(String source, float value, String desc) {
            this.source = source;
            this.value = value;
            this.desc = desc;
        }

        public float getValue() { return value; }
        public String getDesc() { return desc; }
    }

    public float base;
    public float modified;
    private final LinkedHashMap<String, StatMod> flatMods = new LinkedHashMap<>();
    private final LinkedHashMap<String, StatMod> percentMods = new LinkedHashMap<>();
    private final LinkedHashMap<String, StatMod> multMods = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
        recompute();
    }

    private void recompute() {
        float flat = 0f, pct = 0f, mult = 1f;
        for (StatMod m : flatMods.values()) flat += m.value;
        for (StatMod m : percentMods.values()) pct += m.value;
        for (StatMod m : multMods.values()) mult *= m.value;
        modified = (base + flat) * (1f + pct / 100f) * mult;
    }

    public float getBaseValue() { return base; }
    public float getModifiedValue() { recompute(); return modified; }
    public int getModifiedInt() { return Math.round(getModifiedValue()); }

    public void modifyFlat(String source, float value) { modifyFlat(source, value, null); }
    public void modifyFlat(String source, float value, String desc) { flatMods.put(source, new StatMod(source, value, desc)); recompute(); }
    public void modifyPercent(String source, float value, String desc) { percentMods.put(source, new StatMod(source, value, desc)); recompute(); }
    public void modifyMult(String source, float value) { modifyMult(source, value, null); }
    public void modifyMult(String source, float value, String desc) { multMods.put(source, new StatMod(source, value, desc)); recompute(); }
    public void unmodify(String source) { flatMods.remove(source); percentMods.remove(source); multMods.remove(source); recompute(); }
    public void unmodifyFlat(String source) { flatMods.remove(source); recompute(); }
    public void unmodifyPercent(String source) { percentMods.remove(source); recompute(); }
    public void unmodifyMult(String source) { multMods.remove(source); recompute(); }

    public LinkedHashMap<String, StatMod> getFlatMods() { return flatMods; }
    public LinkedHashMap<String, StatMod> getMultMods() { return multMods; }
}
