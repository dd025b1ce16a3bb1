/*
 * Static helpers for the first Hegemony chain. The unlock checks read live game state, while
 * acceptance and the two mission completions are booleans in sector memory. unlocked() combines a
 * reputation floor with either a Hegemony commission or Hegemony membership in the player's
 * alliance from the nexerelin mod. chainDone() requires both mission flags. Every accessor catches
 * all errors and answers false, so a missing faction, an absent mod or a memory failure reads as
 * locked or not done. Of the keys, this class writes only K_ACCEPTED.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.util.Misc;

import java.util.Set;

/**
 * 霸权任务链状态。
 * <p>
 * 描述：接取需要与霸权关系达「欢迎」或以上，并持有霸权委任状或与霸权处于同一盟约。
 * M1/M2 的完成状态保存在全局记忆标志位中。
 */
public final class asihn_HegemonyChain {
    public static final String FACTION = "hegemony";

    public static final String MEGA_ID = "asihn_hegemony_port";

    // memKey
    public static final String K_ACCEPTED = "$asihn_heg_accepted";
    public static final String K_M1_DONE = "$asihn_heg_m1_done";
    public static final String K_M2_DONE = "$asihn_heg_m2_done";

    private asihn_HegemonyChain() {}

    /**
     * 玩家关系是否达到「欢迎」或以上。
     * @return 欢迎及以上返回 true；否则 false。
     */
    public static boolean relGood() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return false;
            // isAtWorst(WELCOMING) is true for WELCOMING and every better level, and false for
            // anything below it.
            return pf.getRelationshipLevel(FACTION).isAtWorst(RepLevel.WELCOMING);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 是否持有霸权委任状。
     */
    public static boolean hasCommission() {
        try {
            String commissionFactionId = Misc.getCommissionFactionId();
            // Without a commission the id is null, which the null check turns into false.
            return commissionFactionId != null && FACTION.equals(commissionFactionId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 是否与霸权同盟（Nexerelin）。
     * <p>
     * 描述：通过反射访问 exerelin 联盟数据，避免对 Nex 的硬依赖。
     */
    public static boolean hasAlliance() {
        try {
            // Checking that the mod is enabled first avoids the reflective lookup when it is
            // absent. The alliance manager is then reached only through reflection:
            // getPlayerAlliance is called statically with true, and membership is tested by
            // faction id string in the returned set.
            if (!Global.getSettings().getModManager().isModEnabled("nexerelin")) return false;
            Class<?> mgr = Class.forName("exerelin.campaign.AllianceManager");
            Object alliance = mgr.getMethod("getPlayerAlliance", boolean.class).invoke(null, Boolean.TRUE);
            if (alliance == null) return false;
            Object members = alliance.getClass().getMethod("getMembersCopy").invoke(alliance);
            if (!(members instanceof Set)) return false;
            return ((Set<?>) members).contains(FACTION);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 霸权任务是否已解锁。
     * <p>
     * 描述：玩家对霸权关系达欢迎以上，且持有霸权委任状 / 与霸权处于同一盟约。两条件缺一则 false。
     *
     * @return true 表示可接取霸权系列
     */
    public static boolean unlocked() {
        // Reputation is checked first, so the reflective alliance lookup runs only for players at
        // WELCOMING or better. Holding a commission short-circuits it as well.
        if (!relGood()) return false;
        return hasCommission() || hasAlliance();
    }

    public static boolean accepted() {
        try {
            return Global.getSector().getMemoryWithoutUpdate().getBoolean(K_ACCEPTED);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markAccepted() {
        try {
            // Sets the flag to true only; nothing in this class ever clears it.
            Global.getSector().getMemoryWithoutUpdate().set(K_ACCEPTED, true);
        } catch (Throwable ignored) {
        }
    }

    public static boolean mission1Done() {
        try {
            return Global.getSector().getMemoryWithoutUpdate().getBoolean(K_M1_DONE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean mission2Done() {
        try {
            return Global.getSector().getMemoryWithoutUpdate().getBoolean(K_M2_DONE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean chainDone() {
        // Both flags must be set. If either key is missing or the read fails, the chain counts as
        // not done.
        return mission1Done() && mission2Done();
    }
}
