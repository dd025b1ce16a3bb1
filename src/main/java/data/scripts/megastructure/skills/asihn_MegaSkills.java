/*
 * Turns the mega command skill levels into the gates and multipliers that the rest of the
 * megastructure code reads. level() is the single source: it reads the player's own skill and
 * falls back to the second-in-command bridge. has and elite threshold it at 1 and 2, and every
 * multiplier is recomputed on each call without caching. Sector memory holds an init flag and a
 * legacy flag. initOnLoad must run on each load to classify a save, and a legacy save bypasses
 * both construction gates. ensureOmegaCoreGranted keeps its own memory flag so the core is handed
 * out once.
 */
package data.scripts.megastructure.skills;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.secondincommand.asihn_ScBridge;
import data.scripts.secondincommand.asihn_ScQuery;

/**
 * The mega-command skill IDs and the checks built on them. Levels come from the player's own skill
 * and, when the second-in-command bridge is installed and the player has not learned the skill,
 * from the bridge.
 */
public class asihn_MegaSkills {

    /**
     * These IDs go straight to getSkillLevel, setSkillLevel and asihn_ScQuery.levelOf, so they
     * must equal the IDs of the skills the game defines.
     */
    public static final String START = "asihn_mega_start";            // 巨构构建/运作（解锁建造）
    public static final String SILENCE = "asihn_mega_silence";               // 主动降暴露手段 +50%
    public static final String SHOWN = "asihn_mega_shown";             // 主动增暴露手段 +50%
    public static final String FLEET = "asihn_mega_fleet";              // 盟约舰队可指挥（可驻防任意盟友殖民地）
    public static final String CREDITS = "asihn_mega_credits";            // 势力委托报酬 +20% / 失败赔偿 -20%
    public static final String RELATION = "asihn_mega_relation";           // 势力委托关系 +30% / 失败关系损失 -10%
    public static final String SHIP = "asihn_mega_ship";               // 势力船坞制造额度 +30% / 造价 -20%
    public static final String AICORE = "asihn_mega_aicore";             // 赠欧米伽核心 / 可当行政官
    public static final String INTELLIGENCE = "asihn_mega_intelraction";         // 绝对外交/交涉（依赖威胁度）

    /**
     * MEM_INIT records that the save has been classified, and MEM_LEGACY records the result. Both
     * live in sector memory.
     */
    private static final String MEM_INIT = "$asihn_mega_skills_init";
    private static final String MEM_LEGACY = "$asihn_mega_skills_legacy";

    /**
     * Integer skill level. Prefers the player's own level; when that is 0 and the bridge is
     * installed, uses the bridge's level if it is positive. Returns 0 without a player person or
     * on error.
     */
    public static int level(String skillId) {
        // Any exception yields 0, so every check that depends on level reads as unlearned rather
        // than failing.
        try {
            PersonAPI pp = Global.getSector().getPlayerPerson();
            if (pp == null || pp.getStats() == null) return 0;
            // The cast truncates, so a stored level of 1.9 counts as 1.
            int own = (int) pp.getStats().getSkillLevel(skillId);
            // A positive own level always wins. The bridge is consulted only when the own level is
            // 0 or less, and only when the bridge is installed. A non-positive bridge answer falls
            // back to the own value.
            if (own > 0 || !asihn_ScBridge.isInstalled()) return own;
            int granted = asihn_ScQuery.levelOf(skillId);
            return granted > 0 ? granted : own;
        } catch (Throwable t) { return 0; }
    }

    /**
     * Level 2 satisfies both checks, so an elite player gets both halves. For example, CREDITS at
     * level 2 gives a reward multiplier of 1.2 and a failure penalty multiplier of 0.8.
     */
    public static boolean has(String skillId) { return level(skillId) >= 1; }
    public static boolean elite(String skillId) { return level(skillId) >= 2; }

    /** 老存档兼容：标记为老存档时，旧有巨构功能不被锁。 */
    public static boolean legacy() {
        try { return Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_LEGACY); }
        catch (Throwable t) { return false; }
    }

    /** 空间站建设所需：起点技能 1 级，老存档豁免。 */
    public static boolean stationUnlocked() { return legacy() || level(START) >= 1; }

    /** 巨构建设所需：起点技能 2 级（精通），老存档豁免。 */
    public static boolean megaUnlocked() { return legacy() || level(START) >= 2; }

    /** 主动降暴露手段效果乘数：+50%。 */
    public static float activeReduceMult() { return has(SILENCE) ? 1.5f : 1f; }
    /** 主动增暴露手段效果乘数：+50%。 */
    public static float activeIncreaseMult() { return has(SHOWN) ? 1.5f : 1f; }

    /**
     * 存档加载钩子：新游戏标记为非老存档并补发起点技能 1 级；
     * 未标记过的存档第一次加载时一律标记为老存档（保旧功能不锁）。
     */
    public static void initOnLoad(boolean isNewGame) {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            // A new game is marked initialised and non-legacy, and START is raised to 1 if it is
            // below 1. Setting MEM_INIT here means later loads skip the legacy branch.
            if (isNewGame) {
                m.set(MEM_INIT, true);
                m.set(MEM_LEGACY, false);
                try {
                    PersonAPI pp = Global.getSector().getPlayerPerson();
                    if (pp != null && pp.getStats() != null
                            && pp.getStats().getSkillLevel(START) < 1f) {
                        pp.getStats().setSkillLevel(START, 1f);
                    }
                } catch (Throwable ignored) {}
            } else {
                // Only the first load of an unmarked save sets legacy to true. Later loads leave
                // both flags alone, so a save's classification never changes after it is made.
                if (!m.getBoolean(MEM_INIT)) {
                    m.set(MEM_INIT, true);
                    m.set(MEM_LEGACY, true);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 非老存档时，把起点技能补到 1 级。 */
    public static void ensureStartGranted() {
        try {
            // Legacy saves are skipped because legacy() already opens both gates.
            if (legacy()) return;
            PersonAPI pp = Global.getSector().getPlayerPerson();
            if (pp == null || pp.getStats() == null) return;
            // Only raises the level, so a START level of 2 is never lowered.
            if (pp.getStats().getSkillLevel(START) < 1f) pp.getStats().setSkillLevel(START, 1f);
        } catch (Throwable ignored) {}
    }

    // ---- 盟约履约 ----

    /** 委托舰队归玩家指挥。 */
    public static boolean patronFleetJoinsPlayer() { return has(FLEET); }
    /** 委托舰队编制点数乘数：精通=1.5。 */
    public static float patronFleetPointsMult() { return elite(FLEET) ? 1.5f : 1f; }
    /** 委托星币报酬乘数：盟约报酬=1.2。 */
    public static float patronCreditsRewardMult() { return has(CREDITS) ? 1.2f : 1f; }
    /** 委托失败赔偿乘数：盟约报酬精通=0.8。 */
    public static float patronFailPenaltyMult() { return elite(CREDITS) ? 0.8f : 1f; }
    /** 委托关系奖励乘数：盟约履约=1.3。 */
    public static float patronRelationRewardMult() { return has(RELATION) ? 1.3f : 1f; }
    /** 委托关系损失乘数：盟约履约精通=0.9。 */
    public static float patronRelationPenaltyMult() { return elite(RELATION) ? 0.9f : 1f; }
    /** 势力船坞制造额度乘数：盟约船坞=1.3。 */
    public static float patronShipQuotaMult() { return has(SHIP) ? 1.3f : 1f; }
    /** 势力船坞的造价乘数：精通=0.8。 */
    public static float shipBuildCostMult() { return elite(SHIP) ? 0.8f : 1f; }

    // ---- 欧米伽核心 ----

    public static boolean grantOmegaCore() { return has(AICORE); }
    public static boolean omegaAsAdmin() { return elite(AICORE); }

    // ---- 按威胁度分叉 ----

    public static boolean absoluteDiplomacyLow() { return has(INTELLIGENCE) && asihn_DomainState.threat() < 50f; }
    /**
     * The above-50 check needs elite level, while the below-50 check needs only level 1.
     */
    public static boolean absoluteNegotiationHigh() { return elite(INTELLIGENCE) && asihn_DomainState.threat() > 50f; }

    /** 幂等发放：拥有技能时向玩家舰队货舱发一颗欧米伽核心，只发一次。 */
    public static void ensureOmegaCoreGranted() {
        try {
            if (!has(AICORE)) return;
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            if (m.getBoolean("$asihn_omega_core_granted")) return;
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            // With no fleet or cargo, the method returns before setting the flag, so a later call
            // retries the grant.
            if (pf == null || pf.getCargo() == null) return;
            pf.getCargo().addCommodity("omega_core", 1f);
            // The flag is set only after the core is added. If addCommodity throws, nothing is
            // marked, and if the popup throws, the flag already blocks a second core.
            m.set("$asihn_omega_core_granted", true);
            asihn_MegaConstruction.notifyPopup("未知的帮助：获得一颗欧米伽核心。", false, "asihn_msg_mega");
        } catch (Throwable ignored) {}
    }
}
