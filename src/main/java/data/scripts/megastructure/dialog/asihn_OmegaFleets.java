/*
 * The enemy fleets of the shunt dialog's practice fights: mode 0 Omega, 1 threat, 2 dweller.
 * The ships come from that side's known hulls (each with its first fitted variant), largest first,
 * until the chosen points are spent; so the same points and mode always give the same ships, and
 * the fight, its preview and its loot all come from previewMembers.
 */
package data.scripts.megastructure.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 分流器练习战的敌方舰队 */
public class asihn_OmegaFleets {

    private asihn_OmegaFleets() {}

    /**
     * Mode 1 gives threat, 2 dweller, and any other value omega.
     */
    public static String factionFor(int mode) {
        return mode == 1 ? "threat" : mode == 2 ? "dweller" : "omega";
    }

    /** 该模式可用的变体（每种船体取排序后第一个装配好的变体），按舰队点数从大到小。 */
    private static List<ShipVariantAPI> variants(int mode) {
        List<ShipVariantAPI> out = new ArrayList<ShipVariantAPI>();
        FactionAPI f = Global.getSector().getFaction(factionFor(mode));
        // An unknown faction gives an empty list; previewMembers then returns no ships and build
        // returns null.
        if (f == null) return out;
        List<String> ids = new ArrayList<String>(Global.getSettings().getAllVariantIds());
        // Sorting the variant ids and the hull ids makes the pick independent of the order the
        // game returns them in.
        Collections.sort(ids);
        List<String> hulls = new ArrayList<String>(f.getKnownShips());
        Collections.sort(hulls);
        for (String hull : hulls) {
            ShipVariantAPI pick = null;
            for (String id : ids) {
                ShipVariantAPI v = Global.getSettings().getVariant(id);
                if (v == null || v.getHullSpec() == null || !hull.equals(v.getHullSpec().getHullId())) continue;
                // The first matching variant in id order is kept, replaced only while it has no
                // non-built-in weapon slots and a later one has; so a hull gets its first variant
                // with such slots if any, else its first variant.
                if (pick == null || (pick.getNonBuiltInWeaponSlots().isEmpty() && !v.getNonBuiltInWeaponSlots().isEmpty())) pick = v;
            }
            if (pick != null) out.add(pick);
        }
        // Largest fleet points first; List.sort is stable, so hulls with equal points stay in hull
        // id order.
        out.sort((a, b) -> Integer.compare(b.getHullSpec().getFleetPoints(), a.getHullSpec().getFleetPoints()));
        return out;
    }

    /** 按点数挑船：从大到小，放得下就放，直到放不下；至少一艘。 */
    public static List<FleetMemberAPI> previewMembers(int points, int mode) {
        List<FleetMemberAPI> out = new ArrayList<FleetMemberAPI>();
        List<ShipVariantAPI> vs = variants(mode);
        if (vs.isEmpty()) return out;
        int left = points;
        boolean added = true;
        // Each pass adds the first, so largest, variant that still fits and starts again from the
        // top. Example: 30 points with hulls of 20, 12 and 5 gives 20, then 5, then 5, leaving 0.
        while (added) {
            added = false;
            for (ShipVariantAPI v : vs) {
                if (v.getHullSpec().getFleetPoints() <= left) {
                    out.add(Global.getFactory().createFleetMember(FleetMemberType.SHIP, v.getHullVariantId()));
                    left -= v.getHullSpec().getFleetPoints();
                    added = true;
                    break;
                }
            }
        }
        // If not even the smallest hull fits, that smallest one is added anyway, so the fleet can
        // exceed the points but is never empty while variants exist.
        if (out.isEmpty()) out.add(Global.getFactory().createFleetMember(FleetMemberType.SHIP, vs.get(vs.size() - 1).getHullVariantId()));
        return out;
    }

    /** 编成明细：第 0 行是总览，其后每种船一行。 */
    public static List<String> preview(int points, int mode) {
        List<FleetMemberAPI> mems = previewMembers(points, mode);
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int total = 0;
        for (FleetMemberAPI m : mems) {
            // Ships are grouped by hull name and cost; the LinkedHashMap keeps first-seen order,
            // so lines run largest first.
            counts.merge(m.getHullSpec().getHullName() + "（" + m.getFleetPointCost() + " 点）", 1, Integer::sum);
            total += m.getFleetPointCost();
        }
        List<String> lines = new ArrayList<String>();
        lines.add("敌方编成：" + mems.size() + " 艘 / 约 " + total + " 点");
        for (Map.Entry<String, Integer> e : counts.entrySet()) lines.add(e.getKey() + " ×" + e.getValue());
        return lines;
    }

    /** 在分流器旁生成这支舰队。 */
    public static CampaignFleetAPI build(SectorEntityToken shunt, int points, int mode) {
        if (shunt == null || shunt.getContainingLocation() == null) return null;
        List<FleetMemberAPI> mems = previewMembers(points, mode);
        // Empty only when the side has no usable hulls.
        if (mems.isEmpty()) return null;
        CampaignFleetAPI fleet = Global.getFactory().createEmptyFleet(factionFor(mode),
                mode == 1 ? "威胁舰群" : mode == 2 ? "渊幕原种" : "Omega 舰队", true);
        for (FleetMemberAPI m : mems) fleet.getFleetData().addFleetMember(m);
        LocationAPI loc = shunt.getContainingLocation();
        loc.addEntity(fleet);
        // The fleet is placed 200 units beyond the shunt's radius on its +x side.
        fleet.setLocation(shunt.getLocation().x + shunt.getRadius() + 200f, shunt.getLocation().y);
        fleet.setNoAutoDespawn(Boolean.TRUE);
        // The practice flag is set in the fleet's own memory.
        fleet.getMemoryWithoutUpdate().set("$asihn_shunt_practice", true);
        return fleet;
    }
}
