/*
 * Runs a two-wave escort mission whose whole state lives in sector memory under the K_* keys.
 * begin registers the build site, the builder fleet's fleet points and a zero wave count, and only
 * the first call does so. spawnLuddicPathWave then adds up to WAVES hostile fleets, which chase
 * the builder fleet found through the construction records. onBaseComplete compares the builder
 * fleet's current points with the recorded baseline and sets either the done or the failed flag,
 * then rewards or penalises through the church chain. Once either flag is set, both later methods
 * return early, and every public method catches its own exceptions.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;

import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.util.List;

public final class asihn_LuddMission2 {

    private asihn_LuddMission2() {}

    /**
     * Sector memory keys: K_WAVE and K_BASE_FP hold Floats, K_SITE a String, and the rest
     * booleans.
     */
    public static final String K_STARTED = "$asihn_ludd_m2_started";
    public static final String K_BASE_FP = "$asihn_ludd_m2_basefp";
    public static final String K_WAVE = "$asihn_ludd_m2_wave";
    public static final String K_SITE = "$asihn_ludd_m2_site";
    public static final String K_DONE = "$asihn_ludd_m2_done";
    public static final String K_FAILED = "$asihn_ludd_m2_failed";

    /**
     * Cap on spawned waves; spawnLuddicPathWave refuses to spawn once wave() reaches it.
     */
    public static final int WAVES = 2;

    /**
     * Allowed fraction of builder fleet points that may be lost: the integer setting, default 60,
     * divided by 100, so 60 gives 0.6; any exception also falls back to 0.6.
     */
    public static float maxLoss() {
        try {
            return (float) asihn_Settings.domainInt("ludd_mission2_max_loss", 60, 10, 100) / 100f;
        } catch (Throwable t) { return 0.6f; }
    }

    /**
     * Global sector memory, or null if the sector is unavailable; every reader below treats null
     * as not started, not done and wave 0.
     */
    private static MemoryAPI mem() {
        try { return Global.getSector().getMemoryWithoutUpdate(); } catch (Throwable t) { return null; }
    }

    public static boolean started() {
        MemoryAPI m = mem(); return m != null && m.getBoolean(K_STARTED);
    }
    public static boolean done() {
        MemoryAPI m = mem(); return m != null && m.getBoolean(K_DONE);
    }
    public static boolean failed() {
        MemoryAPI m = mem(); return m != null && m.getBoolean(K_FAILED);
    }
    public static int wave() {
        MemoryAPI m = mem(); if (m == null) return 0;
        // The count is stored as a Float, so it is truncated back to an int here.
        try { return (int) m.getFloat(K_WAVE); } catch (Throwable t) { return 0; }
    }

    /** 建造开工：记下 site、建造队的基准舰队点数，并将波数清零；基底若已完工则当场判定。 */
    public static void begin(String site, CampaignFleetAPI builderFleet) {
        try {
            MemoryAPI m = mem(); if (m == null) return;
            // Only the first call registers; later calls keep the original site and baseline.
            if (started()) return;

            m.set(K_STARTED, Boolean.valueOf(true));
            // A null site is stored as empty, which later makes builderFleetAt return null, so the
            // completion check sees 0 points and fails.
            m.set(K_SITE, site == null ? "" : site);
            float baseFp = 0f;
            // With no fleet the baseline stays 0, which switches onBaseComplete to its
            // survive-only test.
            try { if (builderFleet != null) baseFp = builderFleet.getFleetPoints(); }
            catch (Throwable ign) {}

            m.set(K_BASE_FP, Float.valueOf(baseFp));
            m.set(K_WAVE, Float.valueOf(0f));

            asihn_MegaConstruction.notify(
                    "施工队动工了。卢德教会托人带话来：会有人来。",
                    false, "asihn_msg_mega");
            // 交付晚于基底完工时，基底完工那次判定已经错过：就地判定
            for (String row : asihn_MegaConstruction.recordsCopy()) {
                String[] f = asihn_MegaConstruction.split(row);
                if (f != null && asihn_LuddChurchChain.MEGA_ID.equals(f[0])
                        && Integer.toString(asihn_MegaConstruction.PHASE_BODY).equals(f[4])) onBaseComplete(null);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddMission2.class).warn("任务二开工登记失败", t);
        }
    }

    /** 基底完成时的完成判定。 */
    public static void onBaseComplete(StarSystemAPI sys) {
        try {
            // The verdict is reached at most once, because a set done or failed flag blocks any
            // second call.
            if (!started() || done() || failed()) return;
            MemoryAPI m = mem(); if (m == null) return;

            float base = 0f;
            try { base = m.getFloat(K_BASE_FP); } catch (Throwable ign) {}
            String site = null;
            try { site = m.getString(K_SITE); } catch (Throwable ign) {}

            float cur = currentBuilderFp(site);

            boolean ok;
            if (base <= 0f) {
                ok = cur > 0f; // 没记到基准数，只要它活着就算守住
            } else {
                // Example with maxLoss 0.6: base 100 and cur 45 give a loss of 0.55, a pass; cur
                // 35 gives 0.65, a failure; cur 0 always fails.
                float loss = 1f - (cur / base);
                ok = (cur > 0f) && loss <= maxLoss();
            }

            if (ok) {
                m.set(K_DONE, Boolean.valueOf(true));
                asihn_LuddChurchChain.markMission2Done();
                asihn_LuddChurchChain.addStoryPoints(1, null);
                // The reward scales with the skill multiplier, e.g. 1.5 gives round(15) = 15, and
                // the same number is shown in the message below.
                int relGain = Math.round(10f * asihn_MegaSkills.patronRelationRewardMult());
                asihn_LuddChurchChain.addReputation(relGain);
                asihn_LuddChurchChain.easeThreat("象征（二）完成");

                try {
                    asihn_MegaConstruction.notifyTitled(
                            "象征（二）已完成",
                            "巨构基底完成",
                            "你保护了建造队，基底完成让破坏巨构的建成几乎不可能，接下来你需要等待。\n\n"
                                    + "作为回报，你获得了 1 点故事点，与卢德教会的关系改善了 " + relGain + " 点。",
                            "asihn_msg_mega");
                } catch (Throwable ign2) {}
            } else {
                m.set(K_FAILED, Boolean.valueOf(true));
                // The penalty amount is returned by the chain so the failure message can report
                // it.
                int penalty = asihn_LuddChurchChain.applyMission2FailurePenalty();
                asihn_LuddChurchChain.raiseThreat("象征（二）失败");
                try {
                    asihn_MegaConstruction.notifyTitled(
                            "象征（二）失败",
                            "建造队没能撑住",
                            "好吧，也许卢德并没有保护信仰他的人们，这也是情理之中。某些极端分子应该会很开心吧。\n\n"
                                    + "你与卢德教会的关系恶化了 " + penalty + " 点，并为此付出了星币赔偿。",
                            "asihn_msg_mega");
                } catch (Throwable ign3) {}
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddMission2.class).warn("任务二完成判定失败", t);
        }
    }

    /** 当前的建造队舰队总实力（搜索不到则为 0）。 */
    public static float currentBuilderFp(String site) {
        try {
            CampaignFleetAPI f = builderFleetAt(site);
            // Returns 0 both when no fleet is found and on any exception, and onBaseComplete reads
            // either as the builders being lost.
            return f == null ? 0f : f.getFleetPoints();
        } catch (Throwable t) { return 0f; }
    }

    /** 找到对应驻点的建造队舰队；找不到返回 null。 */
    public static CampaignFleetAPI builderFleetAt(String site) {
        try {
            if (site == null || site.isEmpty()) return null;
            List<String> rows = asihn_MegaConstruction.recordsCopy();
            if (rows == null) return null;
            for (String row : rows) {
                String[] f = asihn_MegaConstruction.split(row);
                // Split rows use index 0 for the spec, 2 for the site and 6 for the fleet id, so
                // rows with fewer than seven fields are skipped. The base replaces the site in
                // field 2, so the cathedral's row is also known by its spec id.
                if (f == null || f.length < 7) continue;
                if (!site.equals(f[2]) && !asihn_LuddChurchChain.MEGA_ID.equals(f[0])) continue;
                String fid = f[6] == null ? "" : f[6].trim();
                // The first row matching the site decides the result: a blank fleet id ends the
                // search with null rather than trying later rows.
                if (fid.isEmpty()) return null;
                SectorEntityToken tok = Global.getSector().getEntityById(fid);
                // An id that resolves to nothing, or to an entity that is not a fleet, also yields
                // null.
                return tok instanceof CampaignFleetAPI ? (CampaignFleetAPI) tok : null;
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** 在施工星系刷出一支卢德左径破坏队，并派去截击建造队。 */
    public static CampaignFleetAPI spawnLuddicPathWave(StarSystemAPI sys, SectorEntityToken anchor) {
        try {
            // The checks run from mission state to the wave cap to the arguments, so a resolved
            // mission never spawns a wave.
            if (!started() || done() || failed()) return null;
            if (wave() >= WAVES) return null;        // 波数上限
            if (sys == null || anchor == null) return null;

            // A luddic_path task force with quality override 0.9 and 420 combat points, generated
            // for the system's location.
            FleetParamsV3 fp = new FleetParamsV3(
                    sys.getLocation(), "luddic_path", Float.valueOf(0.9f), "taskForce",
                    420f, 0f, 0f, 0f, 0f, 0f, 0f);
            fp.withOfficers = true;

            CampaignFleetAPI f = FleetFactoryV3.createFleet(fp);
            if (f == null) return null;

            f.setName("卢德左径破坏队");
            f.setNoAutoDespawn(Boolean.TRUE);
            // The fleet is added to the system first and only then moved onto the anchor's
            // coordinates.
            sys.addEntity(f);
            f.setLocation(anchor.getLocation().x, anchor.getLocation().y);

            // 优先跟随建造队；找不到则攻击施工地点。
            String site = null;
            try { MemoryAPI m = mem(); site = m == null ? null : m.getString(K_SITE); }
            catch (Throwable ign) {}
            CampaignFleetAPI builder = builderFleetAt(site);
            if (builder != null) {
                // Following the builder lasts up to 40 days, while the fallback attack on the
                // anchor lasts up to 30.
                f.addAssignment(FleetAssignment.FOLLOW, builder, 40f, "截击施工队");
            } else {
                f.addAssignment(FleetAssignment.ATTACK_LOCATION, anchor, 30f, "破坏施工");
            }

            // 波数加一
            MemoryAPI m = mem();
            // The counter rises only after a fleet was actually created and placed, so a failed
            // spawn does not use up one of the WAVES.
            if (m != null) m.set(K_WAVE, Float.valueOf(wave() + 1));

            try {
                asihn_MegaConstruction.notify(
                        "卢德左径的破坏队正在靠近建造现场。",
                        true, "asihn_msg_mega");
            } catch (Throwable ign) {}

            // The caller gets the new fleet; every guard and every failure returns null instead.
            return f;
        } catch (Throwable t) {
            Global.getLogger(asihn_LuddMission2.class).warn("生成左径来袭失败", t);
            return null;
        }
    }
}
