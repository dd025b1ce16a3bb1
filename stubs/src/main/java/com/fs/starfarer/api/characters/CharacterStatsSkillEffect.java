/* Stand-in: a skill effect on a person's stats. */
package com.fs.starfarer.api.characters;

public interface CharacterStatsSkillEffect extends LevelBasedEffect {
    void apply(MutableCharacterStatsAPI stats, String id, float level);
    void unapply(MutableCharacterStatsAPI stats, String id);
}
