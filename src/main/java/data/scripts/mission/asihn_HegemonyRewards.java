/*
 * Grants the rewards of the Hegemony contract and manages the escort at its construction site. A
 * guard fleet carrying the $asihn_heg2_guard flag is spawned at a build anchor. That flag is later
 * the only way the guard is found again, by scanning every star system, and the same pass recalls
 * the builder named in $asihn_heg2_builder. spawnDefenseFleet and quotaAvailable both gate on
 * asihn_HegemonyChain2 state: built, not hostile, monthly use unspent. Only a defense fleet that
 * is actually created spends the month through markMonthlyUsed. Every public method swallows
 * Throwable and reports failure as null or false.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.FleetTypes;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

import data.scripts.megastructure.asihn_DefenseFleetIntel;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.lang.reflect.Field;
import java.util.List;

public final class asihn_HegemonyRewards {

    /**
     * Used as the garrison orbit length, as the intel lifetime and as the dwell time written into
     * the reflected nexerelin action; 62 days is two 31-day months.
     */
    public static final float DEFENSE_DAYS = 62f; // ~2 个月

    private asihn_HegemonyRewards() {}

    /**
     * Returns null without spawning when the anchor is null or lies outside a star system, because
     * the fleet is built at the system location and added to that system.
     */
    public static CampaignFleetAPI spawnGuardFleet(SectorEntityToken anchor) {
        try {
            if (anchor == null) return null;
            if (!(anchor.getContainingLocation() instanceof StarSystemAPI)) return null;
            StarSystemAPI sys = (StarSystemAPI) anchor.getContainingLocation();

            // Asks for 500 combat points at quality 0.95, and every later value is zero.
            FleetParamsV3 p = new FleetParamsV3(
                    sys.getLocation(),
                    Factions.HEGEMONY,
                    0.95f,
                    FleetTypes.TASK_FORCE,
                    500f, // combatPts
                    0f, 0f, 0f, 0f, 0f, 0f
            );
            p.withOfficers = true;
            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(p);
            if (fleet == null) return null;
            fleet.setName("霸主军港护卫舰队");
            // Auto-despawn is off, so the guard stays until despawnGuardAndBuilder removes it.
            fleet.setNoAutoDespawn(Boolean.TRUE);
            sys.addEntity(fleet);
            fleet.setLocation(anchor.getLocation().x, anchor.getLocation().y);
            // With 9999 days on DEFEND_LOCATION, the guard holds the anchor far longer than any
            // contract runs.
            fleet.addAssignment(FleetAssignment.DEFEND_LOCATION, anchor, 9999f, "护卫建造点");
            // despawnGuardAndBuilder finds guards only through this memory flag, so every guard
            // must have it.
            fleet.getMemoryWithoutUpdate().set("$asihn_heg2_guard", true);
            return fleet;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyRewards.class).warn("生成建造点护卫舰队失败", t);
            return null;
        }
    }

    /**
     * Looks for the guard by its flag across all star systems instead of holding a fleet
     * reference. An exception inside one system is swallowed, so later systems are still scanned.
     */
    public static void despawnGuardAndBuilder() {
        try {
            for (StarSystemAPI s : Global.getSector().getStarSystems()) {
                try {
                    for (SectorEntityToken t : s.getAllEntities()) {
                        if (t instanceof CampaignFleetAPI && t.getMemoryWithoutUpdate() != null
                                && t.getMemoryWithoutUpdate().getBoolean("$asihn_heg2_guard")) {
                            ((CampaignFleetAPI) t).despawn();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // The builder is recalled only when sector memory holds a non-empty string id, which
            // is passed on to sendHome.
            Object prog = Global.getSector().getMemoryWithoutUpdate().get("$asihn_heg2_builder");
            if (prog instanceof String && !((String) prog).isEmpty()) {
                asihn_MegaConstruction.sendHome((String) prog, null);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyRewards.class).warn("撤走护卫/建造队失败", t);
        }
    }

    /**
     * 派出霸主防御舰队驻守目标殖民地。
     *
     * <p>条件：契约已建成 + 霸主非敌对 + 本月未使用 + 赞助舰队可加入玩家。
     * 舰队归玩家指挥，驻防结束后返回霸主首都，并添加一条 asihn_DefenseFleetIntel 情报。</p>
     *
     * @return 派出的舰队（已加入战役），失败返回 null。
     */
    public static CampaignFleetAPI spawnDefenseFleet(String targetMarketId) {
        try {
            // Any failed gate returns null before markMonthlyUsed runs, so the monthly use is
            // spent only when a fleet is created.
            if (!asihn_HegemonyChain2.built()) return null;
            if (!asihn_HegemonyChain2.notHostile()) return null;
            if (asihn_HegemonyChain2.monthlyUsed()) return null;
            if (!asihn_MegaSkills.patronFleetJoinsPlayer()) return null;
            MarketAPI target = Global.getSector().getEconomy().getMarket(targetMarketId);
            if (target == null) return null;
            // 校验目标存在且不被霸主敌视
            if (!targetIsValidDestination(target)) return null;

            StarSystemAPI sys = target.getStarSystem();
            if (sys == null) return null;

            // The base points scale by the patron skill multiplier, so 300 base points with a 1.5
            // multiplier give 450. The notification shows this value truncated to an int.
            float pts = asihn_HegemonyChain2.defenseFleetPoints() * asihn_MegaSkills.patronFleetPointsMult();
            FleetParamsV3 p = new FleetParamsV3(
                    sys.getLocation(),
                    Factions.HEGEMONY,
                    0.95f,
                    FleetTypes.TASK_FORCE,
                    pts, 0f, 0f, 0f, 0f, 0f, 0f
            );
            p.withOfficers = true;
            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(p);
            if (fleet == null) return null;
            fleet.setName("霸主援助防御舰队");
            fleet.setNoAutoDespawn(Boolean.TRUE);
            // The fleet is generated as Hegemony for its ship mix, then switched to the player
            // faction before it is added to the system.
            fleet.setFaction(Global.getSector().getPlayerFaction().getId()); // 投效玩家，归玩家指挥
            sys.addEntity(fleet);
            fleet.setLocation(target.getPrimaryEntity().getLocation().x, target.getPrimaryEntity().getLocation().y);
            // Assignments run in order: 62 days orbiting the market's primary entity, then a
            // 60-day trip to the capital's primary entity that ends in despawn.
            fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, target.getPrimaryEntity(), DEFENSE_DAYS, "驻防中");
            // 驻防结束后返回霸主首都并消失
            try {
                MarketAPI cap = asihn_HegemonyChain2.capital();
                if (cap != null && cap.getPrimaryEntity() != null) {
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN,
                            cap.getPrimaryEntity(), DEFENSE_DAYS - 2f, "返航");
                }
            } catch (Throwable ignored) {}

            // 情报条目
            try {
                // A failure to add the intel is logged but does not abort, so the fleet is still
                // returned and the month is still marked used.
                asihn_DefenseFleetIntel intel = new asihn_DefenseFleetIntel(fleet.getId(), target.getId(), DEFENSE_DAYS);
                Global.getSector().getIntelManager().addIntel(intel, false);
            } catch (Throwable t) {
                Global.getLogger(asihn_HegemonyRewards.class).warn("添加防御舰队情报失败", t);
            }
            asihn_HegemonyChain2.markMonthlyUsed();
            try { asihn_MegaConstruction.notify("霸主派来一支防御舰队（" + (int) pts + " 点），归你指挥，驻守 " + target.getName() + "。", false, "asihn_msg_mega"); } catch (Throwable ignored) {}
            return fleet;
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyRewards.class).warn("派出防御舰队失败", t);
            return null;
        }
    }

    /** 目标殖民地须存在且有势力：属于玩家，或其势力不被霸主敌视。 */
    public static boolean targetIsValidDestination(MarketAPI m) {
        try {
            if (m == null) return false;
            FactionAPI f = m.getFaction();
            if (f == null) return false;
            // Player markets pass before the hostility check is made. Any exception, or a missing
            // hegemony faction, gives false.
            if (f.isPlayerFaction()) return true;
            FactionAPI heg = Global.getSector().getFaction("hegemony");
            if (heg == null) return false;
            return !heg.isHostileTo(f);
        } catch (Throwable t) { return false; }
    }

    // ====== 建造点反哺 ======

    /** 契约已完成：$asihn_heg2_site 存在，且 MegaConstruction 的 records 里已无该站点（或军港）的记录。 */
    public static boolean constructionDone() {
        try {
            Object s = Global.getSector().getMemoryWithoutUpdate().get("$asihn_heg2_site");
            // With no stored site id the contract counts as not done, even if no record matches.
            if (!(s instanceof String) || ((String) s).isEmpty()) return false;
            String site = (String) s;
            // A record matches when its third split field equals the site id, or its first the
            // port's spec id (the base replaces the site in the third field), and lines with fewer
            // than three fields are skipped. A record that splits to [a, b, siteId] means the site
            // is still being built, so the method returns false.
            List<String> recs = asihn_MegaConstruction.recordsCopy();
            if (recs == null) return false;
            for (String line : recs) {
                String[] p = asihn_MegaConstruction.split(line);
                if (p == null || p.length < 3) continue;
                if (!site.equals(p[2]) && !asihn_HegemonyChain2.MEGA_ID.equals(p[0])) continue;
                return false;   // 记录里见到本站点 → 未完成
            }
            return true;        // 未见本站点记录 → 已完成
        } catch (Throwable t) { return false; }
    }

    /** 反射调 Nexerelin 的 DefenseFleetIntel 建保卫任务，再 IntelManager.addIntel。Nexerelin 未启用或失败时返回 false。 */
    public static boolean tryNexerelinDefenseMission(MarketAPI patron) {
        try {
            if (patron == null) return false;
            // The mod check comes first, so Class.forName is tried only while the mod is enabled.
            if (!Global.getSettings().getModManager().isModEnabled("nexerelin")) return false;
            FactionAPI heg = Global.getSector().getFaction("hegemony");
            MarketAPI cap = asihn_HegemonyChain2.capital();
            if (heg == null || cap == null) return false;
            Class<?> cls = Class.forName("exerelin.campaign.intel.defensefleet.DefenseFleetIntel");
            // DefenseFleetIntel(FactionAPI, MarketAPI sourceMarket, MarketAPI targetMarket, float, float)
            java.lang.reflect.Constructor<?> ctor = cls.getConstructor(FactionAPI.class,
                    MarketAPI.class, MarketAPI.class, float.class, float.class);
            // The source is the Hegemony capital and the target is the patron market. The two
            // floats are defenseFleetPoints and 30.
            Object intel = ctor.newInstance(heg, cap,
                    patron, asihn_HegemonyChain2.defenseFleetPoints(), 30f);
            if (intel == null) return false;
            // init() 防御性尝试
            try { intel.getClass().getMethod("init").invoke(intel); } catch (Throwable ignored) {}
            // 驻扎 2 个月：就地改 action.dwellTime/startingDwellTime（反射写）
            try {
                Object action = null;
                try {
                    // getField finds only a public field named action. Without it, the dwell time
                    // keeps whatever the constructor set.
                    Field f = cls.getField("action");
                    action = f.get(intel);
                } catch (Throwable ignored) {}
                if (action != null) { setFloatField(action, "dwellTime", DEFENSE_DAYS); setFloatField(action, "startingDwellTime", DEFENSE_DAYS); }
            } catch (Throwable ignored) {}
            // IntelManager.addIntel（BaseIntelPlugin）
            try {
                // A failed cast or add is swallowed here, and the method still returns true once
                // construction has succeeded.
                Global.getSector().getIntelManager().addIntel((BaseIntelPlugin) intel, false);
            } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            // Reflection failures, such as a missing class or constructor signature, are logged at
            // info level with only the exception class name.
            Global.getLogger(asihn_HegemonyRewards.class)
                .info("Nexerelin 保卫任务不可用：" + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 反射写对象上的 float 字段（沿继承链查找声明字段）。 */
    private static void setFloatField(Object obj, String name, float value) {
        try {
            Class<?> c = obj.getClass();
            // Walks from the runtime class up through its superclasses, because getDeclaredField
            // sees only the fields declared on one class. The first float field with that name is
            // set and the walk stops. A field of another type is skipped, and if nothing matches
            // the object is left unchanged.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    if (f.getType() == float.class) { f.setFloat(obj, value); return; }
                } catch (NoSuchFieldException ignored) {}
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
    }

    /** 售后：可消耗舰船配额。 */
    public static long shipQuota() { return asihn_HegemonyChain2.shipQuota(); }

    /** 售后：售价倍率。 */
    public static float buildCostMult() { return 1.1f; }

    /** 售后是否可操作：契约已建成 + 霸主非敌对 + 本月未用 + 配额 > 0。 */
    public static boolean quotaAvailable() {
        // Uses the same three contract gates as spawnDefenseFleet and also requires a positive
        // quota. Any exception from asihn_HegemonyChain2 reads as unavailable.
        try { return asihn_HegemonyChain2.built() && asihn_HegemonyChain2.notHostile()
                && !asihn_HegemonyChain2.monthlyUsed() && shipQuota() > 0; }
        catch (Throwable t) { return false; }
    }
}
