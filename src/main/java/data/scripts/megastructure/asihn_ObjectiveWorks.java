/*
 * Stable-point facility works: a makeshift comm relay, nav buoy or sensor array built at an empty
 * stable location (mode 0), and the upgrade of a makeshift facility to the full one (mode 1).
 * Each stage costs half of the whole (heavy machinery, metals, rare metals, credits; alpha cores
 * are only checked). Next to the target the facility is put in place at once; otherwise a player
 * colony in the same system sends a builder fleet and a record counts the days down
 * (asihn_ObjectiveWorkScript finishes it). Records live in sector memory, one line each:
 * id|type|mode|days left|target id|system id|fleet id.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;

import java.util.ArrayList;
import java.util.List;

/** 稳定点设施施工 */
public class asihn_ObjectiveWorks {

    /**
     * Sector memory key under which store() keeps the record list; each entry is one string of
     * seven '|'-separated fields in the order records() documents.
     */
    public static final String RECORD_KEY = "$asihn_obj_works";
    public static final String TYPE_STABLE = "stable_location";

    private asihn_ObjectiveWorks() {}

    // ===== 每段消耗（两段各付一半；alpha 核心只查验） =====
    public static int hm() { return asihn_Settings.objectiveCost("hm", 100, 1000000); }
    /**
     * Each cost getter asks asihn_Settings on every call, so a changed setting applies to the next
     * check and payment.
     */
    public static int metals() { return asihn_Settings.objectiveCost("metals", 200, 1000000); }
    public static int rare() { return asihn_Settings.objectiveCost("rare", 50, 1000000); }
    public static long credits() { return asihn_Settings.objectiveCost("credits", 150000, 100000000); }
    /**
     * Alpha cores are only compared in checkCosts; pay does not deduct them.
     */
    public static int alphaCores() { return asihn_Settings.objectiveCost("alpha", 1, 10); }

    /** 远程施工天数 */
    public static float days() { return asihn_Settings.objectiveDays(); }

    public static String typeName(String type) {
        if ("comm_relay".equals(type)) return "通讯中继站";
        if ("nav_buoy".equals(type)) return "导航浮标";
        if ("sensor_array".equals(type)) return "传感器阵列";
        // An unrecognised type is shown by its own id, and null by a generic name.
        return type == null ? "设施" : type;
    }

    /**
     * The makeshift entity type is the full type with "_makeshift" appended, e.g. nav_buoy gives
     * nav_buoy_makeshift; start checks this pairing and finish builds from it.
     */
    public static String makeshiftType(String type) { return type + "_makeshift"; }

    /** 施工记录（拷贝）：[0] id、[1] 种类、[2] 模式、[3] 剩余天数、[4] 目标 id、[5] 星系 id、[6] 舰队 id */
    public static List<String[]> records() {
        // Every array is split fresh from its line, so changing it does not alter the stored
        // record.
        List<String[]> out = new ArrayList<String[]>();
        for (String line : store()) out.add(line.split("\\|", -1));
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<String> store() {
        Object o = Global.getSector().getMemoryWithoutUpdate().get(RECORD_KEY);
        // An existing list is returned as it is, so edits to it are edits to the saved records.
        if (o instanceof List) return (List<String>) o;
        List<String> fresh = new ArrayList<String>();
        // On first use an empty list is created and stored, so later add calls persist in the
        // save.
        Global.getSector().getMemoryWithoutUpdate().set(RECORD_KEY, fresh);
        return fresh;
    }

    /** 舰队在目标半径 + 100 以内 */
    public static boolean playerNear(SectorEntityToken target) {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        // A missing fleet or target, or the two being in different locations, counts as not near.
        if (fleet == null || target == null || fleet.getContainingLocation() != target.getContainingLocation()) return false;
        // Example: a target of radius 50 is near when the fleet is within 150 units of it.
        return Misc.getDistance(fleet, target) <= target.getRadius() + 100f;
    }

    /** 星系内的玩家殖民地（没有则 null） */
    public static MarketAPI playerColonyIn(StarSystemAPI system) {
        return asihn_MegaCostSources.localColony(system);
    }

    /**
     * 开工。null = 当场建成；否则为给玩家看的消息（拒绝原因或已派出施工队）。
     */
    public static String start(SectorEntityToken target, String type, int mode) {
        if (target == null) return "目标不存在";
        // Mode 0 requires an empty stable location; mode 1 requires the makeshift version of the
        // requested type.
        String want = mode == 0 ? TYPE_STABLE : makeshiftType(type);
        if (!want.equals(target.getCustomEntityType())) {
            return mode == 0 ? "只能在空稳定点上建造临时设施" : "只能升级同类的临时设施";
        }
        StarSystemAPI system = target.getStarSystem();
        List<CargoAPI> sources = asihn_MegaCostSources.localAndFleet(system);
        // With no cargo there is nothing to check the costs against or pay from.
        if (sources.isEmpty()) return "无法读取货舱";
        // Every cost is checked before anything is paid, so a refusal leaves cargo and credits
        // untouched.
        String lack = checkCosts(sources);
        if (lack != null) return lack;
        // Near the target the work is paid and finished at once with no record; null tells the
        // caller it is already built.
        if (playerNear(target)) {
            pay(sources);
            finish(target, type, mode);
            return null;
        }
        MarketAPI colony = playerColonyIn(system);
        // The colony check comes before paying, so refusing a remote build costs nothing.
        if (colony == null) return "本星系没有玩家殖民地，无法远程施工；请先建立殖民地，或靠近后再建造。";
        pay(sources);
        // If no fleet is created the record stores an empty fleet id.
        CampaignFleetAPI fleet = asihn_MegaConstruction.spawnBuilderFleet(system, target, colony, "设施施工队");
        String id = "obj_" + Misc.genUID();
        // The record starts with the full days() count, which asihn_ObjectiveWorkScript then
        // counts down.
        store().add(id + "|" + type + "|" + mode + "|" + days() + "|" + target.getId() + "|" + system.getId()
                + "|" + (fleet == null ? "" : fleet.getId()));
        // The cast truncates the shown days, e.g. 30.5 is shown as 30.
        return "已派出建造舰队：" + typeName(type) + "，" + (int) days() + " 天后完成。";
    }

    private static String checkCosts(List<CargoAPI> sources) {
        // Checks run in a fixed order and report only the first shortfall.
        if (asihn_MegaCostSources.qty(sources, "heavy_machinery") < hm()) return "重型机械不足（需要 " + hm() + "）";
        if (asihn_MegaCostSources.qty(sources, "metals") < metals()) return "金属不足（需要 " + metals() + "）";
        if (asihn_MegaCostSources.qty(sources, "rare_metals") < rare()) return "稀有金属不足（需要 " + rare() + "）";
        // %,d groups thousands per the default locale, e.g. 150000 shows as 150,000.
        if (asihn_MegaCostSources.credits(sources) < credits()) return "信用点不足（需要 " + String.format("%,d", credits()) + "）";
        if (asihn_MegaCostSources.qty(sources, "alpha_core") < alphaCores()) return "需要持有 " + alphaCores() + " 个 alpha 核心（不消耗）";
        return null;
    }

    /**
     * Deducts the same four amounts checkCosts tested, in the same order.
     */
    private static void pay(List<CargoAPI> sources) {
        asihn_MegaCostSources.deduct(sources, "heavy_machinery", hm());
        asihn_MegaCostSources.deduct(sources, "metals", metals());
        asihn_MegaCostSources.deduct(sources, "rare_metals", rare());
        asihn_MegaCostSources.deductCredits(sources, (int) credits());
    }

    /**
     * 成品换下施工点：模式 0 在稳定点处放临时设施（归玩家），模式 1 换成正式设施（仍归原主；
     * 帮别的势力升级，对方关系 +5）。
     */
    public static SectorEntityToken finish(SectorEntityToken target, String type, int mode) {
        LocationAPI loc = target.getContainingLocation();
        if (loc == null) return null;
        // Mode 0 always belongs to the player; mode 1 keeps the target's faction, or the player's
        // when the target has none.
        String owner = mode == 0 || target.getFaction() == null ? "player" : target.getFaction().getId();
        SectorEntityToken made = loc.addCustomEntity(null, null, mode == 0 ? makeshiftType(type) : type, owner);
        // A target in orbit passes its angle, radius and period to the new entity so it takes the
        // same path; otherwise the new entity takes the fixed position.
        SectorEntityToken focus = target.getOrbitFocus();
        if (focus != null) {
            made.setCircularOrbitPointingDown(focus, target.getCircularOrbitAngle(), target.getCircularOrbitRadius(), target.getCircularOrbitPeriod());
        } else {
            made.setLocation(target.getLocation().x, target.getLocation().y);
        }
        // The target is removed only after its orbit and location have been read above.
        loc.removeEntity(target);
        // Upgrading another faction's facility raises its relationship with the player by 0.05.
        if (!"player".equals(owner) && Global.getSector().getFaction(owner) != null) {
            Global.getSector().getFaction(owner).adjustRelationship("player", 0.05f);
        }
        // Exposure is added on every finish, whether built on the spot or by a builder fleet.
        asihn_DomainState.addExposureShort("稳定点设施", asihn_DomainState.exposureFacility());
        return made;
    }
}
