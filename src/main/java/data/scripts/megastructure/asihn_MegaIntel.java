/*
 * Drives a two-column intel screen for megastructure construction. The left column holds a
 * build-view button, one button per in-progress base record and one per completed megastructure
 * market; the right column draws the view chosen by the selection fields. Every button carries a
 * string id, and buttonPressConfirmed parses that id to either change the selection fields or call
 * into asihn_Megastructure, asihn_MegaConstruction, asihn_AiStrategy or asihn_ArtVisitors. After
 * each press it calls recreateIntelUI, which redraws through createLargeDescription. The selection
 * state lives on the one intel instance that getInstance finds, so it persists across redraws.
 * Construction records are strings read only through asihn_MegaConstruction accessors.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.terraforming.ui.asihn_IntelBackground;
import data.scripts.terraforming.ui.asihn_PlanetColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 情报面板「巨构建造」：左列表 + 右详情。
 *
 * 左列表：「巨构基底建设」按钮 + 在建基底（按锚点）+ 已建成巨构；
 * 右详情由 {@link #buttonPressConfirmed} 切换。
 *
 * 视图态由 {@link #buildSelected} 显式记录：默认展示建设视图，只在点到在建项或已建成项时置 false。
 */
public class asihn_MegaIntel extends BaseIntelPlugin {

    /**
     * This prefix is "asihn_mega_build::", not BTN + something, so none of the startsWith(BTN +
     * ...) branches in buttonPressConfirmed can catch these ids; only the direct-build branch
     * handles them.
     */
    private static final String BTN_PREFIX = "asihn_mega_build::";  // 直接建造：后接 specId::anchorId
    // 按钮 id 公共前缀
    private static final String BTN         = "asihn_mega::";
    private static final String BUILD_ID    = BTN + "build";        // 左列表「巨构基底建设」按钮
    private static final String DONE_PREFIX = BTN + "done::";       // 选中已建成巨构行：后接 marketId
    /**
     * The industry id sits between the first and last "::", so the handler splits with indexOf and
     * lastIndexOf rather than split.
     */
    private static final String STRATEGY_PREFIX = BTN + "strategy::"; // 「marketId::industryId::strategyId」改某设施 AI 策略

    // —— 参观舰队邀请：选势力、选档次、付费邀请 ——
    private static final String ART_VISIT_PREFIX = BTN + "artvisit::"; // 后接 marketId::factionId
    /**
     * The handler matches this id and ART_CHANGE_PREFIX with equals, so they carry no suffix; the
     * other art ids are matched with startsWith.
     */
    private static final String ART_PICK_PREFIX  = BTN + "artpick";        // 展开/收起势力列表
    private static final String ART_CHANGE_PREFIX = BTN + "artchange";       // 换已选的势力
    private static final String ART_CHOOSE_PREFIX = BTN + "artchoose::";     // 选某势力：后接 marketId::factionId
    private static final String ART_TIER_PREFIX  = BTN + "arttier::";        // 选档次：后接档次索引
    /**
     * The value includes the market id so that a faction picked under one megastructure is ignored
     * when a different megastructure's detail view is drawn.
     */
    private String selectedArtFaction = null;  // 选中的势力，格式 marketId::factionId
    /**
     * This is one value shared by all markets, valid range 0..2 to match the three tier buttons;
     * the invite handler passes it unchanged to asihn_ArtVisitors.invite.
     */
    private int    selectedArtTier    = 0;     // 选中的邀请档次
    private boolean artPickerExpanded = false; // 势力列表是否展开
    /**
     * When this is set it takes priority over the in-progress and build views, even if
     * buildSelected has since been reset to true.
     */
    private String selectedDoneMarketId = null;  // 当前查看的已建成巨构市场 id（非 null 时右区显示已建成视图）
    private static final float GAP = 10f;
    /**
     * The right column's width is increased by this amount, so it overlaps the panel's right edge
     * by 6 px.
     */
    private static final float RIGHT_EDGE_FILL = 6f;
    /**
     * Fixed width shared by all action buttons in the build view and the entry view.
     */
    private static final float BTN_W = 320f;
    // 按钮选中/未选中着色：选中用玩家势力 UI 色，未选中用深灰。
    private static final Color DIM = new Color(72, 72, 72);
    private static final Color DIM_DARK = new Color(45, 45, 45);
    // 背景底色兜底 + 暗化倍率 + 透明度。
    private static final Color BG_COLOR_FALLBACK = new Color(28, 34, 46);
    /**
     * The background view is created with this opacity after the faction's dark colour has been
     * darkened by BG_DARKEN.
     */
    private static final float BG_ALPHA = 0.85f;
    private static final float BG_DARKEN = 0.5f;

    /**
     * Selected rows use the player faction's UI colours. When no sector or player faction exists
     * yet, the unselected grey is returned, so every row is drawn as unselected.
     */
    private static Color uiBase() { return (Global.getSector() != null && Global.getSector().getPlayerFaction() != null) ? Global.getSector().getPlayerFaction().getBaseUIColor() : DIM; }
    private static Color uiDark() { return (Global.getSector() != null && Global.getSector().getPlayerFaction() != null) ? Global.getSector().getPlayerFaction().getDarkUIColor() : DIM_DARK; }

    /**
     * 视图态标志：true = 建设视图；点到在建项或已建成项时置 false。
     */
    private boolean buildSelected = true;
    /** 选中的在建基底锚点 id（与 buildSelected=false 配合）。 */
    private String selectedAnchorId = null;

    /** 单例查询：已挂载则返回该实例。 */
    public static asihn_MegaIntel getInstance() {
        // Returns null before a sector exists. It also returns null while no instance has been
        // registered with the intel manager.
        if (Global.getSector() == null) return null;
        return (asihn_MegaIntel) Global.getSector().getIntelManager()
                .getFirstIntel(asihn_MegaIntel.class);
    }

    /** 未挂载时新建并挂载；已存在则复用。 */
    public static asihn_MegaIntel createIfNeeded() {
        // Reusing an existing instance keeps a single registered copy, so the selection fields on
        // it stay in one place.
        asihn_MegaIntel existing = getInstance();
        if (existing != null) return existing;
        asihn_MegaIntel fresh = new asihn_MegaIntel();
        Global.getSector().getIntelManager().addIntel(fresh, false);
        Global.getLogger(asihn_MegaIntel.class).info(
                "已挂载【巨构建造】Intel（排序键 " + fresh.getSortString() + "）");
        return fresh;
    }

    // ===== 外观接口 =====

    @Override
    public String getIcon() {
        return "graphics/terraforming/icons/markets/mega_construction.png";
    }

    @Override
    protected String getName() {
        return "巨构建造";
    }

    public String getSmallDescriptionTitle() {
        return "巨构建造";
    }

    @Override
    public String getSortString() {
        return "asihn_3_巨构建造";
    }

    /** 归入「地貌改造」标签。 */
    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds a tag to the set returned by the base class, so the intel appears under that tab in
        // addition to its default tags.
        Set<String> tags = super.getIntelTags(map);
        tags.add("地貌改造");
        return tags;
    }

    // ===== 列表卡片 =====

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        // The list card shows two live counts: built megastructures from
        // asihn_Megastructure.builtCount and in-progress bases from the size of a fresh record
        // copy.
        info.addPara(getSmallDescriptionTitle(), getTitleColor(mode), 0f);
        info.addPara("已建巨构：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                "" + asihn_Megastructure.builtCount());
        info.addPara("在建基底：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                "" + asihn_MegaConstruction.recordsCopy().size());
    }

    @Override
    public boolean hasSmallDescription() { return false; }
    @Override
    public boolean hasLargeDescription() { return true; }
    @Override
    public boolean runWhilePaused() { return false; }
    @Override
    public boolean shouldRemoveIntel() { return false; }

    /**
     * 面板渲染：左列表 + 右详情。渲染抛异常时记日志并改画一条错误提示，不让异常甩出方法。
     */
    @Override
    public void createLargeDescription(CustomPanelAPI outerPanel, float width, float height) {
        // Any Throwable from the real build is caught and logged, and a single error line replaces
        // the panel. A second nested try keeps a failure while drawing that error line from
        // escaping too.
        try {
            buildLargeDescription(outerPanel, width, height);
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaIntel.class).error("巨构面板渲染失败（已拦截）", t);
            try {
                TooltipMakerAPI err = outerPanel.createUIElement(width, height, true);
                err.addPara("面板渲染出错：详见 starsector.log", 10f,
                        Misc.getNegativeHighlightColor());
                outerPanel.addUIElement(err).inTL(0f, 0f);
            } catch (Throwable ignored) { /* 错误提示也画不出时静默 */ }
        }
    }

    /** 实际的面板构建，由 {@link #createLargeDescription} 的 try/catch 保护。 */
    private void buildLargeDescription(CustomPanelAPI outerPanel, float width, float height) {
        // Builds the whole panel on every redraw: background first, then the left list, then the
        // right view, then the background-mode button. The view-state fields are normalised here
        // before anything reads them.
        float padding = GAP;
        // —— 背景底板 ——
        paintBackground(outerPanel, width, height);
        // —— 左列表宽度取面板 24%（至少 150），其余给右详情 ——
        float leftWidth = Math.max(150f, width * 0.3f * 0.8f);
        // Left column is 24% of the width with a floor of 150. Example: width 1000 gives leftWidth
        // 240 and rightWidth 1000-240-10+6 = 756, starting at x 250. Width 500 gives 120, which is
        // raised to 150.
        float rightWidth = width - leftWidth - padding + RIGHT_EDGE_FILL;

        // The records are copied once per redraw; the left buttons and the right-view lookup both
        // iterate this same snapshot.
        List<String> records = asihn_MegaConstruction.recordsCopy();
        // 无在建项时回到建设视图；已离开建设视图但未选中在建项时默认选首项。
        if (records.isEmpty()) {
            // With no records there is nothing to select, so the view falls back to build mode.
            // selectedDoneMarketId is not touched here, so a selected completed megastructure
            // still wins below.
            buildSelected = true;
            selectedAnchorId = null;
        } else if (!buildSelected && selectedAnchorId == null && selectedDoneMarketId == null) {
            // When the build view has been left but no anchor is chosen, the first record becomes
            // the selection so the entry view has something to show.
            selectedAnchorId = asihn_MegaConstruction.anchorIdOf(records.get(0));
        }

        TooltipMakerAPI left = outerPanel.createUIElement(leftWidth, height, true);
        left.addSectionHeading("巨构", Alignment.MID, padding);
        left.addButton("巨构基底建设", BUILD_ID,
                buildSelected ? uiBase() : DIM, buildSelected ? uiDark() : DIM_DARK,
                Alignment.MID, CutStyle.ALL, leftWidth - 20f, 28f, 4f);

        // 在建基底：每项一个按钮。
        for (String rec : records) {
            String anchor = asihn_MegaConstruction.anchorIdOf(rec);
            boolean picked = !buildSelected && anchor.equals(selectedAnchorId);
            String kind = asihn_MegaConstruction.baseKindOf(rec);
            asihn_MegastructureSpec spec = asihn_MegaConstruction.specOf(rec);
            String label = (spec == null) ? kind : kind + "：" + spec.name;
            // A row gets the blocked suffix whenever problemOf returns a non-empty string.
            if (!asihn_MegaConstruction.problemOf(rec).isEmpty()) label += "（受阻）";
            // The button id is the bare anchor id, with no prefix. buttonPressConfirmed only
            // recognises it in its final loop, after every prefixed id has failed to match.
            left.addButton(label, anchor,
                    picked ? uiBase() : DIM, picked ? uiDark() : DIM_DARK,
                    Alignment.MID, CutStyle.ALL, leftWidth - 20f, 28f, 4f);
        }
        if (records.isEmpty()) {
            left.addPara("你还没有建造中的基底。", GAP, Misc.getGrayColor());
        }

        // 已建成巨构：每座一个按钮，点开查看详情。
        List<MarketAPI> builds = completedMegastructures();
        if (!builds.isEmpty()) {
            left.addSectionHeading("已建成", Alignment.MID, GAP);
            for (MarketAPI m : builds) {
                // A null market gets an empty id and label, which keeps the equals calls below
                // free of nulls.
                String mid = (m == null) ? "" : m.getId();
                // Highlighting needs buildSelected false; pressing a completed row sets it false
                // and clears selectedAnchorId.
                boolean picked = !buildSelected && mid.equals(selectedDoneMarketId);
                left.addButton((m == null) ? mid : m.getName(),
                        DONE_PREFIX + mid,
                        picked ? uiBase() : DIM, picked ? uiDark() : DIM_DARK,
                        Alignment.MID, CutStyle.ALL, leftWidth - 20f, 28f, 4f);
            }
        }
        outerPanel.addUIElement(left).inTL(0f, 0f);

        // —— 右详情：带滚动的 Tooltip ——
        TooltipMakerAPI right = outerPanel.createUIElement(rightWidth, height, true);
        // 视图优先级：已建成视图 > 在建项视图 > 建设视图。
        String selectedAnchor = null;
        // Looks up the record whose anchor matches the selection. If no anchor is selected,
        // nothing matches and selectedAnchor stays null, which sends the right column to the build
        // view unless a completed market is selected.
        for (String rec : records) if (asihn_MegaConstruction.anchorIdOf(rec).equals(selectedAnchorId)) selectedAnchor = rec;
        // Priority order is completed view, then entry view, then build view. A stale market id
        // that no longer resolves shows a not-found notice instead of falling through to another
        // view.
        if (selectedDoneMarketId != null) {
            MarketAPI m = findMarket(selectedDoneMarketId);
            if (m != null) {
                // The spec id is read from the market memory key $asihn_mega_kind. When the key is
                // absent or the loader has no spec for it, the heading falls back to the market
                // name.
                Object k = (m.getMemoryWithoutUpdate() == null) ? null
                        : m.getMemoryWithoutUpdate().get("$asihn_mega_kind");
                asihn_MegastructureSpec sp = (k == null) ? null
                        : asihn_MegastructureLoader.get(String.valueOf(k));
                right.addSectionHeading(sp == null ? m.getName() : sp.name, Alignment.MID, padding);
                buildDoneView(right, m, rightWidth, padding);
            } else {
                right.addSectionHeading("已建成的巨构", Alignment.MID, padding);
                right.addPara("找不到这座巨构的市场（可能已被摧毁）。", padding, Misc.getGrayColor());
            }
        } else if (!buildSelected && selectedAnchor != null) {
            asihn_MegastructureSpec sp = asihn_MegaConstruction.specOf(selectedAnchor);
            right.addSectionHeading(sp == null ? asihn_MegaConstruction.baseKindOf(selectedAnchor) : sp.name,
                    Alignment.MID, padding);
            buildEntryView(right, selectedAnchor, rightWidth, padding);
        } else {
            right.addSectionHeading("巨构基底建设", Alignment.MID, padding);
            buildBuildView(right, sysOfPlayer(), rightWidth, padding);
        }

        // The right element is placed at leftWidth plus the 10 px gap, matching the subtraction
        // used when rightWidth was computed.
        outerPanel.addUIElement(right).inTL(leftWidth + 10f, 0f);

        // 背景模式切换按钮
        Color intelColor = asihn_PlanetColors.dark(
                asihn_PlanetColors.GOLD_LIGHT, 0.55f);
        // The mode button is added last so it sits above both columns. Its presses are claimed
        // first in buttonPressConfirmed.
        asihn_IntelBackground.addModeButton(outerPanel, width, height, intelColor, intelColor.darker());
    }

    /** 现存全部巨构市场（记忆中带 {@code $asihn_mega_market} 标记）。 */
    private static List<MarketAPI> completedMegastructures() {
        // Scans every market in the economy for the boolean memory flag $asihn_mega_market.
        // Because the whole scan is inside try, a failure partway returns the markets matched so
        // far rather than throwing.
        List<MarketAPI> out = new ArrayList<MarketAPI>();
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null || m.getMemoryWithoutUpdate() == null) continue;
                if (m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) out.add(m);
            }
        } catch (Throwable ignored) { /* 取市场列表失败时返回已收集的部分 */ }
        return out;
    }

    /** 按 id 找已建成巨构市场。 */
    private static MarketAPI findMarket(String id) {
        // Resolves an id by rescanning all completed megastructures. Only flagged markets are
        // found, so an id of any other market returns null.
        if (id == null) return null;
        for (MarketAPI m : completedMegastructures()) if (id.equals(m.getId())) return m;
        return null;
    }

    /** 右区「已建成的巨构」详情：位置、规模、AI 训练设施策略、参观舰队邀请。 */
    private void buildDoneView(TooltipMakerAPI p, MarketAPI m, float w, float pad) {
        // The system name falls back to a placeholder when the primary entity or its star system
        // is missing or throws.
        String loc = "未知星系";
        try { if (m.getPrimaryEntity() != null && m.getPrimaryEntity().getStarSystem() != null)
            loc = m.getPrimaryEntity().getStarSystem().getName(); } catch (Throwable ignored) {}
        p.addPara("位于 %s，规模 %s。", pad, Misc.getGrayColor(), loc, String.valueOf(m.getSize()));

        boolean anyTrainer = false;
        // One block per strategy-capable industry present on this market. Each block gets two
        // buttons whose ids end in agg or con; the handler later passes that suffix to
        // asihn_AiStrategy.set.
        for (String tid : asihn_AiStrategy.IDS) {
            Industry ind = m.getIndustry(tid);
            if (ind == null) continue;
            anyTrainer = true;
            String cur = asihn_AiStrategy.label(asihn_AiStrategy.get(m, tid));
            p.addPara("%s：当前策略 %s", pad + 4f, Misc.getHighlightColor(), ind.getCurrentName(), cur);
            // Strategy buttons span the column minus 40 px but never drop below 200 px; for
            // example w 756 gives 716.
            float bw = Math.max(200f, w - 40f);
            p.addButton("激进：每月 15 号 + 月底各判一次（点值 ×0.5）",
                    STRATEGY_PREFIX + m.getId() + "::" + tid + "::agg",
                    uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, bw, 26f, 3f);
            p.addButton("保守：隔月月底判一次（点值 ×2.0）",
                    STRATEGY_PREFIX + m.getId() + "::" + tid + "::con",
                    uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, bw, 26f, 3f);
            // stoppedThisMonth is queried per industry, so the notice appears only under the
            // facility whose strategy was changed.
            if (asihn_AiStrategy.stoppedThisMonth(m, tid))
                p.addPara("本月因改策略停产。", 3f, Misc.getNegativeHighlightColor());
        }
        if (!anyTrainer) p.addPara("这座巨构没有可设策略的 AI 训练设施。", pad, Misc.getGrayColor());

        // ===== 参观舰队：仅艺术设施显示 =====
        if (asihn_ArtVisitors.isArtFacility(m)) {
            p.addSectionHeading("参观舰队", Alignment.MID, pad + 8f);
            p.addPara("其他势力会不定期派参观舰队前来。你也可以出资邀请指定势力——相当于替他们付旅费，换来该势力的好感。",
                    3f, Misc.getGrayColor());
            List<FactionAPI> elig = asihn_ArtVisitors.eligibleFactions();
            String marketPrefix = m.getId() + "::";
            // selF stays null unless the stored selection belongs to this market and the faction
            // is still in the eligible list. That way a faction that drops out of the list sends
            // the view back to the picker.
            FactionAPI selF = null;
            if (selectedArtFaction != null && selectedArtFaction.startsWith(marketPrefix)) {
                String fid = selectedArtFaction.substring(marketPrefix.length());
                for (FactionAPI ef : elig) { if (ef.getId().equals(fid)) { selF = ef; break; } }
            }
            // Picker mode. The toggle label shows the eligible count while collapsed, and
            // expanding it lists each faction with its relation and a choose button.
            if (selF == null) {
                // 未选定或所选势力已不在可邀请名单：显示势力列表开关
                p.addButton(artPickerExpanded ? "收起势力列表 " : "选择势力（" + elig.size() + "）",
                        ART_PICK_PREFIX, uiBase(), uiDark(), Alignment.MID, CutStyle.ALL,
                        Math.max(200f, w * 0.6f), 26f, 6f);
                if (artPickerExpanded) {
                    for (FactionAPI ef : elig) {
                        Color fc = (ef.getBaseUIColor() != null) ? ef.getBaseUIColor() : Misc.getHighlightColor();
                        // Relation is shown as getRel()*100 rounded; for example 0.25 shows as 25
                        // and -0.5 as -50.
                        p.addPara(ef.getDisplayName() + "（关系 " + Math.round(ef.getRelToPlayer().getRel() * 100) + "）", fc, 4f);
                        p.addButton("选择", ART_CHOOSE_PREFIX + m.getId() + "::" + ef.getId(),
                                uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 120f, 20f, 0f);
                    }
                    if (elig.isEmpty()) p.addPara("暂无可邀请的势力。", 3f, Misc.getGrayColor());
                }
            } else {
                // 已选定：势力摘要 + 三档选择 + 发出邀请 / 更换势力
                Color fc = (selF.getBaseUIColor() != null) ? selF.getBaseUIColor() : Misc.getHighlightColor();
                p.addPara(selF.getDisplayName() + "（关系 " + Math.round(selF.getRelToPlayer().getRel() * 100) + "）", fc, 6f);
                // The remaining cooldown is read for the faction, not the market, and is shown
                // only on the invite button; the button is always drawn.
                float cd = asihn_ArtVisitors.cooldownLeftDays(selF.getId());
                // Three tiers are hard-coded as indices 0..2. The button whose index equals
                // selectedArtTier is coloured as active, and the cost uses locale grouping, so
                // 150000 prints as 150,000.
                for (int t = 0; t < 3; t++) {
                    boolean active = (t == selectedArtTier);
                    p.addButton(asihn_ArtVisitors.tierName(t) + "：" + String.format("%,d", asihn_ArtVisitors.tierCost(t))
                                    + " 星币 / 关系 +" + (int) asihn_ArtVisitors.tierRep(t)
                                    + "（冷却 " + (int) asihn_ArtVisitors.tierCooldownDays(t) + " 天）",
                            ART_TIER_PREFIX + t, active ? uiBase() : DIM, active ? uiDark() : DIM_DARK,
                            Alignment.MID, CutStyle.ALL, Math.max(200f, w - 40f), 24f, 2f);
                }
                // The cooldown suffix appears above 0.01 days and is rounded up; for example 2.3
                // days shows as 3.
                p.addButton("发出邀请" + (cd > 0.01f ? "（冷却 " + (int) Math.ceil(cd) + " 天）" : ""),
                        ART_VISIT_PREFIX + m.getId() + "::" + selF.getId(),
                        uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, Math.max(200f, w - 40f), 28f, 6f);
                // This button clears the selected faction and reopens the list; see the
                // ART_CHANGE_PREFIX branch.
                p.addButton("更换势力 ", ART_CHANGE_PREFIX, uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 160f, 22f, 4f);
            }
        }
    }

    /**
     * Returns the system holding the player fleet. It returns null in hyperspace or when no sector
     * or fleet exists, and the build view treats null as "cannot build here".
     */
    private static StarSystemAPI sysOfPlayer() {
        CampaignFleetAPI pf = (Global.getSector() == null) ? null : Global.getSector().getPlayerFleet();
        return (pf == null) ? null : pf.getStarSystem();
    }

    /**
     * 右详情——建设视图：当前星系的恒星基底、稳定点基底、自由基底入口，以及可直接建造的巨构。
     */
    private void buildBuildView(TooltipMakerAPI p, StarSystemAPI sys, float w, float pad) {
        // Without a system no entry point applies, so the view stops after the warning.
        if (sys == null) {
            p.addPara("舰队必须停在某个星系内才能动工。", pad, Misc.getNegativeHighlightColor());
            return;
        }
        p.addPara("当前星系：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), sys.getName());
        p.addPara("巨构是巨型结构而非普通殖民地：造价为大量物资与 AI 核心，建成后长期提供效益；它们只进不出，无法拆除。",
                3f, Misc.getGrayColor());
        // These three figures are the same base costs subtracted in addCostLine when it shows the
        // remainder.
        p.addPara("基底统一造价：%s 信用点、%s 金属、%s 稀有金属。", 6f, Misc.getGrayColor(), Misc.getHighlightColor(),
                "1000000", "2500", "2000");
        p.addPara("先建基底（%s 天），基底建成后再在它上面选一座巨构并付清余款。", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + (int) asihn_MegaConstruction.baseStageDays());

        // 入口 1：恒星基底
        String starBlocker = asihn_Megastructure.getBaseBlockingReason(sys, null);
        // Each entry point asks asihn_Megastructure for a blocking reason; a non-null reason is
        // printed in place of that entry's button.
        if (starBlocker != null) {
            p.addPara(starBlocker, 6f, Misc.getNegativeHighlightColor());
        } else {
            p.addButton("恒星基底建设", BTN + "base::star::", uiBase(), uiDark(),
                    Alignment.MID, CutStyle.ALL, BTN_W, 24f, 6f);
        }

        // 入口 2：自由基底（舰队当前位置）与稳定点基底
        List<SectorEntityToken> points = asihn_Megastructure.sortedFreeStablePoints(sys);
        p.addPara("稳定点基底建设（剩余 %s 个空余稳定点）", 6f, Misc.getGrayColor(), Misc.getHighlightColor(),
                "" + points.size());
        String freeBlocker = asihn_Megastructure.getFreeBaseBlockingReason(sys);
        if (freeBlocker != null) {
            p.addPara("自由基底：" + freeBlocker, 4f, Misc.getNegativeHighlightColor());
        } else {
            // This id ends in "current" instead of an entity id. The base handler passes that
            // suffix to getEntityById like any point id.
            p.addButton("自由基底", BTN + "base::stable::current", uiBase(), uiDark(),
                    Alignment.MID, CutStyle.ALL, BTN_W, 24f, 4f);
        }
        if (points.isEmpty()) {
            p.addPara("本星系没有空余的稳定点 —— 用上面那个【自由基底】按钮可以在当前位置开工。",
                    3f, Misc.getGrayColor());
        } else {
            // 拦截原因按首个稳定点判定，命中时整组稳定点按钮都不显示
            String pointBlocker = asihn_Megastructure.getBaseBlockingReason(sys, points.get(0));
            // Only the first free point is checked, and its result stands for the whole group: a
            // reason hides every point button, while no reason shows a button for every point.
            if (pointBlocker != null) {
                p.addPara(pointBlocker, 3f, Misc.getNegativeHighlightColor());
            } else {
                for (SectorEntityToken pt : points) {
                    String label = asihn_Megastructure.stablePointLabel(sys, pt);
                    // An empty label from stablePointLabel falls back to the plain button text
                    // with no bracketed suffix.
                    p.addButton(label.isEmpty() ? "稳定点基底建设" : "稳定点基底建设（" + label + "）",
                            BTN + "base::stable::" + pt.getId(), uiBase(), uiDark(),
                            Alignment.MID, CutStyle.ALL, BTN_W, 24f, 4f);
                }
            }
        }

        // 入口 3：无需基底、直接建成的巨构
        List<asihn_MegastructureSpec> direct = asihn_Megastructure.buildableDirect();
        if (!direct.isEmpty()) {
            p.addSectionHeading("直接建造", Alignment.MID, pad);
            p.addPara("这些巨构不走施工流程：选定位置后直接建成，不需要基底与施工队。",
                    3f, Misc.getGrayColor());
            for (asihn_MegastructureSpec s : direct) {
                addCostLine(p, s, false);
                // Without free points, a direct-build spec gets at most one button anchored at
                // "current". With points, the first point decides blocking for all of them, as in
                // the base section above.
                if (points.isEmpty()) {
                    String block = asihn_Megastructure.getBlockingReason(s.id, null);
                    // The continue after the reason skips this spec's buttons only; the loop goes
                    // on to the next spec.
                    if (block != null) { p.addPara(block, 3f, Misc.getNegativeHighlightColor()); continue; }
                    p.addButton("建造 " + s.name + "（当前位置）",
                            BTN_PREFIX + s.id + "::current",
                            uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, BTN_W, 24f, 4f);
                    continue;
                }
                String block = asihn_Megastructure.getBlockingReason(s.id, points.get(0));
                if (block != null) { p.addPara(block, 3f, Misc.getNegativeHighlightColor()); continue; }
                for (SectorEntityToken pt : points) {
                    String label = asihn_Megastructure.stablePointLabel(sys, pt);
                    p.addButton(label.isEmpty() ? "建造 " + s.name : "建造 " + s.name + "（" + label + "）",
                            BTN_PREFIX + s.id + "::" + pt.getId(),
                            uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, BTN_W, 24f, 4f);
                }
            }
        }
    }

    /** 右详情——某个在建基底的详情（类型 / 位置 / 进度），未选定巨构时列出可建巨构供选择。 */
    private void buildEntryView(TooltipMakerAPI p, String rec, float w, float pad) {
        // Shows type, location, phase and any blocker for one record. If the record already has a
        // spec, the view shows that spec's text and stops; otherwise it lists the candidate specs
        // with a choose button for each.
        String kind = asihn_MegaConstruction.baseKindOf(rec);
        asihn_MegastructureSpec spec = asihn_MegaConstruction.specOf(rec);
        // Whether the row counts as a free/stable base is decided by comparing the kind label
        // text, and that choice selects which spec list playerBuildableOn returns.
        boolean freeBaseRow = "稳定点基底".equals(kind)
                || "自由基底".equals(kind);
        p.addPara("基底类型：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), kind);
        p.addPara("位于 %s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                asihn_MegaConstruction.systemNameOf(rec));
        String prob = asihn_MegaConstruction.problemOf(rec);
        // A non-empty problem string replaces the days-left line; the hint says construction
        // resumes once the missing materials are present in the system.
        if (prob != null && !prob.isEmpty()) {
            p.addPara("%s - 施工受阻", 5f, Misc.getNegativeHighlightColor(), asihn_MegaConstruction.phaseName(rec));
            p.addPara("原因：%s", 3f, Misc.getNegativeHighlightColor(), Misc.getHighlightColor(), prob);
            p.addPara("材料放在本星系殖民地仓库或舰队货舱，补齐后施工自动继续。", 5f, Misc.getGrayColor());
        } else {
            p.addPara("%s（剩余 %s 天）", 5f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    asihn_MegaConstruction.phaseName(rec), "" + asihn_MegaConstruction.daysLeft(rec));
        }
        // The rebuild button is independent of the blocked state, so both notices can appear
        // together.
        if (asihn_MegaConstruction.needsRebuild(rec)) {
            p.addPara("施工队已被击毁或损失过半，需要重建才能继续。", 5f, Misc.getNegativeHighlightColor());
            p.addButton("支付 300000 重建施工队", BTN + "rebuild::"
                            + asihn_MegaConstruction.anchorIdOf(rec),
                    uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, BTN_W, 24f, 6f);
        }

        if (spec != null) {
            if (spec.description != null && !spec.description.isEmpty()) {
                p.addPara(spec.description, 6f, Misc.getGrayColor());
            }
            for (String line : spec.extraLines) {
                p.addPara(line, 3f, Misc.getGrayColor());
            }
            // With a spec already chosen there is nothing left to pick, so the candidate list is
            // skipped.
            return;
        }

        p.addPara("可以建造的巨构：", 6f, Misc.getGrayColor());
        List<asihn_MegastructureSpec> available = asihn_Megastructure.playerBuildableOn(freeBaseRow);
        // 去掉该基底无法承载的巨构
        if (rec != null) {
            // Removes specs this base cannot host. Iterating from the end lets remove(i) shift
            // only the entries already checked; for example, removing index 2 of [a,b,c,d] leaves
            // a and b still to be tested.
            for (int i = available.size() - 1; i >= 0; i--) {
                if (!asihn_MegaConstruction.canHost(rec, available.get(i))) available.remove(i);
            }
        }
        if (available.isEmpty()) {
            p.addPara("这类基底目前没有可建造的巨构。", 3f, Misc.getGrayColor());
            return;
        }
        for (asihn_MegastructureSpec opt : available) {
            p.addPara("%s", 6f, uiBase(), opt.name);
            if (opt.description != null && !opt.description.isEmpty()) {
                p.addPara(opt.description, 2f, Misc.getGrayColor());
            }
            addCostLine(p, opt, true);
            // The id packs anchor and spec id after "choose::". The handler splits at the first
            // "::", so the anchor id should not itself contain "::".
            p.addButton("建造 " + opt.name, BTN + "choose::"
                            + asihn_MegaConstruction.anchorIdOf(rec) + "::" + opt.id,
                    uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, BTN_W, 24f, 4f);
        }
    }

    /**
     * 一行造价摘要。{@code remaining=false} 显示完整造价；
     * {@code remaining=true} 显示扣除基底统一造价后的余款。
     */
    private static void addCostLine(TooltipMakerAPI p, asihn_MegastructureSpec spec, boolean remaining) {
        // Any failure while reading or formatting the cost, including a null spec or cost, is
        // caught and replaced by a single warning line.
        try {
            asihn_Megastructure.Cost c = asihn_Megastructure.costFor(spec.id);
            // In remaining mode each amount goes through asihn_Megastructure.remainder against the
            // base cost of 1,000,000 credits, 2500 metals or 2000 rare metals. Machinery and
            // volatiles have no base share, so they are always shown in full.
            int credits = remaining ? asihn_Megastructure.remainder(c.credits, asihn_Megastructure.BASE_CREDITS) : c.credits;
            int metals = remaining ? asihn_Megastructure.remainder(c.metals, asihn_Megastructure.BASE_METALS) : c.metals;
            int rare = remaining ? asihn_Megastructure.remainder(c.rareMetals, asihn_Megastructure.BASE_RARE) : c.rareMetals;
            StringBuilder cost = new StringBuilder();
            if (credits > 0) cost.append(credits).append(" 信用点");
            if (metals > 0) cost.append(cost.length() > 0 ? "、" : "").append(metals).append(" 金属");
            if (rare > 0) cost.append(cost.length() > 0 ? "、" : "").append(rare).append(" 稀有金属");
            if (c.machinery > 0) cost.append(cost.length() > 0 ? "、" : "").append(c.machinery).append(" 重型机械");
            if (c.volatiles > 0) {
                if (cost.length() > 0) cost.append("、");
                cost.append(c.volatiles).append(" 挥发物");
            }
            // When no amount is positive, the line shows the no-extra-materials text instead of an
            // empty value.
            p.addPara(remaining ? "余款：%s" : "造价：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    cost.length() == 0 ? "无需额外物资" : cost.toString());
            // Here && binds tighter than ||, so the line appears when coreCount is positive or
            // when an alternative core id exists with a positive count.
            if (c.coreCount > 0 || c.altCoreId != null && c.altCoreCount > 0) {
                String core = coreName(c.coreId) + " " + c.coreCount;
                if (c.altCoreId != null && c.altCoreCount > 0)
                    core += "（或 " + coreName(c.altCoreId) + " " + c.altCoreCount + "）";
                p.addPara("需要核心：%s", 2f, Misc.getGrayColor(), Misc.getHighlightColor(), core);
            }
        } catch (Throwable t) {
            p.addPara("（造价读取失败，详见日志）", 3f, Misc.getNegativeHighlightColor());
        }
    }

    private static String coreName(String id) {
        // Any failure to look up the commodity spec returns the raw id, so the cost line still
        // renders.
        try { return Global.getSettings().getCommoditySpec(id).getName(); }
        catch (Throwable t) { return id; }
    }

    /**
     * Routes a press by its string id. The order matters: the background mode button first, then
     * exact-match ids, then each prefix, and last the bare anchor ids of the left list. Nearly
     * every branch ends with recreateIntelUI so the panel redraws with the new state.
     */
    @Override
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        // 背景模式切换按钮由 asihn_IntelBackground 处理
        if (asihn_IntelBackground.handleModeButton(buttonId, ui)) return;
        String id = String.valueOf(buttonId);
        if (id == null) return;
        // 左列表「巨构基底建设」：切回建设视图
        if (id.equals(BUILD_ID)) {
            // All three selection fields are reset so that none of the other views takes priority
            // over the build view.
            buildSelected = true; selectedAnchorId = null; selectedDoneMarketId = null;
            ui.recreateIntelUI(); return;
        }
        // —— 参观舰队邀请：换势力 / 展开列表 / 选势力 / 选档次 / 发出邀请 ——
        if (id.equals(ART_CHANGE_PREFIX)) {   // 换势力：清掉已选势力并展开列表
            selectedArtFaction = null; artPickerExpanded = true; ui.recreateIntelUI(); return;
        }
        if (id.equals(ART_PICK_PREFIX)) { artPickerExpanded = !artPickerExpanded; ui.recreateIntelUI(); return; }
        if (id.startsWith(ART_CHOOSE_PREFIX)) {   // 选定势力：收起列表
            String rest = id.substring(ART_CHOOSE_PREFIX.length());  // marketId::factionId
            String[] p = rest.split("::");
            // Ids with fewer than two parts are ignored without a redraw. A valid one stores
            // "marketId::factionId", the same form buildDoneView compares against.
            if (p.length >= 2) { selectedArtFaction = p[0] + "::" + p[1]; artPickerExpanded = false; ui.recreateIntelUI(); }
            return;
        }
        if (id.startsWith(ART_TIER_PREFIX)) {   // 选档次：记下档次索引
            // A tier suffix that does not parse leaves the previous tier in place, but the UI is
            // still redrawn.
            try { selectedArtTier = Integer.parseInt(id.substring(ART_TIER_PREFIX.length())); } catch (Throwable ignored) {}
            ui.recreateIntelUI(); return;
        }
        if (id.startsWith(ART_VISIT_PREFIX)) {   // 发出邀请：按结果弹消息
            String rest = id.substring(ART_VISIT_PREFIX.length());   // marketId::factionId
            String[] p = rest.split("::");
            if (p.length >= 2) {
                // The market can be null if the id no longer resolves. It is passed to invite as
                // is, and anything thrown there becomes a failure message plus a warning log.
                MarketAPI m = findMarket(p[0]);
                String msg;
                try { msg = asihn_ArtVisitors.invite(m, p[1], selectedArtTier); }
                catch (Throwable t) { msg = "邀请失败（详见日志）"; Global.getLogger(asihn_MegaIntel.class).warn("邀请参观舰队失败", t); }
                // The result string from invite, or the failure text, is always shown as a popup,
                // whether or not the invite succeeded.
                asihn_MegaConstruction.notifyPopup(msg, false, "asihn_msg_mega");
                ui.recreateIntelUI();
            }
            return;
        }
        // 选中已建成巨构行：右区切到已建成视图
        if (id.startsWith(DONE_PREFIX)) {
            selectedDoneMarketId = id.substring(DONE_PREFIX.length());
            // Clearing selectedAnchorId here leaves no in-progress record selected while the
            // completed view is shown.
            buildSelected = false; selectedAnchorId = null; ui.recreateIntelUI(); return;
        }
        // 改某已建成巨构内某 AI 设施的策略
        if (id.startsWith(STRATEGY_PREFIX)) {
            String rest = id.substring(STRATEGY_PREFIX.length());   // marketId::industryId::strategyId
            // Example: rest "mkt::trainer::con" gives i1 3 and i2 12, so the market is "mkt", the
            // industry is "trainer" and the strategy is "con". The i1 > 0 and i2 > i1 checks
            // reject ids missing either separator.
            int i1 = rest.indexOf("::"), i2 = rest.lastIndexOf("::");
            if (i1 > 0 && i2 > i1) {
                String midId = rest.substring(0, i1), indId = rest.substring(i1 + 2, i2), strat = rest.substring(i2 + 2);
                MarketAPI m = findMarket(midId);
                if (m != null) { asihn_AiStrategy.set(m, indId, strat);
                    // The notice text states that training pauses this month; buildDoneView shows
                    // the matching notice when stoppedThisMonth reports it.
                    asihn_MegaConstruction.notify("已把该设施的算力策略改为【" + asihn_AiStrategy.label(strat) + "】，本月暂停训练。"); }
            }
            ui.recreateIntelUI(); return;
        }
        // 建设视图：开建恒星基底 / 稳定点基底 / 自由基底
        if (id.startsWith(BTN + "base::")) {
            String rest = id.substring((BTN + "base::").length());   // star:: | stable::<点id> | stable::current
            StarSystemAPI sys = sysOfPlayer();
            String err = null;
            // "star::" and "stable::" select the starter method. The remaining text after
            // "stable::" is looked up as an entity id and passed as the point.
            if (rest.startsWith("star::")) {
                err = asihn_Megastructure.startStarBase(sys);
                if (err != null) asihn_MegaConstruction.notifyPopup("无法建造恒星基底：" + err,
                        false, "asihn_msg_mega");
            } else if (rest.startsWith("stable::")) {
                err = asihn_Megastructure.startStableBase(sys,
                        Global.getSector().getEntityById(rest.substring("stable::".length())));
                if (err != null) asihn_MegaConstruction.notifyPopup("无法建造稳定点基底：" + err,
                        false, "asihn_msg_mega");
            }
            // buildSelected is set back to true whether or not the start failed, so the build view
            // stays open and shows the updated points or blockers.
            buildSelected = true; ui.recreateIntelUI(); return;
        }
        // 右详情：为某个基底选定巨构
        if (id.startsWith(BTN + "choose::")) {
            String rest = id.substring((BTN + "choose::").length());   // <anchor>::<specId>
            int sep = rest.indexOf("::");
            // With no separator the whole rest is treated as the anchor, and the spec is looked up
            // by an empty id.
            String anchorId = (sep < 0) ? rest : rest.substring(0, sep);
            asihn_MegastructureSpec spec = asihn_Megastructure.spec(sep < 0 ? "" : rest.substring(sep + 2));
            // Only the first record with a matching anchor is acted on; the break stops the search
            // once it has been handled.
            for (String rec : asihn_MegaConstruction.recordsCopy()) {
                if (!anchorId.equals(asihn_MegaConstruction.anchorIdOf(rec))) continue;
                String err = asihn_MegaConstruction.chooseMegastructure(rec, spec);
                if (err != null) asihn_MegaConstruction.notifyPopup("无法选定巨构：" + err,
                        false, "asihn_msg_mega");
                break;
            }
            ui.recreateIntelUI();
            return;
        }
        // 右详情：支付重建费
        if (id.startsWith(BTN + "rebuild::")) {
            String anchorId = id.substring((BTN + "rebuild::").length());
            for (String rec : asihn_MegaConstruction.recordsCopy()) {
                if (!anchorId.equals(asihn_MegaConstruction.anchorIdOf(rec))) continue;
                // payRebuild returns null on success; any non-null text is shown in a popup
                // prefixed by the rebuild-failed label.
                String err = asihn_MegaConstruction.payRebuild(rec);
                if (err != null) asihn_MegaConstruction.notifyPopup("无法重建施工队：" + err,
                        false, "asihn_msg_mega");
                break;
            }
            ui.recreateIntelUI();
            return;
        }
        // 直接建造
        if (id.startsWith(BTN_PREFIX)) {
            String rest = id.substring(BTN_PREFIX.length());   // <spec>::<anchor>
            int sep = rest.indexOf("::");
            String specId = (sep < 0) ? rest : rest.substring(0, sep);
            // With no "::" the anchor id is empty, and an empty id means a null anchor entity.
            String anchorId = (sep < 0) ? "" : rest.substring(sep + 2);
            SectorEntityToken anchor = (anchorId.isEmpty()) ? null
                    : Global.getSector().getEntityById(anchorId);
            // 被拦截时只提示原因，不建造
            String blocker = asihn_Megastructure.getBlockingReason(specId, anchor);
            if (blocker != null) {
                Global.getLogger(asihn_MegaIntel.class).info("巨构建造被拒："
                        + asihn_Megastructure.displayName(specId) + " —— " + blocker);
                asihn_MegaConstruction.notifyPopup("无法建造：" + blocker, false,
                        "asihn_msg_mega");
                return;
            }
            asihn_Megastructure.build(specId, anchor);
            ui.recreateIntelUI();
            return;
        }
        // 左列表在建项按钮：选定该锚点，右区切到在建项视图
        for (String rec : asihn_MegaConstruction.recordsCopy()) {
            if (id.equals(asihn_MegaConstruction.anchorIdOf(rec))) {
                selectedAnchorId = id; buildSelected = false; selectedDoneMarketId = null; break;
            }
        }
        ui.recreateIntelUI();
    }

    @Override
    public Color getBackgroundGlowColor() {
        // 用势力 base 色做外发光
        return (getFactionForUIColors() == null) ? null : getFactionForUIColors().getBaseUIColor();
    }

    /**
     * 背景底板：势力暗色压暗后作底色，金色粒子与金色副色点缀。面板过小时不画。
     */
    private void paintBackground(CustomPanelAPI panel, float w, float h) {
        // Panels smaller than 32 px in either dimension get no background. Each missing colour
        // falls back to BG_COLOR_FALLBACK, and any failure while building the background is logged
        // without breaking the panel.
        if (panel == null || w < 32f || h < 32f) return;
        try {
            Color base = (getFactionForUIColors() != null) ? getFactionForUIColors().getDarkUIColor()
                    : BG_COLOR_FALLBACK;
            if (base == null) base = BG_COLOR_FALLBACK;
            Color dark = asihn_IntelBackground.darkened(base, BG_DARKEN);
            if (dark == null) dark = BG_COLOR_FALLBACK;
            asihn_IntelBackground bg = new asihn_IntelBackground(dark, BG_ALPHA);
            bg.setParticleColors(asihn_PlanetColors.GOLD_LIGHT, asihn_PlanetColors.GOLD_DEEP);
            bg.setSecondaryColor(asihn_PlanetColors.dark(asihn_PlanetColors.GOLD_LIGHT, 0.55f));
            // The custom background panel is added before the columns, which are added in
            // buildLargeDescription, so it is drawn beneath them.
            panel.addComponent(panel.createCustomPanel(w, h, bg)).inTL(0f, 0f);
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaIntel.class).warn("背景底板创建失败", t);
        }
    }

    /**
     * 地图定位：选中在建项时定位到其锚点实体，否则不在地图上标记。
     */
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // A map location exists only while an in-progress record is selected. The build view and
        // the completed view return null, as does any lookup that throws.
        if (buildSelected || selectedAnchorId == null) return null;
        try { return Global.getSector().getEntityById(selectedAnchorId); }
        catch (Throwable t) { return null; }
    }
}
