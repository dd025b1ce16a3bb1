/*
 * Stand-in: resource deposit conditions. Each deposit names its commodity and a modifier; a
 * mining (or farming) industry on the market supplies size + base modifier + modifier of it.
 */
package com.fs.starfarer.api.impl.campaign.econ;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * In this stub the condition keeps the inherited empty apply and unapply, so it only fills these
 * lookup tables. In the game, the condition itself adds its commodity's supply to the matching
 * industry when applied.
 */
public class ResourceDepositsCondition extends BaseMarketConditionPlugin {
    public static final Map<String, String> COMMODITY = new HashMap<>();
    public static final Map<String, Integer> MODIFIER = new HashMap<>();
    public static final Map<String, String> INDUSTRY = new HashMap<>();
    public static final Map<String, Integer> BASE_MODIFIER = new HashMap<>();
    public static final Set<String> BASE_ZERO = new HashSet<>();

    private static void family(String prefix, String commodity, String industry, int baseMod, String... levels) {
        INDUSTRY.put(commodity, industry);
        BASE_MODIFIER.put(commodity, baseMod);
        int mod = -1;
        for (String l : levels) {
            COMMODITY.put(prefix + l, commodity);
            MODIFIER.put(prefix + l, mod++);
        }
    }

    static {
        family("ore_", "ore", "mining", 0, "sparse", "moderate", "abundant", "rich", "ultrarich");
        family("rare_ore_", "rare_ore", "mining", -1, "sparse", "moderate", "abundant", "rich", "ultrarich");
        family("volatiles_", "volatiles", "mining", -1, "trace", "diffuse", "abundant", "plentiful");
        family("organics_", "organics", "mining", -1, "trace", "common", "abundant", "plentiful");
        family("farmland_", "food", "farming", 0, "poor", "adequate", "rich", "bountiful");
    }
}
