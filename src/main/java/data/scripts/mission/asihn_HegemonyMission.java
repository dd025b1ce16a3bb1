/*
 * Static helpers for the escort mission. They create the builder fleet at the capital, measure its
 * losses, spawn interceptors that follow it, start the megastructure at the target system, keep
 * the builder orbiting the site, and apply the failure penalty. All shared state lives in sector
 * memory: the builder's entity id and baseline fleet points, the chosen site id, the remnant-wave
 * flag, the hostile-wave count and the last re-pin day. spawnBuilderFromCapital must run first,
 * because every builder lookup resolves the stored id. startConstruction stores the site that
 * keepBuilderAtSite then prefers. Every method catches Throwable and falls back to null, 0, false
 * or doing nothing.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.MutableValue;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.asihn_Megastructure;
import data.scripts.megastructure.asihn_MegastructureRegistry;
import data.scripts.megastructure.asihn_MegastructureSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * 霸主链 2（建造型）：任务主体逻辑 — 建造队、护航截击、巨构开工、失败惩罚、敌对势力扫描。
 *
 * <p>公开方法出错时不抛异常，只返回空值或 false。</p>
 */
public final class asihn_HegemonyMission {

    /** 任务失败时最多扣除的星币。 */
    public static final long FAIL_CREDITS = 500_000L;
    /**
     * Sector-memory key for the clock day on which keepBuilderAtSite last checked the builder's
     * orders.
     */
    private static final String K_REPIN_DAY = "$asihn_heg2_repin_day";

    // ===== 内部 =====

    private static MemoryAPI mem() {
        // Returns null instead of throwing, so every caller treats missing memory as a quiet
        // no-op.
        try {
            return Global.getSector().getMemoryWithoutUpdate();
        } catch (Throwable t) {
            return null;
        }
    }

    private asihn_HegemonyMission() {
    }

    // ===== 建造队 =====

    /** 在霸主首都生成 FP900 的军港建筑队，并派往 Yama 建造点。 */
    public static CampaignFleetAPI spawnBuilderFromCapital() {
        try {
            MarketAPI cap = asihn_HegemonyChain2.capital();
            if (cap == null) {
                Global.getLogger(asihn_HegemonyMission.class).warn("找不到霸主首都，无法派出建筑队");
                return null;
            }
            StarSystemAPI sys = cap.getStarSystem();
            if (sys == null) {
                return null;
            }

            // The builder is generated at the capital's market with 900 combat points and zero in
            // every other point category; the loss baseline below is read back from the created
            // fleet rather than taken from this number.
            FleetParamsV3 p = new FleetParamsV3(
                    cap,
                    sys.getLocation(),
                    "hegemony",
                    null,
                    "taskForce", // 大型建造编队
                    900f,        // 舰队点
                    0f, 0f, 0f, 0f, 0f, 0f);
            p.withOfficers = true;

            CampaignFleetAPI builder = FleetFactoryV3.createFleet(p);
            // A null from the factory aborts before any memory is written, so builderRatio and
            // builderArrived still see no builder.
            if (builder == null) {
                return null;
            }
            builder.setName("军港建筑队");
            // 防止建造队被自动清除
            builder.setNoAutoDespawn(true);
            // The fleet is added to the capital's system before being moved onto the capital's
            // primary entity; if the move throws, the fleet keeps the position it was given when
            // added.
            sys.addEntity(builder);
            try {
                builder.setLocation(cap.getPrimaryEntity().getLocation().x,
                        cap.getPrimaryEntity().getLocation().y);
            } catch (Throwable ignored) {
            }

            MemoryAPI mem = mem();
            if (mem != null) {
                // Only the id is kept. builderRatio, builderArrived and builderFleetEntity each
                // resolve it through getEntityById, so a removed fleet reads as missing.
                mem.set("$asihn_heg2_builder", builder.getId());
                // Baseline for builderRatio, taken from the fleet as generated.
                mem.set("$asihn_heg2_basefp", builder.getFleetPoints());
            }
            builder.getMemoryWithoutUpdate().set("$asihn_heg2_builder_fleet", true);

            // 前往 Yama，之后在建造点环绕待命。
            SectorEntityToken site = asihn_HegemonyChain2.targetPlanet();
            if (site != null) {
                // A travel order followed by a passive orbit with a 99999 duration; both are
                // skipped when no target planet is found, which leaves the fleet without orders at
                // the capital.
                builder.addAssignment(FleetAssignment.GO_TO_LOCATION, site, 200f, "前往 Yama 建造点");
                builder.addAssignment(FleetAssignment.ORBIT_PASSIVE, site, asihn_MegaConstruction.ORBIT_FOREVER, "建造中");
            }

            try {
                asihn_MegaConstruction.notify(
                        "霸主军港建筑队已从首都出发。你被要求护送它到 Yama。",
                        false, "asihn_msg_mega");
            } catch (Throwable ignored) {
            }
            return builder;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMission.class).warn("派出霸主建筑队失败", t);
            return null;
        }
    }

    /** 建造队当前舰队点 / 基线舰队点，用于判定损失；建造队丢失返回 0。 */
    public static float builderRatio() {
        try {
            MemoryAPI mem = mem();
            if (mem == null) {
                return 0f;
            }
            String id = mem.getString("$asihn_heg2_builder");
            if (id == null || id.isEmpty()) {
                return 0f;
            }
            float base = mem.getFloat("$asihn_heg2_basefp");
            // A missing or zero baseline counts as no loss (ratio 1) rather than as total loss.
            if (base <= 0f) {
                return 1f;
            }
            SectorEntityToken ent = Global.getSector().getEntityById(id);
            // A fleet that no longer exists, or an id that resolves to something other than a
            // fleet, counts as total loss.
            if (!(ent instanceof CampaignFleetAPI)) {
                return 0f;
            }
            float now = ((CampaignFleetAPI) ent).getFleetPoints();
            // Example: a baseline of 900 and a current 720 give 0.8; the escort script fails the
            // mission below 0.6.
            return now / base;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** 建造队是否已进入目标星系。 */
    public static boolean builderArrived() {
        try {
            MemoryAPI mem = mem();
            if (mem == null) {
                return false;
            }
            String id = mem.getString("$asihn_heg2_builder");
            if (id == null || id.isEmpty()) {
                return false;
            }
            SectorEntityToken ent = Global.getSector().getEntityById(id);
            if (!(ent instanceof CampaignFleetAPI)) {
                return false;
            }
            StarSystemAPI targetSys = asihn_HegemonyChain2.targetSystem();
            if (targetSys == null) {
                return false;
            }
            // Only the containing location is compared, so entering the target system anywhere
            // counts as arrival, not just reaching the site.
            return targetSys.equals(((CampaignFleetAPI) ent).getContainingLocation());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 取建造队舰队；不存在时返回 null。 */
    public static CampaignFleetAPI builderFleet() {
        SectorEntityToken ent = builderFleetEntity();
        // Returns null when the id is unset, resolves to nothing, or resolves to an entity that is
        // not a fleet.
        return ent instanceof CampaignFleetAPI ? (CampaignFleetAPI) ent : null;
    }

    /** 保持建造队停在建造点（每天至多重新下达一次命令）。 */
    public static void keepBuilderAtSite() {
        try {
            CampaignFleetAPI b = builderFleet();
            if (b == null) {
                return;
            }
            StarSystemAPI sys = asihn_HegemonyChain2.targetSystem();
            // Acts only once the builder is inside the target system; this check compares by
            // reference, while builderArrived uses equals.
            if (sys == null || b.getContainingLocation() != sys) {
                return;
            }
            MemoryAPI mem = mem();
            if (mem == null) {
                return;
            }
            float today = Global.getSector().getClock().getDay();
            // An exact match with the stored day value limits re-orders to one per day value, even
            // though this runs every frame.
            if (mem.getFloat(K_REPIN_DAY) == today) {
                return;
            }
            SectorEntityToken site = null;
            String sid = mem.getString("$asihn_heg2_site");
            if (sid != null && !sid.isEmpty()) {
                SectorEntityToken s = Global.getSector().getEntityById(sid);
                if (s != null) {
                    site = s;
                }
            }
            // 没有记录的建造点时回退到目标行星。
            if (site == null) {
                site = asihn_HegemonyChain2.targetPlanet();
            }
            if (site == null) {
                return;
            }
            // The day is recorded only after a site is found, so a frame with no site retries on
            // the next frame.
            mem.set(K_REPIN_DAY, today);
            // Adds a long passive orbit once the builder has no order left, so orders do not pile
            // up. The site id stored by startConstruction is preferred over the target planet.
            if (b.getCurrentAssignment() == null) {
                b.addAssignment(FleetAssignment.ORBIT_PASSIVE, site, asihn_MegaConstruction.ORBIT_FOREVER, "建造中");
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== 敌对势力扫描 & 护航 =====

    /** 与霸主敌对的全部阵营 ID；忽略玩家与 remnant。 */
    public static List<String> hostileFactions() {
        // An empty list is returned when the hegemony faction is absent or the scan throws, and
        // spawnHostileWave then does nothing.
        List<String> out = new ArrayList<>();
        try {
            FactionAPI heg = Global.getSector().getFaction("hegemony");
            if (heg == null) {
                return out;
            }
            for (FactionAPI f : Global.getSector().getAllFactions()) {
                if (f == null) {
                    continue;
                }
                String id = f.getId();
                if (id == null || id.isEmpty()) {
                    continue;
                }
                if (f.isPlayerFaction()) {
                    continue;
                }
                // 余辉单独作为一波处理，不计入。
                if ("remnant".equals(id)) {
                    continue;
                }
                // The guard is per faction, so one failing hostility check skips only that faction
                // and the scan goes on.
                try {
                    if (heg.isHostileTo(f)) {
                        out.add(id);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMission.class).warn("查找霸主敌对势力失败", t);
        }
        return out;
    }

    /** 在跳跃点生成一支余辉截击编队（仅一次），追击建造队。 */
    public static CampaignFleetAPI spawnRemnantWave() {
        try {
            MemoryAPI mem = mem();
            // The flag makes this wave one-shot; when memory is null the check is skipped, and the
            // flag cannot be set either.
            if (mem != null && mem.getBoolean("$asihn_heg2_wav_remnant")) {
                return null;
            }
            StarSystemAPI sys = asihn_HegemonyChain2.targetSystem();
            if (sys == null) {
                return null;
            }
            CampaignFleetAPI f = spawnFleetAt("remnant", 380f, sys, systemJumpPoint(sys),
                    "余辉截击编队");
            if (f == null) {
                return null;
            }
            // The flag is set only after a fleet actually spawned, so a failed spawn is retried on
            // the next wave tick.
            if (mem != null) {
                mem.set("$asihn_heg2_wav_remnant", true);
            }
            notify("跳跃点附近出现了余辉的信号。", true);
            return f;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMission.class).warn("派余辉截击失败", t);
            return null;
        }
    }

    /** 从霸主敌对阵营轮询各派一支，最多 3 波。 */
    public static CampaignFleetAPI spawnHostileWave() {
        try {
            MemoryAPI mem = mem();
            if (mem == null) {
                return null;
            }
            // The count is kept as a float in memory, read back as an int and starts from 0.
            int wave = (int) mem.getFloat("$asihn_heg2_wav_hostile");
            if (wave >= 3) {
                return null;
            }
            List<String> hostiles = hostileFactions();
            if (hostiles.isEmpty()) {
                // With no hostile factions, no wave spawns and the counter stays the same, so
                // every later tick tries again.
                return null;
            }
            // Factions are picked round-robin by wave index: with hostiles [a, b], waves 0, 1 and
            // 2 pick a, b, a; a single hostile faction supplies all three.
            String fid = hostiles.get(wave % hostiles.size());
            StarSystemAPI sys = asihn_HegemonyChain2.targetSystem();
            if (sys == null) {
                return null;
            }
            CampaignFleetAPI f = spawnFleetAt(fid, 320f, sys, systemJumpPoint(sys),
                    "截击编队");
            if (f == null) {
                return null;
            }
            // The counter advances only after a successful spawn, so a failure does not use up one
            // of the three waves.
            mem.set("$asihn_heg2_wav_hostile", (float) (wave + 1));
            FactionAPI fac = Global.getSector().getFaction(fid);
            String name = fac == null ? "敌方" : fac.getDisplayName();
            notify(name + "的舰队在跳跃点截住了建筑队。", true);
            return f;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMission.class).warn("派敌对势力截击失败", t);
            return null;
        }
    }

    /**
     * Chooses where interceptors appear: a jump point flagged $hasNexus in its memory, else the
     * first jump point, else the system center when there are no jump points or the lookup throws.
     */
    private static SectorEntityToken systemJumpPoint(StarSystemAPI sys) {
        try {
            List<SectorEntityToken> jps = sys.getJumpPoints();
            if (jps != null && !jps.isEmpty()) {
                // 偏好带 Nexus 标记的跳跃点，否则取第一个
                for (SectorEntityToken jp : jps) {
                    if (jp != null && jp.getMemoryWithoutUpdate() != null
                            && jp.getMemoryWithoutUpdate().getBoolean("$hasNexus")) {
                        return jp;
                    }
                }
                return jps.get(0);
            }
        } catch (Throwable ignored) {
        }
        try {
            return sys.getCenter();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates a taskForce fleet of the given faction with fp combat points. It adds the fleet to
     * the system, moves it to loc and orders it to follow the builder.
     */
    private static CampaignFleetAPI spawnFleetAt(String factionId, float fp,
                                                 StarSystemAPI sys, SectorEntityToken loc,
                                                 String name) {
        try {
            FleetParamsV3 p = new FleetParamsV3(
                    sys.getLocation(),
                    factionId,
                    0.9f, "taskForce", fp,
                    0f, 0f, 0f, 0f, 0f, 0f);
            p.withOfficers = true;
            CampaignFleetAPI f = FleetFactoryV3.createFleet(p);
            if (f == null) {
                return null;
            }
            f.setName(name);
            f.setNoAutoDespawn(true);
            sys.addEntity(f);
            // Without a location, the fleet keeps the position it was given when added to the
            // system.
            if (loc != null) {
                f.setLocation(loc.getLocation().x, loc.getLocation().y);
            }
            SectorEntityToken builder = builderFleetEntity();
            // If the builder is gone, the interceptor still spawns but gets no orders.
            if (builder != null) {
                // The follow order lasts at most 60 days.
                f.addAssignment(FleetAssignment.FOLLOW, builder, 60f, "截击建筑队");
            }
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Shared lookup of the builder by its stored id. It returns whatever entity holds that id, and
     * builderFleet then narrows the result to a fleet.
     */
    private static SectorEntityToken builderFleetEntity() {
        try {
            MemoryAPI mem = mem();
            if (mem == null) {
                return null;
            }
            String id = mem.getString("$asihn_heg2_builder");
            if (id == null || id.isEmpty()) {
                return null;
            }
            return Global.getSector().getEntityById(id);
        } catch (Throwable t) {
            return null;
        }
    }

    // ===== 通信 =====

    private static void notify(String text, boolean warn) {
        try {
            asihn_MegaConstruction.notify(text, warn, "asihn_msg_mega");
        } catch (Throwable ignored) {
        }
    }

    // ===== 施工 =====

    /** 余辉截击波是否已派出。 */
    public static boolean remnantWaveDone() {
        try {
            MemoryAPI mem = mem();
            return mem != null && mem.getBoolean("$asihn_heg2_wav_remnant");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 在目标星系开工建造 asihn_hegemony_port：优先使用新建的稳定点，否则用目标行星作为建造点，
     * 并生成护卫舰队。
     */
    public static boolean startConstruction() {
        try {
            StarSystemAPI sysEntity = asihn_HegemonyChain2.targetSystem();
            if (sysEntity == null) {
                return false;
            }
            asihn_MegastructureSpec spec = asihn_MegastructureRegistry.get("asihn_hegemony_port");
            if (spec == null) {
                Global.getLogger(asihn_HegemonyMission.class)
                        .warn("巨构 asihn_hegemony_port 未定义");
                return false;
            }
            // A new stable point in the target system is tried first; if creating it throws or
            // returns null, the target planet becomes the site.
            SectorEntityToken site = null;
            try {
                site = asihn_Megastructure.addStablePoint(sysEntity);
            } catch (Throwable ignored) {
            }
            if (site == null) {
                site = asihn_HegemonyChain2.targetPlanet();
            }
            if (site == null) {
                Global.getLogger(asihn_HegemonyMission.class)
                        .warn("Yama 星系找不到建造点");
                return false;
            }
            // Construction starts before the site id is stored. If this call throws, no id is
            // stored, no guard fleet spawns and false is returned, but any stable point created
            // above remains.
            asihn_MegaConstruction.start(spec, sysEntity, site, asihn_HegemonyChain2.capital(),
                    builderFleet());
            MemoryAPI mem = mem();
            if (mem != null) {
                // Stored so that keepBuilderAtSite orbits the actual build site rather than the
                // planet.
                mem.set("$asihn_heg2_site", site.getId());
            }
            asihn_HegemonyRewards.spawnGuardFleet(site);
            notify("建筑队抵达 Yama，军港开始施工。护卫舰队已就位。", false);
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMission.class).warn("Yama 开工失败", t);
            return false;
        }
    }

    // ===== 失败 =====

    /** 任务失败：霸主关系降为怀疑 + 扣星币 + 通知。 */
    public static void failMission(String reason) {
        try {
            MemoryAPI mem = mem();
            if (mem != null) {
                // The failure flag is set first and does not depend on the penalties below
                // succeeding.
                mem.set("$asihn_heg2_failed", true);
            }
            try {
                FactionAPI player = Global.getSector().getPlayerFaction();
                if (player != null) {
                    // The relationship is set outright to suspicious, whatever it was before.
                    player.setRelationship("hegemony", RepLevel.SUSPICIOUS);
                }
            } catch (Throwable t) {
                Global.getLogger(asihn_HegemonyMission.class).warn("任务失败：设置霸主关系为怀疑失败", t);
            }
            long paid = 0L;
            try {
                CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
                if (pf != null && pf.getCargo() != null) {
                    MutableValue credits = pf.getCargo().getCredits();
                    if (credits != null) {
                        // 最多扣到余额为止，不会扣成负数。
                        float want = FAIL_CREDITS;
                        // Example: with 320,000 credits, min(320000, 500000) takes 320,000 and
                        // leaves 0; with 0 credits nothing is subtracted and paid stays 0.
                        float actual = Math.min(credits.get(), want);
                        if (actual > 0f) {
                            credits.subtract(actual);
                            // paid feeds the notice, so the message shows the amount actually
                            // taken rather than FAIL_CREDITS.
                            paid = (long) actual;
                        }
                    }
                }
            } catch (Throwable t) {
                Global.getLogger(asihn_HegemonyMission.class).warn("任务失败扣星币失败（关系惩罚已生效）", t);
            }
            try {
                // The notice is sent even if the relationship or credit step failed, and it opens
                // with the reason passed in by the caller.
                asihn_MegaConstruction.notifyTitled(
                        "任务失败：军力扩充",
                        "建筑队没能成功抵达。",
                        reason + "。好吧，那就这样，看来你需要再小心一点。\n\n"
                                + "霸主把你和他们的关系重新定成了【怀疑】，并索取了 "
                                + Misc.getDGSCredits(paid) + " 的赔偿。",
                        "asihn_msg_mega");
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
