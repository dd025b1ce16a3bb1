/*
 * Tracks one visiting fleet as an intel entry. It stores only string ids for the fleet, faction,
 * destination market and home entity, and resolves them against the live sector on every query.
 * The map location, arrow, panel text and removal check all go through those lookups, and each
 * falls back to null or placeholder text when a lookup fails. advance only caches the fleet's
 * current fleet points, so the panel still has a size to show after the fleet is gone. The visit
 * state comes from the fleet's memory keys, its distance to the destination and the days elapsed
 * since arrival.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Each query looks the fleet, faction and markets up again by id, so a destroyed or despawned
 * fleet shows up in the next redraw without any explicit notification.
 */
public class asihn_VisitorIntel extends BaseIntelPlugin {

    /**
     * Read by fleet() and shouldRemoveIntel; stays null when the constructor receives a null
     * fleet.
     */
    private final String fleetId;
    private final String factionId;
    private final String artId;
    private final String homeId;
    /**
     * Fixed at construction and shown as the size at departure.
     */
    private final float basePoints;
    private final float fullRep;
    /**
     * A negative tier means self-funded, 0 normal, 1 VIP, and any value above 1 grand. For
     * example, tier 5 selects the grand texts and pools.
     */
    private final int tier;
    /**
     * Starts equal to basePoints and is refreshed by advance. Once the fleet no longer resolves,
     * the panel shows the last value seen.
     */
    private float lastPoints;
    private boolean awarded;

    public asihn_VisitorIntel(CampaignFleetAPI fleet, FactionAPI faction, MarketAPI artDest,
                              SectorEntityToken home, float basePoints, float fullRep, int tier) {
        // A null argument leaves its id null. Later lookups then yield null and the panel falls
        // back to placeholder text.
        this.fleetId = fleet == null ? null : fleet.getId();
        this.factionId = faction == null ? null : faction.getId();
        this.artId = artDest == null ? null : artDest.getId();
        this.homeId = home == null ? null : home.getId();
        this.basePoints = basePoints;
        this.lastPoints = basePoints;
        this.fullRep = fullRep;
        this.tier = tier;
    }

    @Override
    public String getIcon() {
        try {
            // The lookup can throw if the sprite category is missing; the catch turns that into no
            // icon instead of an error.
            String icon = Global.getSettings().getSpriteName("asihn_msg", "asihn_msg_art");
            return icon != null ? icon : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getName() {
        return "参观舰队";
    }

    @Override
    public String getSmallDescriptionTitle() {
        return "参观舰队：" + factionName();
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("地貌改造");
        return tags;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        Color c = getTitleColor(mode);
        info.addPara(getSmallDescriptionTitle(), c, 0f);
        // The single %s is filled with the state string and drawn in the highlight colour.
        info.addPara("%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                new String[]{stateText()});
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color g = Misc.getGrayColor();
        Color h = Misc.getHighlightColor();
        info.addPara("势力：%s", 3f, g, h, new String[]{factionName()});
        info.addPara("类型：%s", 3f, g, h, new String[]{inviteTypeText()});
        info.addPara("目的地：%s", 3f, g, h, new String[]{destName()});
        info.addPara("状态：%s", 3f, g, h, new String[]{stateText()});
        CampaignFleetAPI fleet = fleet();
        // Uses the cached lastPoints when the fleet id no longer resolves to a fleet.
        float cur = fleet != null ? fleet.getFleetPoints() : lastPoints;
        info.addPara("舰队规模：%s 点（出发时 %s 点）", 3f, g, h,
                new String[]{"" + Math.round(cur), "" + Math.round(basePoints)});
        info.addPara("舰队返航并消失后结算好感；损失超过四成则好感减半。", 6f, g,
                new String[]{});
        // 自费档额外提示旅游收入
        if (tier < 0) {
            info.addPara("自行前来（自费）：离开时另给旅游收入——满额 150,000 星币，损失超过四成减半。",
                    3f, g, new String[]{});
        }
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        CampaignFleetAPI f = fleet();
        // Prefers the moving fleet while it sits in a location, and otherwise points at the
        // destination market's primary entity.
        if (f != null && f.getContainingLocation() != null) return f;
        MarketAPI m = artMarket();
        return m == null ? null : m.getPrimaryEntity();
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        try {
            SectorEntityToken home = homeEntity();
            MarketAPI dest = artMarket();
            if (home == null || dest == null || dest.getPrimaryEntity() == null) return null;
            SectorEntityToken destEntity = dest.getPrimaryEntity();
            if (home.getContainingLocation() == null || destEntity.getContainingLocation() == null) return null;
            // The arrow is drawn only between different locations. When home and destination share
            // a system, null means no arrow.
            if (home.getContainingLocation() == destEntity.getContainingLocation()) return null;
            List<ArrowData> out = new ArrayList<ArrowData>();
            ArrowData a = new ArrowData(home, destEntity);
            FactionAPI fac = faction();
            if (fac != null && fac.getBaseUIColor() != null) {
                a.color = fac.getBaseUIColor();
            }
            a.width = 5f;
            out.add(a);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean shouldRemoveIntel() {
        try {
            // 舰队本体不存在则移除；存在就一直显示。
            if (fleetId == null || fleetId.isEmpty()) return false;
            SectorEntityToken f = Global.getSector().getEntityById(fleetId);
            if (f == null) return true;            // 舰队已被移除
            // An entity that has this id but is not a fleet is treated as gone.
            if (!(f instanceof CampaignFleetAPI)) return true;
            return false;                          // 舰队仍存在 → 持续显示
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void advance(float amount) {
        // 只刷新最新战力用于面板显示。
        CampaignFleetAPI f = fleet();
        if (f != null) {
            // A failing read keeps the previous value rather than resetting it.
            try { lastPoints = f.getFleetPoints(); } catch (Throwable ignored) {}
        }
    }

    public String getTrackedFleetId() {
        return fleetId;
    }

    /**
     * Uses the same tier mapping as inviteTypeText. The pool is chosen from the tier and the full
     * flag, then a line is drawn uniformly from the shared unseeded RNG. For example, tier 1 with
     * full false picks one of the two VIP_HALF lines.
     */
    public static String pickFlavor(int tier, boolean full) {
        String[] pool;
        if (tier < 0) {
            pool = full ? FREE_FULL : FREE_HALF;
        } else if (tier == 0) {
            pool = full ? NORMAL_FULL : NORMAL_HALF;
        } else if (tier == 1) {
            pool = full ? VIP_FULL : VIP_HALF;
        } else {
            pool = full ? GRAND_FULL : GRAND_HALF;
        }
        return pool[RNG.nextInt(pool.length)];
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    // ==================== 内部 ====================

    private CampaignFleetAPI fleet() {
        try {
            SectorEntityToken t = Global.getSector().getEntityById(fleetId);
            // Both a missing entity and a non-fleet entity give null, which callers treat as the
            // fleet having left.
            return t instanceof CampaignFleetAPI ? (CampaignFleetAPI) t : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private FactionAPI faction() {
        try { return Global.getSector().getFaction(factionId); }
        catch (Throwable t) { return null; }
    }

    private String factionName() {
        FactionAPI f = faction();
        return f == null ? "未知势力" : f.getDisplayName();
    }

    /**
     * Scans a copy of all markets on each call. When artId is null, equals never matches, so the
     * result is null.
     */
    private MarketAPI artMarket() {
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m != null && m.getId().equals(artId)) return m;
            }
        } catch (Throwable t) {}
        return null;
    }

    private SectorEntityToken homeEntity() {
        try { return homeId == null ? null : Global.getSector().getEntityById(homeId); }
        catch (Throwable t) { return null; }
    }

    private String destName() {
        MarketAPI m = artMarket();
        if (m == null) return "未知艺术设施";
        String sys = m.getStarSystem() == null ? "?" : m.getStarSystem().getName();
        return m.getName() + "（" + sys + "）";
    }

    /**
     * The checks run in this order: no fleet means departed, no arrival flag means en route, then
     * location, distance and elapsed time can each switch the state to returning. Only a fleet
     * that passes all of them is shown as visiting.
     */
    private String stateText() {
        CampaignFleetAPI f = fleet();
        if (f == null) return "已离开";
        // 是否已抵达只能靠舰队内存里的 marker 区分。
        boolean arrived = false;
        // Stays at -1 when the timestamp key is absent or not a Number, which disables the time
        // check below.
        long arrivedAtMs = -1L;
        try {
            if (f.getMemoryWithoutUpdate() != null) {
                arrived = f.getMemoryWithoutUpdate().getBoolean("$asihn_art_visitor_arrived");
                // 抵达时间戳，用于判断参观期是否已过
                Object o = f.getMemoryWithoutUpdate().get("$asihn_art_visitor_arrived_at");
                if (o instanceof Number) {
                    arrivedAtMs = ((Number) o).longValue();
                }
            }
        } catch (Throwable ignored) {}
        if (!arrived) return "正在前往";

        // 已抵达，再确认是否仍在目的地附近
        MarketAPI m = artMarket();
        if (m != null && m.getPrimaryEntity() != null) {
            try {
                // 不在目的地星系 → 在返航
                if (f.getContainingLocation() != m.getPrimaryEntity().getContainingLocation()) {
                    return "返航中";
                }
                // 距离目的地超过 900 单位 → 在返航
                if (com.fs.starfarer.api.util.Misc.getDistance(f, m.getPrimaryEntity()) > 900f) {
                    return "返航中";
                }
            } catch (Throwable ignored) {}
        }

        // 抵达已超过参观期 + 2 天宽限 → 在返航
        if (arrivedAtMs > 0
                && Global.getSector().getClock().getElapsedDaysSince(arrivedAtMs) >= asihn_ArtVisitors.visitDays() + 2f) {
            return "返航中";
        }
        // Reached only when the arrival flag is set and no check above reported returning.
        return "参观中";
    }

    private String inviteTypeText() {
        // Same tier ranges as pickFlavor and flavorPool, so a tier above 1 always reads as a grand
        // visit.
        if (tier < 0) return "自行前往（自费）";
        if (tier == 0) return "普通参观（东道主出资）";
        if (tier == 1) return "贵宾参观（东道主出资）";
        return "盛大访问（东道主出资）";
    }

    /**
     * Returns the same pools as pickFlavor but uses this instance's tier instead of a parameter.
     */
    private String[] flavorPool(boolean full) {
        if (tier < 0) return full ? FREE_FULL : FREE_HALF;
        if (tier == 0) return full ? NORMAL_FULL : NORMAL_HALF;
        if (tier == 1) return full ? VIP_FULL : VIP_HALF;
        return full ? GRAND_FULL : GRAND_HALF;
    }

    private static String trim(float v) {
        // Whole values print without decimals and others with one. For example, 3.0 becomes "3"
        // and 2.45 becomes "2.5" (or "2,5" under a comma-decimal default locale).
        return v == (int) v ? "" + (int) v : String.format("%.1f", v);
    }

    /**
     * Shared by all instances and unseeded, so picks differ from run to run.
     */
    private static final Random RNG = new Random();

    // 各档位的评价文案：FULL 为满额结算，HALF 为损失过大减半时。
    private static final String[] FREE_FULL = new String[]{
            "他们是自费来的，没让你掏一个子儿，却对展陈赞不绝口。",
            "自己出路费、自己排行程，参观团把这趟列进了年度最佳旅行。",
    };
    private static final String[] FREE_HALF = new String[]{
            "自费跑了一趟，返航时还少了好几艘船，参观团的评价里带着明显的埋怨。",
            "花的是自己的钱，抱怨自然也不客气：展品一流，护航末流。",
    };

    private static final String[] NORMAL_FULL = new String[]{
            "十万星币的入场券是你掏的，参观团觉得这钱花得值，评价里不忘提一句【东道主大方】。",
            "这趟普通参观由你买单，展陈撑住了场面，好评实打实。",
    };
    private static final String[] NORMAL_HALF = new String[]{
            "你出的十万星币换来一趟损失惨重的旅程，参观团觉得这笔钱花得冤枉。",
            "东道主付了钱，客人受了惊；评价勉强及格。",
    };

    private static final String[] VIP_FULL = new String[]{
            "贵宾待遇是你买单的，专场讲解让他们颇有面子，普遍表示会再来。",
            "三十万星币的礼遇换来不吝啬的赞美——【超预期，而且不用自己掏钱】。",
    };
    private static final String[] VIP_HALF = new String[]{
            "你付了贵宾的钱，他们却一路受惊，评价明显保留。",
            "待遇没得挑，航程一言难尽；这份报告写得相当克制。",
    };

    private static final String[] GRAND_FULL = new String[]{
            "盛大访问由你全额买单，排场让他们记住了这座设施，赞词几乎不加节制。",
            "六十万星币的行程被形容为【英仙座近年最值得的一次远行】——反正不用他们出钱。",
    };
    private static final String[] GRAND_HALF = new String[]{
            "排场再大也盖不住途中的损失；你付的钱，他们记的是【惊险的排场】。",
            "钱花在了明处，损失也写在明处，参观团的评价因此一分为二。",
    };
}
