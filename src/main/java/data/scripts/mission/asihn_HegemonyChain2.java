/*
 * Constants and state helpers for the second Hegemony chain: fixed ids for the leader person,
 * capital market, target system and planet, memory keys for the chain's progress, and tuning
 * values. The progress flags (accepted, arrived, built), the site id and the month of last use
 * live in sector memory, reached through mem(). mem() returns null on failure, so every reader
 * answers false or null instead of throwing. Relationship-driven helpers scale the ship quota and
 * the defence fleet points by the player's standing with the Hegemony. The unlock rule reuses the
 * first chain's commission and alliance checks with the same WELCOMING floor.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

/**
 * 霸权任务链 2 的状态与常量。
 */
public final class asihn_HegemonyChain2 {
    public static final String FACTION = "hegemony";

    public static final String MEGA_ID = "asihn_hegemony_port";

    /** 任务人物 ID */
    public static final String LEADER_PERSON = "daud";

    /** 首府市场 ID */
    public static final String CAPITAL_MARKET = "chicomoztoc";

    /** 目标恒星系 ID */
    public static final String TARGET_SYSTEM = "naraka";

    /** 目标行星 ID */
    public static final String TARGET_PLANET = "yama";

    // memKey
    public static final String K_ACCEPTED = "$asihn_heg2_accepted";
    public static final String K_BUILDER = "$asihn_heg2_builder";
    public static final String K_BASE_FP = "$asihn_heg2_basefp";
    public static final String K_SITE = "$asihn_heg2_site";
    public static final String K_WAVE_REMNANT = "$asihn_heg2_wav_remnant";
    public static final String K_WAVE_HOSTILE = "$asihn_heg2_wav_hostile";
    public static final String K_ARRIVED = "$asihn_heg2_arrived";
    public static final String K_BUILT = "$asihn_heg2_built";
    public static final String K_LAST_MONTH = "$asihn_heg2_month";
    private static final String K_LAST_CYCLE = "$asihn_heg2_cycle";

    /** 建造方最低比例。 */
    public static final float MIN_BUILDER_RATIO = 0.6f;

    /** 敌对波次数。 */
    public static final int HOSTILE_WAVES = 3;

    /** 舰船配额（按对霸权关系分级）。 */
    public static final long SHIP_QUOTA_BASE = 300000L;
    public static final long SHIP_QUOTA_COOP = 500000L; // 合作级别

    /** 建造成本乘数。 */
    public static final float BUILD_COST_MULT = 1.10f;

    private asihn_HegemonyChain2() {}

    /**
     * 玩家对霸权关系是否达到「欢迎」或以上。
     * <p>
     * 描述：使用与第一条任务链相同的关系条件。
     * @return true 欢迎/友善/等。
     */
    public static boolean relWelcoming() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return false;
            return pf.getRelationshipLevel(FACTION).isAtWorst(RepLevel.WELCOMING);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 任务链 2 是否已解锁（关系欢迎以上 + 委任状/盟约）。 */
    public static boolean unlocked() {
        if (!relWelcoming()) return false;
        // Delegates to asihn_HegemonyChain, so both chains unlock under exactly the same
        // conditions.
        return asihn_HegemonyChain.hasCommission() || asihn_HegemonyChain.hasAlliance();
    }

    private static MemoryAPI mem() {
        // Every caller below null-checks this result, which is how a failed memory lookup becomes
        // false, null or a no-op.
        try { return Global.getSector().getMemoryWithoutUpdate(); } catch (Throwable ignored) { return null; }
    }

    public static boolean accepted() {
        MemoryAPI m = mem();
        // A missing key reads as false, so a chain never touched reports not accepted.
        return m != null && m.getBoolean(K_ACCEPTED);
    }

    public static void memSetAccepted() {
        MemoryAPI m = mem();
        // The setters only ever write true. Nothing here resets a progress flag once it is set.
        if (m != null) m.set(K_ACCEPTED, true);
    }

    public static void markArrived() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_ARRIVED, true);
    }

    public static void markBuilt() {
        MemoryAPI m = mem();
        if (m != null) m.set(K_BUILT, true);
    }

    public static boolean arrived() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_ARRIVED);
    }

    public static boolean built() {
        MemoryAPI m = mem();
        return m != null && m.getBoolean(K_BUILT);
    }

    /** 站点 id；未设置返回 null。 */
    public static String siteId() {
        MemoryAPI m = mem();
        if (m == null) return null;
        Object o = m.get(K_SITE);
        // Any stored value is converted with String.valueOf, so a non-string value still comes
        // back as text. Only a missing key gives null.
        return o == null ? null : String.valueOf(o);
    }

    /** 玩家与霸权是否既非敌对也非仇视。 */
    public static boolean notHostile() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return false;
            RepLevel r = pf.getRelationshipLevel(FACTION);
            // Only HOSTILE and VENGEFUL return false; every other level returns true. A missing
            // player faction or an error also gives false.
            return r != RepLevel.HOSTILE && r != RepLevel.VENGEFUL;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 舰船配额（按对霸权关系分级）：
     * COOPERATIVE=50万、FRIENDLY=40万、WELCOMING=30万、其他=20万。
     */
    public static long shipQuota() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            // A missing player faction or an error returns SHIP_QUOTA_BASE, 300000, the WELCOMING
            // quota. FRIENDLY returns 400000, and a standing below WELCOMING returns 200000.
            if (pf == null) return SHIP_QUOTA_BASE;
            RepLevel r = pf.getRelationshipLevel(FACTION);
            if (r == RepLevel.COOPERATIVE) return SHIP_QUOTA_COOP;
            if (r == RepLevel.FRIENDLY) return 400000L;
            if (r == RepLevel.WELCOMING) return SHIP_QUOTA_BASE;
            return 200000L;
        } catch (Throwable ignored) {
            return SHIP_QUOTA_BASE;
        }
    }

    /** 防御舰队基础点数（按关系等级缩放）：WELCOMING/FRIENDLY/COOPERATIVE。 */
    public static float defenseFleetPoints() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            // The tiers step by 160 points: 320 below WELCOMING, for a missing faction or on
            // error, then 480, 640, and 800 at COOPERATIVE.
            if (pf == null) return 320f;
            RepLevel r = pf.getRelationshipLevel(FACTION);
            if (r == RepLevel.COOPERATIVE) return 800f;
            if (r == RepLevel.FRIENDLY) return 640f;
            if (r == RepLevel.WELCOMING) return 480f;
            return 320f;
        } catch (Throwable ignored) {
            return 320f;
        }
    }

    /** 本月是否已用过。 */
    public static boolean monthlyUsed() {
        try {
            MemoryAPI m = mem();
            if (m == null) return false;
            // The month is stored as a float and truncated back to an int. An unset key reads 0,
            // and the last != 0 check treats that as never used. Example: stored 4.0 with the
            // clock in month 4 of the stored cycle gives true; month 5 or another cycle gives false.
            int last = (int) m.getFloat(K_LAST_MONTH);
            int lastCycle = (int) m.getFloat(K_LAST_CYCLE);
            return Global.getSector().getClock().getMonth() == last
                    && Global.getSector().getClock().getCycle() == lastCycle && last != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markMonthlyUsed() {
        try {
            MemoryAPI m = mem();
            // Stores the current month and cycle as floats, the form monthlyUsed reads back. A later
            // call simply overwrites them.
            if (m != null) {
                m.set(K_LAST_MONTH, (float) Global.getSector().getClock().getMonth());
                m.set(K_LAST_CYCLE, (float) Global.getSector().getClock().getCycle());
            }
        } catch (Throwable ignored) {
        }
    }

    /** 目标恒星系 naraka。 */
    public static StarSystemAPI targetSystem() {
        try {
            // Returns null when the lookup throws, so callers must handle null either way.
            return Global.getSector().getStarSystem(TARGET_SYSTEM);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** yama 目标实体。 */
    public static SectorEntityToken targetPlanet() {
        try {
            return Global.getSector().getEntityById(TARGET_PLANET);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 首府市场（chicomoztoc）；找不到时取首个规模不小于 6 的霸权市场。 */
    public static MarketAPI capital() {
        try {
            // The named market is preferred. The fallback walks getMarketsCopy in its returned
            // order and takes the first Hegemony market of size 6 or more, skipping null entries.
            MarketAPI m = Global.getSector().getEconomy().getMarket(CAPITAL_MARKET);
            if (m != null) return m;
            for (MarketAPI x : Global.getSector().getEconomy().getMarketsCopy()) {
                if (x == null) continue;
                if (!FACTION.equals(x.getFactionId())) continue;
                if (x.getSize() >= 6) return x;
            }
        } catch (Throwable ignored) {
        }
        // Reached when no market qualifies or a lookup throws. Callers get null in both cases.
        return null;
    }
}
