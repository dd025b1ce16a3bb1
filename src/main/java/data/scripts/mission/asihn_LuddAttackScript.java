/*
 * Runs on every unpaused frame and never finishes, dropping a Luddic Path wave at the mission 2
 * site once enough game days have passed. It acts only while the mission is started, neither done
 * nor failed, and below two waves. asihn_LuddMission2 keeps the wave count, so this script only
 * picks the timing and the place. The day of the last check lives in sector memory.
 */
package data.scripts.mission;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

/**
 * 卢德派任务 2 的袭击节律：任务进行中每约 8 天，在 $asihn_ludd_m2_site 所在星系投下一波卢德派舰队，最多 2 波。
 */
public class asihn_LuddAttackScript implements EveryFrameScript {

    /** 每多少游戏日投放一波。 */
    public static final float WAVE_INTERVAL_DAYS = 8f;

    /**
     * Holds the clock day of the last wave or of the first check; a value of zero or less means
     * unset.
     */
    private static final String K_LAST_CHECK = "$asihn_ludd_m2_lastcheck";

    @Override
    public boolean isDone() { return false; }

    @Override
    public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        try {
            if (!asihn_LuddMission2.started()) return;
            if (asihn_LuddMission2.done() || asihn_LuddMission2.failed()) return;
            if (asihn_LuddMission2.wave() >= 2) return; // 波次打满不再投放

            float now = Global.getSector().getClock().getDay();
            float last = 0f;
            try { last = Global.getSector().getMemoryWithoutUpdate().getFloat(K_LAST_CHECK); } catch (Throwable ignored) {}
            // The first active frame only records the day, so the first wave comes at least 8 days
            // after watching begins.
            if (last <= 0f) {
                Global.getSector().getMemoryWithoutUpdate().set(K_LAST_CHECK, now);
                return;
            }
            float elapsed = now - last;
            // From day 28 to day 5 the raw difference is -23; adding 31 gives 8, which is enough
            // to fire a wave.
            if (elapsed < 0f) elapsed += 31f; // 跨月时钟回绕
            if (elapsed < WAVE_INTERVAL_DAYS) return;
            // The timestamp moves forward before the site lookup, so a missing site still uses up
            // the interval.
            Global.getSector().getMemoryWithoutUpdate().set(K_LAST_CHECK, now);

            // 在 $asihn_ludd_m2_site 实体所在星系投一波
            String site = null;
            try { site = Global.getSector().getMemoryWithoutUpdate().getString("$asihn_ludd_m2_site"); } catch (Throwable ignored) {}
            if (site == null || site.isEmpty()) return;
            SectorEntityToken se = null;
            try { se = Global.getSector().getEntityById(site); } catch (Throwable ignored) {}
            if (se == null) return;
            StarSystemAPI sys = null;
            try { if (se.getContainingLocation() instanceof StarSystemAPI) sys = (StarSystemAPI) se.getContainingLocation(); } catch (Throwable ignored) {}
            if (sys == null) return;
            asihn_LuddMission2.spawnLuddicPathWave(sys, se);
        } catch (Throwable t) {
            // 任何异常都兜底，绝不崩主循环
        }
    }
}
