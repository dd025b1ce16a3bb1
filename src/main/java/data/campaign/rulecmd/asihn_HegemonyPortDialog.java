/*
 * Drives a two-level port menu inside an interaction dialog: the player picks a faction, or goes
 * straight to colonies, then picks a colony and confirms a defense-fleet deployment. Every option
 * click re-enters execute with the option id as the first token, and route dispatches it to a page
 * builder. The builders clear and rebuild the option list each time. Mode, page number, chosen
 * faction and chosen colony persist between clicks in dialog memory, so each page renders from
 * memory alone. Both lists are recomputed on every draw, filtered through
 * asihn_HegemonyRewards.targetIsValidDestination and sorted for stable paging.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_HegemonyChain2;
import data.scripts.mission.asihn_HegemonyRewards;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 军港菜单。
 *
 * 两层选择逻辑：
 *   第一层 → 选要调拨的**势力**（$asihn_hegport_faction）。
 *   第二层 → 选要部署防御舰队的**殖民地**（$asihn_hegport_sel），再点「部署」。
 *
 * 第一层只列**不与霸主敌对、且有可选殖民地**的势力（排除 neutral）。
 * 第二层列出可选殖民地；若已选势力，则只列该势力麾下的殖民地。
 *
 * 分页用数字 $asihn_hegport_page。
 *
 * 部署调 asihn_HegemonyRewards.spawnDefenseFleet(marketId)，返回 null 表示未能派出。
 */
public class asihn_HegemonyPortDialog extends BaseCommandPlugin {

    /**
     * Entries per page for both the faction and the colony lists; the paging buttons are added
     * separately and do not count toward it.
     */
    public static final int PAGE_SIZE = 6;

    /**
     * These ids are matched against the first token in route, so the rules that fire this command
     * must pass exactly these strings.
     */
    public static final String OPT_OPEN   = "asihn_hegport_open";
    public static final String OPT_FLEET  = "asihn_hegport_fleet";   // 菜单：先选势力
    public static final String OPT_SHIP   = "asihn_hegport_ship";    // 菜单：直接选殖民地
    public static final String OPT_BACK   = "asihn_hegport_back";
    public static final String OPT_DEPLOY = "asihn_hegport_deploy";
    public static final String OPT_PREV   = "asihn_hegport_prev";
    public static final String OPT_NEXT   = "asihn_hegport_next";
    /**
     * Dynamic option ids carry the selected id after the prefix; route strips the prefix with
     * substring, so the prefixes must not be prefixes of each other or of the fixed ids.
     */
    public static final String PREFIX_FACTION = "asihn_hegport_f:"; // + factionId
    public static final String PREFIX_MARKET  = "asihn_hegport_m:"; // + marketId

    // 跨调用状态走 memory（$ 前缀）。
    public static final String K_MODE = "$asihn_hegport_mode";    // "faction" | "market"
    /**
     * Stored as a float because it is read back with getFloat; writes always use 0f-style
     * literals.
     */
    public static final String K_PAGE = "$asihn_hegport_page";    // 数字，当前页码
    /**
     * Set by a faction click and unset when the colony list is entered directly, so only colony
     * pages reached through a faction filter by it.
     */
    public static final String K_FACTION = "$asihn_hegport_faction"; // 第二层的势力 id

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        // Any failure in drawing or deploying is logged and swallowed, and true is still returned,
        // so the rule always counts as handled.
        try {
            // With no parameters the command behaves as the entry point and draws the main menu.
            String action = (params == null || params.isEmpty()) ? "open" : params.get(0).toString();
            route(dialog, memoryMap, action, params);
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyPortDialog.class).warn("军港菜单执行失败", t);
        }
        return true;
    }

    private void route(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String action,
                       List<Misc.Token> params) {
        if (dialog == null) return;
        TextPanelAPI tp = dialog.getTextPanel();
        OptionPanelAPI m = dialog.getOptionPanel();
        if (m == null) return;
        // Falls back through several memories, so state keys may land in global sector memory
        // rather than the local one.
        MemoryAPI mem = memOf(dialog, memoryMap);

        if ("open".equals(action)) {
            mainMenu(dialog, tp, m, mem);
        } else if (OPT_FLEET.equals(action)) {
            mem.set(K_MODE, "faction");
            // Entering a list always restarts at page 0, otherwise a page index left from the
            // other list could point past its end.
            mem.set(K_PAGE, 0f);
            factionPage(dialog, tp, m, mem);
        } else if (OPT_SHIP.equals(action)) {
            mem.set(K_MODE, "market");          // 不经势力页，直接进殖民地页
            mem.unset(K_FACTION);
            mem.set(K_PAGE, 0f);
            marketPage(dialog, tp, m, mem);
        } else if (OPT_BACK.equals(action)) {
            mainMenu(dialog, tp, m, mem);
        } else if (OPT_PREV.equals(action)) {
            // Clamped at 0; Next has no upper clamp, but a page past the end only yields an empty
            // slice because to is capped by the list size.
            mem.set(K_PAGE, Math.max(0f, page(mem) - 1f));
            redraw(dialog, tp, m, mem);
        } else if (OPT_NEXT.equals(action)) {
            mem.set(K_PAGE, page(mem) + 1f);
            redraw(dialog, tp, m, mem);
        } else if (OPT_DEPLOY.equals(action)) {
            deploy(dialog, tp, m, mem);
        } else if (action.startsWith(PREFIX_FACTION)) {
            // For example "asihn_hegport_f:hegemony" yields fid "hegemony", and the colony page
            // then lists only that faction's colonies.
            String fid = action.substring(PREFIX_FACTION.length());
            mem.set(K_FACTION, fid);
            mem.set(K_MODE, "market");
            mem.set(K_PAGE, 0f);
            marketPage(dialog, tp, m, mem);
        } else if (action.startsWith(PREFIX_MARKET)) {
            // 选中目标殖民地但**不立即部署**：记下 $asihn_hegport_sel，留在殖民地页供「部署」确认。
            mem.set("$asihn_hegport_sel", action.substring(PREFIX_MARKET.length()));
            marketPage(dialog, tp, m, mem);   // 重画列表，已选殖民地打【已选】标记
        }
    }

    // ============ 主菜单 ============
    private void mainMenu(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI m, MemoryAPI mem) {
        // Clearing mode makes a later Prev/Next redraw fall back to this menu; the faction and
        // selected-colony keys are left as they are.
        m.clearOptions();
        mem.unset(K_MODE);
        // The quota is only displayed here; nothing in this menu spends it.
        int quota = (int) asihn_HegemonyRewards.shipQuota();
        float fp = asihn_HegemonyChain2.defenseFleetPoints();
        if (tp != null) {
            tp.addPara("巨型船坞的总控室很安静。值班军官把两份表格推到你面前，一份是舰队调拨单，一份是生产配额单。");
            tp.addPara("他说：“先生/女士/舰长，考虑到您和我们的关系，这是我们能提供的。”");
            tp.addPara("本月可调拨：防御舰队 约 " + (int) fp + " 点；造船配额 " + Misc.getDGSCredits(quota)
                    + "（成本按 " + Math.round(asihn_HegemonyRewards.buildCostMult() * 100f) + "% 计）。");
        }
        m.addOption("我需要舰队", OPT_FLEET);
        m.addOption("我需要舰船", OPT_SHIP);
        m.addOption("我不需要，我只是过来转转", OPT_BACK);
        Color c = asihn_HegemonyMeetOption.factionColor();
        dialog.setOptionColor(OPT_FLEET, c);
        dialog.setOptionColor(OPT_SHIP, c);
    }

    /**
     * Prev/Next share one handler, and the stored mode tells which page to rebuild after the page
     * number changes.
     */
    private void redraw(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI m, MemoryAPI mem) {
        String mode = "";
        // A missing or unreadable key leaves mode empty, which routes to the main menu.
        try { mode = mem.getString(K_MODE); } catch (Throwable ignored) {}
        if ("faction".equals(mode)) factionPage(dialog, tp, m, mem);
        else if ("market".equals(mode)) marketPage(dialog, tp, m, mem);
        else mainMenu(dialog, tp, m, mem);
    }

    // ============ 第一层：选势力 ============
    private void factionPage(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI m, MemoryAPI mem) {
        m.clearOptions();
        List<String> fids = validFactions();
        int pg = page(mem);
        // Example: 14 entries on page 2 gives from 12 and to 14; on page 3 from 18 exceeds to 14,
        // so the loop adds nothing.
        int from = pg * PAGE_SIZE, to = Math.min(from + PAGE_SIZE, fids.size());
        if (tp != null) tp.addPara("选择要把防御舰队派往哪个势力（与霸主非敌对，含你自己的殖民地所属势力）。");
        // An empty list offers only Back, with no paging buttons.
        if (fids.isEmpty()) {
            if (tp != null) tp.addPara("目前没有可选的势力。");
            m.addOption("返回上级", OPT_BACK);
            return;
        }
        Color fc = asihn_HegemonyMeetOption.factionColor();
        for (int i = from; i < to; i++) {
            String fid = fids.get(i);
            FactionAPI fac = Global.getSector().getFaction(fid);
            String nm = (fac == null) ? fid : fac.getDisplayName();
            String opt = PREFIX_FACTION + fid;
            m.addOption(nm, opt);
            dialog.setOptionColor(opt, fc);
        }
        // Next is shown only when entries remain after this slice.
        pager(dialog, m, pg, to < fids.size());
        m.addOption("返回上级", OPT_BACK);
    }

    // ============ 第二层：选殖民地 ============
    private void marketPage(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI m, MemoryAPI mem) {
        // The faction filter is optional; a null or empty id lists valid colonies of every
        // faction.
        m.clearOptions();
        String fid = null;
        try { fid = mem.getString(K_FACTION); } catch (Throwable ignored) {}
        List<MarketAPI> marks = validMarkets(fid);
        int pg = page(mem);
        int from = pg * PAGE_SIZE, to = Math.min(from + PAGE_SIZE, marks.size());
        String selId = null;
        // The selection survives page changes, so the chosen colony can sit on another page than
        // the one shown.
        try { selId = mem.getString("$asihn_hegport_sel"); } catch (Throwable ignored) {}
        if (tp != null) {
            if (fid != null && !fid.isEmpty()) {
                FactionAPI fac = Global.getSector().getFaction(fid);
                tp.addPara("选择要部署的殖民地（" + (fac == null ? fid : fac.getDisplayName()) + "）。");
            } else {
                tp.addPara("选择要部署的殖民地。");
            }
            if (selId != null && !selId.isEmpty()) {
                MarketAPI sm = Global.getSector().getEconomy().getMarket(selId);
                if (sm != null) tp.addPara("已选：" + sm.getName() + "。按“部署”执行。");
            }
        }
        if (marks.isEmpty()) {
            if (tp != null) tp.addPara("目前没有可选的殖民地。");
            m.addOption("返回上级", OPT_BACK);
            return;
        }
        Color fc = asihn_HegemonyMeetOption.factionColor();
        for (int i = from; i < to; i++) {
            MarketAPI mk = marks.get(i);
            // Marks the currently selected colony so the player can see what Deploy will target.
            String nm = mk.getName() + (mk.getId().equals(selId) ? "  【已选】" : "");
            String opt = PREFIX_MARKET + mk.getId();
            m.addOption(nm, opt);
            dialog.setOptionColor(opt, fc);
        }
        // Deploy is always offered, even with no selection; deploy handles that case by redrawing
        // this page.
        pager(dialog, m, pg, to < marks.size());
        m.addOption("部署", OPT_DEPLOY);
        m.addOption("返回上级", OPT_BACK);
    }

    /**
     * Prev appears only past page 0 and Next only when the caller reports more entries, so page 0
     * of a short list shows neither.
     */
    private void pager(InteractionDialogAPI dialog, OptionPanelAPI m, int pg, boolean hasNext) {
        Color fc = asihn_HegemonyMeetOption.factionColor();
        if (pg > 0) { m.addOption("上一页", OPT_PREV); dialog.setOptionColor(OPT_PREV, fc); }
        if (hasNext) { m.addOption("下一页", OPT_NEXT); dialog.setOptionColor(OPT_NEXT, fc); }
    }

    // ============ 部署执行：调 spawnDefenseFleet 把防御舰队派过去 ============
    private void deploy(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI m, MemoryAPI mem) {
        // Reads the selection made on the colony page; fid is read but not used in what follows.
        String marketId = null;
        try { marketId = mem.getString("$asihn_hegport_sel"); } catch (Throwable ignored) {}
        String fid = null; try { fid = mem.getString(K_FACTION); } catch (Throwable ignored) {}
        if (marketId == null || marketId.isEmpty()) {
            if (tp != null) tp.addPara("先选一个殖民地。");
            marketPage(dialog, tp, m, mem);              // 留在殖民地页让玩家点选
            return;
        }
        // A null result means no fleet was sent, and the message covers both the exhausted quota
        // and an invalid target.
        CampaignFleetAPI f = asihn_HegemonyRewards.spawnDefenseFleet(marketId);
        if (tp != null) {
            tp.addPara("他快速的上报了你的需求，再过了一段时间后，他开口了：");
            // In both outcomes the stored selection stays in memory, so Deploy can later be
            // pressed again for the same colony.
            if (f == null) {
                tp.addPara("“经过复查您本月额度已用，或者是你选了我们的敌人。”");
            } else {
                MarketAPI mk = Global.getSector().getEconomy().getMarket(marketId);
                tp.addPara("“防御舰队已出发，目的地 "
                        + (mk == null ? marketId : mk.getName()) + "。”");
            }
        }
        // 部署后回到主菜单，不停在殖民地页。
        mainMenu(dialog, tp, m, mem);
    }

    // ============ 可选名单 ============
    /** 第一层：不与霸主敌对、且有可选殖民地的势力（排除 neutral）。按 id 排序保证列表稳定。 */
    private List<String> validFactions() {
        // Returns an empty list when the hegemony faction cannot be found or when the scan throws.
        List<String> out = new ArrayList<String>();
        try {
            FactionAPI heg = Global.getSector().getFaction("hegemony");
            if (heg == null) return out;
            for (FactionAPI f : Global.getSector().getAllFactions()) {
                if (f == null) continue;
                String id = f.getId();
                if (id == null || id.isEmpty() || "neutral".equals(id)) continue;
                // 与霸主敌对的势力不入列。
                if (heg.isHostileTo(f)) continue;
                // 须有可选殖民地（防御舰队得有处可去）。
                if (validMarkets(id).isEmpty()) continue;
                // Each candidate runs a full market scan through validMarkets, so the cost grows
                // with factions times markets.
                out.add(id);
            }
            // Sorted by id, not display name, so the order on screen follows the ids.
            Collections.sort(out);
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyPortDialog.class).warn("收集可选势力失败", t);
        }
        return out;
    }

    /** 第二层：某势力麾下可选目标市场（复用 asihn_HegemonyRewards.targetIsValidDestination 过滤）。 */
    private List<MarketAPI> validMarkets(String factionId) {
        // Works on a copy of the market list, so the scan does not iterate the economy's own
        // collection.
        List<MarketAPI> out = new ArrayList<MarketAPI>();
        try {
            List<MarketAPI> all = Global.getSector().getEconomy().getMarketsCopy();
            for (MarketAPI m : all) {
                if (m == null) continue;
                // Skips markets owned by other factions only when a faction id is given.
                if (factionId != null && !factionId.isEmpty() && !factionId.equals(m.getFactionId())) continue;
                if (!asihn_HegemonyRewards.targetIsValidDestination(m)) continue;
                out.add(m);
            }
            // Sorting by display name keeps paging stable between draws; names that compare equal
            // have no set order.
            Collections.sort(out, new Comparator<MarketAPI>() {
                @Override
                public int compare(MarketAPI a, MarketAPI b) {
                    return a.getName().compareTo(b.getName());
                }
            });
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyPortDialog.class).warn("收集可选殖民地失败", t);
        }
        return out;
    }

    private int page(MemoryAPI mem) {
        // Negative or unreadable values become 0, so slice arithmetic never starts below the first
        // entry.
        try { return Math.max(0, (int) mem.getFloat(K_PAGE)); } catch (Throwable t) { return 0; }
    }

    /**
     * Prefers the "$global" entry of the rule memory map, then any entry, and finally the sector's
     * global memory, so a memory is always returned.
     */
    private MemoryAPI memOf(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        try {
            if (memoryMap != null) {
                if (memoryMap.containsKey("$global")) return memoryMap.get("$global");
                if (!memoryMap.isEmpty()) return memoryMap.values().iterator().next();
            }
        } catch (Throwable ignored) {}
        return Global.getSector().getMemoryWithoutUpdate();
    }
}
