/*
 * Placement helpers for mining stations. A mining station is built where the fleet sits inside an
 * asteroid belt or field of a star system, so findTargets offers that one spot. The system's ore
 * level is one tier below the richest ore deposit on its bodies (sparse when there is none), and
 * the same tier applies to rare ore.
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.terraforming.asihn_ResourceTiers;

import java.util.ArrayList;
import java.util.List;

/**
 * 【巨构建造 · 采矿站】——舰队所在小行星地形、星系内采矿站计数与矿石等级。
 */
public class asihn_MiningStation {

    /** 采矿站标签（与 asihn_SiphonStation.build 打的标签一致）。 */
    public static final String TAG = "asihn_mining";

    /** 矿石等级名，下标与 asihn_ResourceTiers.ORE 对应。 */
    private static final String[] LEVEL_NAMES = {"稀疏", "中等", "丰富", "富集", "超富集"};

    private asihn_MiningStation() {}

    /**
     * 舰队停在小行星地形里时，给出就地建站这一个候选；否则为空。
     */
    public static List<asihn_SiphonStation.Target> findTargets() {
        List<asihn_SiphonStation.Target> out = new ArrayList<>();
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null || fleet.getStarSystem() == null) return out;
        CampaignTerrainAPI terrain = asteroidTerrainAtFleet();
        if (terrain == null) return out;
        String name = fleet.getStarSystem().getName();
        out.add(new asihn_SiphonStation.Target(null, false, name, 0f, asihn_SiphonStation.KIND_MINING, 0f, 0f));
        return out;
    }

    /** 舰队是否停在小行星带或小行星场里。 */
    public static boolean fleetInAsteroidTerrain() {
        return asteroidTerrainAtFleet() != null;
    }

    private static CampaignTerrainAPI asteroidTerrainAtFleet() {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null || fleet.getStarSystem() == null) return null;
        for (CampaignTerrainAPI t : fleet.getStarSystem().getTerrainCopy()) {
            String type = t.getType();
            if (type == null || !type.toLowerCase().contains("asteroid")) continue;
            try {
                if (t.getPlugin() != null && t.getPlugin().containsEntity(fleet)) return t;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** 星系内已有的本 mod 采矿站数（按标签，及殖民后仍记为采矿站的市场）。 */
    public static int countMiningStations(StarSystemAPI system) {
        if (system == null) return 0;
        int n = 0;
        for (SectorEntityToken e : system.getAllEntities()) {
            if (e == null) continue;
            MarketAPI m = e.getMarket();
            boolean minedMarket = m != null && asihn_SiphonStation.KIND_MINING.equals(
                    m.getMemoryWithoutUpdate().getString(asihn_SiphonStation.MEM_STATION_KIND));
            if (e.hasTag(TAG) || minedMarket) n++;
        }
        return n;
    }

    /**
     * 星系矿石等级下标（0..4）：星系内天体上最富的矿石条件再低一档，没有矿石时为 0。
     */
    public static int resourceIndex(StarSystemAPI system) {
        if (system == null) return 0;
        int best = -1;
        for (PlanetAPI p : system.getPlanets()) {
            MarketAPI m = p.getMarket();
            if (m == null) continue;
            for (int i = asihn_ResourceTiers.ORE.length - 1; i > best; i--) {
                if (m.hasCondition(asihn_ResourceTiers.ORE[i])) { best = i; break; }
            }
        }
        return Math.max(best - 1, 0);
    }

    public static String resourceLevelName(StarSystemAPI system) {
        return LEVEL_NAMES[resourceIndex(system)];
    }
}
