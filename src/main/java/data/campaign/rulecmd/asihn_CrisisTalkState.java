/*
 * Static helpers over sector-wide memory. They cover a per-faction boolean stored under
 * KEY_MEGA_COOP plus the faction key, and two story checks. Every method tolerates a missing
 * sector, a missing memory or a failing read by returning false or doing nothing, so callers need
 * no null checks.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

/**
 * 危机谈判相关的共享状态：对全局 memory 读写的薄封装。
 */
public class asihn_CrisisTalkState {

    /** 共享键前缀：{@code $asihn_megaCoop_<faction>} = boolean。 */
    public static final String KEY_MEGA_COOP = "$asihn_megaCoop_";

    /**
     * No instances; all access is static.
     */
    private asihn_CrisisTalkState() {}

    private static MemoryAPI global() {
        try { return Global.getSector().getMemoryWithoutUpdate(); }
        catch (Throwable t) { return null; }   // 无 sector 时返回 null，调用方回落
    }

    // ---------------------------------------------------------------------------
    // 巨构协助 / 结盟态
    // ---------------------------------------------------------------------------

    /** 标记该派系已被协助为巨构/结盟。幂等覆写：重复调用等同于覆写。 */
    public static void setMegaCoop(String faction) {
        // A null or empty faction is rejected, so the bare prefix is never used as a key.
        if (faction == null || faction.isEmpty()) return;
        MemoryAPI m = global();
        if (m == null) return;
        try { m.set(KEY_MEGA_COOP + faction, true); } catch (Throwable ignored) {}
    }

    /** 清除该派系的巨构协助态（本就没设也是安全的）。 */
    public static void clearMegaCoop(String faction) {
        if (faction == null || faction.isEmpty()) return;
        MemoryAPI m = global();
        if (m == null) return;
        try { m.unset(KEY_MEGA_COOP + faction); } catch (Throwable ignored) {}
    }

    /** 该派系当前是否处于巨构协助/结盟态。严格 boolean。 */
    public static boolean megaCoop(String faction) {
        // For example, megaCoop("tritachyon") reads "$asihn_megaCoop_tritachyon"; a key never set
        // reads false.
        if (faction == null || faction.isEmpty()) return false;
        MemoryAPI m = global();
        if (m == null) return false;
        try { return m.getBoolean(KEY_MEGA_COOP + faction); }
        catch (Throwable t) { return false; }
    }

    // ---------------------------------------------------------------------------
    // 剧情标记
    // ---------------------------------------------------------------------------

    /** gaATG 任务是否已完成（带或不带 $ 前缀的标记都认）。 */
    public static boolean gateDone() {
        MemoryAPI m = global();
        if (m == null) return false;
        // Either key form counts as completed.
        try { return m.getBoolean("$gaATG_missionCompleted") || m.getBoolean("gaATG_missionCompleted"); }
        catch (Throwable t) { return false; }
    }

    /**
     * 玩家是否见过 Macario：先读玩家 memory，再读全局 memory。
     */
    public static boolean metMacario() {
        try {
            MemoryAPI pm = Global.getSector().getPlayerMemoryWithoutUpdate();
            // Player memory is checked only for the $ form, while global memory accepts both
            // forms; a failure in the first read still falls through to the second.
            if (pm != null && pm.getBoolean("$metMacario")) return true;
        } catch (Throwable ignored) {}
        MemoryAPI m = global();
        if (m == null) return false;
        try { return m.getBoolean("$metMacario") || m.getBoolean("metMacario"); }
        catch (Throwable t) { return false; }
    }
}
