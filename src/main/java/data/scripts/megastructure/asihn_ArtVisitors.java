/*
 * Schedules, spawns, tracks and settles faction fleets that visit markets flagged as
 * mega-locations and carrying the art industry. A periodic advance call carries a day count, rolls
 * automatic visits every 30 days, counts down per-faction invitation cooldowns, marks fleets that
 * came within range of their target, and refreshes a roster of live visitors. Player invitations
 * go through invite, which checks hostility, cooldown and credits before charging. Both paths
 * share spawnVisitor, which tags the fleet's memory, queues a progress intel and appends a
 * pipe-delimited roster row. When a rostered fleet can no longer be found, settleVisitor grants
 * reputation and, for automatic visits, credits.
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
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;
import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every member is static and all state that outlives a call sits in sector memory under the keys
 * below, so no instance is ever needed.
 */
public class asihn_ArtVisitors {

    public static final String ART_INDUSTRY = "asihn_art_industry";
    /**
     * Holds the art market's id as a String, and checkArrivals ignores fleets whose value here is
     * not a String.
     */
    public static final String VISITOR_FLAG = "$asihn_art_visitor";          // fleet memory: art market id
    /**
     * Written per fleet at spawn, but settlement reads the reward from roster column 5 instead of
     * from this key.
     */
    public static final String VISITOR_REP = "$asihn_art_visitor_rep";       // fleet memory: rep reward
    /**
     * Set once by checkArrivals, and a fleet with this flag is skipped on later scans, so the
     * arrival is recorded only the first time it is seen in range.
     */
    public static final String VISITOR_ARRIVED = "$asihn_art_visitor_arrived";
    /**
     * Set in the same scan as the arrived flag; if reading the clock fails the flag stays set and
     * this key is left unset.
     */
    public static final String VISITOR_ARRIVED_AT = "$asihn_art_visitor_arrived_at"; // long: sector timestamp at arrival

    /**
     * Created lazily by cooldowns(); an entry is dropped once its count reaches zero or below.
     */
    private static final String CD_MEM = "$asihn_art_cd";    // Map<String,Float> faction id -> days remaining
    /**
     * The remainder past a roll is kept: 25 days then 10 days gives 35, which rolls once and
     * leaves 5.
     */
    private static final String ACC_MEM = "$asihn_art_acc";  // float days accumulated toward next auto tick

    /**
     * Only one period is subtracted per advance call, so a single 70-day call rolls once and
     * leaves 40, and the next call rolls again.
     */
    private static final float AUTO_PERIOD = 30f;   // roll automatic visits this often (days)
    /**
     * Each facility rolls on its own, so two facilities expect 0.8 visits per period.
     */
    private static final float AUTO_CHANCE = 0.4f;  // probability per art market per period
    private static final float VISIT_DAYS = 20f;
    private static final float AUTO_POINTS = 200f;
    private static final float AUTO_REP = 2f;
    /**
     * Only applied once the fleet and the market's primary entity share a location.
     */
    private static final float ARRIVE_DIST = 500f;   // su: fleet within this of primary => considered arrived

    // ---- player invitation tiers ----
    public static final int TIERS = 3;
    /**
     * All tier arrays are indexed 0 to TIERS-1 and must each hold TIERS entries; clampTier keeps
     * lookups inside that range.
     */
    private static final String[] TIER_NAME = {"普通参观", "贵宾参观", "盛大访问"};
    private static final int[] TIER_COST = {100000, 300000, 600000};
    private static final float[] TIER_REP = {3f, 8f, 15f};
    private static final float[] TIER_CD_DAYS = {15f, 30f, 60f};
    /**
     * Passed to the fleet factory as the fleet's points; automatic visits use AUTO_POINTS instead.
     */
    private static final float[] TIER_POINTS = {250f, 400f, 600f};

    /**
     * Unseeded and shared by every roll, so which facility gets a visit and which faction sends it
     * differ between runs.
     */
    private static final Random RNG = new Random();
    /**
     * Holds a List of pipe-joined rows; the column layout is listed above visitorRows.
     */
    private static final String VISITORS_MEM = "$asihn_art_visitors";

    public static float visitDays() {
        return VISIT_DAYS;
    }

    /**
     * Out-of-range tiers are clamped, so -1 gives the first tier's name and 7 gives the last.
     */
    public static String tierName(int t) {
        return TIER_NAME[clampTier(t)];
    }

    public static int tierCost(int t) {
        return TIER_COST[clampTier(t)];
    }

    public static float tierRep(int t) {
        return TIER_REP[clampTier(t)];
    }

    public static float tierCooldownDays(int t) {
        return TIER_CD_DAYS[clampTier(t)];
    }

    /**
     * clampTier(5) is max(0, min(2, 5)) = 2 and clampTier(-1) is 0; automatic visits pass -1
     * straight to spawnVisitor without clamping, where it marks an untiered visit.
     */
    private static int clampTier(int t) {
        return Math.max(0, Math.min(TIERS - 1, t));
    }

    // ---------------- market / faction discovery ----------------

    public static boolean isArtFacility(MarketAPI m) {
        // Any exception from the industry lookup is treated as not having the art industry.
        try {
            return m != null && m.getIndustry(ART_INDUSTRY) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Markets that are mega-locations AND have the art building. */
    public static List<MarketAPI> artFacilities() {
        List<MarketAPI> out = new ArrayList<MarketAPI>();
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null) continue;
                // Both the $asihn_mega_market memory flag and the art industry are needed; a
                // failure mid-loop returns the markets collected so far.
                boolean mega = m.getMemoryWithoutUpdate() != null
                        && m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market");
                if (!mega) continue;
                if (!isArtFacility(m)) continue;
                out.add(m);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Known factions eligible to send visitors / accept invitation: not player, not hostile (rel >= -0.25). */
    public static List<FactionAPI> eligibleFactions() {
        List<FactionAPI> out = new ArrayList<FactionAPI>();
        try {
            List<FactionAPI> all = Global.getSector().getAllFactions();
            for (FactionAPI f : all) {
                if (f == null || f.getId() == null) continue;
                // The player faction is skipped by id before its relationship is read.
                if ("player".equals(f.getId())) continue;
                float rel = f.getRelToPlayer().getRel();
                // The test is strict, so -0.25 is kept and -0.3 dropped; invite uses the same
                // bound, so every faction listed here passes invite's hostility check.
                if (rel < -0.25f) continue;
                out.add(f);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    // ---------------- periodic tick ----------------

    public static void advance(float days) {
        // Zero or negative ticks leave the accumulator, cooldowns and roster untouched.
        if (days <= 0f) return;
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();

            float acc = mem.getFloat(ACC_MEM) + days;
            if (acc >= AUTO_PERIOD) {
                acc -= AUTO_PERIOD;
                rollAutoVisits();
            }
            // Written back on every call, so the accumulated days persist even when no roll
            // happens.
            mem.set(ACC_MEM, acc);

            // Arrivals are checked before the roster refresh so an arrival marked this tick
            // reaches roster column 8 in the same tick.
            tickCooldowns(days);
            checkArrivals();
            tickVisitors();
        } catch (Throwable t) {
            // An exception in any step skips the remaining steps for this tick only; the next call
            // tries them all again.
            Global.getLogger(asihn_ArtVisitors.class).warn("艺术设施参观舰队结算失败", t);
        }
    }

    private static void rollAutoVisits() {
        List<MarketAPI> facilities = artFacilities();
        for (MarketAPI art : facilities) {
            // nextFloat is in [0, 1), so a roll below 0.4 goes on to spawn.
            if (RNG.nextFloat() >= AUTO_CHANCE) continue;
            // Rebuilt for each facility; a picked faction with no markets makes spawnVisitor
            // return null and nothing is registered.
            List<FactionAPI> candidates = eligibleFactions();
            if (candidates.isEmpty()) continue;
            FactionAPI f = candidates.get(RNG.nextInt(candidates.size()));
            // auto visits: spawn from f's own faction market, untiered
            spawnVisitor(art, f, AUTO_POINTS, true, AUTO_REP, -1);
        }
    }

    // ---------------- player invitation ----------------

    /**
     * Spawn a paid task force from the faction's own faction market heading to artMarket for VISIT_DAYS.
     * Applies cooldown and spends credits. Returns a result message for the dialog.
     */
    public static String invite(MarketAPI artMarket, String factionId, int tier) {
        // Each failed check returns a message for the dialog instead of throwing, and nothing has
        // been charged yet.
        if (artMarket == null || !isArtFacility(artMarket)) return "目标不是艺术设施";
        FactionAPI f = Global.getSector().getFaction(factionId);
        // Checks both the looked-up faction and the raw id, so the player faction can never be
        // invited.
        if (f == null || "player".equals(factionId)) return "该势力无法邀请";

        float rel = f.getRelToPlayer().getRel();
        if (rel < -0.25f) return "与" + f.getDisplayName() + "处于敌对状态，无法邀请";

        // Shown days are rounded up, so 4.2 days left reads as 5.
        if (onCooldown(factionId)) {
            return f.getDisplayName() + "刚来过，还需 "
                    + (int) Math.ceil(cooldownLeftDays(factionId)) + " 天";
        }
        // An out-of-range tier is clamped before pricing, so tier 9 is charged and rewarded as the
        // top tier.
        int t = clampTier(tier);
        int cost = TIER_COST[t];
        float rep = TIER_REP[t];

        try {
            // Only gates the invitation; spawnVisitor looks the origin up again, and an exception
            // here lets the flow continue.
            MarketAPI origin = nearestFactionMarket(factionId, artMarket.getPrimaryEntity());
            if (origin == null) return f.getDisplayName() + "没有可用的殖民地，无法派出参观舰队";
        } catch (Throwable ignored) {
        }

        try {
            // Both checks run before any charge; an exception while reading credits is swallowed
            // and the charge is still attempted.
            if (Global.getSector().getPlayerFleet() == null) return "找不到玩家舰队";
            if (Global.getSector().getPlayerFleet().getCargo().getCredits().get() < cost)
                return "星币不足（需要 " + String.format("%,d", cost) + "）";
        } catch (Throwable ignored) {
        }

        try {
            // Credits are taken before spawning and the cooldown is set whether or not a fleet
            // came back, so a null result keeps both and the message reports it.
            Global.getSector().getPlayerFleet().getCargo().getCredits().subtract(cost);
            CampaignFleetAPI v = spawnVisitor(artMarket, f, TIER_POINTS[t], false, rep, t);
            setCooldown(factionId, TIER_CD_DAYS[t]);
            if (v == null) return "已支付 " + String.format("%,d", cost) + " 星币，但参观舰队没能生成（详见日志）";
            // The reward is cast to int for display, so 8.0 shows as 8.
            return "已发出邀请：花费 " + String.format("%,d", cost) + " 星币，" + f.getDisplayName()
                    + "参观舰队已出发（抵达后关系 +" + (int) rep + "）";
        } catch (Throwable ex) {
            Global.getLogger(asihn_ArtVisitors.class).warn("邀请参观舰队失败", ex);
            return "邀请失败（详见日志）";
        }
    }

    // ---------------- spawning ----------------

    /**
     * Core spawn: build a task force sized around `points` from faction's nearest (to the art market)
     * own faction market, send it on a GO_TO + ORBIT_PASSIVE + GO_TO_DESPAWN(back) route, tag it.
     * Without a usable origin market the fleet is discarded and null is returned.
     */
    private static CampaignFleetAPI spawnVisitor(MarketAPI artMarket, FactionAPI faction, float points,
                                                  boolean silent, float rep, int tier) {
        try {
            // Needs the art market's star system and primary entity; the fleet flies to the
            // latter.
            if (artMarket == null || artMarket.getStarSystem() == null || artMarket.getPrimaryEntity() == null)
                return null;
            SectorEntityToken target = artMarket.getPrimaryEntity();
            // Nearest by light-year distance to the art market's entity; null when the faction
            // owns no market.
            MarketAPI origin = nearestFactionMarket(faction.getId(), target);

            // origin market preferred (spawn near it); fall back to the art market's own system
            StarSystemAPI spawnSystem = (origin != null && origin.getStarSystem() != null)
                    ? origin.getStarSystem()
                    : artMarket.getStarSystem();
            // With no origin both the system and the spawn point fall back to the art market's
            // own.
            SectorEntityToken spawnAt = (origin != null && origin.getPrimaryEntity() != null)
                    ? origin.getPrimaryEntity()
                    : target;

            // build from the origin market; otherwise from the system location with quality 0.5
            FleetParamsV3 params;
            // With an origin the fleet is built from that market; otherwise from the system
            // location with quality 0.5.
            if (origin != null) {
                params = new FleetParamsV3(origin, spawnSystem.getLocation(), faction.getId(),
                        null, "taskForce", points, 0, 0, 0, 0, 0, 0);
            } else {
                params = new FleetParamsV3(spawnSystem.getLocation(), faction.getId(), 0.5f,
                        "taskForce", points, 0, 0, 0, 0, 0, 0);
            }
            // Officers are turned off before the fleet is built.
            params.withOfficers = false;

            CampaignFleetAPI v = FleetFactoryV3.createFleet(params);
            // An empty or missing fleet returns before it is added to any location.
            if (v == null || v.getFleetData() == null || v.getFleetData().getMembersListCopy().isEmpty()) return null;

            v.setName(faction.getDisplayName() + "参观舰队");
            // Keeps the fleet alive until its last assignment despawns it.
            v.setNoAutoDespawn(Boolean.TRUE);
            // The fleet is added to the system first and then moved onto the spawn entity.
            spawnSystem.addEntity(v);
            v.setLocation(spawnAt.getLocation().x, spawnAt.getLocation().y);

            // fly to the art market, hang there, then return home and despawn
            v.clearAssignments();
            // Assignments run in order: up to 60 days to reach the target, VISIT_DAYS orbiting it,
            // then the trip home.
            v.addAssignment(FleetAssignment.GO_TO_LOCATION, target, 60f, "前往参观");
            v.addAssignment(FleetAssignment.ORBIT_PASSIVE, target, VISIT_DAYS, "参观中");
            // Without an origin entity there is no home leg, so the fleet is despawned before it
            // is tagged, given intel or put on the roster.
            if (origin == null || origin.getPrimaryEntity() == null) {
                v.despawn();
                return null;
            }
            v.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, origin.getPrimaryEntity(), 60f, "返航");

            // These tags are what checkArrivals scans for.
            v.getMemoryWithoutUpdate().set(VISITOR_FLAG, artMarket.getId());
            v.getMemoryWithoutUpdate().set(VISITOR_REP, rep);

            // progress intel for the visit; removed when the visit is settled
            String marketLabel = artMarket.getName() + (artMarket.getStarSystem() != null
                    ? "（" + artMarket.getStarSystem().getName() + "）" : "");
            // silent only changes the message prefix, and the text goes to the log only.
            String msg = (silent ? "" : "已发出邀请：") + faction.getDisplayName() + "参观舰队已出发，前往 " + marketLabel;
            Global.getLogger(asihn_ArtVisitors.class).info(msg
                    + "，来源=" + (origin == null ? "无" : origin.getName()));
            // The intel gets the fleet points at spawn time plus the tier, which is -1 for
            // automatic visits.
            Global.getSector().getIntelManager().queueIntel(new asihn_VisitorIntel(v, faction, artMarket,
                    origin == null ? null : origin.getPrimaryEntity(), v.getFleetPoints(), rep, tier));

            // also register in the tick roster so we can detect loss + despawn for a verdict
            visitorRows().add(joinRow(new String[]{v.getId(), faction.getId(), artMarket.getId(),
                    origin != null && origin.getPrimaryEntity() != null ? origin.getPrimaryEntity().getId() : "",
                    Float.toString(v.getFleetPoints()), Float.toString(rep), Integer.toString(tier),
                    Float.toString(v.getFleetPoints()), "0"}));

            // By now the fleet has a roster row whose start and last-points columns both hold its
            // spawned points and whose arrival column is 0, so a visit with no losses settles at
            // ratio 1.
            Global.getLogger(asihn_ArtVisitors.class).info((silent ? "自动" : "玩家邀请")
                    + "参观舰队：" + faction.getId() + "，艺术设施=" + artMarket.getName()
                    + "，来源=" + (origin == null ? "无（兜底）" : origin.getName()));
            return v;
        } catch (Throwable ex) {
            Global.getLogger(asihn_ArtVisitors.class).warn("生成参观舰队失败", ex);
            return null;
        }
    }

    /** Closest market owned by factionId, measured to target. Null if none exists. */
    private static MarketAPI nearestFactionMarket(String factionId, SectorEntityToken target) {
        MarketAPI best = null;
        // The strict comparison below keeps the first market found when two are equally close.
        float bestD = Float.MAX_VALUE;
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null || m.getPrimaryEntity() == null) continue;
                if (!factionId.equals(m.getFactionId())) continue;
                float d = Misc.getDistanceLY(target, m.getPrimaryEntity());
                if (d < bestD) {
                    bestD = d;
                    best = m;
                }
            }
        } catch (Throwable ignored) {
        }
        // An exception mid-scan returns the nearest market found so far, or null.
        return best;
    }

    // ---------------- arrival detection ----------------

    /** Mark visiting fleets that have reached their art market. */
    private static void checkArrivals() {
        try {
            List<MarketAPI> facilities = artFacilities();
            // With no facilities left, nothing is marked, even for fleets already flying to a
            // market that lost the industry.
            if (facilities.isEmpty()) return;
            // Only fleets inside star systems are scanned, so fleets in hyperspace are never
            // marked.
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                if (sys == null) continue;
                for (CampaignFleetAPI f : sys.getFleets()) {
                    if (f == null || f.getMemoryWithoutUpdate() == null) continue;
                    Object flag = f.getMemoryWithoutUpdate().get(VISITOR_FLAG);
                    if (!(flag instanceof String)) continue;
                    if (f.getMemoryWithoutUpdate().getBoolean(VISITOR_ARRIVED)) continue;

                    // The flag id is matched against current facilities; a market that no longer
                    // qualifies is not found and the fleet stays unmarked.
                    String artId = (String) flag;
                    MarketAPI art = null;
                    for (MarketAPI m : facilities) {
                        if (m.getId().equals(artId)) {
                            art = m;
                            break;
                        }
                    }
                    if (art == null || art.getPrimaryEntity() == null) continue;
                    // Distances are compared only within one location, so a fleet in another
                    // system is skipped first.
                    if (f.getContainingLocation() != art.getPrimaryEntity().getContainingLocation()) continue;
                    // A fleet 600 su from the primary entity waits for a later tick.
                    if (Misc.getDistance(f, art.getPrimaryEntity()) > ARRIVE_DIST) continue;

                    f.getMemoryWithoutUpdate().set(VISITOR_ARRIVED, Boolean.TRUE);
                    // record the game-clock arrival timestamp
                    try {
                        f.getMemoryWithoutUpdate().set(VISITOR_ARRIVED_AT,
                                Global.getSector().getClock().getTimestamp());
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ex) {
            Global.getLogger(asihn_ArtVisitors.class).warn("参观舰队抵达判定失败", ex);
        }
    }

    // ---------------- cooldown ----------------

    @SuppressWarnings("unchecked")
    private static Map<String, Float> cooldowns() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            Object o = mem.get(CD_MEM);
            // The stored object is trusted to be a String-to-Float map.
            if (o instanceof Map) return (Map<String, Float>) o;
            Map<String, Float> fresh = new HashMap<String, Float>();
            mem.set(CD_MEM, fresh);
            return fresh;
        } catch (Throwable t) {
            // On failure a detached map is returned, so writes to it are lost.
            return new HashMap<String, Float>();
        }
    }

    private static void setCooldown(String factionId, float days) {
        try {
            // Overwrites any earlier value, so a new invitation resets the cooldown instead of
            // adding to it.
            cooldowns().put(factionId, days);
        } catch (Throwable ignored) {
        }
    }

    public static float cooldownLeftDays(String factionId) {
        try {
            Float v = cooldowns().get(factionId);
            // Missing entries read as 0 and negatives are clamped to 0.
            return v == null ? 0f : Math.max(0f, v);
        } catch (Throwable t) {
            return 0f;
        }
    }

    public static boolean onCooldown(String factionId) {
        // A leftover of 0.005 days counts as off cooldown.
        return cooldownLeftDays(factionId) > 0.01f;
    }

    private static void tickCooldowns(float days) {
        try {
            // Removal goes through the iterator to avoid modifying the map while looping; a 15-day
            // entry after a 10-day tick keeps 5, and after another 10 it is removed.
            Iterator<Map.Entry<String, Float>> it = cooldowns().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Float> e = it.next();
                float left = e.getValue() - days;
                if (left <= 0f) it.remove();
                else e.setValue(left);
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------------- visitor tracking + verdict ----------------
    // Roster row layout (9 cols): fleetId|factionId|artMarketId|originEntityId|points|rep|tier|lastPoints|arrived(0/1)

    @SuppressWarnings("unchecked")
    private static List<String> visitorRows() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            Object o = mem.get(VISITORS_MEM);
            if (o instanceof List) return (List<String>) o;
            ArrayList<String> fresh = new ArrayList<String>();
            mem.set(VISITORS_MEM, fresh);
            return fresh;
        } catch (Throwable t) {
            return new ArrayList<String>();
        }
    }

    /**
     * Null columns become empty; column values must not contain '|' because tickVisitors splits on
     * it.
     */
    private static String joinRow(String[] cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(cols[i] == null ? "" : cols[i]);
        }
        return sb.toString();
    }

    /** Each tick: track last-known points; deliver the verdict when a visitor fleet is gone. */
    private static void tickVisitors() {
        try {
            List<String> rows = visitorRows();
            List<String> kept = new ArrayList<String>();
            for (String row : rows) {
                // The -1 limit keeps trailing empty columns, such as an empty origin id, so a full
                // row always splits into 9.
                String[] c = row.split("\\|", -1);
                // Short rows are dropped without settlement.
                if (c.length < 9) continue; // malformed/old row -> drop
                String fleetId = c[0];
                CampaignFleetAPI f = findFleet(fleetId);
                // A destroyed fleet and one that despawned at home are both settled here and
                // dropped from the roster.
                if (f == null) {
                    settleVisitor(c);
                    continue;
                }
                try {
                    // Refreshed every tick the fleet is alive, so settlement uses its strength at
                    // the last tick it was seen, not at the moment it vanished.
                    c[7] = Float.toString(f.getFleetPoints());
                    c[8] = (f.getMemoryWithoutUpdate() != null
                            && f.getMemoryWithoutUpdate().getBoolean(VISITOR_ARRIVED)) ? "1" : "0";
                } catch (Throwable ignored) {
                }
                kept.add(joinRow(c));
            }
            // Rows are replaced inside the same list object, so the instance in sector memory
            // stays current.
            rows.clear();
            rows.addAll(kept);
        } catch (Throwable ex) {
            Global.getLogger(asihn_ArtVisitors.class).warn("参观舰队跟踪失败", ex);
        }
    }

    /** Find a fleet by id; null if gone (destroyed / returned & despawned). */
    private static CampaignFleetAPI findFleet(String fleetId) {
        try {
            SectorEntityToken ent = Global.getSector().getEntityById(fleetId);
            // An entity with that id that is not a fleet also yields null.
            return (ent instanceof CampaignFleetAPI) ? (CampaignFleetAPI) ent : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Fleet gone: judge success by remaining strength, grant rep (halved on failure) and report outcome. */
    private static void settleVisitor(String[] c) {
        try {
            String fleetId = c[0];
            String factionId = c[1];
            float startPts = parseFloat(c[4], 0f);
            float rep = parseFloat(c[5], 0f);
            int tier = parseInt(c[6], -1);
            float lastPts = parseFloat(c[7], 0f);

            // With 200 starting points, 100 left gives 0.5 and fails while 130 gives 0.65 and
            // succeeds if the fleet reached the market; a start of 0 counts as full strength.
            float ratio = startPts <= 0f ? 1f : (lastPts / startPts);
            boolean success = "1".equals(c[8]) && ratio > 0.6f;

            // Failure halves the reward, so 8 becomes 4, and the skill multiplier below applies
            // after that.
            float relGain = success ? rep : rep * 0.5f;
            try {
                if (asihn_Settings.skillCoversPlayerMega()) relGain *= asihn_MegaSkills.patronRelationRewardMult();
            } catch (Throwable ignored) {
            }

            FactionAPI f = Global.getSector().getFaction(factionId);
            String fname = f == null ? "未知势力" : f.getDisplayName();
            String flavor = asihn_VisitorIntel.pickFlavor(tier, success);

            if (relGain > 0f) {
                // The reward is in points out of 100, so 8 becomes a relationship change of 0.08;
                // a zero reward skips the call.
                Global.getSector().getPlayerFaction().adjustRelationship(factionId, relGain / 100f);
            }

            String head = "参观活动结束：" + fname;

            // tourism revenue: auto visits only (tier == -1)
            int tourismCredits;
            // Only automatic visits, tier -1, earn credits: 150000 on success or 75000 on failure,
            // scaled by the skill multiplier and rounded.
            if (tier < 0) {
                tourismCredits = success ? 150000 : 75000;
                try {
                    if (asihn_Settings.skillCoversPlayerMega()) {
                        tourismCredits = Math.round(tourismCredits * asihn_MegaSkills.patronCreditsRewardMult());
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Global.getSector().getPlayerFleet().getCargo().getCredits().add(tourismCredits);
                } catch (Throwable addErr) {
                    // If adding credits fails the income is reported as 0, which drops the tourism
                    // sentence from the message.
                    tourismCredits = 0;
                }
            } else {
                tourismCredits = 0;
            }

            String tourTail = tourismCredits > 0
                    ? " 游客在设施内消费，旅游收入 +" + String.format("%,d", tourismCredits) + " 星币。"
                    : "";

            String body = "参观活动结束，" + fname + "的参观成员普遍认为：" + flavor
                    + tourTail + " 剩余战力 " + Math.round(ratio * 100f) + "%（"
                    + Math.round(lastPts) + " / " + Math.round(startPts) + " 点），关系 +"
                    + trim(relGain) + "。";
            asihn_MegaConstruction.notifyTitled("参观舰队离开", head, body, "asihn_msg_art");
            // Only the first intel tracking this fleet id is removed.
            removeVisitorIntel(fleetId);

            Global.getLogger(asihn_ArtVisitors.class).info("参观舰队离开结算：" + fname
                    + "，剩余 " + Math.round(ratio * 100f) + "%，关系 +" + trim(relGain)
                    + (tourismCredits > 0 ? "，旅游收入 +" + tourismCredits : ""));
        } catch (Throwable ex) {
            Global.getLogger(asihn_ArtVisitors.class).warn("参观舰队离开结算失败", ex);
        }
    }

    private static void removeVisitorIntel(String fleetId) {
        try {
            for (Object intel : Global.getSector().getIntelManager().getIntel()) {
                if (intel instanceof asihn_VisitorIntel
                        && fleetId.equals(((asihn_VisitorIntel) intel).getTrackedFleetId())) {
                    Global.getSector().getIntelManager().removeIntel((asihn_VisitorIntel) intel);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bad or empty text gives the default, so a damaged points column reads as 0.
     */
    private static float parseFloat(String s, float def) {
        try {
            return Float.parseFloat(s);
        } catch (Throwable t) {
            return def;
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return def;
        }
    }

    private static String trim(float v) {
        // Whole values print without decimals, so 4.0 gives "4" and 3.75 gives "3.8".
        return (v == (int) v) ? ("" + (int) v) : String.format("%.1f", v);
    }
}
