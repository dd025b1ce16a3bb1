/*
 * Abandoned stations the player can colonize: stations near the fleet whose market still carries
 * the abandoned_station condition, nearest first. sourceKind tells what a station was built as
 * (siphon, mining or planet) from this mod's station tags or its market's recorded kind, or null
 * for stations this mod did not build.
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 【巨构建造 · 殖民废弃空间站】——候选站查找与原站种类。
 */
public class asihn_AbandonedStation {

    private asihn_AbandonedStation() {}

    /** 玩家所在星系里带 abandoned_station 条件的空间站，按距离升序。 */
    public static List<asihn_SiphonStation.Target> findTargets() {
        List<asihn_SiphonStation.Target> out = new ArrayList<>();
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return out;
        StarSystemAPI sys = fleet.getStarSystem();
        if (sys == null) return out;
        for (SectorEntityToken e : sys.getAllEntities()) {
            MarketAPI m = e == null ? null : e.getMarket();
            if (m == null || m.getPrimaryEntity() != e || !m.hasCondition("abandoned_station")) continue;
            out.add(new asihn_SiphonStation.Target(e, false, e.getName(), Misc.getDistance(e, fleet),
                    asihn_SiphonStation.KIND_COLONIZE, e.getCircularOrbitRadius(), e.getCircularOrbitPeriod()));
        }
        out.sort((a, b) -> Float.compare(a.distance, b.distance));
        return out;
    }

    /** 该站当初建成的种类：siphon / mining / planet；不是本 mod 建的站返回 null。 */
    public static String sourceKind(SectorEntityToken station) {
        if (station == null) return null;
        if (station.hasTag(asihn_SiphonStation.TAG)) return asihn_SiphonStation.KIND_SIPHON;
        if (station.hasTag(asihn_MiningStation.TAG)) return asihn_SiphonStation.KIND_MINING;
        if (station.hasTag(asihn_PlanetStation.TAG)) return asihn_SiphonStation.KIND_PLANET;
        MarketAPI m = station.getMarket();
        Object kind = m == null ? null : m.getMemoryWithoutUpdate().get(asihn_SiphonStation.MEM_STATION_KIND);
        if (asihn_SiphonStation.KIND_SIPHON.equals(kind) || asihn_SiphonStation.KIND_MINING.equals(kind)
                || asihn_SiphonStation.KIND_PLANET.equals(kind)) return (String) kind;
        return null;
    }
}
