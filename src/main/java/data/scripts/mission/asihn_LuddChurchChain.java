/*
 * Tracks a quest chain for the faction "luddic_church" and pays out its rewards, keeping every
 * step as a flag in the sector's global memory. introUnlocked gates the first meeting, and the
 * mark* setters record hearing of it, accepting it and finishing each of the two missions.
 * chainDone needs both mission flags. startCathedralAtGilead begins the "asihn_cathedral" build in
 * the system of market "gilead" and stores the site id. When that build finishes,
 * onMegastructureBuilt grants story points, reputation and threat relief once. Almost every method
 * catches Throwable and logs or returns false/0/null, so dialog and callback callers never see an
 * exception.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.MutableValue;

import data.campaign.rulecmd.asihn_CrisisMeetingDone;
import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.asihn_Megastructure;
import data.scripts.megastructure.asihn_MegastructureRegistry;
import data.scripts.megastructure.asihn_MegastructureSpec;
import data.scripts.megastructure.skills.asihn_MegaSkills;

/**
 * Holds only static members; no instance state exists, so all progress lives in the memory keys
 * below.
 */
public final class asihn_LuddChurchChain {

    /**
     * Private constructor so the class is never instantiated.
     */
    private asihn_LuddChurchChain() {}

    /**
     * Used for every relationship change and for settling the crisis; it must match the faction id
     * registered in the sector.
     */
    public static final String FACTION = "luddic_church";
    /**
     * Looked up through the economy to find the cathedral's star system.
     */
    public static final String CAPITAL_MARKET = "gilead";
    public static final String LEADER_PERSON = "jaspis";
    /**
     * Compared against the id passed to onMegastructureBuilt and used to fetch the spec from the
     * registry.
     */
    public static final String MEGA_ID = "asihn_cathedral";

    // ---- 持久记忆键 ----
    public static final String K_HEARD = "$asihn_ludd_heard";           // 听到传闻
    /**
     * Boolean flags in global memory; a missing key reads as false, so a fresh game starts with
     * every stage not done.
     */
    public static final String K_ACCEPTED = "$asihn_ludd_accepted";     // 已接下任务
    public static final String K_M1_DONE = "$asihn_ludd_m1_done";       // 任务一完成
    public static final String K_M2_DONE = "$asihn_ludd_m2_done";       // 任务二完成
    /**
     * Checked before the completion reward and set right after it, so the reward is paid at most
     * once per save.
     */
    public static final String K_MEGA_REWARD = "$asihn_ludd_mega_rewarded"; // 大教堂落成奖励已发过（防重复）
    // 每月弥撒的记账
    public static final String K_MASS_THIS_MONTH = "$asihn_ludd_mass_month";
    public static final String K_MASS_LAST_MONTH = "$asihn_ludd_mass_monthno";
    public static final String K_MASS_LAST_DAY = "$asihn_ludd_mass_day";
    /**
     * Stores the build-site entity id as a string; cathedralStarted treats any non-empty value as
     * started.
     */
    public static final String K_SITE = "$asihn_ludd_buildsite"; // 大教堂建造点实体 id

    // ---- 玩法参数 ----
    public static final float M1_PRICE_MULT = 1.5f;     // 任务一价格倍率（1.5 倍）
    public static final int REP_PER_STAGE = 10;         // 每阶段给的好感
    public static final float M2_MAX_LOSS = 0.60f;      // 任务二允许的最大损失比例（60%）
    /** 任务二失败的好感损失（点）。 */
    public static final int M2_FAIL_REP_PENALTY = 15;
    /** 任务二失败扣的星币。 */
    public static final long M2_FAIL_CREDITS_PENALTY = 120000L;
    /** 任务二的攻击波数。 */
    public static final int M2_ATTACK_WAVES = 2;
    /** 单人弥撒的故事点。 */
    public static final int MASS_SP = 1;
    /** 同行弥撒的故事点。 */
    public static final int MASS_SP_COOP = 2;

    // ============ 内部：取记忆 ============

    private static MemoryAPI mem() {
        // Returns null when the sector is not available yet, so every caller checks for null
        // before reading or writing.
        try { return Global.getSector().getMemoryWithoutUpdate(); }
        catch (Throwable t) { return null; }
    }

    // ============ 解锁（沿用 lpp 前置） ============

    /**
     * lpp 前置任务是否已完成。
     *
     * <p>同时兼容 {@code $global.lpp_missionCompleted} 与 {@code lpp_missionCompleted} 两种写法。
     */
    public static boolean pilgrimageDone() {
        try {
            MemoryAPI m = mem();
            if (m == null) return false;
            // Either flag alone is enough; a missing key counts as false.
            return m.getBoolean("$global.lpp_missionCompleted") || m.getBoolean("lpp_missionCompleted");
        } catch (Throwable t) { return false; }
    }

    /**
     * 路德链"首次相遇"菜单解锁：
     * 1. lpp 前置任务已完成；
     * 2. 玩家对本派系关系 > 0；
     * 3. 精英技能 asihn_mega_start 已具备。
     */
    public static boolean introUnlocked() {
        try {
            if (!pilgrimageDone()) return false;
            // Starts at zero, so a missing player or faction object fails the strictly-positive
            // check below.
            float rel = 0f;
            if (Global.getSector().getPlayerFaction() != null
                    && Global.getSector().getFaction(FACTION) != null) {
                rel = Global.getSector().getPlayerFaction().getRelationship(FACTION);
            }
            // A neutral relationship of exactly 0 is rejected as well, not only hostility.
            if (rel <= 0f) return false;
            return asihn_MegaSkills.elite("asihn_mega_start");
        } catch (Throwable t) { return false; }
    }

    // ============ 状态查询与写入 ============

    public static boolean heard() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_HEARD);
    }

    public static boolean accepted() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_ACCEPTED);
    }

    public static boolean mission1Done() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_M1_DONE);
    }

    public static boolean mission2Done() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_M2_DONE);
    }

    /**
     * The order of the two missions is not enforced; both flags just have to be set.
     */
    public static boolean chainDone() {
        return mission1Done() && mission2Done();
    }

    // ============ 大教堂开工 ============

    /**
     * 在 Gilead 所在星系开工建造大教堂。
     * 建造点优先取新加的稳定点，取不到则用星系恒星；成功后把建造点 id 记入 {@link #K_SITE}。
     */
    public static boolean startCathedralAtGilead() {
        // Each failed check logs and returns false before K_SITE is written, so cathedralStarted
        // stays false and the call can be retried.
        try {
            MarketAPI mkt = Global.getSector().getEconomy().getMarket(CAPITAL_MARKET);
            if (mkt == null) {
                Global.getLogger(asihn_LuddChurchChain.class)
                        .warn("找不到 Gilead 市场，大教堂无法开工");
                return false;
            }
            StarSystemAPI system = mkt.getStarSystem();
            if (system == null) {
                Global.getLogger(asihn_LuddChurchChain.class)
                        .warn("Gilead 没有所属星系，大教堂无法开工");
                return false;
            }
            asihn_MegastructureSpec spec = asihn_MegastructureRegistry.get(MEGA_ID);
            if (spec == null) {
                Global.getLogger(asihn_LuddChurchChain.class)
                        .warn("巨构 asihn_cathedral 未定义，大教堂无法开工");
                return false;
            }
            SectorEntityToken site = null;
            // A new stable point in the system is tried first; an exception or null result falls
            // through to the star.
            try {
                site = asihn_Megastructure.addStablePoint(system);
            } catch (Throwable ignore) {}
            if (site == null) {
                try {
                    site = system.getStar();
                } catch (Throwable ignore) {}
            }
            if (site == null) {
                Global.getLogger(asihn_LuddChurchChain.class)
                        .warn("Gilead 星系找不到可用建造点，大教堂无法开工");
                return false;
            }
            // Construction starts before the site id is stored; if start throws, the outer catch
            // returns false and K_SITE is left unwritten.
            asihn_MegaConstruction.start(spec, system, site, mkt);
            mem().set(K_SITE, site.getId());
            Global.getLogger(asihn_LuddChurchChain.class)
                    .info("大教堂开工：星系 " + system.getName()
                    + "（Gilead 所在），建造点 " + site.getId());
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class).warn("大教堂开工失败", t);
            return false;
        }
    }

    /**
     * Reports only whether a site id was recorded, not the state of the construction itself.
     */
    public static boolean cathedralStarted() {
        try {
            MemoryAPI m = mem();
            if (m == null) return false;
            String site = m.getString(K_SITE);
            return site != null && !site.isEmpty();
        } catch (Throwable t) { return false; }
    }

    public static String cathedralSiteId() {
        try {
            MemoryAPI m = mem();
            return m == null ? null : m.getString(K_SITE);
        } catch (Throwable t) { return null; }
    }

    /**
     * The setters below only ever set flags to true and silently do nothing when memory is
     * unavailable; no code here clears them.
     */
    public static void markHeard() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_HEARD, true);
    }

    public static void markAccepted() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_ACCEPTED, true);
    }

    public static void markMission1Done() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_M1_DONE, true);
    }

    public static void markMission2Done() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_M2_DONE, true);
    }

    // ============ 给好感与故事点 ============

    /** 给卢德教会好感（单位：点，即 relation 的 0.01 步进）。 */
    public static void addReputation(int points) {
        // Zero is skipped; negative points lower the relationship through the same path.
        try {
            if (points == 0) return;
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return;
            // Points are hundredths of a relationship step, e.g. 10 points becomes +0.10.
            pf.adjustRelationship(FACTION, points / 100f);
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class).warn("给卢德好感失败", t);
        }
    }

    /** 给故事点。 */
    public static void addStoryPoints(int points, TextPanelAPI text) {
        try {
            // Zero or negative amounts are ignored; text may be null, as onMegastructureBuilt
            // passes.
            if (points <= 0) return;
            Global.getSector().getPlayerStats().addStoryPoints(points, text, false);
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class).warn("给故事点失败", t);
        }
    }

    /**
     * 任务二失败的处罚：好感 -{@value #M2_FAIL_REP_PENALTY}（乘 asihn_MegaSkills.patronRelationPenaltyMult()）
     * 与扣星币 {@value #M2_FAIL_CREDITS_PENALTY}（乘 asihn_MegaSkills.patronFailPenaltyMult()，不超过现有星币）。
     *
     * @return 实扣好感（点）
     */
    public static int applyMission2FailurePenalty() {
        int repTaken = 0;
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return 0;
            // Rounded after scaling, e.g. 15 × 0.5 = 7.5 rounds to 8, which applies −0.08 to the
            // relationship.
            repTaken = Math.round(
                    M2_FAIL_REP_PENALTY
                            * asihn_MegaSkills.patronRelationPenaltyMult());
            // A non-positive scaled penalty changes nothing, but it is still the value returned.
            if (repTaken > 0) {
                pf.adjustRelationship(FACTION, -repTaken / 100f);
            }
            // 扣星币
            try {
                long credTaken = Math.round(M2_FAIL_CREDITS_PENALTY
                        * asihn_MegaSkills.patronFailPenaltyMult());
                CampaignFleetAPI pfleet = Global.getSector().getPlayerFleet();
                if (pfleet != null && pfleet.getCargo() != null && credTaken > 0) {
                    MutableValue mv =
                            pfleet.getCargo().getCredits();
                    if (mv != null) {
                        float have = mv.get();
                        // Clamped to the credits on hand, e.g. holding 50,000 against a 120,000
                        // penalty removes 50,000 and leaves 0, never a negative balance.
                        float take = Math.min(have, credTaken);
                        if (take > 0) mv.subtract(take);
                    }
                }
            } catch (Throwable t2) {
                Global.getLogger(asihn_LuddChurchChain.class)
                        .warn("任务二失败扣星币失败（好感惩罚已生效）", t2);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class).warn("任务二失败惩罚执行失败", t);
        }
        // Returns the scaled reputation amount even if a later step threw, or 0 when no player
        // faction exists.
        return repTaken;
    }

    // ============ 威胁度修正与危机收尾 ============

    /**
     * 路德链推进时下调威胁度，修正量取设置 {@code ludd_threat_ease}（默认 -25，范围 -100..0）。
     */
    public static void easeThreat(String reason) {
        try {
            // A setting of 0 disables the adjustment, and then nothing is logged.
            float delta = asihn_Settings.domainInt("ludd_threat_ease", -25, -100, 0);
            if (delta == 0f) return;
            asihn_DomainState.addThreatMod(delta);
            Global.getLogger(asihn_LuddChurchChain.class)
                    .info("卢德链路推进（" + reason + "）：威胁度修正 " + delta);
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class)
                    .warn("下调威胁度失败（" + reason + "）", t);
        }
    }

    /**
     * 路德链受挫时上调威胁度，修正量取设置 {@code ludd_threat_fail}（默认 25，范围 0..100）。
     */
    public static void raiseThreat(String reason) {
        try {
            // Mirror of easeThreat with a positive range, so this path can only raise threat.
            float delta = asihn_Settings.domainInt("ludd_threat_fail", 25, 0, 100);
            if (delta == 0f) return;
            asihn_DomainState.addThreatMod(delta);
            Global.getLogger(asihn_LuddChurchChain.class)
                    .info("卢德链路受挫（" + reason + "）：威胁度修正 +" + delta);
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class)
                    .warn("上调威胁度失败（" + reason + "）", t);
        }
    }

    /**
     * 了结本派系的殖民地危机（转发给 asihn_CrisisMeetingDone.settle）。
     */
    public static void settleCrisisIfAny() {
        try {
            // The settle call is wrapped so a failure there is logged and never stops the reward
            // flow that calls it.
            asihn_CrisisMeetingDone.settle(FACTION);
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class)
                    .warn("卢德链路收尾时了结殖民地危机失败", t);
        }
    }

    // ============ 大教堂落成奖励（只发一次） ============

    /**
     * 大教堂落成回调：链路已完成时发放故事点与好感、下调威胁度并了结危机。
     * 用记忆键防重复发放。
     */
    public static void onMegastructureBuilt(String megaId, StarSystemAPI system) {
        try {
            // Completion of any other megastructure is ignored.
            if (!MEGA_ID.equals(megaId)) return;
            // If the chain is unfinished when the build completes, nothing is granted and no flag
            // is recorded.
            if (!chainDone()) {
                return;
            }
            // 防重入
            MemoryAPI m = mem();
            // The once-only guard depends on memory being available; with null memory the check
            // and the later set are both skipped.
            if (m != null && m.getBoolean(K_MEGA_REWARD)) return;
            addStoryPoints(1, null);
            // 好感奖励乘 asihn_MegaSkills.patronRelationRewardMult()
            int basePatron = 10;
            // Base 10 scaled by the skill multiplier, e.g. × 1.5 gives 15 points, which is +0.15
            // relationship.
            int relGain = Math.round(basePatron * asihn_MegaSkills.patronRelationRewardMult());
            addReputation(relGain);
            // Set after the story point and reputation grants; easeThreat and settleCrisisIfAny
            // catch their own errors, so a failure there cannot cause a second payout.
            if (m != null) m.set(K_MEGA_REWARD, true);

            easeThreat("大教堂落成");
            settleCrisisIfAny();

            // Left empty when no system is given, so the title reads without a location.
            String where = system != null ? "（" + system.getName() + "）" : "";
            try {
                // The message reports the same relGain that was applied; a failure to show it is
                // ignored because the reward was already granted.
                asihn_MegaConstruction.notifyTitled(
                        "大教堂已落成" + where,
                        "信仰有了可以指的东西。",
                        "大教堂在 " + (system != null ? system.getName() : "既定位置") + " 落成。"
                                + "这样的伟业落成绝对会极大的鼓舞卢德教会的教众。\n\n"
                                + "作为回报，你获得了 1 点故事点，与卢德教会的关系改善了 "
                                + relGain + " 点。\n\n"
                                + "从此以后，每个月你都可以前往，参加他们的弥撒。",
                        "asihn_msg_mega");
            } catch (Throwable ignore) {}
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddChurchChain.class).warn("巨构建成奖励发放失败", t);
        }
    }
}
