/* Stand-in: a skill effect described per level. */
package com.fs.starfarer.api.characters;

public interface LevelBasedEffect {
    enum ScopeDescription { PILOTED_SHIP, ALL_SHIPS, FLEET, GOVERNED_OUTPOST, ALL_OUTPOSTS, NONE }

    String getEffectDescription(float level);
    String getEffectPerLevelDescription();
    ScopeDescription getScopeDescription();
}
