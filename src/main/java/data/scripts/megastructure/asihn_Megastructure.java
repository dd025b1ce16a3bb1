/*
 * Builds and manages player megastructures: it checks a build against registry specs and
 * configured costs, places a campaign entity around the star, at a stable point or at the fleet,
 * charges the pooled cargo and can attach a player market. Projects with an effective build time
 * run in two stages: build, startStarBase or startStableBase place a construction site and take
 * only the fixed base cost; payRemainder charges the part of the full cost above that base, and
 * completeSite swaps the site for the finished entity. Memory keys written on entities and markets
 * (kind, free-floating, original stable point, mega-market flag) are the shared state that
 * shuntInSystem, nonMegaPlayerColony, freeStablePoints and ensureStabilizerCluster read back. A
 * separate stabilizer path adds new stable points, with a per-system counter in sector memory that
 * raises the fuel cost and alpha-core threshold each time.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.stations.asihn_PlayerFactionSetupScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class asihn_Megastructure {

    /**
     * Set to true on every market created by createMegaMarket; builtCount counts markets carrying
     * it when the sector counter is missing.
     */
    public static final String MEM_MEGA_MARKET = "$asihn_mega_market";
    /**
     * Holds the spec id. spawn writes it on entities and createMegaMarket writes it on markets;
     * shunt and stabilizer lookups match on it, and nonMegaPlayerColony treats any market that has
     * it as a megastructure.
     */
    public static final String MEM_MEGA_KIND = "$asihn_mega_kind";

    public static final String SITE_ENTITY = "asihn_mega_site";
    public static final String BASE_ENTITY = "asihn_mega_base";
    /**
     * Fixed base-stage cost, checked by checkBaseCosts, taken by chargeBase, and subtracted from
     * the full cost in payRemainder so the base is never paid twice.
     */
    public static final int BASE_CREDITS = 1_000_000;
    public static final int BASE_METALS = 2500;
    public static final int BASE_RARE = 2000;

    /**
     * Marks a stable point as taken. This class only reads it, to skip such points and to refuse
     * them as build targets.
     */
    public static final String MEM_STABLE_USED = "$asihn_mega_stable_used";

    /**
     * Set on entities spawned at the fleet position. replaceAt copies it to the replacement, and
     * createMegaMarket turns it into the no-stable-point condition on the market.
     */
    public static final String MEM_FREE_FLOATING = "$asihn_mega_free_floating";

    public static final String CONDITION_NO_STABLE_POINT = "asihn_lack_of_stable_point";

    /**
     * spawn stores the stable-point token itself under this key, and isOccupiedByVanilla compares
     * by reference, so only that exact token counts as occupied.
     */
    public static final String MEM_ORIGINAL_STABLE = "$originalStableLocation";

    /**
     * Persistent built counter in sector memory; incremented by build for instant projects and by
     * completeSite for timed ones.
     */
    public static final String MEM_BUILT_COUNT = "$asihn_mega_built_count";
    public static final String CONDITION_MEGA = "asihn_mega_construction";

    /**
     * The condition id is added only when the class named below can be loaded, so the market gains
     * it only while that class is on the classpath.
     */
    public static final String OVERLORD_CONDITION_ID = "overlord_accessibility_condition";
    private static final String OVERLORD_CONDITION_CLASS =
        "uo.overlord.conditions.OverlordAccessibilityCondition";

    /**
     * Defaults for starOrbitRadius: the multiplier applies when a spec leaves starOrbitMult at
     * zero or below, and the extra is always added on top of the scaled star radius.
     */
    private static final float SHUNT_ORBIT_MULT = 1.15f;
    private static final float SHUNT_ORBIT_MIN_EXTRA = 40f;

    /** 按星系累计已开辟稳定点数的 sector memory 键前缀（后接星系 id）。 */
    public static final String SP_COUNT_PREFIX = "$asihn_sp_made_";

    /** 超额部分（超过基底的剩余成本）：基底已付，主体仅付超出；不足 0 不负。 */
    public static int remainder(int total, int base) {
        // Example: total 1,500,000 credits against base 1,000,000 gives 500,000; a total of
        // 800,000 gives 0 instead of a negative amount.
        int diff = total - base;
        return diff > 0 ? diff : 0;
    }

    private asihn_Megastructure() {
    }

    /**
     * Returns null for unknown ids, which is why every caller here checks the result before use.
     */
    public static asihn_MegastructureSpec spec(String id) {
        return asihn_MegastructureLoader.get(id);
    }

    /* ===== 成本 =====
       默认值取自注册表 spec，菜单校验与实际扣费同一处取。
       星系稳定器的稳定点引导走逐次递增门槛(见 stablePointAlphaNeeded)，不走本方法。 */

    public static final class Cost {
        /**
         * All quantities are in commodity units except credits; coreId is always alpha_core as
         * built by defaultCostFor.
         */
        public final int credits;
        public final int metals;
        public final int rareMetals;
        public final int machinery;
        public final int volatiles;
        public final String coreId;
        public final int coreCount;
        /** 可选的第二种核心；null=无。优先扣主核心，主核心不足时扣副核心。 */
        public final String altCoreId;
        public final int altCoreCount;

        /**
         * Package-private, so Cost values only come from defaultCostFor, costFor or the discount
         * copy inside costFor.
         */
        Cost(int credits, int metals, int rare, int machinery, int volatiles,
             String coreId, int coreCount, String altCoreId, int altCoreCount) {
            this.credits = credits;
            this.metals = metals;
            this.rareMetals = rare;
            this.machinery = machinery;
            this.volatiles = volatiles;
            this.coreId = coreId;
            this.coreCount = coreCount;
            this.altCoreId = altCoreId;
            this.altCoreCount = altCoreCount;
        }
    }

    /** 默认成本（注册表内置值，不受配置器影响）。生效值一律走 costFor。 */
    public static Cost defaultCostFor(String id) {
        asihn_MegastructureSpec s = spec(id);
        // An unknown id costs nothing and needs zero cores, so primaryOk in the checks is true and
        // no core is required.
        if (s == null) return new Cost(0, 0, 0, 0, 0, "alpha_core", 0, null, 0);
        return new Cost(s.credits, s.metals, s.rare, s.machinery, s.volatiles,
                "alpha_core", s.alpha, s.omega > 0 ? "omega_core" : null, s.omega);
    }

    /** 生效成本：默认值经 {@link asihn_Settings#megaCost} 按配置调整并钳上限。
     * 校验与实际扣费都走它，改了配置器立即生效。 */
    public static Cost costFor(String id) {
        // Each field goes through megaCost with its default and a cap: credits up to 100,000,000,
        // goods up to 1,000,000, cores up to 100. The omega count is only looked up when an
        // alternative core exists, otherwise it stays 0.
        Cost d = defaultCostFor(id);
        Cost c = new Cost(
                asihn_Settings.megaCost(id, "credits", d.credits, 100000000),
                asihn_Settings.megaCost(id, "metals", d.metals, 1000000),
                asihn_Settings.megaCost(id, "rare", d.rareMetals, 1000000),
                asihn_Settings.megaCost(id, "machinery", d.machinery, 1000000),
                asihn_Settings.megaCost(id, "volatiles", d.volatiles, 1000000),
                d.coreId,
                asihn_Settings.megaCost(id, "alpha", d.coreCount, 100),
                d.altCoreId,
                d.altCoreId == null ? 0 : asihn_Settings.megaCost(id, "omega", d.altCoreCount, 100));
        // 技能折扣：开启覆盖玩家巨构时，信用点与各项资源按建造成本倍率缩放，核心数不变。
        try {
            // The discount is applied after the configured caps, so it scales the capped values.
            // Example: multiplier 0.8 turns 2,000,000 credits into 1,600,000 and 2,500 metals into
            // 2,000, while the alpha and omega counts stay unchanged.
            if (asihn_Settings.skillCoversPlayerMega()) {
                float m = asihn_MegaSkills.shipBuildCostMult();
                if (m != 1f) {
                    c = new Cost(Math.round(c.credits * m), Math.round(c.metals * m),
                            Math.round(c.rareMetals * m), Math.round(c.machinery * m),
                            Math.round(c.volatiles * m), c.coreId, c.coreCount,
                            c.altCoreId, c.altCoreCount);
                }
            }
        } catch (Throwable ignored) { }
        // Any failure in the settings or skill lookup is swallowed, leaving the undiscounted
        // configured cost.
        return c;
    }

    public static String displayName(String id) {
        asihn_MegastructureSpec s = spec(id);
        return s == null ? id : s.name;
    }

    /**
     * Unknown ids count as not needing a stable point.
     */
    public static boolean needsStablePoint(String id) {
        asihn_MegastructureSpec s = spec(id);
        return s != null && s.needsStablePoint();
    }

    /** 巨构市场默认规模，委托 conditions.asihn_MegaConstruction#defaultSize()。 */
    public static int megaSize() {
        return data.scripts.megastructure.conditions.asihn_MegaConstruction.defaultSize();
    }

    /** 把已落地巨构市场的规模对齐默认（委托 conditions.asihn_MegaConstruction#pinSize）。 */
    public static void pinSize(MarketAPI m) {
        data.scripts.megastructure.conditions.asihn_MegaConstruction.pinSize(m);
    }

    /** 已建巨构数。优先读 sector 持久计数；缺计数时回退扫市场表（MEM_MEGA_MARKET=true）。 */
    public static int builtCount() {
        // The sector counter wins whenever it is a Number; the market scan only runs when the key
        // is absent or not numeric, and returns 0 if the economy cannot be read.
        try {
            Object o = Global.getSector().getMemoryWithoutUpdate().get(MEM_BUILT_COUNT);
            if (o instanceof Number) return ((Number) o).intValue();
        } catch (Throwable ignored) { }
        int n = 0;
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m != null && m.getMemoryWithoutUpdate() != null
                        && m.getMemoryWithoutUpdate().getBoolean(MEM_MEGA_MARKET)) n++;
            }
        } catch (Throwable ignored) { }
        return n;
    }

    /** 本星系可用（未被占用）的稳定点清单。 */
    public static List<SectorEntityToken> freeStablePoints(StarSystemAPI system) {
        // A point is offered only if it carries the stable_location tag, is not flagged
        // MEM_STABLE_USED, and is not referenced as the original stable location of another
        // entity; an enumeration error logs a warning and returns what was gathered so far.
        List<SectorEntityToken> out = new ArrayList<>();
        if (system == null) return out;
        try {
            List<SectorEntityToken> stable = system.getEntitiesWithTag("stable_location");
            if (stable == null) return out;
            for (SectorEntityToken p : stable) {
                if (p == null) continue;
                if (p.getMemoryWithoutUpdate() != null
                        && p.getMemoryWithoutUpdate().getBoolean(MEM_STABLE_USED)) continue;
                if (!isOccupiedByVanilla(system, p)) out.add(p);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("枚举稳定点失败", t);
        }
        return out;
    }

    /** 稳定点是否已被其他设施占用：星系里是否有实体把它记作自己的 originalStableLocation。 */
    private static boolean isOccupiedByVanilla(StarSystemAPI system, SectorEntityToken point) {
        try {
            // Full scan of the system's entities for every point checked, skipping the point
            // itself.
            for (SectorEntityToken e : system.getAllEntities()) {
                if (e == null || e == point) continue;
                if (e.getMemoryWithoutUpdate() != null
                        && e.getMemoryWithoutUpdate().get(MEM_ORIGINAL_STABLE) == point) {
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /** 本星系已有的星冕分流器；无则 null。 */
    public static SectorEntityToken shuntInSystem(StarSystemAPI system) {
        if (system == null) return null;
        try {
            // Returns the first entity whose kind is shunt; String.valueOf turns a missing kind
            // into the text null, which never matches.
            for (SectorEntityToken e : system.getAllEntities()) {
                if (e == null || e.getMemoryWithoutUpdate() == null) continue;
                if ("shunt".equals(String.valueOf(e.getMemoryWithoutUpdate().get(MEM_MEGA_KIND)))) {
                    return e;
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /** 把派系 id 翻成展示名；读不到则原样返回 id。 */
    public static String factionDisplayName(String factionId) {
        // Null or empty ids give a generic label instead of an id; a faction whose display name is
        // empty also falls back to its id.
        if (factionId == null || factionId.isEmpty()) return "其他势力";
        try {
            FactionAPI f = Global.getSector().getFaction(factionId);
            if (f == null) return factionId;
            String name = f.getDisplayName();
            return (name == null || name.isEmpty()) ? factionId : name;
        } catch (Throwable t) {
            return factionId;
        }
    }

    /** 不可建原因；null = 可建。UI 只读此。 */
    public static String getBlockingReason(String id, SectorEntityToken owned) {
        // Checks run in a fixed order and the first failure is returned: spec, faction-only, fleet
        // and system, abyssal tag, non-mega colony, single shunt per system, placement, then
        // costs. build does not repeat these location and cost checks itself.
        asihn_MegastructureSpec s = spec(id);
        if (s == null) return "未知的巨构：" + id;
        if (s.isFactionOnly()) {
            // 势力专属巨构一律不可由玩家建造。
            return "该巨构只能由 " + factionDisplayName(s.factionOnly) + " 建造，玩家无法自行开工";
        }
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return "没有舰队";
        StarSystemAPI here = fleet.getStarSystem();
        if (here == null) return "必须在星系内建造";

        if (here.hasTag("system_abyssal")) return "深渊星系无法建造";
        // 须本星系已有一座非巨构的玩家殖民地。
        if (nonMegaPlayerColony(here) == null) {
            return "本星系需要一座玩家殖民地（非巨构）才能开工";
        }
        // 分流器：本星系仅一座。
        if ("shunt".equals(id) && shuntInSystem(here) != null) {
            return "本星系已有一座星冕分流器(低效)";
        }

        // With a null target a stable-point project is allowed and spawnForSite later places it at
        // the fleet position; non-stable projects instead need a star to orbit.
        if (s.needsStablePoint()) {
            if (owned != null) {
                if (!owned.hasTag("stable_location")) return "目标不是稳定点";
                if (owned.getMemoryWithoutUpdate() != null
                        && owned.getMemoryWithoutUpdate().getBoolean(MEM_STABLE_USED)) return "该稳定点已被占用";
                if (isOccupiedByVanilla(here, owned)) return "该稳定点已被其他设施占用";
            }
        } else if (here.getStar() == null) {
            return "该星系没有恒星，无法环绕建造";
        }

        // Costs are checked against the cargo pooled by localAndFleet for the current system.
        return checkCosts(asihn_MegaCostSources.localAndFleet(here), id);
    }

    /** 逐项费用校验（读同一份 Cost）。 */
    private static String checkCosts(List<CargoAPI> sources, String id) {
        // An empty or null source list counts as unreadable cargo rather than zero stock.
        if (sources == null || sources.isEmpty()) return "无法读取货舱";
        Cost cost = costFor(id);
        asihn_MegastructureSpec sSpec = spec(id);
        // 有工期的巨构：开工只查基底费用，主体成本完工时再付。
        if (sSpec != null && effectiveDays(sSpec) > 0) {
            return checkBaseCosts(sources);
        }
        // Instant projects are checked item by item against the full effective cost; volatiles are
        // only checked when more than zero are required.
        if (asihn_MegaCostSources.credits(sources) < cost.credits)
            return "信用点不足（需要 " + cost.credits + "；背包与本星系殖民地仓库合并计算）";
        if (asihn_MegaCostSources.qty(sources, "metals") < cost.metals)
            return "金属不足（需要 " + cost.metals + "；背包与本星系殖民地仓库合并计算）";
        if (asihn_MegaCostSources.qty(sources, "rare_metals") < cost.rareMetals)
            return "稀有金属不足（需要 " + cost.rareMetals + "；背包与本星系殖民地仓库合并计算）";
        if (asihn_MegaCostSources.qty(sources, "heavy_machinery") < cost.machinery)
            return "重型机械不足（需要 " + cost.machinery + "；背包与本星系殖民地仓库合并计算）";
        if (cost.volatiles > 0 && asihn_MegaCostSources.qty(sources, "volatiles") < cost.volatiles)
            return "挥发物不足（需要 " + cost.volatiles + "；背包与本星系殖民地仓库合并计算）";
        // 核心：主核心足额 或 副核心(若配置)足额 皆可。
        boolean primaryOk = cost.coreCount <= 0
                || asihn_MegaCostSources.qty(sources, cost.coreId) >= cost.coreCount;
        // The alternative core only counts when both its id and a positive count are configured,
        // so a spec without omega never passes on that branch.
        boolean altOk = cost.altCoreId != null && cost.altCoreCount > 0
                && asihn_MegaCostSources.qty(sources, cost.altCoreId) >= cost.altCoreCount;
        // Example: 2 alpha or 1 omega required, cargo holds 1 alpha and 1 omega, so primaryOk is
        // false, altOk is true and the check passes.
        if (!primaryOk && !altOk) {
            if (cost.altCoreId != null && cost.altCoreCount > 0) {
                return coreName(cost.coreId) + " 或 " + coreName(cost.altCoreId) + " 不足（需要 "
                        + cost.coreCount + " 个 " + coreName(cost.coreId) + "，或 "
                        + cost.altCoreCount + " 个 " + coreName(cost.altCoreId) + "）";
            }
            return coreName(cost.coreId) + "不足（需要 " + cost.coreCount + "）";
        }
        return null;
    }

    /**
     * Falls back to the raw commodity id when the spec lookup throws, for example on an unknown
     * id.
     */
    private static String coreName(String commodityId) {
        try {
            return Global.getSettings().getCommoditySpec(commodityId).getName();
        } catch (Throwable t) {
            return commodityId;
        }
    }

    /** 落地建造。成功返回 true。 */
    public static boolean build(String id, SectorEntityToken owned) {
        // Returns false without charging whenever the spec, fleet, cargo, system or placement is
        // missing; cargo is only fetched to confirm the fleet has one, since charging uses the
        // pooled sources.
        asihn_MegastructureSpec spec = spec(id);
        if (spec == null) return false;
        // 势力专属巨构拒绝玩家建造。
        if (spec.isFactionOnly()) {
            Global.getLogger(asihn_Megastructure.class).warn(
                    "拒绝玩家建造势力专属巨构：" + id + "（归属 " + spec.factionOnly + "）");
            return false;
        }
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return false;
        CargoAPI guard = fleet.getCargo();
        if (guard == null) return false;
        StarSystemAPI here = fleet.getStarSystem();
        if (here == null) return false;

        // 有工期的巨构：先放施工点并开工计时，只收基底费用。
        if (effectiveDays(spec) > 0) {
            // The site reuses the real spec's id, orbit and placement rules but spawns the
            // SITE_ENTITY type and has no market, so the finished entity and market only appear at
            // completion.
            SectorEntityToken siteT = spawnForSite(here, fleet, withEntity(spec, SITE_ENTITY), owned);
            if (siteT == null) return false;
            // Charging happens only after placement succeeded, so a failed spawn costs nothing;
            // charge itself sees the time and takes only the base.
            charge(asihn_MegaCostSources.localAndFleet(here), id);  // 仅扣基底费用
            asihn_MegaConstruction.start(spec, here, siteT, nonMegaPlayerColony(here));
            Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
            Global.getLogger(asihn_Megastructure.class).info(
                    "巨构开工：" + spec.name + "（施工点已就位，先建基底 " + (int) spec.baseDays
                            + " 天）");
            return true;
        }

        // Instant path: place the final entity, then charge the full cost, then add the market,
        // the stabilizer trio and the entity effects.
        SectorEntityToken site = spawnForSite(here, fleet, spec, owned);
        if (site == null) return false;
        charge(asihn_MegaCostSources.localAndFleet(here), id);
        int built = builtCount();
        if (spec.market) {
            createMegaMarket(site, spec);
        }
        // Only acts for the stabilizer spec; other ids return immediately.
        ensureStabilizerCluster(spec, here, site);
        asihn_MegastructureEffects.applyEntityEffects(spec, site);
        // 已建巨构计数。
        try {
            // The count is read before the market exists, so the market scan behind a missing
            // counter does not count this one twice; timed projects are counted in completeSite.
            int n = built;
            Global.getSector().getMemoryWithoutUpdate().set(MEM_BUILT_COUNT, (Integer) (n + 1));
        } catch (Throwable ignored) { }
        Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
        Global.getLogger(asihn_Megastructure.class).info("已建造巨构："
                + spec.name + "（" + spec.id + "，" + here.getName() + "）");
        return true;
    }

    /**
     * Mirrors checkCosts: timed projects only pay the base here and the rest through payRemainder.
     */
    private static void charge(List<CargoAPI> sources, String id) {
        asihn_MegastructureSpec cs = spec(id);
        if (cs != null && effectiveDays(cs) > 0) {
            chargeBase(sources);
            return;
        }
        Cost cost = costFor(id);
        if (cost.credits > 0) asihn_MegaCostSources.deductCredits(sources, cost.credits);
        asihn_MegaCostSources.deduct(sources, "metals", cost.metals);
        asihn_MegaCostSources.deduct(sources, "rare_metals", cost.rareMetals);
        asihn_MegaCostSources.deduct(sources, "heavy_machinery", cost.machinery);
        if (cost.volatiles > 0) asihn_MegaCostSources.deduct(sources, "volatiles", cost.volatiles);
        // 核心：优先扣主核心，主不足则扣副。
        boolean primaryOk = cost.coreCount <= 0
                || asihn_MegaCostSources.qty(sources, cost.coreId) >= cost.coreCount;
        // Primary cores are taken when there are enough of them or when no alternative is
        // configured; the alternative is used only when the primary is short and an alternative
        // exists.
        if (primaryOk || cost.altCoreId == null || cost.altCoreCount <= 0) {
            asihn_MegaCostSources.deduct(sources, cost.coreId, cost.coreCount);
        } else {
            asihn_MegaCostSources.deduct(sources, cost.altCoreId, cost.altCoreCount);
        }
    }

    /** 本星系非巨构玩家殖民地（巨构开工门槛判据）。无则 null。 */
    public static MarketAPI nonMegaPlayerColony(StarSystemAPI system) {
        // Returns the first player-owned market in the economy list whose primary entity is in
        // this system and has no MEM_MEGA_KIND, so markets from createMegaMarket never qualify.
        if (system == null) return null;
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null || !m.isPlayerOwned()) continue;
                if (m.getPrimaryEntity() == null
                        || m.getPrimaryEntity().getContainingLocation() != system) continue;
                if (m.getMemoryWithoutUpdate() != null
                        && m.getMemoryWithoutUpdate().get(MEM_MEGA_KIND) != null) continue;
                return m;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /* ===== 换实体（保留轨道） =====
       施工点完工 → 换成完工体。轨道：有焦点则沿用原圆轨道，否则落在原位置。 */

    /** 复制 spec，替换 entity，并令 market=false（市场由调用方统一建）。 */
    private static asihn_MegastructureSpec withEntity(asihn_MegastructureSpec src, String entityId) {
        // Builds a fresh spec instead of editing the registry object, so callers such as replaceAt
        // can change entity and market on the copy without touching the registry entry.
        asihn_MegastructureSpec s = new asihn_MegastructureSpec();
        s.id = src.id;
        s.name = src.name;
        s.order = src.order;
        s.site = src.site;
        s.entity = entityId;
        s.orbit = src.orbit;
        s.market = false;
        s.size = src.size;
        s.conditions.addAll(src.conditions);
        s.industries.addAll(src.industries);
        s.credits = src.credits;
        s.metals = src.metals;
        s.rare = src.rare;
        s.machinery = src.machinery;
        s.volatiles = src.volatiles;
        s.alpha = src.alpha;
        s.omega = src.omega;
        s.days = src.days;
        s.baseDays = src.baseDays;
        s.starOrbitExtra = src.starOrbitExtra;
        s.starOrbitMult = src.starOrbitMult;
        s.description = src.description;
        s.extraLines.addAll(src.extraLines);
        // Effects are copied one by one, so the copy does not share Effect objects with the
        // source; null entries are dropped.
        for (asihn_MegastructureSpec.Effect e : src.effects) {
            if (e == null) continue;
            asihn_MegastructureSpec.Effect ne = new asihn_MegastructureSpec.Effect();
            ne.type = e.type;
            ne.industry = e.industry;
            ne.stat = e.stat;
            ne.value = e.value;
            ne.rollDays = e.rollDays;
            s.effects.add(ne);
        }
        return s;
    }

    /** 在 oldToken 原轨道位生成 newEntityId 的新体，继承 kind/free 标记。
     *  成功删旧体并返回新体，失败返回 null。 */
    public static SectorEntityToken replaceAt(StarSystemAPI system, SectorEntityToken oldToken,
                                              String newEntityId, boolean lookupEntitySpec) {
        // Orbit data and position are read before anything changes, because the old token is
        // removed at the end.
        if (system == null || oldToken == null) return null;
        try {
            SectorEntityToken focus = oldToken.getOrbitFocus();
            float angle = oldToken.getCircularOrbitAngle();
            float radius = oldToken.getCircularOrbitRadius();
            float period = oldToken.getCircularOrbitPeriod();
            float x = oldToken.getLocation() == null ? 0f : oldToken.getLocation().x;
            float y = oldToken.getLocation() == null ? 0f : oldToken.getLocation().y;

            // 优先把 newEntityId 当作 spec id 取注册表；取不到则按旧体 kind 的 spec 套用新 entity。
            asihn_MegastructureSpec spec = null;
            // completeSite passes true with the spec's entity id, so this lookup only hits when a
            // registry spec happens to share that id; otherwise the kind stored on the old site
            // decides.
            if (lookupEntitySpec) {
                spec = spec(newEntityId);
            }
            // The site carries the real spec id as its kind, so the usual fallback is that spec
            // with the new entity type; a missing or empty kind falls back to a plain star-orbit
            // base spec.
            if (spec == null) {
                Object oldKind = oldToken.getMemoryWithoutUpdate() == null
                        ? null : oldToken.getMemoryWithoutUpdate().get(MEM_MEGA_KIND);
                asihn_MegastructureSpec baseSpec = (oldKind == null || String.valueOf(oldKind).isEmpty())
                        ? null : spec(String.valueOf(oldKind));
                // 兜底：按恒星环绕的基底 spec
                spec = baseSpec == null ? baseSpec("star", "plain") : withEntity(baseSpec, newEntityId);
                spec.entity = newEntityId;
                spec.market = false;
            }

            // spin orbits keep their own facing; every other orbit type uses the pointing-down
            // orbit.
            boolean spin = "spin".equals(spec.orbit);
            SectorEntityToken newTok = spawn(system, Global.getSector().getPlayerFleet(), spec, null);
            if (newTok == null) return null;

            // 继承旧体的 kind/free 标记。
            if (newTok.getMemoryWithoutUpdate() != null) {
                // spawn already wrote the kind; this rewrite keeps it equal to the chosen spec id
                // on both paths.
                newTok.getMemoryWithoutUpdate().set(MEM_MEGA_KIND, spec.id);
                if (oldToken.getMemoryWithoutUpdate() != null
                        && oldToken.getMemoryWithoutUpdate().getBoolean(MEM_FREE_FLOATING)) {
                    newTok.getMemoryWithoutUpdate().set(MEM_FREE_FLOATING, true);
                }
            }
            // 先定新体轨道，再删旧体。
            if (focus != null && radius > 1f) {
                // Without a focus or with a radius of 1 or less the new token is placed at the old
                // coordinates, which default to 0,0 when the old token had no location.
                if (spin) newTok.setCircularOrbit(focus, angle, radius, period);
                else newTok.setCircularOrbitPointingDown(focus, angle, radius, period);
            } else {
                newTok.setLocation(x, y);
            }
            // Removal comes last, so a failed spawn returns null while the old site stays in
            // place.
            if (oldToken.getContainingLocation() != null) {
                oldToken.getContainingLocation().removeEntity(oldToken);
            }
            return newTok;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("换实体失败：" + newEntityId, t);
            return null;
        }
    }

    /** 基底费用校验（信用点/金属/稀有金属）；null = 足额。 */
    private static String checkBaseCosts(List<CargoAPI> sources) {
        // Returns the first shortfall among credits, metals and rare metals against the fixed base
        // amounts; null means all three are covered.
        if (asihn_MegaCostSources.credits(sources) < BASE_CREDITS)
            return "基底信用点不足（需要 1000000；背包与本星系殖民地仓库合并计算）";
        if (asihn_MegaCostSources.qty(sources, "metals") < BASE_METALS)
            return "基底金属不足（需要 2500；背包与本星系殖民地仓库合并计算）";
        if (asihn_MegaCostSources.qty(sources, "rare_metals") < BASE_RARE)
            return "基底稀有金属不足（需要 2000；背包与本星系殖民地仓库合并计算）";
        return null;
    }

    /**
     * Called only after a site was placed, so a failed placement never reaches it.
     */
    private static void chargeBase(List<CargoAPI> sources) {
        asihn_MegaCostSources.deductCredits(sources, BASE_CREDITS);
        asihn_MegaCostSources.deduct(sources, "metals", BASE_METALS);
        asihn_MegaCostSources.deduct(sources, "rare_metals", BASE_RARE);
    }

    /** 完工时补付主体成本：信用点/金属/稀有金属只付超出基底的部分，另加机械、挥发物与核心。
     *  不足返回原因（不扣费）；扣费成功返回 null。 */
    public static String payRemainder(asihn_MegastructureSpec spec, StarSystemAPI system) {
        // Checks everything before deducting anything, so a shortfall returns a reason and leaves
        // all cargo untouched.
        if (spec == null) return "未知巨构";
        List<CargoAPI> sources = asihn_MegaCostSources.localAndFleet(system);
        Cost cost = costFor(spec.id);
        // Example: effective cost 3,000,000 credits, 4,000 metals and 1,500 rare metals gives
        // 2,000,000 credits, 1,500 metals and 0 rare metals still to pay.
        int credits = remainder(cost.credits, BASE_CREDITS);
        int metals = remainder(cost.metals, BASE_METALS);
        int rare = remainder(cost.rareMetals, BASE_RARE);
        if (asihn_MegaCostSources.credits(sources) < credits)
            return "主体信用点不足：需要 " + credits + "，现有 " + asihn_MegaCostSources.credits(sources);
        if (asihn_MegaCostSources.qty(sources, "metals") < metals)
            return "主体金属不足：需要 " + metals + "，现有 " + asihn_MegaCostSources.qty(sources, "metals");
        if (asihn_MegaCostSources.qty(sources, "rare_metals") < rare)
            return "主体稀有金属不足：需要 " + rare + "，现有 "
                    + asihn_MegaCostSources.qty(sources, "rare_metals");
        if (asihn_MegaCostSources.qty(sources, "heavy_machinery") < cost.machinery)
            return "主体重型机械不足：需要 " + cost.machinery + "，现有 "
                    + asihn_MegaCostSources.qty(sources, "heavy_machinery");
        if (cost.volatiles > 0 && asihn_MegaCostSources.qty(sources, "volatiles") < cost.volatiles)
            return "主体挥发物不足：需要 " + cost.volatiles + "，现有 "
                    + asihn_MegaCostSources.qty(sources, "volatiles");
        boolean primaryOk = cost.coreCount <= 0
                || asihn_MegaCostSources.qty(sources, cost.coreId) >= cost.coreCount;
        boolean altOk = cost.altCoreId != null && cost.altCoreCount > 0
                && asihn_MegaCostSources.qty(sources, cost.altCoreId) >= cost.altCoreCount;
        // Uses the same primary-or-alternative rule as checkCosts, but the message only names the
        // cores without counts.
        if (!primaryOk && !altOk) {
            return coreName(cost.coreId) + (cost.altCoreId == null ? "" : " 或 " + coreName(cost.altCoreId))
                    + " 不足";
        }
        // Deduction follows the check order; the core branch below matches charge, taking the
        // alternative only when the primary was short.
        if (credits > 0) asihn_MegaCostSources.deductCredits(sources, credits);
        asihn_MegaCostSources.deduct(sources, "metals", metals);
        asihn_MegaCostSources.deduct(sources, "rare_metals", rare);
        asihn_MegaCostSources.deduct(sources, "heavy_machinery", cost.machinery);
        if (cost.volatiles > 0) asihn_MegaCostSources.deduct(sources, "volatiles", cost.volatiles);
        // 核心：优先扣主核心，主不足则扣副。
        if (!primaryOk && cost.altCoreId != null && cost.altCoreCount > 0) {
            asihn_MegaCostSources.deduct(sources, cost.altCoreId, cost.altCoreCount);
        } else {
            asihn_MegaCostSources.deduct(sources, cost.coreId, cost.coreCount);
        }
        return null;
    }

    /* ===== 基底（恒星基底 / 自由基底 / 稳定点基底） =====
       基底只收 1MC + 2500 金属 + 2000 稀有金属，放置成功后才扣费，
       再经 asihn_MegaConstruction.startBase 开工。 */

    private static asihn_MegastructureSpec baseSpec(String site, String orbit) {
        // A nameless base spec: empty id, the site entity and no market. Its empty id is what
        // spawn writes as the kind, and it has no costs or days.
        asihn_MegastructureSpec s = new asihn_MegastructureSpec();
        s.id = "";
        s.name = "巨构基底";
        s.site = site;
        s.entity = SITE_ENTITY;
        s.orbit = orbit;
        s.market = false;
        return s;
    }

    /** 恒星基底：在恒星轨道上放施工点（先放后扣）。 */
    public static String startStarBase(StarSystemAPI system) {
        // Order is check costs, place the site around the star, then charge; if placement fails
        // the message says nothing was charged.
        try {
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            if (fleet == null || system == null) return "必须在星系内";
            List<CargoAPI> sources = asihn_MegaCostSources.localAndFleet(system);
            String reason = checkBaseCosts(sources);
            if (reason != null) return reason;
            // The star orbit radius comes from starOrbitRadius with the base spec's zero extras,
            // i.e. the default multiplier plus 40.
            SectorEntityToken site = spawnAroundStar(system, fleet,
                    baseSpec("star", "plain"));
            if (site == null) return "无法在恒星轨道上放置施工点（未扣费）";
            chargeBase(sources);
            asihn_MegaConstruction.startBase("恒星基底", system, site, nonMegaPlayerColony(system));
            Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
            return null;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("建恒星基底失败", t);
            return "建恒星基底时出错（详见日志）";
        }
    }

    /** 稳定点基底（anchorOrNull 非空）或自由基底（空，落在舰队位置）。 */
    public static String startStableBase(StarSystemAPI system, SectorEntityToken anchorOrNull) {
        // A null anchor makes this a free-floating base at the fleet, since spawnForSite routes
        // stable-site specs without a target to spawnAtFleet.
        try {
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            if (fleet == null || system == null) return "必须在星系内";
            if (nonMegaPlayerColony(system) == null) {
                return "本星系需要一座玩家殖民地（非巨构）才能开工";
            }
            // Same stable-point checks as getBlockingReason, repeated here because this entry
            // point does the placement itself.
            if (anchorOrNull != null) {
                if (!anchorOrNull.hasTag("stable_location")) return "目标不是稳定点";
                if (anchorOrNull.getMemoryWithoutUpdate() != null
                        && anchorOrNull.getMemoryWithoutUpdate().getBoolean(MEM_STABLE_USED))
                    return "该稳定点已被占用";
                if (isOccupiedByVanilla(system, anchorOrNull)) return "该稳定点已被其他设施占用";
            }
            List<CargoAPI> sources = asihn_MegaCostSources.localAndFleet(system);
            String reason = checkBaseCosts(sources);
            if (reason != null) return reason;
            // spawnAtStable removes the anchor point once the site stands on its orbit.
            SectorEntityToken site = spawnForSite(system, fleet,
                    baseSpec("stable", "plain"), anchorOrNull);
            if (site == null) return "无法在该位置放置施工点（未扣费）";
            chargeBase(sources);
            asihn_MegaConstruction.startBase(anchorOrNull == null ? "自由基底" : "稳定点基底",
                    system, site, nonMegaPlayerColony(system));
            Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
            return null;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("建稳定点基底失败", t);
            return "建稳定点基底时出错（详见日志）";
        }
    }

    /** 基底不可建原因；null = 可建。 */
    public static String getBaseBlockingReason(StarSystemAPI system, SectorEntityToken owned) {
        // A null target means a star base and requires a star; a non-null target must be a free
        // stable point.
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return "没有舰队";
        if (system == null) return "必须在星系内建造";
        if (system.hasTag("system_abyssal")) return "深渊星系无法建造";
        if (nonMegaPlayerColony(system) == null) {
            return "本星系需要一座玩家殖民地（非巨构）才能开工";
        }
        // Placement checks come before the cost check, so the reason shown is about location
        // first.
        if (owned == null) {
            if (system.getStar() == null) return "该星系没有恒星，无法环绕建造";
        } else {
            if (!owned.hasTag("stable_location")) return "目标不是稳定点";
            if (owned.getMemoryWithoutUpdate() != null
                    && owned.getMemoryWithoutUpdate().getBoolean(MEM_STABLE_USED))
                return "该稳定点已被占用";
            if (isOccupiedByVanilla(system, owned)) return "该稳定点已被其他设施占用";
        }
        return checkBaseCosts(asihn_MegaCostSources.localAndFleet(system));
    }

    /** 自由基底专用不可建原因：只查星系、殖民地与基底费用，不查稳定点。 */
    public static String getFreeBaseBlockingReason(StarSystemAPI system) {
        // Same as getBaseBlockingReason without any stable-point checks, because the free base
        // lands at the fleet.
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null) return "没有舰队";
        if (system == null) return "必须在星系内建造";
        if (system.hasTag("system_abyssal")) return "深渊星系无法建造";
        if (nonMegaPlayerColony(system) == null) {
            return "本星系需要一座玩家殖民地（非巨构）才能开工";
        }
        return checkBaseCosts(asihn_MegaCostSources.localAndFleet(system));
    }

    /** 空闲稳定点按离恒星由近到远排序。 */
    public static List<SectorEntityToken> sortedFreeStablePoints(StarSystemAPI system) {
        // freeStablePoints returns an empty list for a null system, so sorting is harmless there.
        List<SectorEntityToken> out = freeStablePoints(system);
        final SectorEntityToken star = system == null ? null : system.getStar();
        // Without a star every distance is Float.MAX_VALUE and compares equal; Collections.sort is
        // stable, so the scan order is kept.
        Collections.sort(out, new Comparator<SectorEntityToken>() {
            @Override public int compare(SectorEntityToken a, SectorEntityToken b) {
                float da = distanceTo(star, a);
                float db = distanceTo(star, b);
                return Float.compare(da, db);
            }
        });
        return out;
    }

    /** a 到 b 的距离（su）；任一为空或出错返回极大，排序自然落尾。 */
    public static float distanceTo(SectorEntityToken a, SectorEntityToken b) {
        try {
            // Float.MAX_VALUE doubles as the missing-data marker that stablePointLabel checks for.
            if (a == null || b == null) return Float.MAX_VALUE;
            return Misc.getDistance(a, b);
        } catch (Throwable ignored) {
            return Float.MAX_VALUE;
        }
    }

    /** 稳定点按钮标签：附距恒星距离。 */
    public static String stablePointLabel(StarSystemAPI system, SectorEntityToken p) {
        try {
            float d = distanceTo(system == null ? null : system.getStar(), p);
            // An empty label means the distance could not be measured, for example in a system
            // without a star.
            if (d == Float.MAX_VALUE) return "";
            return "距恒星 " + (int) d + " su";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 可直接建成的巨构（无工期）：按注册表顺序，剔除势力专属与需先建基底的工程(days>0)。 */
    public static List<asihn_MegastructureSpec> buildableDirect() {
        List<asihn_MegastructureSpec> out = new ArrayList<>();
        try {
            // Registry order is kept; timed projects are left out here because they go through a
            // base first.
            for (asihn_MegastructureSpec s : asihn_MegastructureLoader.ordered()) {
                if (s == null || s.isFactionOnly()) continue;
                if (effectiveDays(s) > 0) continue;  // 有工期的走基底开工
                out.add(s);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 巨构所需基底的展示名。 */
    public static String baseKindLabel(asihn_MegastructureSpec spec) {
        if (spec == null) return "";
        return spec.needsStablePoint() ? "稳定点基底" : "恒星基底";
    }

    /** 可在基底上开工的巨构（有工期，且是否需稳定点与 needsStable 一致），按注册表顺序。 */
    public static List<asihn_MegastructureSpec> buildableOn(boolean needsStable) {
        List<asihn_MegastructureSpec> out = new ArrayList<>();
        try {
            for (asihn_MegastructureSpec s : asihn_MegastructureLoader.ordered()) {
                if (s == null) continue;
                if (effectiveDays(s) <= 0) continue;  // 无工期的走直建
                if (s.needsStablePoint() != needsStable) continue;
                out.add(s);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 玩家视图：{@link #buildableOn} 剔除势力专属巨构。势力侧用 {@link #buildableOn} 取全量。 */
    public static List<asihn_MegastructureSpec> playerBuildableOn(boolean needsStable) {
        // Walks backwards so removing an entry does not shift the entries still to be visited.
        List<asihn_MegastructureSpec> out = buildableOn(needsStable);
        try {
            for (int i = out.size() - 1; i >= 0; i--) {
                asihn_MegastructureSpec s = out.get(i);
                if (s != null && s.isFactionOnly()) out.remove(i);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 生效工期：配置器的巨构工期设置覆盖注册表默认。 */
    public static float effectiveDays(asihn_MegastructureSpec spec) {
        // spec.days is truncated to int before being passed as the default, so 12.7 days becomes
        // 12.
        if (spec == null) return 0f;
        return asihn_Settings.megaDays(spec.id, (int) spec.days);
    }

    /** 稳定器动画：在恒星处生成以恒星半径为半径的稳定场特效实体。失败不影响游戏。 */
    public static void playStabilizerEffect(SectorEntityToken token) {
        if (token == null) return;
        try {
            LocationAPI loc = token.getContainingLocation();
            if (loc == null) return;
            // 以恒星为中心布场，半径取恒星半径（无恒星时 800）。
            float radius = 800f;
            try {
                StarSystemAPI sys = token.getStarSystem();
                if (sys != null && sys.getStar() != null && sys.getStar().getRadius() > 1f) {
                    radius = sys.getStar().getRadius();
                }
            } catch (Throwable ignored) { }
            // The radius is passed as the custom entity's parameter object; the entity is created
            // in the token's location and then moved onto the star.
            CustomCampaignEntityAPI fx = loc.addCustomEntity(
                    Misc.genUID(), null, "asihn_stabilizer_effect", "neutral",
                    (Float) radius);
            // If the star or its location is missing, the effect entity stays at the position
            // addCustomEntity gave it.
            try {
                StarSystemAPI sys = token.getStarSystem();
                PlanetAPI star = sys == null ? null : sys.getStar();
                if (fx != null && star != null && star.getLocation() != null) {
                    fx.setLocation(star.getLocation().x, star.getLocation().y);
                }
            } catch (Throwable ignored) { }
            Global.getLogger(asihn_Megastructure.class).info(
                    "稳定器动画：稳定场已就位（以恒星为圆心，半径 " + (int) radius + " su，"
                            + loc.getName() + "）");
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("稳定场动画未能播放（不影响游戏）", t);
        }
    }

    /** 环绕恒星的轨道半径：恒星半径×倍率(未设时 1.15) + 40 + starOrbitExtra。 */
    public static float starOrbitRadius(SectorEntityToken star, asihn_MegastructureSpec s) {
        if (star == null || s == null) return 0f;
        // Example: star radius 500 with no multiplier set gives 500 × 1.15 + 40 = 615, then
        // starOrbitExtra is added.
        float mult = s.starOrbitMult > 0 ? s.starOrbitMult : SHUNT_ORBIT_MULT;
        float derived = star.getRadius() * mult + SHUNT_ORBIT_MIN_EXTRA;
        return derived + s.starOrbitExtra;
    }

    /** 把施工点/已建实体的恒星环绕轨道重定到 spec 要求的半径。
     * 仅 site=star 的 spec 生效；当前半径已接近目标则不动；失败保持原轨道。 */
    public static void applySpecOrbit(SectorEntityToken entity, asihn_MegastructureSpec s) {
        // Only star-site specs are re-orbited; stable-point and free-floating entities are left
        // alone.
        if (entity == null || s == null || !s.isStarSite()) return;
        try {
            StarSystemAPI sys = entity.getStarSystem();
            PlanetAPI star = sys == null ? null : sys.getStar();
            if (star == null) return;
            float target = starOrbitRadius(star, s);
            if (target <= 0) return;
            float cur = entity.getCircularOrbitRadius();
            // Skips entities already within 1 su of the target, so repeated calls do not reset the
            // orbit angle.
            if (cur > 0 && Math.abs(cur - target) < 1f) return;
            float angle = entity.getCircularOrbitAngle();
            float period = entity.getCircularOrbitPeriod();
            // A missing period is derived from the radius: target 615 gives max(60, 76.875) =
            // 76.875 days.
            if (period <= 0) period = Math.max(60f, target / 8f);
            // Only the exact value pointingDown selects the pointing-down orbit here; every other
            // orbit type, plain included, uses a plain circular orbit.
            if ("pointingDown".equals(s.orbit)) {
                entity.setCircularOrbitPointingDown(star, angle, target, period);
            } else {
                entity.setCircularOrbit(star, angle, target, period);
            }
            Global.getLogger(asihn_Megastructure.class).info(
                    "施工点/基底轨道已按巨构要求重定：半径 " + (int) target + " su（" + s.name + "）");
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn(
                    "重定施工点/基底轨道失败（保持原轨道，不影响建造）", t);
        }
    }

    /** 完工收尾：施工点换成完工实体 → 建市场(market 类) → 效果落地 → 计数 →
     * 稳定器补位 → 音效。返回完工实体，失败 null。 */
    public static SectorEntityToken completeSite(asihn_MegastructureSpec spec,
                                                  StarSystemAPI system, SectorEntityToken siteToken) {
        // Returns null before any change when an argument is missing, and after replaceAt fails
        // the site stays in place.
        if (spec == null || system == null || siteToken == null) return null;
        SectorEntityToken tok = replaceAt(system, siteToken, spec.entity, true);
        if (tok == null) return null;
        int built = builtCount();
        // The market is built on the new token, so a free-floating flag copied by replaceAt
        // reaches the market conditions.
        if (spec.market) createMegaMarket(tok, spec);
        asihn_MegastructureEffects.applyEntityEffects(spec, tok);
        // 已建巨构计数。
        try {
            int n = built;
            Global.getSector().getMemoryWithoutUpdate().set(MEM_BUILT_COUNT, (Integer) (n + 1));
        } catch (Throwable ignored) { }
        ensureStabilizerCluster(spec, system, tok);
        Global.getSoundPlayer().playUISound("ui_build_industry", 1f, 1f);
        Global.getLogger(asihn_Megastructure.class).info("巨构完工：" + spec.name
                + "（" + system.getName() + "）");
        return tok;
    }

    /** 建成星系稳定器时补位成三座一组：以基准座的轨道角为起点每隔 120° 补一座。已有≥3 座则不动。 */
    public static void ensureStabilizerCluster(asihn_MegastructureSpec spec,
                                                 StarSystemAPI system, SectorEntityToken builtToken) {
        // Only the stabilizer spec id triggers this; the built token is part of the count because
        // it already carries the kind.
        if (spec == null || system == null || !"stabilizer".equals(spec.id)) return;
        try {
            List<SectorEntityToken> mine = new ArrayList<>();
            for (SectorEntityToken e : system.getAllEntities()) {
                if (e == null || e.getMemoryWithoutUpdate() == null) continue;
                if ("stabilizer".equals(String.valueOf(
                        e.getMemoryWithoutUpdate().get(MEM_MEGA_KIND)))) mine.add(e);
            }
            // Nothing is added once three or more stabilizers exist.
            if (mine.size() >= 3) return;  // 已成一组
            // 基准：当前 token 的轨道角；半径/周期照搬。
            SectorEntityToken base = builtToken != null ? builtToken
                    : (mine.isEmpty() ? null : mine.get(0));
            if (base == null) return;
            float baseAngle = base.getCircularOrbitAngle();
            float radius = base.getCircularOrbitRadius();
            float period = base.getCircularOrbitPeriod();
            int need = 3 - mine.size();         // 已有 N 座补 3-N 座
            // Example: one stabilizer at angle 300 gives need 2, so new ones go to (300 + 120) %
            // 360 = 60 and (300 + 240) % 360 = 180, with the same radius and period around the
            // star.
            for (int i = 1; i <= need; i++) {
                SectorEntityToken t = spawn(system, Global.getSector().getPlayerFleet(), spec, null);
                if (t == null) continue;
                t.setCircularOrbitPointingDown(system.getStar(),
                        (baseAngle + 120f * i) % 360f, radius, period);
            }
            Global.getLogger(asihn_Megastructure.class).info(
                    "星系稳定器：三座一组已就位（间距 120 度，" + system.getName() + "）");
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("稳定器补位失败（已有一座建成）", t);
        }
    }

    /** 当前星系已开辟过几个稳定点（memory，按星系累计）。 */
    public static int stablePointsMade(StarSystemAPI system) {
        // Reads the per-system counter; a missing or non-numeric value counts as 0.
        try {
            if (system == null) return 0;
            Object o = Global.getSector().getMemoryWithoutUpdate()
                    .get("$asihn_sp_made_" + system.getId());
            return o instanceof Number ? ((Number) o).intValue() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void setStablePointsMade(StarSystemAPI system, int n) {
        try {
            if (system == null) return;
            Global.getSector().getMemoryWithoutUpdate()
                    .set("$asihn_sp_made_" + system.getId(), (Integer) n);
        } catch (Throwable ignored) { }
    }

    /** 下一个稳定点需货舱中持有的 alpha 核心数：起步 1、每多开一个 +1。门槛不消耗。 */
    public static int stablePointAlphaNeeded(int made) {
        // Example: no points made yet needs 1 alpha core, two made needs 3; the cores are only
        // checked, never taken.
        return Math.max(1, made + 1);
    }

    /** 下一个稳定点的燃料成本：基准 1000、每多开一个 +500。 */
    public static int stablePointFuelCost(int made) {
        // Example: made 0 costs 1,000 fuel, made 2 costs 2,000.
        return 1000 + Math.max(0, made) * 500;
    }

    /** 引导开始：检查舰队、alpha 核心门槛与燃料，通过则扣燃料并返回 null，否则返回原因。 */
    public static String prepareStablePointWithStabilizer(StarSystemAPI system) {
        try {
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            if (fleet == null || system == null) return "没有舰队";
            CargoAPI c = fleet.getCargo();
            if (c == null) return "无法读取货舱";
            // The counter is read here but only raised in finishStablePoint, so thresholds stay
            // the same until a point is actually created.
            int made = stablePointsMade(system);
            int alphaNeed = stablePointAlphaNeeded(made);
            int fuelCost = stablePointFuelCost(made);
            // Only the fleet's own cargo counts here, unlike the megastructure costs, which pool
            // local storage as well.
            int alphaHas = (int) c.getQuantity(CargoAPI.CargoItemType.RESOURCES, "alpha_core");
            if (alphaHas < alphaNeed)
                return "货舱里的 alpha 核心不足（需要 " + alphaNeed + " 个，现有 " + alphaHas + " 个；只作门槛，不消耗）";
            // Fuel is removed at this stage, so a later failure in finishStablePoint keeps the
            // fuel spent.
            int fuelHas = (int) c.getQuantity(CargoAPI.CargoItemType.RESOURCES, "fuel");
            if (fuelHas < fuelCost)
                return "燃料不足（需要 " + fuelCost + "，现有 " + fuelHas + "）";
            // 只扣燃料，alpha 核心不消耗。
            c.removeItems(CargoAPI.CargoItemType.RESOURCES, "fuel", fuelCost);
            Global.getLogger(asihn_Megastructure.class).info("稳定器引导开始：第 "
                    + (made + 1) + " 次，已扣燃料 " + fuelCost + "，门槛 " + alphaNeed
                    + " 个 alpha 核心（不消耗）");
            return null;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("稳定器引导（验货）失败", t);
            return "引导时出错（详见日志）";
        }
    }

    /** 引导收尾：新增稳定点并累加计数。返回新稳定点 token，失败返 null（燃料不退）。 */
    public static SectorEntityToken finishStablePoint(StarSystemAPI system) {
        try {
            if (system == null) return null;
            // The counter is raised only after a point spawned, so a failure leaves the next cost
            // unchanged.
            int made = stablePointsMade(system);
            SectorEntityToken tok = addStablePoint(system);
            if (tok == null) {
                Global.getLogger(asihn_Megastructure.class).warn(
                        "稳定器引导收尾失败：稳定点没能生成（燃料已扣，详见上文日志）");
                return null;
            }
            setStablePointsMade(system, made + 1);
            Global.getLogger(asihn_Megastructure.class).info("稳定器引导完成：新增稳定点"
                    + "（第 " + (made + 1) + " 次）");
            return tok;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("稳定器引导（收尾）失败", t);
            return null;
        }
    }

    /** 一次完成引导：prepareStablePointWithStabilizer + finishStablePoint。 */
    public static String createStablePointWithStabilizer(StarSystemAPI system) {
        // Runs both stages back to back; a prepare failure returns its reason before any fuel is
        // spent.
        String prep = prepareStablePointWithStabilizer(system);
        if (prep != null) return prep;
        return finishStablePoint(system) == null ? "引导失败（详见日志）" : null;
    }

    /** 给星系的恒星再加一个稳定点（避开环绕恒星的既有实体所在轨道带）。成功返回新 token。 */
    public static SectorEntityToken addStablePoint(StarSystemAPI system) {
        try {
            // Needs a star, since every new point orbits it.
            if (system == null || system.getStar() == null) return null;
            float clearance = 60f;              // 与既有轨道的额外间距
            // 环绕恒星的既有实体占用的半径带（半径 ± 自身半径+clearance+150）。
            List<float[]> taken = new ArrayList<>();
            // The scan starts 300 su beyond the star's surface, and maxR grows to the outermost
            // orbit radius found.
            float maxR = system.getStar().getRadius() + 300f;
            for (Object o : system.getEntities(SectorEntityToken.class)) {
                if (!(o instanceof SectorEntityToken)) continue;
                SectorEntityToken e = (SectorEntityToken) o;
                if (e == system.getStar() || e.getOrbitFocus() != system.getStar()) continue;
                float r = e.getCircularOrbitRadius();
                if (r <= 1f) continue;          // 无有效圆轨道的跳过
                // Example: a planet of radius 100 orbiting at 1,000 gives tolerance 100 + 60 + 150
                // = 310, so the band 690 to 1,310 is taken.
                float tol = e.getRadius() + clearance + 150f;
                taken.add(new float[]{r - tol, r + tol});
                if (r > maxR) maxR = r;
            }
            // 按 150 步长找第一个不落在占用带内的半径；找不到则放到最外轨道再外 600。
            float holdR = -1f;
            float start = system.getStar().getRadius() + 300f;
            float endScan = maxR + 3000f;
            // With a star of radius 500 and that one planet, the scan tries 800, 950, 1,100 and
            // 1,250 (all taken) and settles on 1,400.
            for (float r = start; r <= endScan; r += 150f) {
                boolean free = true;
                for (float[] iv : taken) {
                    if (r >= iv[0] && r <= iv[1]) { free = false; break; }
                }
                if (free) { holdR = r; break; }
            }
            // Used only when every step up to maxR + 3,000 is taken.
            if (holdR <= 0f) holdR = maxR + 600f;
            asihn_MegastructureSpec ps = new asihn_MegastructureSpec();
            ps.id = "stable_point";
            ps.name = "稳定点";
            ps.entity = "stable_location";
            ps.site = "star";
            ps.orbit = "plain";
            ps.market = false;
            // The spec uses the plain stable_location entity type, so the new point carries that
            // type's tags and is found by freeStablePoints.
            SectorEntityToken tok = spawn(system, Global.getSector().getPlayerFleet(), ps, null);
            if (tok == null) return null;
            // 新增稳定点带来暴露度。
            asihn_DomainState.addExposureShort(
                    "新增稳定点", asihn_DomainState.exposureStablePoint());
            final float r = holdR;
            final SectorEntityToken focus = system.getStar();
            // Random start angle; the period scales with the radius, for example 1,400 gives 175.
            tok.setCircularOrbit(focus, (float) (Math.random() * 360f), r, Math.max(60f, r / 8f));
            Global.getLogger(asihn_Megastructure.class).info("星系稳定器：已在 "
                    + system.getName() + " 新增一个稳定点（无空余位置槽，用兜底轨道）");
            return tok;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("新增稳定点失败", t);
            return null;
        }
    }

    private static void remove(CargoAPI cargo, String commodityId, int amount) {
        if (amount <= 0 || commodityId == null) return;
        cargo.removeItems(CargoAPI.CargoItemType.RESOURCES, commodityId, amount);
    }

    /* ===== 摆放 ===== */

    /** 环绕恒星生成巨构：半径见 {@link #starOrbitRadius}，随机起始角。 */
    private static SectorEntityToken spawnAroundStar(StarSystemAPI system, CampaignFleetAPI fleet, asihn_MegastructureSpec spec) {
        // Any exception is logged with the spec id and returns null, so callers can treat it like
        // a missing star.
        try {
            PlanetAPI star = system.getStar();
            if (star == null) return null;
            float starR = starOrbitRadius(star, spec);
            SectorEntityToken token = spawn(system, fleet, spec, null);
            if (token == null) return null;
            // Always a pointing-down orbit with a fixed 240-day period, whatever spec.orbit says;
            // applySpecOrbit can re-orbit it later.
            token.setCircularOrbitPointingDown(star, (float) (Math.random() * 360f), starR, 240f);
            return token;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("生成巨构失败（环绕恒星）：" + spec.id, t);
            return null;
        }
    }

    /** 按落地点分发：需稳定点的落在给定稳定点处（未给则落舰队位置）；否则环绕恒星。 */
    private static SectorEntityToken spawnForSite(StarSystemAPI system, CampaignFleetAPI fleet,
                                                  asihn_MegastructureSpec spec, SectorEntityToken owned) {
        // Stable-site specs go to the given point, or to the fleet when none is given; every other
        // spec orbits the star.
        if (spec.needsStablePoint()) return owned != null ? spawnAtStable(system, fleet, owned, spec)
                                          : spawnAtFleet(system, fleet, spec);
        return spawnAroundStar(system, fleet, spec);
    }

    /** 在舰队位置生成自由浮动的巨构实体，并打上 MEM_FREE_FLOATING 标记。 */
    private static SectorEntityToken spawnAtFleet(StarSystemAPI system, CampaignFleetAPI fleet, asihn_MegastructureSpec spec) {
        try {
            SectorEntityToken token = spawn(system, fleet, spec, null);
            if (token == null) return null;
            // This flag later adds the no-stable-point condition to any market built on the
            // entity.
            token.getMemoryWithoutUpdate().set(MEM_FREE_FLOATING, true);
            if (fleet.getLocation() != null) {
                token.setLocation(fleet.getLocation().x, fleet.getLocation().y);
            }
            return token;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("生成巨构失败（舰队位置）：" + spec.id, t);
            return null;
        }
    }

    /** 以 planet 为焦点的实体中最外的轨道半径；至少为 planet 半径 + 800。 */
    private static float outerOrbitRadius(StarSystemAPI system, SectorEntityToken planet) {
        float max = planet.getRadius() + 800f;
        try {
            for (Object o : system.getEntities(SectorEntityToken.class)) {
                if (!(o instanceof SectorEntityToken)) continue;
                SectorEntityToken e = (SectorEntityToken) o;
                if (e == planet || e.getOrbitFocus() != planet) continue;
                float r = e.getCircularOrbitRadius();
                if (r > max) max = r;
            }
        } catch (Throwable ignored) { }
        return max;
    }

    /** 在稳定点处生成巨构实体：沿用稳定点的轨道（无轨道则落在其位置），然后移除该稳定点。 */
    private static SectorEntityToken spawnAtStable(StarSystemAPI system, CampaignFleetAPI fleet, SectorEntityToken stable, asihn_MegastructureSpec spec) {
        if (stable == null) return null;
        try {
            // Orbit data is read from the stable point before it is removed below.
            SectorEntityToken focus = stable.getOrbitFocus();
            float angle = stable.getCircularOrbitAngle();
            float radius = stable.getCircularOrbitRadius();
            float period = stable.getCircularOrbitPeriod();
            // A missing period is derived from the radius, with a 30-day minimum.
            if (period <= 0f) period = Math.max(30f, radius / 8f);
            SectorEntityToken token = spawn(system, fleet, spec, stable);
            if (token == null) return null;
            // spin keeps the entity's own facing; any other orbit type points down at the focus.
            if (focus != null && radius > 1f) {
                if ("spin".equals(spec.orbit)) token.setCircularOrbit(focus, angle, radius, period);
                else token.setCircularOrbitPointingDown(focus, angle, radius, period);
            } else if (stable.getLocation() != null) {
                token.setLocation(stable.getLocation().x, stable.getLocation().y);
            }
            // Removing the point keeps it from being offered again, while the new entity still
            // holds it under MEM_ORIGINAL_STABLE.
            if (stable.getContainingLocation() != null) {
                stable.getContainingLocation().removeEntity(stable);
            }
            return token;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("生成巨构失败（稳定点）：" + spec.id, t);
            return null;
        }
    }

    /** 生成巨构实体（不定轨道，由调用方摆放），写入 MEM_MEGA_KIND；
     *  给了原稳定点则记到 MEM_ORIGINAL_STABLE。spec 无 entity 时返回 null。 */
    private static SectorEntityToken spawn(StarSystemAPI system, CampaignFleetAPI fleet, asihn_MegastructureSpec spec, SectorEntityToken stableOrNull) {
        // A spec without an entity type cannot be placed, so callers get null and charge nothing.
        String type = spec.entity;
        if (type == null || type.isEmpty()) {
            Global.getLogger(asihn_Megastructure.class).warn("巨构 " + spec.id + " 没有声明 entity，无法建造");
            return null;
        }
        // The entity belongs to the fleet's faction, or player when the fleet has none.
        SectorEntityToken token =
                system.addCustomEntity(Misc.genUID(), null, type,
                        fleet.getFaction() != null ? fleet.getFaction().getId() : "player");
        token.getMemoryWithoutUpdate().set(MEM_MEGA_KIND, spec.id);
        if (stableOrNull != null) {
            token.getMemoryWithoutUpdate().set(MEM_ORIGINAL_STABLE, stableOrNull);
        }
        return token;
    }

    /** 为巨构实体创建玩家市场：规模 spec.marketSize(megaSize())，挂建造条件与 spec 条件/产业，
     * 开放仓储与本地资源。失败返回 null。 */
    private static MarketAPI createMegaMarket(SectorEntityToken token, asihn_MegastructureSpec spec) {
        try {
            // The size comes from the spec, with the default megastructure size passed in as the
            // fallback.
            int size = spec.marketSize(megaSize());
            String marketId = "asihn_mega_market_" + Misc.genUID();
            MarketAPI market = Global.getFactory().createMarket(marketId, token.getFullName(), size);
            market.setSize(size);
            market.setSurveyLevel(MarketAPI.SurveyLevel.FULL);
            market.setPrimaryEntity(token);
            market.setFactionId("player");
            market.setPlayerOwned(true);
            // These two keys make the market count in builtCount and exclude it from
            // nonMegaPlayerColony.
            market.getMemoryWithoutUpdate().set(MEM_MEGA_MARKET, true);
            market.getMemoryWithoutUpdate().set(MEM_MEGA_KIND, spec.id);
            // 自由浮动的巨构：市场带上缺少稳定点条件。
            if (token.getMemoryWithoutUpdate() != null
                    && token.getMemoryWithoutUpdate().getBoolean(MEM_FREE_FLOATING)) {
                market.getMemoryWithoutUpdate().set(MEM_FREE_FLOATING, true);
                market.addCondition(CONDITION_NO_STABLE_POINT);
                asihn_ConditionUtil.markSurveyed(market, CONDITION_NO_STABLE_POINT);
            }
            market.addCondition(CONDITION_MEGA);
            asihn_ConditionUtil.markSurveyed(market, CONDITION_MEGA);
            // 装有 Overlord 时补上其可达性条件（按类名探测，不硬依赖）。
            try {
                // Class.forName throws when the class is missing, which skips the condition.
                Class.forName(OVERLORD_CONDITION_CLASS);
                if (!market.hasCondition(OVERLORD_CONDITION_ID)) {
                    market.addCondition(OVERLORD_CONDITION_ID);
                    asihn_ConditionUtil.markSurveyed(market, OVERLORD_CONDITION_ID);
                }
            } catch (Throwable ignored) {
                // 未安装则跳过。
            }
            // 人口与太空港作底；spec 产业中的同名项跳过。
            market.addIndustry("population");
            market.addIndustry("spaceport");
            // The construction condition was already added above, so it is skipped here to avoid
            // adding it twice.
            for (String cond : spec.conditions) {
                if (CONDITION_MEGA.equals(cond)) continue;  // 建造条件已加过
                market.addCondition(cond);
            }
            // population and spaceport are always added first, so matching spec entries are
            // skipped to avoid duplicates.
            for (String ind : spec.industries) {
                if ("population".equals(ind) || "spaceport".equals(ind)) continue;
                market.addIndustry(ind);
            }
            // Linking token and market before registering with the economy ties the market to its
            // entity from the start.
            token.setMarket(market);
            Global.getSector().getEconomy().addMarket(market, true);
            // 所有条件就位后统一标为已勘测。
            try {
                // Runs after all conditions are in place so the spec conditions are marked too,
                // not only the ones marked one by one above.
                asihn_ConditionUtil.markAllSurveyed(market);
            } catch (Throwable ignored) {
            }
            // The storage submarket must exist before unlockStorage, which returns early without
            // it.
            market.addSubmarket("storage");
            unlockStorage(market);
            market.addSubmarket("local_resources");
            // A transient setup script is added on every market creation.
            Global.getSector().addTransientScript(new asihn_PlayerFactionSetupScript());
            // Build-time spec effects run last, on the fully set-up and registered market.
            asihn_MegastructureEffects.applyOnBuild(spec, market);
            Global.getLogger(asihn_Megastructure.class).info(
                    "已创建巨构市场：" + market.getName() + "（规模 " + size + "，产业 " + spec.industries + "）");
            return market;
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("创建巨构市场失败", t);
            return null;
        }
    }

    /** 把市场的 storage 设为已付费解锁，玩家可免费存取。失败不影响市场。 */
    public static void unlockStorage(MarketAPI market) {
        try {
            // Does nothing unless the storage plugin is a StoragePlugin; then it is marked as
            // already paid, so no unlock fee applies.
            if (market == null || market.getSubmarket("storage") == null) return;
            SubmarketPlugin plugin = market.getSubmarket("storage").getPlugin();
            if (plugin instanceof StoragePlugin) {
                ((StoragePlugin) plugin).setPlayerPaidToUnlock(true);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_Megastructure.class).warn("设置巨构仓储免费开放失败（不影响市场）", t);
        }
    }

}
