/* Stand-in game: stats and bonuses looked up by id, made on first use. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import java.util.HashMap;
import java.util.Map;

public class DynamicStats implements DynamicStatsAPI {
    private final Map<String, StatBonus> mods = new HashMap<>();
    private final Map<String, MutableStat> stats = new HashMap<>();

    public StatBonus getMod(String id) { return mods.computeIfAbsent(id, k -> new StatBonus()); }
}
