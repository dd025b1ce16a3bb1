/* Stand-in: a fleet's stats. */
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.combat.StatBonus;

public interface MutableFleetStatsAPI {
    StatBonus getDetectedRangeMod();
}
