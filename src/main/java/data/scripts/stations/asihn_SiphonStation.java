/*
 * Finds, checks and builds small player stations: siphon stations over gas giants or in nebulae,
 * mining stations in asteroid fields, orbital stations over the player's own planets, and the
 * reclaiming of abandoned stations. findTargets lists candidate Target sites around the player
 * fleet. getBlockingReason returns null when a Target may be built, or a message naming the first
 * rule that fails. build then spawns the entity, or for colonize reuses the abandoned one,
 * attaches a new player-owned market through createStationMarket, and charges the costs from
 * costFor. The market memory keys written here record the station kind and siphon variant, and
 * siphonVariant and other callers read them back later.
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.asihn_MegaCostSources;
import data.scripts.megastructure.asihn_MegastructureLoader;
import data.scripts.terraforming.asihn_ResourceTiers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class asihn_SiphonStation {

    public static final String TYPE_STATION = "asihn_siphon_station_small";
    public static final String TAG = "asihn_siphon";
    public static final String MEM_STATION_MARKET = "$asihn_station_market";
    public static final String MEM_STATION_KIND = "$asihn_station_kind";
    public static final String CONDITION_CRAMPED = "asihn_cramped_quarters";
    /**
     * Measured from the host's surface, as x.distance minus host radius, in getBlockingReason.
     * Stars skip this check.
     */
    public static final float MAX_DISTANCE = 250f;
    /**
     * Default orbit for the short Target constructor: radius is host radius + 50 and period is
     * that radius / 10. For example, a host of radius 300 gives an orbit radius of 350 and a
     * period of 35.
     */
    private static final float ORBIT_OFFSET = 50f;
    /**
     * A moon of the host whose circular orbit radius is below host radius + 250 blocks a siphon
     * station.
     */
    private static final float BLOCKING_MOON_MARGIN = 250f;
    /**
     * Hosts with this many or more moons are refused.
     */
    private static final int MAX_MOONS = 4;

    /**
     * Commodity ids passed to asihn_MegaCostSources for the quantity checks and deductions.
     */
    public static final String COST_METALS = "metals";
    public static final String COST_RARE_METALS = "rare_metals";
    public static final String COST_CREW = "crew";
    public static final String COST_MACHINERY = "heavy_machinery";

    /**
     * Immutable bundle of build prices. The field order matches the int array from
     * asihn_MegastructureLoader.stationCost, indexes 0 to 4.
     */
    public static final class StationCost {
        public final int credits;
        public final int metals;
        public final int rareMetals;
        public final int crew;
        public final int machinery;

        public StationCost(int credits, int metals, int rareMetals, int crew, int machinery) {
            this.credits = credits;
            this.metals = metals;
            this.rareMetals = rareMetals;
            this.crew = crew;
            this.machinery = machinery;
        }
    }

    /**
     * Built-in fallbacks that baseFor uses only when the loader supplies no usable array.
     * Arguments are credits, metals, rare metals, crew, machinery.
     */
    public static final StationCost SIPHON_COST  = new StationCost(50000, 300, 100, 500, 200);
    public static final StationCost MINING_COST  = new StationCost(50000, 500, 50, 300, 400);
    public static final StationCost COLONIZE_COST = new StationCost(25000, 150, 50, 250, 100);
    public static final StationCost PLANET_COST  = new StationCost(75000, 800, 150, 800, 500);

    /**
     * Two layers: the loader's or built-in base cost, then per-field overrides from
     * asihn_Settings.
     */
    public static StationCost costFor(String kind) {
        return withSettings(kind, baseFor(kind));
    }

    /**
     * A loader array must hold at least five entries, and extra entries are ignored. Otherwise the
     * kind string picks a constant, and any unrecognised kind, including "siphon" and null, gets
     * SIPHON_COST. This method never returns null.
     */
    public static StationCost baseFor(String kind) {
        int[] b = asihn_MegastructureLoader.stationCost(kind);
        if (b != null && b.length >= 5) {
            return new StationCost(b[0], b[1], b[2], b[3], b[4]);
        }
        if ("mining".equals(kind)) return MINING_COST;
        if ("colonize".equals(kind)) return COLONIZE_COST;
        if ("planet".equals(kind)) return PLANET_COST;
        return SIPHON_COST;
    }

    /**
     * Each field is looked up in asihn_Settings by kind and key, with the base value as default.
     * The last argument is 100000000 for credits and 1000000 for the others. When nothing differs,
     * the same base instance is returned, which is harmless because StationCost is immutable.
     */
    private static StationCost withSettings(String kind, StationCost base) {
        if (base == null) return null;
        int credits   = asihn_Settings.stationCost(kind, "credits", base.credits, 100000000);
        int metals    = asihn_Settings.stationCost(kind, "metals", base.metals, 1000000);
        int rare      = asihn_Settings.stationCost(kind, "rare", base.rareMetals, 1000000);
        int crew      = asihn_Settings.stationCost(kind, "crew", base.crew, 1000000);
        int machinery = asihn_Settings.stationCost(kind, "machinery", base.machinery, 1000000);
        if (credits == base.credits && metals == base.metals && rare == base.rareMetals
                && crew == base.crew && machinery == base.machinery) return base;
        return new StationCost(credits, metals, rare, crew, machinery);
    }


    private static final String STATION_MARKET_SUFFIX = " Siphon Station";

    private asihn_SiphonStation() {}

    /**
     * One candidate build site. A null host marks a free-floating site at the fleet's position.
     * The derived freeFloating flag is what getBlockingReason and build branch on.
     */
    public static class Target {
        public final SectorEntityToken host;
        public final boolean nebula;
        public final String name;
        public final float distance;
        public final boolean freeFloating;
        public final String kind;
        public final float orbitRadius;
        public final float orbitPeriod;

        /**
         * Always makes a siphon Target. With a null host, the orbit radius and period are both 0,
         * which free-floating builds never use.
         */
        public Target(SectorEntityToken host, boolean nebula, String name, float distance) {
            this(host, nebula, name, distance, "siphon",
                 host != null ? host.getRadius() + ORBIT_OFFSET : 0f,
                 host != null ? (host.getRadius() + ORBIT_OFFSET) / 10f : 0f);
        }

        public Target(SectorEntityToken host, boolean nebula, String name, float distance,
                      String kind, float orbitRadius, float orbitPeriod) {
            this.host = host;
            this.nebula = nebula;
            this.name = name;
            this.distance = distance;
            this.freeFloating = host == null;
            this.kind = kind;
            this.orbitRadius = orbitRadius;
            this.orbitPeriod = orbitPeriod;
        }

        public String getKey() {
            return kind + ":" + (host != null ? host.getId() : KEY_FLEET_POSITION);
        }
    }

    public static final String KEY_FLEET_POSITION = "@asihn_fleet_position";

    public static final String KIND_SIPHON = "siphon";
    public static final String KIND_MINING = "mining";

    public static final String KIND_COLONIZE = "colonize";

    public static final String KIND_PLANET = "planet";

    public static final String ID_ASTEROID_MINING = "asihn_asteroid_mining";
    public static final String ID_SIPHON_GAS    = "asihn_siphon_gas_industry";
    public static final String ID_SIPHON_NEBULA = "asihn_siphon_nebula_industry";

    public static final String ID_PLANET_STATION = "asihn_planet_station_industry";

    public static final String VARIANT_GAS    = "gas";
    public static final String VARIANT_NEBULA = "nebula";

    public static final float SIPHON_GAS_RANGE = 1500f;

    /**
     * Written in createStationMarket for siphon and colonized-siphon markets, and read first by
     * siphonVariant.
     */
    public static final String MEM_SIPHON_VARIANT = "$asihn_siphon_variant";
    /**
     * Chooses the industry queued after the spaceport. Siphon kinds pick the nebula or gas
     * industry by the market's variant. A colonized station follows the kind it was built as, per
     * asihn_AbandonedStation.sourceKind. A null result means nothing extra is queued.
     */
    private static String autoIndustryFor(String kind, SectorEntityToken host, MarketAPI market) {
        if (KIND_MINING.equals(kind)) return ID_ASTEROID_MINING;
        if (KIND_SIPHON.equals(kind)) {
            return VARIANT_NEBULA.equals(siphonVariant(market))
                    ? ID_SIPHON_NEBULA : ID_SIPHON_GAS;
        }
        if ("planet".equals(kind)) return ID_PLANET_STATION;
        if (KIND_COLONIZE.equals(kind)) {
            String srcKind = asihn_AbandonedStation.sourceKind(host);
            if (KIND_MINING.equals(srcKind)) return ID_ASTEROID_MINING;
            if (KIND_SIPHON.equals(srcKind)) {
                return VARIANT_NEBULA.equals(siphonVariant(market))
                        ? ID_SIPHON_NEBULA : ID_SIPHON_GAS;
            }
        }
        return null;
    }

    /**
     * The variant stored in memory wins. Without it, a primary entity orbiting a gas giant gives
     * "gas" and everything else gives "nebula". A null market, a missing primary entity, or an
     * exception while reading memory falls through to these defaults.
     */
    public static String siphonVariant(MarketAPI market) {
        if (market == null) return VARIANT_NEBULA;
        try {
            if (market.getMemoryWithoutUpdate() != null) {
                Object mem = market.getMemoryWithoutUpdate().get(MEM_SIPHON_VARIANT);
                if (mem != null) return String.valueOf(mem);
            }
        } catch (Throwable ignore) {}
        SectorEntityToken primary = market.getPrimaryEntity();
        if (primary == null) return VARIANT_NEBULA;
        if (primary.getOrbit() != null && isGasGiant(primary.getOrbit().getFocus())) return VARIANT_GAS;
        return VARIANT_NEBULA;
    }
    /**
     * False for anything that isn't a planet, and false if the query throws.
     */
    private static boolean isGasGiant(SectorEntityToken token) {
        if (!(token instanceof PlanetAPI)) return false;
        try { return ((PlanetAPI) token).isGasGiant(); }
        catch (Throwable t) { return false; }
    }

    /**
     * Returns an empty list when there is no player fleet or when the fleet is not inside a star
     * system. Every gas giant in the system is listed, then discrete nebula terrain, then one
     * free-floating entry when the fleet sits in a nebula.
     */
    public static List<Target> findTargets() {
        List<Target> out = new ArrayList<Target>();
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return out;
        LocationAPI loc = fleet.getContainingLocation();
        if (!(loc instanceof StarSystemAPI)) return out;

        for (PlanetAPI p : loc.getPlanets()) {
            if (p != null && p.isGasGiant()) {
                out.add(new Target(p, false, p.getName(), Misc.getDistance(p, fleet)));
            }
        }

        boolean systemWide = false;
        for (CampaignTerrainAPI t : loc.getTerrainCopy()) {
            if (t == null) continue;
            String type = t.getType();
            // Any one of three tests marks terrain as nebula: the plugin is a NebulaTerrainPlugin,
            // the type id contains "nebula", or the plugin's class name does, ignoring case.
            boolean isNebula = t.getPlugin() instanceof NebulaTerrainPlugin
                    || (type != null && type.toLowerCase().contains("nebula"))
                    || (t.getPlugin() != null
                        && t.getPlugin().getClass().getSimpleName().toLowerCase().contains("nebula"));
            if (!isNebula) continue;
            // A system-wide nebula is not offered as its own target. The fleet-position entry
            // added below covers building inside it.
            if (isSystemwideNebulaTerrain(t)) { systemWide = true; continue; }
            // Falls back to the system's name when the terrain has no type.
            out.add(new Target(t, true, type != null ? type : loc.getName(), Misc.getDistance(t, fleet)));
        }
        StarSystemAPI system = (StarSystemAPI) loc;
        if (fleetInNebula()) {
            // Distance 0 puts this entry ahead of every other non-gas-giant target after sorting.
            out.add(new Target(null, true, loc.getName(), 0f));
        }

        // gas giants first, then by distance
        out.sort(new Comparator<Target>() {
            @Override
            public int compare(Target a, Target b) {
                int ag = (a.host instanceof PlanetAPI) && ((PlanetAPI) a.host).isGasGiant() ? 0 : 1;
                int bg = (b.host instanceof PlanetAPI) && ((PlanetAPI) b.host).isGasGiant() ? 0 : 1;
                if (ag != bg) return Integer.compare(ag, bg);
                return Float.compare(a.distance, b.distance);
            }
        });
        return out;
    }

    /**
     * System-wide means a type of exactly "nebula", ignoring case, or a radius of at least 2000.
     * So a "nebula_cloud" terrain of radius 800 counts as a local cloud. A radius lookup that
     * throws gives false.
     */
    public static boolean isSystemwideNebulaTerrain(CampaignTerrainAPI terrain) {
        if (terrain == null) return false;
        String type = terrain.getType();
        if (type != null && "nebula".equalsIgnoreCase(type)) return true;
        try {
            return terrain.getRadius() >= 2000f;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True either when the whole location is flagged as a nebula or when the fleet carries the
     * cloud stat modifier.
     */
    public static boolean fleetInNebula() {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return false;
        LocationAPI loc = fleet.getContainingLocation();
        if (loc != null && loc.isNebula()) return true;
        return fleetInsideNebulaCloud();
    }

    /**
     * Detects being inside a nebula cloud by whether the fleet's detected-range stat holds a
     * multiplicative bonus under that key. A missing fleet or stats, or any exception, gives
     * false.
     */
    public static boolean fleetInsideNebulaCloud() {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null || fleet.getStats() == null) return false;
        try {
            return fleet.getStats().getDetectedRangeMod().getMultBonuses()
                    .containsKey("nebula_stat_mod_1");
        } catch (Throwable t) { return false; }
    }

    /**
     * Checks the system's nebula flag, then its system-wide nebula query, with an exception
     * treated as false.
     */
    public static boolean systemIsNebula(StarSystemAPI system) {
        if (system == null) return false;
        if (system.isNebula()) return true;
        try {
            return Boolean.TRUE.equals(system.hasSystemwideNebula());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries the system's designated star first, then scans every entity for any planet that is a
     * star. An exception in either step just moves on, ending in false.
     */
    public static boolean systemHasStar(StarSystemAPI system) {
        if (system == null) return false;
        try {
            PlanetAPI star = system.getStar();
            if (star != null && star.isStar()) return true;
        } catch (Throwable ignore) {}
        try {
            for (SectorEntityToken e : system.getAllEntities()) {
                if (e instanceof PlanetAPI && ((PlanetAPI) e).isStar()) return true;
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Entities outside a star system, such as in hyperspace, are never treated as nebula here.
     */
    public static boolean systemIsNebula(SectorEntityToken entity) {
        if (entity == null) return false;
        if (entity.getContainingLocation() instanceof StarSystemAPI) {
            return systemIsNebula((StarSystemAPI) entity.getContainingLocation());
        }
        return false;
    }

    /**
     * Only the location flag, unlike fleetInNebula, which also accepts being inside a nebula
     * cloud.
     */
    public static boolean locationIsNebula() {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return false;
        LocationAPI loc = fleet.getContainingLocation();
        return loc != null && loc.isNebula();
    }

    /**
     * Returns null when building may proceed, otherwise a player-facing message. Each kind runs
     * its own checks in order and stops at the first failure. Costs are always checked last, so
     * resource shortfalls show only once placement is valid.
     */
    public static String getBlockingReason(Target x) {
        if (x == null) return "没有可用的目标";
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return "没有舰队";

        // Mining ignores x.host and validates the fleet's own spot. It must be in asteroid
        // terrain, in a system with jump points, in a system without the abyssal tag, at least 300
        // from every jump point, and under the per-system cap.
        if (KIND_MINING.equals(x.kind)) {
            StarSystemAPI miningSystem = fleet.getStarSystem();
            if (miningSystem == null) return "必须在星系内建造";
            if (!asihn_MiningStation.fleetInAsteroidTerrain()) return "舰队必须停在小行星带或小行星场里";
            if (miningSystem.getJumpPoints().isEmpty()) return "该星系没有跳跃点，无法建造";
            if (miningSystem.hasTag("system_abyssal")) return "深渊星系无法建造";
            for (JumpPointAPI jp : miningSystem.getEntities(JumpPointAPI.class)) {
                if (Misc.getDistance(fleet, jp) < 300f) return "离跳跃点太近（需至少 300）";
            }
            int maxMining = asihn_Settings.miningMaxPerSystem();
            if (asihn_MiningStation.countMiningStations(miningSystem) >= maxMining) {
                return "本星系的采矿站已达上限（" + maxMining + "）";
            }
            return checkCosts(miningSystem, KIND_MINING);
        }

        if ("planet".equals(x.kind)) {
            StarSystemAPI planetSys = fleet.getStarSystem();
            if (planetSys == null) return "必须在星系内建造";
            if (!(x.host instanceof PlanetAPI)) return "目标不是行星";
            PlanetAPI planet = (PlanetAPI) x.host;
            if (planetSys.getJumpPoints().isEmpty()) return "该星系没有跳跃点，无法建造";
            if (planetSys.hasTag("system_abyssal")) return "深渊星系无法建造";
            if (!asihn_PlanetStation.isPlayerHeld(planet)) return "只能在自己殖民的行星轨道上建造";
            // Altitude above the surface. For example, a distance of 700 from a planet of radius
            // 150 gives 550, which is refused.
            float alt = x.distance - planet.getRadius();
            if (alt > 500f) return "距离过远（离地表 " + (int) alt + "，需不超过 500）";
            String blocked = asihn_PlanetStation.orbitBlockingReason(planet);
            if (blocked != null) return blocked;
            int max = asihn_Settings.planetStationMaxPerPlanet();
            // The per-planet cap counts this mod's stations and foreign stations together.
            if (asihn_PlanetStation.countPlanetStations(planet)
                    + asihn_PlanetStation.countForeignStations(planet) >= max) {
                return "该行星的轨道站已达上限（" + max + "）";
            }
            return checkCosts(planetSys, "planet");
        }

        // The host must carry the abandoned_station condition and have a neutral market. This
        // range uses the raw distance, not the height above the surface.
        if (KIND_COLONIZE.equals(x.kind)) {
            StarSystemAPI colonizeSys = fleet.getStarSystem();
            if (colonizeSys == null) return "必须在星系内进行殖民";
            SectorEntityToken host = x.host;
            if (host == null) return "没有可殖民的废弃空间站";
            if (colonizeSys.getJumpPoints().isEmpty()) return "该星系没有跳跃点，无法殖民";
            if (colonizeSys.hasTag("system_abyssal")) return "深渊星系无法殖民";
            MarketAPI hostMarket = host.getMarket();
            if (hostMarket == null) return "该站没有市场数据，无法殖民";
            if (!hostMarket.hasCondition("abandoned_station")) return "该站不是废弃状态";
            if (!"neutral".equals(hostMarket.getFactionId())) return "该站已被其他势力占据";
            if (x.distance > 400f) return "距离过远（" + (int) x.distance + "，需不超过 400）";
            return checkCosts(colonizeSys, KIND_COLONIZE);
        }

        // Outside a star system, system stays null and only costs are checked. checkCosts then
        // receives a null system.
        if (x.freeFloating) {
            LocationAPI loc = fleet.getContainingLocation();
            if (loc == null) return "没有所在地点";
            StarSystemAPI system = null;
            if (loc instanceof StarSystemAPI) {
                system = (StarSystemAPI) loc;
                if (system.getJumpPoints().isEmpty()) return "该星系没有跳跃点，无法建造";
                if (system.hasTag("system_abyssal")) return "深渊星系无法建造";
            }
            return checkCosts(system, x.kind);
        }

        // Reached only for hosted targets, so host is non-null here, since freeFloating is exactly
        // host == null.
        SectorEntityToken host = x.host;
        StarSystemAPI system = host.getStarSystem();
        if (system == null) return "目标不在星系里";
        // Stars skip both the surface-distance rule and the moon rules.
        boolean hostStar = host instanceof PlanetAPI && ((PlanetAPI) host).isStar();
        if (!hostStar) {
            // For example, a distance of 600 to a host of radius 300 gives 300, which is over 250
            // and refused.
            float dist = x.distance - host.getRadius();
            if (dist > MAX_DISTANCE) return "距离过远（离地表 " + (int) dist + "，需不超过 " + (int) MAX_DISTANCE + "）";
        }
        if (system.getJumpPoints().isEmpty()) return "该星系没有跳跃点，无法建造";
        if (system.hasTag("system_abyssal")) return "深渊星系无法建造";
        // One siphon per host. Only entities with TAG count, so mining or planet stations orbiting
        // the host do not block it.
        if (hasStationAlready(host)) return "该目标上已经有一座虹吸站";

        if (!hostStar) {
            PlanetAPI moon = getMoonBlockingStation(host);
            if (moon != null) return moon.getName() + " 太靠近预定轨道";
            if (getMoonCount(host) >= MAX_MOONS) return "该行星卫星过多，无法建立稳定轨道";
        }

        MarketAPI m = host.getMarket();
        if (m != null) {
            String fid = m.getFactionId();
            // Building is allowed over player-owned markets, neutral markets, or markets of the
            // fleet's own faction. Hosts without a market pass.
            boolean owned = m.isPlayerOwned()
                    || "neutral".equals(fid)
                    || (fleet.getFaction() != null && fleet.getFaction().getId().equals(fid));
            if (!owned) return "目标属于其他势力：" + m.getFaction().getDisplayName();
        }

        return checkCosts(system, x.kind);
    }

    /**
     * Checks credits, metals, rare metals, crew and machinery in that order, and reports the first
     * shortfall with its full required amount. The hint says whether a local colony's storage was
     * pooled with fleet cargo. Returns null when everything is covered.
     */
    private static String checkCosts(StarSystemAPI system, String kind) {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return "没有舰队";
        java.util.List<CargoAPI> sources = asihn_MegaCostSources.localAndFleet(system);
        if (sources.isEmpty()) return "无法读取货舱";
        StationCost c = costFor(kind);
        String hint = asihn_MegaCostSources.localColony(system) != null
                ? "（本星系殖民地仓库与舰队货舱合并计算）" : "（只统计舰队货舱）";
        if (asihn_MegaCostSources.credits(sources) < c.credits) return "信用点不足（需要 " + c.credits + "）" + hint;
        if (asihn_MegaCostSources.qty(sources, COST_METALS) < c.metals) return "金属不足（需要 " + c.metals + "）" + hint;
        if (asihn_MegaCostSources.qty(sources, COST_RARE_METALS) < c.rareMetals) return "稀有金属不足（需要 " + c.rareMetals + "）" + hint;
        if (asihn_MegaCostSources.qty(sources, COST_CREW) < c.crew) return "船员不足（需要 " + c.crew + "）" + hint;
        if (asihn_MegaCostSources.qty(sources, COST_MACHINERY) < c.machinery) return "重型机械不足（需要 " + c.machinery + "）" + hint;
        return null;
    }

    public static String checkCostsPublic(StarSystemAPI system, String kind) {
        return checkCosts(system, kind);
    }

    /**
     * Does no placement or cost validation itself; those rules live in getBlockingReason. Returns
     * false before spawning anything if there is no fleet, no cargo source, or no entity could be
     * created.
     */
    public static boolean build(Target x) {
        if (x == null) return false;
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return false;
        // Cost sources come from the host's system when there is one, otherwise from the fleet's
        // system. They are resolved before any entity is created, so an empty result aborts
        // cleanly.
        java.util.List<CargoAPI> _srcs = asihn_MegaCostSources.localAndFleet(
                x.host != null && x.host.getStarSystem() != null ? x.host.getStarSystem() : fleet.getStarSystem());
        if (_srcs.isEmpty()) return false;

        if (KIND_COLONIZE.equals(x.kind)) {
            if (!colonize(x, fleet)) return false;
            // Costs are charged only after colonize reports success.
            chargeCosts(_srcs, KIND_COLONIZE);
            return true;
        }

        boolean mining = KIND_MINING.equals(x.kind);
        boolean planetStation = "planet".equals(x.kind);
        // The entity type and tag follow the kind. Colonize was handled above, so every other
        // kind, including unrecognised ones, becomes a siphon station.
        String customId = mining ? "asihn_mining_station_small" : planetStation ? "asihn_planet_station_small" : TYPE_STATION;
        String customTag = mining ? "asihn_mining" : planetStation ? "asihn_planet" : TAG;
        String factionId = fleet.getFaction() != null ? fleet.getFaction().getId() : "player";
        String displayName;
        String entityId;
        if (planetStation) {
            displayName = asihn_PlanetStation.stationNameFor((PlanetAPI) x.host);
            entityId = "asihn_planet_" + Misc.genUID();
        } else {
            displayName = x.name + (mining ? " Mining Station" : " Siphon Station");
            entityId = (mining ? "asihn_mining_" : "asihn_siphon_") + Misc.genUID();
        }
        SectorEntityToken station;
        // A free-floating station copies the fleet's current coordinates and gets no orbit.
        if (x.freeFloating) {
            LocationAPI loc = fleet.getContainingLocation();
            if (loc == null) return false;
            station = loc.addCustomEntity(entityId, displayName, customId, factionId);
            if (station == null) return false;
            station.addTag(customTag);
            station.getLocation().set(fleet.getLocation());
        } else {
            StarSystemAPI system = x.host.getStarSystem();
            if (system == null) return false;
            station = system.addCustomEntity(entityId, displayName, customId, factionId);
            if (station == null) return false;
            station.addTag(customTag);
            if (planetStation) {
                PlanetAPI planet = (PlanetAPI) x.host;
                // The planet station angle comes from asihn_PlanetStation. Siphon stations use
                // angleFrom, which places them on the side of the host where the fleet is.
                station.setCircularOrbitPointingDown(planet,
                        asihn_PlanetStation.orbitAngleFor(planet, fleet), x.orbitRadius, x.orbitPeriod);
            } else {
                station.setCircularOrbitPointingDown(x.host, angleFrom(fleet, x.host), x.orbitRadius, x.orbitPeriod);
            }
        }

        // The market is attached before charging, so a failure to create the entity above leaves
        // the player's cargo untouched.
        createStationMarket(station, displayName, x);

        chargeCosts(_srcs, x.kind);
        Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
        if (mining) {
            Global.getLogger(asihn_SiphonStation.class).info(
                    "采矿站已建造：" + displayName + "（" + x.name + "，矿石等级 " + asihn_MiningStation.resourceLevelName(station.getStarSystem()) + "）");
        } else if (planetStation) {
            Global.getLogger(asihn_SiphonStation.class).info(
                    "行星站已建造：" + displayName + "（行星 " + x.name + "）");
        } else {
            Global.getLogger(asihn_SiphonStation.class).info(
                    "虹吸站已建造：" + displayName + "（目标 " + x.name + (x.nebula ? "，星云" : "，气态巨行星") + "）");
        }
        return true;
    }

    /**
     * Recomputes costFor, so the amounts match whatever checkCosts reported under the same
     * settings. How the amounts are split across sources is left to asihn_MegaCostSources.
     */
    public static void chargeCosts(java.util.List<CargoAPI> sources, String kind) {
        StationCost c = costFor(kind);
        asihn_MegaCostSources.deductCredits(sources, c.credits);
        asihn_MegaCostSources.deduct(sources, COST_METALS, c.metals);
        asihn_MegaCostSources.deduct(sources, COST_RARE_METALS, c.rareMetals);
        asihn_MegaCostSources.deduct(sources, COST_CREW, c.crew);
        asihn_MegaCostSources.deduct(sources, COST_MACHINERY, c.machinery);
    }

    /**
     * Reuses the abandoned entity instead of spawning one. It saves the old storage cargo, removes
     * the old market from the economy, switches the host to the fleet's faction and station
     * visuals, attaches a fresh market, and finally moves the saved goods and mothballed ships
     * into the player fleet.
     */
    private static boolean colonize(Target x, CampaignFleetAPI fleet) {
        SectorEntityToken host = x.host;
        if (host == null) return false;
        MarketAPI oldMarket = host.getMarket();

        CargoAPI saved = null;
        // The storage cargo is captured before the old market is dropped, so its contents can be
        // handed over afterwards.
        if (oldMarket != null && oldMarket.getSubmarket("storage") != null) {
            saved = oldMarket.getSubmarket("storage").getCargo();
        }

        try {
            // Removes the old market only if the economy still lists it. A failure is logged and
            // colonizing continues.
            if (oldMarket != null && Global.getSector().getEconomy().getMarketsCopy().contains(oldMarket)) {
                Global.getSector().getEconomy().removeMarket(oldMarket);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_SiphonStation.class).warn(
                    "移除旧的废弃站市场失败，继续殖民（新市场仍会建）", t);
        }

        String factionId = fleet.getFaction() != null ? fleet.getFaction().getId() : "player";
        host.setFaction(factionId);
        host.setCustomDescriptionId("orbital_station_default");
        host.setInteractionImage("illustrations", "orbital_construction");
        // Clears the abandoned flag in the host's memory.
        host.getMemoryWithoutUpdate().set("$abandonedStation", false);

        String name = host.getName();
        createStationMarket(host, name, x);

        // Saved goods go into the fleet's cargo, not into the new market's storage. Mothballed
        // ships are added as active fleet members.
        if (saved != null && !saved.isEmpty()) {
            fleet.getCargo().addAll(saved);
            FleetDataAPI mothballedShips = saved.getMothballedShips();
            if (mothballedShips != null) {
                for (FleetMemberAPI member : mothballedShips.getMembersInPriorityOrder()) {
                    fleet.getFleetData().addFleetMember(member);
                }
            }
        }

        Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
        Global.getLogger(asihn_SiphonStation.class).info(
                "已殖民废弃空间站：" + name + "（原废弃市场 " + (oldMarket != null ? oldMarket.getId() : "无") + "）");
        return true;
    }

    /**
     * Builds a size-3 player market on the token. The order is: memory flags, resource conditions,
     * industries and construction queue, then registration with the economy, then submarkets. The
     * market's faction is always "player", whatever faction the entity was given.
     */
    private static MarketAPI createStationMarket(SectorEntityToken token, String name, Target x) {
        String kind = x != null ? x.kind : KIND_SIPHON;
        boolean mining = KIND_MINING.equals(kind);
        boolean colonize = KIND_COLONIZE.equals(kind);
        boolean planet = "planet".equals(kind);
        String mId = (colonize ? "asihn_colonized_market_" : planet ? "asihn_planet_market_" : "asihn_siphon_market_") + Misc.genUID();
        MarketAPI market = Global.getFactory().createMarket(mId, name, 3);
        market.setSize(3);
        market.setSurveyLevel(MarketAPI.SurveyLevel.FULL);
        market.setPrimaryEntity(token);
        market.setFactionId("player");
        market.setPlayerOwned(true);
        // Adds domain exposure for each new station. Any failure there is ignored so market
        // creation continues.
        try { asihn_DomainState.addExposureShort("空间站建成", asihn_DomainState.exposureStation()); } catch (Throwable ignore) {}

        market.getMemoryWithoutUpdate().set(MEM_STATION_MARKET, true);
        market.getMemoryWithoutUpdate().set(MEM_STATION_KIND, kind);
        if (KIND_SIPHON.equals(kind)) {
            // The variant comes from the Target's nebula flag. A null Target falls to "gas".
            market.getMemoryWithoutUpdate().set(MEM_SIPHON_VARIANT, x != null && x.nebula ? VARIANT_NEBULA : VARIANT_GAS);
        } else if (KIND_COLONIZE.equals(kind)
                && KIND_SIPHON.equals(asihn_AbandonedStation.sourceKind(token))) {
            // The variant key is not set yet at this point, so siphonVariant uses the primary
            // entity's orbit focus: a gas giant gives "gas" and anything else gives "nebula".
            market.getMemoryWithoutUpdate().set(MEM_SIPHON_VARIANT, siphonVariant(market));
        }

        market.addCondition("population_3");
        if (mining) {
            // One tier index from the system selects both the ore and rare-ore conditions.
            int ri = asihn_MiningStation.resourceIndex(token.getStarSystem());
            market.addCondition(asihn_ResourceTiers.ORE[ri]);
            market.addCondition(asihn_ResourceTiers.RARE_ORE[ri]);
            markResourceSurveyed(market, asihn_ResourceTiers.ORE[ri], asihn_ResourceTiers.RARE_ORE[ri]);
        } else if (colonize) {
            String srcKind = asihn_AbandonedStation.sourceKind(token);
            if (KIND_MINING.equals(srcKind)) {
                int ri = asihn_MiningStation.resourceIndex(token.getStarSystem());
                market.addCondition(asihn_ResourceTiers.ORE[ri]);
                market.addCondition(asihn_ResourceTiers.RARE_ORE[ri]);
                markResourceSurveyed(market, asihn_ResourceTiers.ORE[ri], asihn_ResourceTiers.RARE_ORE[ri]);
            } else if (KIND_SIPHON.equals(srcKind)) {
                int vi = volatilesIndex(token.getOrbitFocus());
                // One tier below the host's best volatiles condition, clamped to 0. For example,
                // an index of 2 selects index 1, and -1 (none found) selects 0.
                String cond = asihn_ResourceTiers.VOLATILES[Math.max(vi - 1, 0)];
                market.addCondition(cond);
                markResourceSurveyed(market, cond);
            }
            // Added and then suppressed, so the condition is present but has no effect.
            market.addCondition("no_atmosphere");
            market.suppressCondition("no_atmosphere");
        } else if (!planet) {
            String cond = volatilesConditionFor(x);
            market.addCondition(cond);
            markResourceSurveyed(market, cond);
        }
        if (!market.hasCondition("asihn_station_environment")) market.addCondition("asihn_station_environment");
        try { asihn_ConditionUtil.markSurveyed(market, "asihn_station_environment"); } catch (Throwable ignore) {}
        if (asihn_Settings.crampedQuartersEnabled()) market.addCondition(CONDITION_CRAMPED);
        // The spaceport is queued first and the kind's own industry after it, so it is built
        // second.
        market.addIndustry("population");
        market.getConstructionQueue().addToEnd("spaceport", 0);
        String autoIndustry = autoIndustryFor(kind, token, market);
        if (autoIndustry != null) {
            try {
                market.getConstructionQueue().addToEnd(autoIndustry, 0);
                Global.getLogger(asihn_SiphonStation.class).info(
                        "空间站自带设施已排入建造队列：" + autoIndustry + " @ " + market.getName());
            } catch (Throwable t) {
                Global.getLogger(asihn_SiphonStation.class).warn(
                        "空间站自带设施添加失败：" + autoIndustry + " / " + t);
            }
        }

        // The market is linked to the token and registered only after it is fully configured.
        // markAllSurveyed runs after registration.
        token.setMarket(market);
        Global.getSector().getEconomy().addMarket(market, true);
        try { asihn_ConditionUtil.markAllSurveyed(market); } catch (Throwable ignore) {}

        market.addSubmarket("storage");
        try {
            if (market.getSubmarket("storage") != null
                    && market.getSubmarket("storage").getPlugin() instanceof StoragePlugin) {
                StoragePlugin sp = (StoragePlugin) market.getSubmarket("storage").getPlugin();
                // Marks storage as already paid for, so the player can use it at once.
                sp.setPlayerPaidToUnlock(true);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_SiphonStation.class).warn(
                    "设置仓储免费开放失败（不影响站点）", t);
        }

        market.addSubmarket("local_resources");

        // A new instance of this transient script is added every time a market is created.
        Global.getSector().addTransientScript(new asihn_PlayerFactionSetupScript());

        return market;
    }

    /**
     * True if any entity tagged as a siphon station orbits this host.
     */
    private static boolean hasStationAlready(SectorEntityToken host) {
        if (host == null || host.getStarSystem() == null) return false;
        for (SectorEntityToken other : host.getStarSystem().getAllEntities()) {
            if (other != null && other.hasTag(TAG)) {
                SectorEntityToken focus = other.getOrbitFocus();
                if (focus != null && focus.equals(host)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-star planet orbiting the host inside the margin, in the system's
     * planet list order.
     */
    private static PlanetAPI getMoonBlockingStation(SectorEntityToken host) {
        StarSystemAPI system = host.getStarSystem();
        if (system == null) return null;
        for (PlanetAPI planet : system.getPlanets()) {
            if (planet.getOrbitFocus() == null || planet.isStar()) continue;
            if (!planet.getOrbitFocus().equals(host)) continue;
            // For example, a host of radius 400 is blocked by any moon orbiting closer than 650.
            if (planet.getCircularOrbitRadius() < host.getRadius() + BLOCKING_MOON_MARGIN) {
                return planet;
            }
        }
        return null;
    }

    /**
     * Counts non-star planets whose orbit focus is this host, regardless of distance.
     */
    private static int getMoonCount(SectorEntityToken host) {
        StarSystemAPI system = host.getStarSystem();
        if (system == null) return 0;
        int count = 0;
        for (PlanetAPI planet : system.getPlanets()) {
            if (!planet.isStar() && planet.getOrbitFocus() != null && planet.getOrbitFocus().equals(host)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Null ids are skipped, and a failure on one id does not stop the rest.
     */
    private static void markResourceSurveyed(MarketAPI market, String... ids) {
        if (market == null) return;
        for (String id : ids) {
            if (id == null) continue;
            try { asihn_ConditionUtil.markSurveyed(market, id); } catch (Throwable ignore) {}
        }
    }

    /**
     * A null Target gives the trace tier, a free-floating site the abundant tier, and nebula
     * terrain the trace tier. A gas giant gives one tier below its best volatiles condition.
     */
    public static String volatilesConditionFor(Target x) {
        if (x == null) return "volatiles_trace";
        if (x.freeFloating) return "volatiles_abundant";
        if (x.nebula) return "volatiles_trace";
        int vi = Math.max(volatilesIndex(x.host) - 1, 0);
        return asihn_ResourceTiers.VOLATILES[vi];
    }

    /**
     * Scans from the highest tier down, so it returns the richest volatiles tier found on the
     * planet itself or on its market. Returns -1 when none is found or the host is null.
     */
    public static int volatilesIndex(SectorEntityToken host) {
        if (host == null) return -1;
        for (int i = asihn_ResourceTiers.VOLATILES.length - 1; i >= 0; i--) {
            String id = asihn_ResourceTiers.VOLATILES[i];
            if (host instanceof PlanetAPI && ((PlanetAPI) host).hasCondition(id)) return i;
            MarketAPI m = host.getMarket();
            if (m != null && m.hasCondition(id)) return i;
        }
        return -1;
    }

    /**
     * Angle in degrees, in the range 0 to 360, of the direction from `to` toward `from`. For
     * example, `to` at (0,0) and `from` at (0,-100) gives -90, which becomes 270. Any missing
     * location gives 0.
     */
    private static float angleFrom(SectorEntityToken from, SectorEntityToken to) {
        if (from == null || to == null || from.getLocation() == null || to.getLocation() == null) return 0f;
        float dx = from.getLocation().x - to.getLocation().x;
        float dy = from.getLocation().y - to.getLocation().y;
        float deg = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (deg < 0f) deg += 360f;
        return deg;
    }

}
