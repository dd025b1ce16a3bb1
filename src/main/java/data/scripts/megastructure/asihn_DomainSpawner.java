/*
 * Drives the sector's reaction to the player's megastructures; advance() is called with the days
 * elapsed since the last call and does every step in order. It first lets asihn_DomainState run
 * any month-end settlement, so the tier it reads next already includes that month's exposure
 * change. It then ensures the threat Intel exists and announces tier changes. On each spawn
 * interval it may launch a raid fleet at a random player megastructure. At the top tier with
 * Nexerelin enabled, it starts an InvasionIntel on a separate interval through reflection. All
 * persistent state lives in sector memory; this class holds only a shared Random.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Random;

/**
 * 【威胁 → 外部行动】根据目前档位决定星域反应：档位越高、出现的概率越高。
 *
 * 反应等级：
 *  - 中档(tier>=2)：海盗袭击你的巨构市场（RAID）
 *  - 高档(tier>=3)：卢德之路也可能出动（若其不与玩家敌对，则改派海盗）
 *  - 最高(tier4)：余辉可能出动；若装了 Nexerelin，还会组织一次真实"入侵(InvasionIntel)"。
 *
 * 节制：概率门 + 间隔门。
 */
public class asihn_DomainSpawner {

    /**
     * One unseeded generator shared by every roll below; it is not saved, so the same situation
     * can roll differently after a reload.
     */
    private static final Random RNG = new Random();

    /** 档位变化时推消息告诉玩家 */
    private static void notifyTierChange() {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            int now = asihn_DomainState.tier();
            // The first call ever only stores the current tier, so a campaign that starts at, say,
            // tier 2 does not announce a change from an unknown tier.
            if (m.get("$asihn_domain_last_tier") == null) {
                // 第一次记录：只存档位，不报
                m.set("$asihn_domain_last_tier", (float) now);
                return;
            }
            // The tier is kept in memory as a float, so it is rounded back, e.g. 3.0 becomes 3.
            int last = Math.round(m.getFloat("$asihn_domain_last_tier"));
            if (last == now) return;
            // The new tier is stored before the message is built, so if notification throws, the
            // change is swallowed below and will not be reported again.
            m.set("$asihn_domain_last_tier", (float) now);
            String n = asihn_DomainState.tierName();
            String effect = tierEffect(now);
            // Threat is rounded and shown against a fixed 200, the same ceiling asihn_DomainState
            // clamps threat to.
            String body = "星域对你们巨构的反应档位从【" + tierNameOf(last) + "】变为【" + n
                    + "】（威胁性 " + Math.round(asihn_DomainState.threat()) + " / 200）。" + effect;
            asihn_MegaConstruction.notifyTitled("星域反应", "威胁档位：" + n, body, "asihn_msg_domain");
        } catch (Throwable ignored) {}
    }
    /**
     * Same labels as asihn_DomainState.tierName(), but for any given tier, which is needed to name
     * the old tier; every value outside 0 to 3 gets the top label.
     */
    private static String tierNameOf(int t) {
        switch (t) {
            case 0: return "亲善"; case 1: return "低威胁";
            case 2: return "中威胁"; case 3: return "高威胁"; default: return "最高威胁";
        }
    }
    /** 当前档位的后果简述（让玩家知道自己在惹谁） */
    private static String tierEffect(int t) {
        // Tier 4 and anything above it fall to the default text.
        switch (t) {
            case 0: return "目前是亲善期：更多势力愿意谈合作。";
            case 1: return "低威胁期：偶尔会有小股海盗试探。";
            case 2: return "中威胁期：海盗袭击会开始盯上巨构。";
            case 3: return "高威胁期：卢德之路与更正规的势力也会加入。";
            default: return "最高威胁期：余辉会出现；若装了 Nexerelin，它会组织入侵。";
        }
    }

    public static void advance(float days) {
        try {
            asihn_DomainState.tickDays(days);      // 跨月时做月底结算
            asihn_DomainIntel.ensure();            // 保证"威胁"Intel 存在
            notifyTierChange();                    // 档位变化 → 推消息

            // The spawn timer accumulates on every call, whatever the tier, and the interval is
            // consumed even when maybeSpawnRaid then declines or its roll fails.
            if (asihn_DomainState.spawnIntervalElapsed(days)) {
                maybeSpawnRaid();
            }
            // Because of short-circuit evaluation, the Nexerelin timer only advances while the
            // tier is 4 and the mod is enabled, so time spent at lower tiers never counts toward
            // an invasion.
            if (asihn_DomainState.tier() >= 4 && asihn_DomainState.isModEnabled("nexerelin")
                    && asihn_DomainState.nexIntervalElapsed(days)) {
                tryNexInvasion();
            }
        } catch (Throwable t) {
            // Any failure is logged, and the next call simply runs every step again.
            Global.getLogger(asihn_DomainSpawner.class).warn("星域反应脚本失败", t);
        }
    }

    // =====================================================================
    // 海盗 / 卢德之路 / 余辉 袭击（RAID 巨构市场所在星系）
    // =====================================================================
    private static void maybeSpawnRaid() {
        int tier = asihn_DomainState.tier();
        if (tier < 2) return; // 低威胁期不主动袭击

        float chance = asihn_DomainState.spawnChance(tier);
        // Example at tier 2 with the default 0.35: a roll of 0.5 exceeds it, so no raid this
        // interval.
        if (RNG.nextFloat() > chance) return;

        List<MarketAPI> targets = asihn_DomainState.playerMegastructures();
        if (targets.isEmpty()) return;
        MarketAPI target = targets.get(RNG.nextInt(targets.size()));

        // 按档位决定实际"主动袭击"的势力
        String factionId = "pirates";
        // The remnant roll is taken first and the second roll only runs if it fails, so at tier 4
        // the odds are about remnant 0.35, Luddic Path 0.65×0.4=0.26, pirates 0.39; at tier 3 they
        // are Luddic Path 0.4, pirates 0.6.
        if (tier >= 4 && RNG.nextFloat() < 0.35f) factionId = "remnant";
        else if (tier >= 3 && RNG.nextFloat() < 0.4f) factionId = "luddic_path";
        // 只派可敌对的势力来（玩家若与其不敌对→降级海盗）
        try {
            FactionAPI f = Global.getSector().getFaction(factionId);
            // A faction that is missing or not hostile to the player is swapped for pirates; the
            // pirate faction itself is never checked.
            if (f == null || !f.isHostileTo(Global.getSector().getPlayerFaction())) {
                factionId = "pirates";
            }
        } catch (Throwable ignored) {}

        // Fleet points grow with tier plus a random 0 to 80, e.g. tier 2 gives 500 to 580 and tier
        // 4 gives 760 to 840.
        float points = 240f + tier * 130f + RNG.nextFloat() * 80f;
        spawnRaid(target, factionId, points, tier);
    }

    private static void spawnRaid(MarketAPI target, String factionId, float points, int tier) {
        try {
            StarSystemAPI sys = target.getStarSystem();
            // Markets outside a star system are skipped without any message.
            if (sys == null) return;

            // Built at the system's hyperspace location with quality 0.55 as a "taskForce"; every
            // amount after points is zero, so fleet size rests on points alone.
            FleetParamsV3 params = new FleetParamsV3(
                    sys.getLocation(), factionId, 0.55f, "taskForce",
                    points, 0f, 0f, 0f, 0f, 0f, 0f
            );
            params.withOfficers = false; // 散兵不带军官

            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
            // A null or empty fleet ends the spawn silently, so no notification claims a raid that
            // does not exist.
            if (fleet == null || fleet.getFleetData() == null
                    || fleet.getFleetData().getMembersListCopy().isEmpty()) return;

            FactionAPI f = Global.getSector().getFaction(factionId);
            String fname = (f == null) ? "未知势力" : f.getDisplayName();
            fleet.setName(fname + "袭击舰队");

            // The fleet must be added to the system before it is positioned and given orders
            // there.
            sys.addEntity(fleet);
            SectorEntityToken start = (target.getPrimaryEntity() != null) ? target.getPrimaryEntity() : sys.getCenter();
            // A random angle in radians (6.2832 is about 2π) places the fleet on a 600-unit circle
            // around the market entity, or around the system centre when the market has none.
            float ang = RNG.nextFloat() * 6.2832f;
            fleet.setLocation(start.getLocation().x + (float) Math.cos(ang) * 600f,
                    start.getLocation().y + (float) Math.sin(ang) * 600f);

            // 袭击目标所在星系，任务持续 90 天
            fleet.clearAssignments();
            // Default assignments were cleared just above, so this raid order on the market's
            // system is the fleet's only task, lasting 90 days.
            fleet.addAssignment(FleetAssignment.RAID_SYSTEM, start, 90f, "袭击巨构");
            fleet.getMemoryWithoutUpdate().set("$asihn_domain_raid", true);

            String msg = fname + "的一支袭击舰队已出现在 " + sys.getName()
                    + "，目标：巨构市场 " + target.getName()
                    + "（威胁档位：" + asihn_DomainState.tierName() + "）。";
            asihn_MegaConstruction.notifyTitled("星域反应", "威胁升级：" + fname + "袭击舰队出现", msg, "asihn_msg_domain");
            Global.getLogger(asihn_DomainSpawner.class).info("星域反应刷怪：" + factionId + "，目标="
                    + target.getName() + "，点数=" + Math.round(fleet.getFleetPoints()));
        } catch (Throwable t) {
            Global.getLogger(asihn_DomainSpawner.class).warn("星域反应刷怪失败", t);
        }
    }

    // =====================================================================
    // 最高威胁：若装了 Nexerelin，组织一次真实入侵(InvasionIntel)反击（反射，编译期不本地引用 Nex）
    // =====================================================================
    private static void tryNexInvasion() {
        try {
            List<MarketAPI> targets = asihn_DomainState.playerMegastructures();
            if (targets.isEmpty()) return;
            MarketAPI target = targets.get(RNG.nextInt(targets.size()));

            FactionAPI pf = Global.getSector().getPlayerFaction();
            MarketAPI origin = null;
            // Takes the first market in economy order that is not the player's, has size 4 or more
            // and belongs to a hostile faction; it is not chosen by distance or strength.
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null || m.isPlayerOwned()) continue;
                if (m.getSize() < 4) continue;
                if (m.getFaction() == null) continue;
                if (!m.getFaction().isHostileTo(pf)) continue;
                origin = m;
                break;
            }
            if (origin == null) return;

            // The invasion class is looked up by name at run time; if Nexerelin is absent or
            // differs, ClassNotFoundException or NoSuchMethodException goes to the catch below and
            // is only logged.
            Class<?> invasionCls = Class.forName("exerelin.campaign.intel.invasion.InvasionIntel");
            Constructor<?> c = invasionCls.getConstructor(FactionAPI.class, MarketAPI.class, MarketAPI.class, float.class, float.class);
            Object raid = c.newInstance(origin.getFaction(), origin, target, 500f, 20f);
            // The object is built first and then init() is invoked; if either throws, no
            // notification is sent.
            invasionCls.getMethod("init").invoke(raid);

            // A target outside any star system is shown as "?".
            String msg = origin.getFaction().getDisplayName() + "已组织一支入侵舰队，目标："
                    + target.getName() + "（" + (target.getStarSystem() == null ? "?" : target.getStarSystem().getName())
                    + "）。来源：" + origin.getName() + "。";
            asihn_MegaConstruction.notifyTitled("星域反应", "最高威胁：" + origin.getFaction().getDisplayName() + "入侵", msg, "asihn_msg_domain");
            Global.getLogger(asihn_DomainSpawner.class).info("星域反应->Nex 入侵：" + origin.getFactionId()
                    + "，" + origin.getName() + " -> " + target.getName());
        } catch (Throwable t) {
            Global.getLogger(asihn_DomainSpawner.class).warn("Nex 入侵调用失败（未装/版本不符则忽略）", t);
        }
    }

}
