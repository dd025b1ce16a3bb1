/* Stand-in: stats looked up by id. */
package com.fs.starfarer.api.combat;

public interface DynamicStatsAPI {
    StatBonus getMod(String id);
}
