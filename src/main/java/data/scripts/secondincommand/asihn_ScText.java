/*
 * Produces tooltip text for this aptitude's skills. It builds a fresh main-mod LevelBasedEffect
 * for the skill id and asks it for its description. Base text uses level 1 and elite text uses
 * level 2. Unknown ids or failing effects yield null rather than an exception.
 */
package data.scripts.secondincommand;

import com.fs.starfarer.api.characters.LevelBasedEffect;

import data.scripts.megastructure.skills.asihn_MegaSkillEffects;

/**
 * 副官侧"效果文本"：直接实例化主 mod 的 LevelBasedEffect，
 * 用 getEffectDescription(level) 生成描述（基础档取等级 1，精英档取等级 2），
 * 不在副官侧另外维护一份文本。
 */
final class asihn_ScText {

    private asihn_ScText() {
    }

    static String baseFor(String skillId) {
        try {
            // Any failure, including the IllegalArgumentException from effect for an unknown id,
            // becomes null, which asihn_ScSkillPlugin treats as "no base text".
            return effect(skillId, false).getEffectDescription(1f);
        } catch (Throwable t) {
            return null;
        }
    }

    static String eliteFor(String skillId) {
        try {
            // The elite text uses the elite effect class at level 2, so the two texts can differ
            // both in class and in level.
            return effect(skillId, true).getEffectDescription(2f);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each call creates a new instance; nothing is cached, so every tooltip render constructs two
     * effect objects.
     */
    private static LevelBasedEffect effect(String skillId, boolean elite) {
        if ("asihn_mega_start".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.StartElite()
                    : new asihn_MegaSkillEffects.StartBase();
        }
        if ("asihn_mega_silence".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.SilenceElite()
                    : new asihn_MegaSkillEffects.SilenceBase();
        }
        if ("asihn_mega_shown".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.ShownElite()
                    : new asihn_MegaSkillEffects.ShownBase();
        }
        if ("asihn_mega_fleet".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.FleetElite()
                    : new asihn_MegaSkillEffects.FleetBase();
        }
        if ("asihn_mega_credits".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.CreditsElite()
                    : new asihn_MegaSkillEffects.CreditsBase();
        }
        if ("asihn_mega_relation".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.RelationElite()
                    : new asihn_MegaSkillEffects.RelationBase();
        }
        if ("asihn_mega_ship".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.ShipElite()
                    : new asihn_MegaSkillEffects.ShipBase();
        }
        if ("asihn_mega_aicore".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.AicoreElite()
                    : new asihn_MegaSkillEffects.AicoreBase();
        }
        if ("asihn_mega_intelraction".equals(skillId)) {
            return elite ? new asihn_MegaSkillEffects.IntelractionElite()
                    : new asihn_MegaSkillEffects.IntelractionBase();
        }
        // A null or unlisted id reaches this throw; baseFor and eliteFor both catch it.
        throw new IllegalArgumentException("unknown skill: " + skillId);
    }

    /**
     * Used only to decide whether the skill tooltip shows the shared-progress note.
     */
    static boolean isBridgeActive() {
        return asihn_ScBridge.isActive();
    }
}
