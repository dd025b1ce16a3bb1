/*
 * Holds the placement rules for this mod's planetary orbital stations. findTargets lists colonised
 * planets in the player's current system, nearest first. orbitBlockingReason checks whether a
 * planet can take a station at all. orbitAngleFor picks a phase angle that keeps clear of this
 * mod's stations (tagged TAG) and of foreign "boggled_astropolis" stations. stationNameFor names
 * the next station from how many tagged stations already orbit the planet. Angles are in degrees,
 * measured from the planet's location and normalised to [0,360).
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 【巨构建造 · 行星轨道站】——候选行星查找、轨道可建判定、相位角选择与命名。
 */
public class asihn_PlanetStation {

    /** 行星站类型 id。 */
    public static final String TYPE_STATION = "asihn_planet_station_small";

    /** 行星站标签。 */
    public static final String TAG = "asihn_planet";

    /** 最大作用距离。 */
    public static final float MAX_DISTANCE = 500f;

    /** 每颗行星最多可建站数。 */
    public static final int MAX_PER_PLANET = 3;

    /** 站点轨道半径 = 行星半径 + 此偏移。 */
    public static final float ORBIT_OFFSET = 375f;

    /** 可建站的最小行星半径。 */
    public static final float MIN_PLANET_RADIUS = 125f;

    // 轨道净空：绕非恒星焦点、绕恒星、卫星与行星之间
    public static final float FOCUS_MARGIN = 900f;
    /**
     * Stars need the larger clearance. For a star of radius 500, the planet's circular orbit
     * radius must be at least 1900.
     */
    public static final float STAR_MARGIN = 1400f;
    public static final float MOON_MARGIN = 500f;
    /** 卫星数达到此值即不可建站。 */
    public static final int MAX_MOONS = 4;

    /**
     * Indexed by the number of existing stations: the first station gets no suffix, the second "
     * 二", the third " 三".
     */
    private static final String[] ORDINALS = {"", " 二", " 三"};

    /** 站点之间的最小相位角距（度）。 */
    private static final float MIN_ANGLE_GAP = 25f;

    private asihn_PlanetStation() {}

    /**
     * 构建行星站候选列表（按与玩家舰队的距离升序）。
     *
     * 只收玩家所在星系中有市场且市场有势力的非恒星行星；
     * 玩家不在星系内（如超空间）时返回空列表。
     */
    public static List<asihn_SiphonStation.Target> findTargets() {
        List<asihn_SiphonStation.Target> out = new ArrayList<>();
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null) return out;
        StarSystemAPI sys = player.getStarSystem();
        if (sys == null) return out;
        List<PlanetAPI> planets = new ArrayList<>();
        for (PlanetAPI p : sys.getPlanets()) {
            if (p == null || p.isStar()) continue;
            if (p.getMarket() == null) continue;
            if (p.getMarket().getFaction() == null) continue;
            planets.add(p);
        }
        // Sorts by straight-line distance to the player fleet; planets at equal distance keep no
        // guaranteed order.
        planets.sort((a, b) -> Float.compare(Misc.getDistance(a, player), Misc.getDistance(b, player)));
        for (PlanetAPI p : planets) {
            // For a planet of radius 200, the station orbit radius is 575, and the last Target
            // argument is 57.5.
            float stationRadius = p.getRadius() + ORBIT_OFFSET;
            out.add(new asihn_SiphonStation.Target(p, false, p.getName(),
                    Misc.getDistance(p, player), "planet", stationRadius, stationRadius / 10f));
        }
        return out;
    }

    public static boolean isPlayerHeld(PlanetAPI planet) {
        if (planet == null) return false;
        MarketAPI market = planet.getMarket();
        if (market == null) return false;
        // A market counts as player-held when it is player-owned or its faction id is "player".
        if (market.isPlayerOwned()) return true;
        return "player".equals(market.getFactionId());
    }

    /**
     * 判定目标行星能否挂出一座轨道站。
     * 返回 null = 合适；否则返回具体原因（用于 UI 提示）。
     *
     * 依次检查：行星半径、与轨道焦点（恒星或其它天体）的净空、卫星距离与卫星数量。
     */
    public static String orbitBlockingReason(PlanetAPI planet) {
        if (planet == null) return "目标不是行星";
        // The settings flag can bypass only the minimum-radius check; the orbit and moon checks
        // below still apply.
        if (planet.getRadius() < MIN_PLANET_RADIUS && !asihn_Settings.stationIgnoreMinRadius())
            return "行星半径过小（" + (int) planet.getRadius() + "，需至少 " + (int) MIN_PLANET_RADIUS + "），无法维持稳定轨道";
        SectorEntityToken orbitFocus = planet.getOrbitFocus();
        if (orbitFocus != null) {
            // Compares the planet's own orbit radius around its focus; a planet with no orbit
            // focus skips this check entirely.
            float minRadius = planet.getCircularOrbitRadius();
            if (orbitFocus.isStar()) {
                if (minRadius < orbitFocus.getRadius() + STAR_MARGIN) {
                    return "该行星离恒星太近，轨道站无法维持稳定轨道";
                }
            } else {
                if (minRadius < orbitFocus.getRadius() + FOCUS_MARGIN) {
                    return "该行星离" + orbitFocus.getName() + "太近，轨道站无法维持稳定轨道";
                }
            }
        }
        for (PlanetAPI m : getMoons(planet)) {
            // Moons are checked in getMoons order, and the first moon that is too close is the one
            // named. For example, with a planet radius of 200, a moon orbiting at 650 is under 700
            // and blocks.
            if (m.getCircularOrbitRadius() < planet.getRadius() + MOON_MARGIN) {
                return m.getName() + " 离得太近，会挡住轨道站";
            }
        }
        // The count limit is checked only after every moon passed the distance test, so a close
        // moon is reported first.
        if (getMoons(planet).size() >= MAX_MOONS) {
            return "该行星卫星过多（至少 " + MAX_MOONS + "），轨道站会压在卫星轨道上";
        }
        return null;
    }

    /** 该行星的卫星（同一星系中、轨道焦点正是该行星且半径大于 0 的非恒星天体）。 */
    public static List<PlanetAPI> getMoons(PlanetAPI planet) {
        List<PlanetAPI> out = new ArrayList<>();
        if (planet == null) return out;
        StarSystemAPI sys = planet.getStarSystem();
        if (sys == null) return out;
        for (PlanetAPI p : sys.getPlanets()) {
            if (p == null || p.isStar()) continue;
            SectorEntityToken focus = p.getOrbitFocus();
            // Only bodies orbiting this planet directly count; a moon's own moons are not
            // included.
            if (focus == null || !focus.equals(planet)) continue;
            // Bodies with zero or negative radius are not counted as moons.
            if (p.getRadius() <= 0f) continue;
            out.add(p);
        }
        return out;
    }

    /** 某颗行星当前已挂的本 mod 行星站数（带 TAG 且轨道焦点为该行星）。 */
    public static int countPlanetStations(PlanetAPI planet) {
        if (planet == null) return 0;
        StarSystemAPI sys = planet.getStarSystem();
        if (sys == null) return 0;
        int n = 0;
        // Scans every entity in the system, so the cost grows with the system's entity count.
        for (SectorEntityToken e : sys.getAllEntities()) {
            if (e == null) continue;
            if (!e.hasTag(TAG)) continue;
            SectorEntityToken focus = e.getOrbitFocus();
            if (focus != null && focus.equals(planet)) n++;
        }
        return n;
    }

    /** 同轨他方站点数（带 boggled_astropolis 标签）。 */
    public static int countForeignStations(PlanetAPI planet) {
        return foreignStationAngles(planet).size();
    }

    /** 轨道焦点为该行星、带 boggled_astropolis 标签的他方站点的相位角（度）。 */
    private static List<Float> foreignStationAngles(PlanetAPI planet) {
        List<Float> out = new ArrayList<>();
        if (planet == null) return out;
        StarSystemAPI sys = planet.getStarSystem();
        if (sys == null) return out;
        for (SectorEntityToken e : sys.getAllEntities()) {
            if (e == null) continue;
            boolean isAstro;
            // The tag check is wrapped so that one entity throwing on hasTag is treated as
            // untagged instead of aborting the scan.
            try { isAstro = e.hasTag("boggled_astropolis"); } catch (Throwable t) { isAstro = false; }
            if (!isAstro) continue;
            SectorEntityToken focus = e.getOrbitFocus();
            if (focus == null || !focus.equals(planet)) continue;
            try {
                if (e.getLocation() == null || planet.getLocation() == null) continue;
                float ax = e.getLocation().x - planet.getLocation().x;
                float ay = e.getLocation().y - planet.getLocation().y;
                // atan2 gives -180..180 degrees, measured counter-clockwise from the +x axis
                // around the planet; normalize360 maps this to 0..360.
                float theta = (float) Math.toDegrees(Math.atan2(ay, ax));
                out.add(normalize360(theta));
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * 新建站的轨道相位角（度）。
     *
     *  - 还没有本 mod 的站：取行星指向玩家舰队的方向；若与他方站相距不足 MIN_ANGLE_GAP，改取 widestGapAngle。
     *  - 已有站：候选为每座本 mod 站 +120° / +240°，取与所有站（本 mod + 他方）最小角距最大的一个；
     *    若仍不足 MIN_ANGLE_GAP，回落到 widestGapAngle。
     */
    public static float orbitAngleFor(PlanetAPI planet, CampaignFleetAPI player) {
        List<Float> sep = planetStationAngles(planet);
        List<Float> foreign = foreignStationAngles(planet);

        if (sep.isEmpty()) {
            // Without usable planet and player positions, the first station defaults to 0°.
            float baseline = 0f;
            if (planet != null && player != null && planet.getLocation() != null && player.getLocation() != null) {
                float ax = player.getLocation().x - planet.getLocation().x;
                float ay = player.getLocation().y - planet.getLocation().y;
                baseline = (float) Math.toDegrees(Math.atan2(ay, ax));
                if (baseline < 0f) baseline += 360f;
            }
            float q = normalize360(baseline);
            // The direction toward the player is kept unless a foreign station lies within 25° of
            // it.
            if (!foreign.isEmpty() && minAngularGap(q, foreign) < MIN_ANGLE_GAP) {
                return widestGapAngle(foreign);
            }
            return q;
        }

        // Own and foreign stations together form the set every candidate must keep clear of.
        List<Float> blocked = new ArrayList<>(sep);
        blocked.addAll(foreign);
        float bestAngle = 0f;
        float bestMinSep = -1f;
        for (float a : sep) {
            // Tries only +120° and +240° from each existing own station. For example, with an own
            // station at 10° and a foreign one at 140°, candidate 130° is 10° from the foreign
            // station and 250° is 110° from it. So 250° wins.
            for (float off = 120f; off <= 240f; off += 120f) {
                float c = normalize360(a + off);
                float minSep = minAngularGap(c, blocked);
                // The strict comparison keeps the first candidate found when two candidates tie.
                if (minSep > bestMinSep) {
                    bestMinSep = minSep;
                    bestAngle = c;
                }
            }
        }
        // If even the best candidate is under 25° from some station, a full-circle scan replaces
        // it.
        if (bestMinSep < MIN_ANGLE_GAP) return widestGapAngle(blocked);
        return bestAngle;
    }

    /** 以 5° 步进扫描整圈，返回与所有障碍角的最小角距最大的角度；无障碍时返回 0。 */
    private static float widestGapAngle(List<Float> obstacles) {
        if (obstacles == null || obstacles.isEmpty()) return 0f;
        float bestAngle = 0f;
        float bestGap = -1f;
        // Tests 72 angles (0, 5, ..., 355); on ties the lowest angle wins.
        for (float a = 0f; a < 360f; a += 5f) {
            float gap = minAngularGap(a, obstacles);
            if (gap > bestGap) {
                bestGap = gap;
                bestAngle = a;
            }
        }
        return bestAngle;
    }

    /** 把任意角度规整到 [0,360)。 */
    private static float normalize360(float a) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and the next line turns it
        // into 330.
        a = a % 360f;
        if (a < 0f) a += 360f;
        return a;
    }

    /**
     * 角 a 到角集合的最小角距（[0,180]）。
     *
     * 空集合返回 360（大于任何合法角距），表示"无冲突"。
     */
    private static float minAngularGap(float a, List<Float> angles) {
        // An empty list leaves 360, which beats any real gap of at most 180.
        float best = 360f;
        for (float o : angles) {
            float d = Math.abs(normalize360(a) - normalize360(o));
            // Takes the shorter way round: 350° and 10° give a raw 340, which becomes 20.
            if (d > 180f) d = 360f - d;
            if (d < best) best = d;
        }
        return best;
    }

    /** 某颗行星上所有本 mod 行星站（带 TAG）的轨道相位角（度）。 */
    public static List<Float> planetStationAngles(PlanetAPI planet) {
        List<Float> out = new ArrayList<>();
        if (planet == null) return out;
        StarSystemAPI sys = planet.getStarSystem();
        if (sys == null) return out;
        for (SectorEntityToken e : sys.getAllEntities()) {
            if (e == null) continue;
            if (!e.hasTag(TAG)) continue;
            SectorEntityToken focus = e.getOrbitFocus();
            if (focus == null || !focus.equals(planet)) continue;
            try {
                if (e.getLocation() == null || planet.getLocation() == null) continue;
                float ax = e.getLocation().x - planet.getLocation().x;
                float ay = e.getLocation().y - planet.getLocation().y;
                float theta = (float) Math.toDegrees(Math.atan2(ay, ax));
                out.add(normalize360(theta));
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * 行星站实体命名：母行星名 + "行星站" + 序号（第一座无序号，之后为"二"、"三"，再往后用数字）。
     */
    public static String stationNameFor(PlanetAPI planet) {
        String base = planet != null ? planet.getName() : "行星";
        int n = countPlanetStations(planet);
        // From the fourth station on, a number is used instead: with three existing stations the
        // name ends in " 行星站 4".
        if (n < 0 || n >= ORDINALS.length) {
            return base + " 行星站 " + (n + 1);
        }
        return base + " 行星站" + ORDINALS[n];
    }
}
