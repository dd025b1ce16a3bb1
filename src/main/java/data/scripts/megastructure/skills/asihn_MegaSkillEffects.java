/*
 * Supplies the player-facing text for the mega command skills. apply and unapply are empty, so
 * these effect classes change no character stats; the bonuses come from level checks such as those
 * in asihn_MegaSkills. Each nested class returns either a fixed string or one of two strings
 * picked through Base.either. Because either asks asihn_Settings on every call, the text always
 * follows the current setting.
 */
package data.scripts.megastructure.skills;

import com.fs.starfarer.api.characters.CharacterStatsSkillEffect;
import com.fs.starfarer.api.characters.LevelBasedEffect;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;

import data.scripts.asihn_Settings;

/**
 * The player-facing descriptions for the mega command skills. Some descriptions switch text
 * depending on whether the skills also cover the player's own megastructures.
 */
public class asihn_MegaSkillEffects {

    /**
     * Shared by every effect class so that each one only needs to supply getEffectDescription. The
     * stat hooks are empty, so learning or losing a skill changes nothing here.
     */
    private abstract static class Base implements CharacterStatsSkillEffect {
        public void apply(MutableCharacterStatsAPI stats, String id, float level) {}
        public void unapply(MutableCharacterStatsAPI stats, String id) {}
        public String getEffectPerLevelDescription() { return null; }
        public LevelBasedEffect.ScopeDescription getScopeDescription() { return null; }

        /**
         * Returns coveredText only when asihn_Settings.skillCoversPlayerMega() returns true. Any
         * Throwable from that call counts as not covered, so a failing settings lookup shows the
         * standalone text instead of propagating.
         */
        protected String either(String standaloneText, String coveredText) {
            boolean covered;
            try { covered = asihn_Settings.skillCoversPlayerMega(); }
            catch (Throwable t) { covered = false; }
            return covered ? coveredText : standaloneText;
        }
    }

    public static class StartBase extends Base {
        /**
         * Level-1 text. asihn_MegaSkills.stationUnlocked opens station building at START level 1,
         * and also on a legacy save.
         */
        public String getEffectDescription(float level) { return "解锁空间站建设与稳定点设施建造。"; }
    }

    public static class StartElite extends Base {
        /**
         * Elite text. asihn_MegaSkills.megaUnlocked needs START at level 2, and a level-2 player
         * also passes the level-1 station check.
         */
        public String getEffectDescription(float level) { return "解锁巨构建设、地貌改造与巨构的暴露度。"; }
    }

    public static class SilenceBase extends Base {
        public String getEffectDescription(float level) { return "主动降低暴露度的手段效果 +50%。"; }
    }

    public static class SilenceElite extends Base {
        public String getEffectDescription(float level) { return "每月自动降低 10 点暴露度；月底自动执行尚未触发的降暴露手段。"; }
    }

    public static class ShownBase extends Base {
        public String getEffectDescription(float level) { return "主动增加暴露度的手段效果 +50%。"; }
    }

    public static class ShownElite extends Base {
        public String getEffectDescription(float level) { return "每月自动增加 10 点暴露度；月底自动执行尚未触发的增暴露手段。"; }
    }

    public static class FleetBase extends Base {
        public String getEffectDescription(float level) {
            // The standalone text covers only commissioned fleets. The covered text adds the
            // player's own megastructures, and either picks between them at call time.
            return either("势力委托给的盟约舰队归你指挥，可派往任意盟友殖民地驻防。",
                    "势力委托与你自己的巨构都能提供可调遣的舰队，可派往任意盟友殖民地驻防。");
        }
    }

    public static class FleetElite extends Base {
        public String getEffectDescription(float level) {
            return either("盟约舰队的编制名额增加 50%，并带有更多内置改装。",
                    "盟约舰队与你自建巨构的防卫编制名额均增加 50%，并带有更多内置改装。");
        }
    }

    public static class CreditsBase extends Base {
        public String getEffectDescription(float level) {
            return either("势力委托的星币报酬增加 20%。",
                    "势力委托与你自建巨构的星币收益均增加 20%。");
        }
    }

    public static class CreditsElite extends Base {
        public String getEffectDescription(float level) {
            return either("势力委托失败后的赔偿减少 20%。",
                    "势力委托失败后的赔偿与你自建巨构的维护开销均减少 20%。");
        }
    }

    public static class RelationBase extends Base {
        public String getEffectDescription(float level) {
            return either("完成势力委托获得的关系 +30%。",
                    "完成势力委托与自建巨构带来的关系收益均 +30%。");
        }
    }

    public static class RelationElite extends Base {
        public String getEffectDescription(float level) {
            return either("势力委托失败后的关系损失 -10%。",
                    "势力委托失败后的关系损失与自建巨构引发的摩擦均 -10%。");
        }
    }

    public static class ShipBase extends Base {
        public String getEffectDescription(float level) {
            return either("势力船坞提供的制造额度 +30%。",
                    "势力船坞与你自建巨构船坞的制造额度均 +30%。");
        }
    }

    public static class ShipElite extends Base {
        public String getEffectDescription(float level) {
            return either("势力船坞的建造成本 -20%，且更少出现 D 插。",
                    "势力船坞与你自建巨构船坞的建造成本均 -20%，且更少出现 D 插。");
        }
    }

    public static class AicoreBase extends Base {
        public String getEffectDescription(float level) { return "获得一颗欧米伽核心。"; }
    }

    public static class AicoreElite extends Base {
        public String getEffectDescription(float level) {
            return "货舱中的欧米伽子核心可以像原版 Alpha 核心一样担任行政官。";
        }
    }

    public static class IntelractionBase extends Base {
        /**
         * Both threat checks in asihn_MegaSkills are strict, so a threat of exactly 50 meets
         * neither the below-50 nor the above-50 condition. The elite check also needs level 2.
         */
        public String getEffectDescription(float level) { return "威胁度低于 50 时，获得绝对外交优势。"; }
    }

    public static class IntelractionElite extends Base {
        public String getEffectDescription(float level) { return "威胁度高于 50 时，获得绝对交涉优势。"; }
    }
}
