/*
 * An intel entry for the star system that holds the player fleet. It lists empty stable locations,
 * makeshift facilities, construction records and player-owned finished facilities, and lets the
 * player start a build or an upgrade from them. Every UI recreation rebuilds the large panel from
 * scratch: it queries all four lists again, repairs the remembered selection (selKind plus selId)
 * if its target has gone, then draws a left column of selection buttons and a right column with
 * details for the selected target. Button ids carry the action after the BTN prefix, and
 * buttonPressConfirmed parses them back. A selection button only updates the two selection fields,
 * while a build button resolves its target and passes it to asihn_ObjectiveWorks.start. The two
 * selection fields are the only state kept between redraws; records, costs and durations all come
 * from asihn_ObjectiveWorks.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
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
 * 「稳定点设施」情报条目。
 *
 * <p>在<b>当前恒星系</b>枚举空稳定点（{@code stable_location}）、临时设施
 * （{@code <type>_makeshift}）、在建记录与已建成设施，以按钮形式列在左列；
 * 点选其一后重建整个面板，右列显示该目标的详情（说明 + 花费 + 建设按钮）。
 *
 * <p>面板绘制与按钮处理均包 Throwable 守卫，出错时记日志而不崩。
 */
public class asihn_RelayIntel extends BaseIntelPlugin {

    /**
     * Prefix of every button id this entry creates. buttonPressConfirmed ignores ids without it
     * and splits the rest on "::", so ids look like asihn_obj::sel::<kind>::<id> or
     * asihn_obj::build::<targetId>::<type>::<mode>.
     */
    public static final String BTN = "asihn_obj::";

    /**
     * Horizontal space between the two columns; the detail column starts at leftWidth + GAP.
     */
    private static final float GAP = 10f;
    // 右列面板向右多出一点，顶到右缘消除空白间隙。
    private static final float RIGHT_EDGE_FILL = 6f;
    /**
     * Fixed width of the build buttons in the right column; selection buttons in the left column
     * use leftWidth - 20 instead.
     */
    private static final float BTN_W = 320f;

    // 未选中按钮的暗灰底板（也是取不到阵营颜色时的后备色）。
    private static final java.awt.Color DIM = new java.awt.Color(72, 72, 72);
    /**
     * Passed with DIM as the dark shade of unselected selection buttons, and returned by uiDark
     * when there is no player faction.
     */
    private static final java.awt.Color DIM_DARK = new java.awt.Color(45, 45, 45);

    // 背景底板的后备色、透明度与压暗比例。
    private static final java.awt.Color BG_COLOR_FALLBACK = new java.awt.Color(28, 34, 46);
    private static final float BG_ALPHA = 0.85f;
    private static final float BG_DARKEN = 0.5f;

    // 说明区选中种类
    private static final String SEL_STABLE = "stable";
    /**
     * These kind strings are put verbatim into selection button ids and compared back in
     * selectionValid and the view dispatch, so none of them may contain the "::" separator.
     */
    private static final String SEL_TEMP = "temp";
    private static final String SEL_REC = "rec";   // 在建设施（selId = 施工记录 id）
    private static final String SEL_DONE = "done"; // 已建成设施（selId = 实体 id）

    /**
     * Facility types offered. Each empty stable location gets one build button per entry, temps()
     * looks for the makeshift variant of each, and doneFacilities() looks for each as-is. The
     * order here sets both button order and list order.
     */
    private static final String[] TYPES = {
        "comm_relay",
        "nav_buoy",
        "sensor_array"
    };

    /** 当前在说明区查看的目标种类（SEL_STABLE/SEL_TEMP/SEL_REC/SEL_DONE；null=未选）。 */
    private String selKind;
    /** 当前在说明区查看的目标 id（稳定点/临时/已建成 = 实体 id；在建 = 施工记录 id，即 record[0]）。 */
    private String selId;

    public asihn_RelayIntel() {
        setImportant(false);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // Adds one extra tag on top of the tags from the base class, so the entry also appears
        // under that filter.
        tags.add("地貌改造");
        return tags;
    }

    /** 情报列表小图标：取不到贴图时用默认图标。 */
    @Override
    public String getIcon() {
        try {
            // Falls back to the base-class icon when the sprite lookup returns null or throws.
            String s = Global.getSettings().getSpriteName("asihn_intel", "asihn_relay");
            if (s != null) return s;
        } catch (Throwable ignored) {}
        return super.getIcon();
    }

    @Override
    public String getName() {
        return "稳定点设施";
    }

    /** 条目标题名用玩家阵营颜色。 */
    @Override
    public Color getTitleColor(IntelInfoPlugin.ListInfoMode mode) {
        return Misc.getBasePlayerColor();
    }

    @Override
    public String getSmallDescriptionTitle() {
        return "稳定点设施";
    }

    @Override
    public String getSortString() {
        // Entries are ordered by this key.
        return "asihn_2_稳定点设施";
    }

    @Override
    public boolean hasSmallDescription() {
        // Only the large description is offered, so the intel screen shows the two-column panel
        // built by createLargeDescription.
        return false;
    }

    @Override
    public boolean hasLargeDescription() {
        return true;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara(getSmallDescriptionTitle(), getTitleColor(mode), 0f);
        // Each count is recomputed on every call. The stable and makeshift counts cover only the
        // player's current system, while the construction count covers every record returned by
        // asihn_ObjectiveWorks.
        info.addPara("本星系空稳定点：%s", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), "" + stablePoints().size());
        info.addPara("本星系临时设施：%s", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), "" + temps().size());
        info.addPara("在建设施：%s", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), "" + asihn_ObjectiveWorks.records().size());
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara("在空稳定点旁造临时设施，再把临时的升级为正式设施。两段各付一半消耗；alpha 核心只查验不消耗。在目标半径 + 100 以内当场完成，否则由同星系的玩家殖民地派出建造舰队，10 天完成。",
                10f);
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        // Any failure while building the panel is logged and replaced by a single error line, so
        // an exception never reaches the intel screen; drawing the error line is itself guarded.
        try {
            buildLargeDescription(panel, width, height);
        } catch (Throwable t) {
            Global.getLogger(asihn_RelayIntel.class).error("稳定点设施面板渲染失败（已拦截）", t);
            try {
                TooltipMakerAPI tt = panel.createUIElement(width, height, true);
                tt.addPara("面板渲染出错：详见 starsector.log", 10f, Misc.getNegativeHighlightColor());
                panel.addUIElement(tt).inTL(0f, 0f);
            } catch (Throwable ignored) {}
        }
    }

    private void buildLargeDescription(CustomPanelAPI outerPanel, float width, float height) {
        float pad = 10f;

        // 背景底板。
        paintBackground(outerPanel, width, height);

        // The left column takes 24% of the width with a floor of 150, e.g. width 1000 gives 240
        // and width 500 gives 150.
        float leftWidth = Math.max(150f, width * 0.30f * 0.8f);
        // The right column takes the rest, minus the gap, plus the edge fill. Width 1000 gives
        // 1000 - 240 - 10 + 6 = 756, which reaches 6 units past the panel width.
        float detailWidth = width - leftWidth - GAP + RIGHT_EDGE_FILL;

        // All four lists are queried fresh on each build, so the panel always reflects the current
        // system; the same lists are used for validation, buttons and the detail view.
        List<SectorEntityToken> stables = stablePoints();
        List<SectorEntityToken> tempList = temps();
        List<String[]> recList = asihn_ObjectiveWorks.records();
        List<SectorEntityToken> doneList = doneFacilities();

        // 校验 / 初始化选中目标：重建时实体可能已消失。优先级：空稳定点 > 临时设施
        // > 在建 > 已建成。
        if (!selectionValid(stables, tempList, recList, doneList)) {
            // Both fields are cleared first, so if all four lists are empty selKind stays null and
            // the right column falls through to the intro view.
            selKind = null;
            selId = null;
            if (!stables.isEmpty()) {
                selKind = SEL_STABLE;
                selId = stables.get(0).getId();
            } else if (!tempList.isEmpty()) {
                selKind = SEL_TEMP;
                selId = tempList.get(0).getId();
            } else if (!recList.isEmpty()) {
                selKind = SEL_REC;
                // For records the selection id is the record id in element 0, not an entity id.
                selId = recList.get(0)[0];
            } else if (!doneList.isEmpty()) {
                selKind = SEL_DONE;
                selId = doneList.get(0).getId();
            }
        }

        // === 左列：切换按钮列表 + 分区 ===
        TooltipMakerAPI left = outerPanel.createUIElement(leftWidth, height, true);
        left.addSectionHeading("稳定点设施", Alignment.MID, pad);

        left.addSectionHeading("空稳定点", Alignment.MID, pad);
        // An empty section keeps its heading and shows a gray placeholder, so the four sections
        // always appear in the same order.
        if (stables.isEmpty()) {
            left.addPara("本星系没有空的稳定点。", 6f, Misc.getGrayColor());
        }
        for (SectorEntityToken st : stables) {
            addSelButton(left, shortId(st), SEL_STABLE, st.getId(), leftWidth);
        }

        left.addSectionHeading("临时设施", Alignment.MID, pad);
        if (tempList.isEmpty()) {
            left.addPara("本星系没有可升级的临时设施。", 6f, Misc.getGrayColor());
        }
        for (SectorEntityToken t : tempList) {
            addSelButton(left, tempLabel(t), SEL_TEMP, t.getId(), leftWidth);
        }

        // 在建设施：列出施工记录，点选切到进度页。
        left.addSectionHeading("在建", Alignment.MID, pad);
        if (recList.isEmpty()) {
            left.addPara("没有正在施工的设施。", 6f, Misc.getGrayColor());
        }
        for (String[] rec : recList) {
            // Record buttons are labelled with the name of the record's target entity via
            // recLabel. Records whose target can't be resolved all share the generic label.
            addSelButton(left, recLabel(rec[0]), SEL_REC, rec[0], leftWidth);
        }

        // 已建成设施：本星系自家 facility（按 customEntityType），点选切到详情页。
        left.addSectionHeading("已建成", Alignment.MID, pad);
        if (doneList.isEmpty()) {
            left.addPara("本星系还没有建成的设施。", 6f, Misc.getGrayColor());
        }
        for (SectorEntityToken d : doneList) {
            addSelButton(left, shortId(d), SEL_DONE, d.getId(), leftWidth);
        }

        outerPanel.addUIElement(left).inTL(0f, 0f);

        // === 右列：按当前选中种类画说明 + 该目标的按钮 ===
        // 右列吃满剩余宽度，并向右多延伸 RIGHT_EDGE_FILL 顶到右缘。
        TooltipMakerAPI detail = outerPanel.createUIElement(detailWidth, height, true);
        // Dispatches on the kind that has just been validated. A null kind, which is left only
        // when nothing is selectable, shows the intro.
        if (SEL_STABLE.equals(selKind)) {
            buildStableView(detail, stables, detailWidth, pad);
        } else if (SEL_TEMP.equals(selKind)) {
            buildTempView(detail, tempList, detailWidth, pad);
        } else if (SEL_REC.equals(selKind)) {
            buildRecordView(detail, recList, detailWidth, pad);
        } else if (SEL_DONE.equals(selKind)) {
            buildDoneView(detail, doneList, detailWidth, pad);
        } else {
            buildIntroView(detail, detailWidth, pad);
        }
        outerPanel.addUIElement(detail).inTL(leftWidth + GAP, 0f);

        // 情报模式切换按钮。
        java.awt.Color mc = asihn_PlanetColors.dark(asihn_PlanetColors.SILVER_LIGHT, 0.55f);
        // Added after both columns; its clicks are caught first in buttonPressConfirmed, before
        // the BTN prefix is parsed.
        asihn_IntelBackground.addModeButton(outerPanel, width, height, mc, mc.darker());
    }

    /** 说明区：空稳定点建临时设施。 */
    private void buildStableView(TooltipMakerAPI detail, List<SectorEntityToken> stables, float detailWidth, float pad) {
        // The list is the same one the selection was validated against; a miss still shows a
        // notice instead of failing.
        SectorEntityToken st = findIn(stables, selId);
        if (st == null) {
            detail.addPara("目标已不存在。", pad, Misc.getGrayColor());
            return;
        }
        detail.addSectionHeading("空稳定点：" + shortId(st), Alignment.MID, pad);
        detail.addPara("在此稳定点建造一座临时设施；临时设施可再升级为正式设施。", pad, Misc.getGrayColor());
        try {
            // Prefers the entity's own system and falls back to the player's. The distance line
            // appears only when distanceTo does not return Float.MAX_VALUE, and the value is
            // truncated, e.g. 2345.8 shows as 2345.
            StarSystemAPI sys = st.getStarSystem();
            if (sys == null) sys = playerSystem();
            PlanetAPI star = (sys == null) ? null : sys.getStar();
            if (star != null) {
                String starName = star.getName();
                if (starName == null || starName.isEmpty()) starName = "主恒星";
                float dUnits = asihn_Megastructure.distanceTo(star, st);
                if (dUnits != Float.MAX_VALUE) {
                    detail.addPara("距离主恒星 %s：约 %s su", 8f,
                            Misc.getBasePlayerColor(), Misc.getHighlightColor(),
                            starName, "" + (int) dUnits);
                }
            }
        } catch (Throwable ignored) {}
        // Three outcomes: next to the target it finishes at once; with a player colony in the
        // current system a fleet is sent and the day count from asihn_ObjectiveWorks is truncated
        // to an int; otherwise remote building is refused.
        if (asihn_ObjectiveWorks.playerNear(st)) {
            detail.addPara("你就在目标旁边：点击后当场完成。", 6f, Misc.getPositiveHighlightColor());
        } else if (asihn_ObjectiveWorks.playerColonyIn(playerSystem()) != null) {
            detail.addPara("将派出建造舰队，%s 天完成。", 6f,
                    Misc.getGrayColor(), Misc.getHighlightColor(), "" + (int) asihn_ObjectiveWorks.days());
        } else {
            detail.addPara("本星系没有玩家殖民地，无法远程施工；请先建立殖民地，或靠近后再建造。", 6f,
                    Misc.getNegativeHighlightColor());
        }
        addCostLine(detail, 6f);
        // One mode-0 button per type, so an empty stable location can start any of the three
        // makeshift facilities.
        for (String type : TYPES) {
            addBuildButton(detail, st, type, 0);
        }
    }

    /** 说明区：临时设施 → 升级为正式。 */
    private void buildTempView(TooltipMakerAPI detail, List<SectorEntityToken> tempList, float detailWidth, float pad) {
        SectorEntityToken t = findIn(tempList, selId);
        if (t == null) {
            detail.addPara("目标已不存在。", pad, Misc.getGrayColor());
            return;
        }
        // The facility type comes from the entity type with its makeshift suffix removed; it
        // drives both the heading and the single upgrade button.
        String type = tempTypeOf(t);
        detail.addSectionHeading("临时" + asihn_ObjectiveWorks.typeName(type) + "：" + shortId(t), Alignment.MID, pad);
        detail.addPara("这座临时设施可以升级为正式设施。正式设施在本星图上提供完整的设施效果。", pad, Misc.getGrayColor());
        try {
            // 不归玩家的临时设施：说明其归属，以及帮忙升级带来的关系提升。
            if (!ownedByPlayer(t) && t.getFaction() != null) {
                String fn = t.getFaction().getDisplayName();
                if (fn == null || fn.isEmpty()) fn = "该势力";
                detail.addPara("这座设施属于 %s，不归你所有。", 6f,
                        Misc.getGrayColor(), Misc.getHighlightColor(), fn);
                detail.addPara("在它旁边帮他们升级，对方会记住这份人情（关系 +%s）。",
                        4f, Misc.getGrayColor(), Misc.getHighlightColor(),
                        "" + Math.round(5f));
            }
        } catch (Throwable ignored) {}
        if (asihn_ObjectiveWorks.playerNear(t)) {
            detail.addPara("你就在目标旁边：点击后当场完成。", 6f, Misc.getPositiveHighlightColor());
        } else if (asihn_ObjectiveWorks.playerColonyIn(playerSystem()) != null) {
            detail.addPara("将派出建造舰队，%s 天完成。", 6f,
                    Misc.getGrayColor(), Misc.getHighlightColor(), "" + (int) asihn_ObjectiveWorks.days());
        } else {
            detail.addPara("本星系没有玩家殖民地，无法远程施工；请先建立殖民地，或靠近后再升级。", 6f,
                    Misc.getNegativeHighlightColor());
        }
        addCostLine(detail, 6f);
        // Mode 1 upgrades the makeshift entity to the full facility of its own type.
        addBuildButton(detail, t, type, 1);
    }

    /** 说明区：某笔在建记录的进度（纯文本 + 剩余天数，无建造按钮）。 */
    private void buildRecordView(TooltipMakerAPI detail, List<String[]> recList, float detailWidth, float pad) {
        String[] rec = null;
        // Linear search by record id in element 0; selId was checked against this same list in
        // selectionValid.
        for (String[] r : recList) {
            if (selId != null && selId.equals(r[0])) {
                rec = r;
                break;
            }
        }
        if (rec == null) {
            detail.addPara("这条施工记录已不存在。", pad, Misc.getGrayColor());
            return;
        }
        String type = rec[1];
        // Element 2 holds the mode. An unparsable value becomes 0, and any value other than 1 is
        // shown as a makeshift build.
        int mode = parseInt(rec[2], 0);
        String modeStr = (mode == 1) ? "升级为正式设施" : "建造临时设施";
        detail.addSectionHeading("在建：" + asihn_ObjectiveWorks.typeName(type), Alignment.MID, pad);
        detail.addPara("%s（剩余 %s 天）", 5f, Misc.getGrayColor(), Misc.getHighlightColor(),
                modeStr, "" + (int) Math.ceil(daysLeft(rec)));
        // 施工所在星系名。
        String where = systemNameOf(rec);
        if (where != null && !where.isEmpty()) {
            detail.addPara("星系：%s", 6f, Misc.getGrayColor(), where);
        }
        detail.addPara("建造舰队在施工点驻留，倒计时结束后成品自动替换施工点。两段消耗各付一半，本段已付清。",
                pad, Misc.getGrayColor());
    }

    /** 说明区：已建成设施（纯文本，无建造按钮）。 */
    private void buildDoneView(TooltipMakerAPI detail, List<SectorEntityToken> doneList, float detailWidth, float pad) {
        SectorEntityToken d = findIn(doneList, selId);
        if (d == null) {
            detail.addPara("目标已不存在。", pad, Misc.getGrayColor());
            return;
        }
        // The heading uses the finished entity's own custom type, which doneFacilities guarantees
        // is one of TYPES.
        detail.addSectionHeading(asihn_ObjectiveWorks.typeName(d.getCustomEntityType()) + "：" + shortId(d), Alignment.MID, pad);
        detail.addPara("已建成。该设施在本星图上为玩家所属，提供完整的设施效果。", pad, Misc.getGrayColor());
    }

    /** 说明区：基础介绍（未选中任何目标时）。 */
    private void buildIntroView(TooltipMakerAPI detail, float detailWidth, float pad) {
        detail.addSectionHeading("稳定点设施", Alignment.MID, pad);
        // A null system means the player fleet is outside any star system, for example in
        // hyperspace, where every list is empty anyway.
        if (playerSystem() == null) {
            detail.addPara("你当前不在恒星系内。进入星系后才能查看空稳定点与临时设施。", pad, Misc.getGrayColor());
        } else {
            detail.addPara("本星系没有空稳定点、临时设施、在建或已建成的设施。去有稳定点的星系，或用开发工具确认 `stable_location` 是否存在。",
                    pad, Misc.getGrayColor());
        }
    }

    // ==== 按钮辅助 ====

    /** 左列切换按钮。 */
    private void addSelButton(TooltipMakerAPI left, String text, String kind, String id, float leftWidth) {
        // Matching the kind as well as the id keeps a button from lighting up when the same id is
        // selected under another section.
        boolean selected = kind.equals(selKind) && id != null && id.equals(selId);
        // 选中=阵营 base/dark，未选=统一暗灰。
        Color base = selected ? uiBase() : DIM;
        Color dark = selected ? uiDark() : DIM_DARK;
        // For kind "stable" and entity id X the id becomes asihn_obj::sel::stable::X; buttons are
        // 28 tall with 4 padding.
        left.addButton(text, BTN + "sel::" + kind + "::" + id, base, dark, Alignment.MID, CutStyle.ALL,
                leftWidth - 20f, 28f, 4f);
    }

    /** mode：0 = 建造临时设施，1 = 升级为正式设施。 */
    private void addBuildButton(TooltipMakerAPI detail, SectorEntityToken target, String type, int mode) {
        String label = (mode == 0)
                ? "建造临时" + asihn_ObjectiveWorks.typeName(type)
                : "升级为正式" + asihn_ObjectiveWorks.typeName(type);
        // Carries the target entity id, the facility type and the mode, e.g.
        // asihn_obj::build::X::nav_buoy::0, which buttonPressConfirmed splits back into four
        // parts.
        detail.addButton(label, BTN + "build::" + target.getId() + "::" + type + "::" + mode,
                uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, BTN_W, 28f, 6f);
    }

    private void addCostLine(TooltipMakerAPI detail, float pad) {
        // Costs are read from asihn_ObjectiveWorks on every draw. Credits are formatted with
        // grouping separators, e.g. 150000 becomes "150,000" under an English-style default
        // locale.
        detail.addPara("本段消耗：重型机械 %s、金属 %s、稀有金属 %s、星币 %s、alpha 核心 %s（只查验，不消耗）",
                pad, Misc.getGrayColor(), Misc.getHighlightColor(),
                "" + asihn_ObjectiveWorks.hm(), "" + asihn_ObjectiveWorks.metals(),
                "" + asihn_ObjectiveWorks.rare(), String.format("%,d", asihn_ObjectiveWorks.credits()),
                "" + asihn_ObjectiveWorks.alphaCores());
    }

    @Override
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        // The shared mode button is checked first, because its id does not carry the BTN prefix.
        if (asihn_IntelBackground.handleModeButton(buttonId, ui)) return; // 情报模式切换按钮
        try {
            String id = String.valueOf(buttonId);
            if (!id.startsWith(BTN)) return;
            // After the prefix is removed, "build::X::nav_buoy::1" splits into ["build", "X",
            // "nav_buoy", "1"].
            String[] parts = id.substring(BTN.length()).split("::");
            if (parts.length == 0) return;

            // A selection is stored without checking; the rebuild triggered by recreateIntelUI
            // runs selectionValid and falls back if the target no longer exists.
            if ("sel".equals(parts[0])) {
                if (parts.length < 3) return;
                selKind = parts[1];
                selId = parts[2];
                ui.recreateIntelUI();
                return;
            }

            // build::目标 id::种类::模式
            if (!"build".equals(parts[0]) || parts.length < 4) return;
            // Looks the target up by id at click time, because the entity may have been replaced
            // since the panel was drawn.
            SectorEntityToken target = findEntity(parts[1]);
            if (target == null) {
                asihn_MegaConstruction.notifyPopup("目标不存在（可能已被更换）。", false, "asihn_msg_facility");
                ui.recreateIntelUI();
                return;
            }
            // A bad mode string becomes 0, a makeshift build. The UI is recreated before the popup
            // so the lists already show the new state; a null result is reported as finished on
            // the spot, and any other string is shown as the message.
            String result = asihn_ObjectiveWorks.start(target, parts[2], parseInt(parts[3], 0));
            ui.recreateIntelUI();
            if (result == null) {
                asihn_MegaConstruction.notifyPopup("设施已就地建成。", false, "asihn_msg_facility");
            } else {
                asihn_MegaConstruction.notifyPopup(result, false, "asihn_msg_facility");
            }
        } catch (Throwable t) {
            // Failures are logged with the raw button id and are not rethrown.
            Global.getLogger(asihn_RelayIntel.class).error("稳定点设施按钮处理失败 buttonId=" + buttonId, t);
        }
    }

    @Override
    public Color getBackgroundGlowColor() {
        // Returns null, meaning no glow, when there is no faction to take UI colours from.
        return getFactionForUIColors() == null ? null : getFactionForUIColors().getBaseUIColor();
    }

    /**
     * 绘制整条情报条目的背景底板：用 {@code outerPanel.createCustomPanel} 挂上自绘组件，
     * 底色取阵营暗色并压暗，配金/银色粒子。任何异常一律吞掉，底板缺失不影响内容。
     */
    private void paintBackground(CustomPanelAPI outerPanel, float width, float height) {
        // Panels smaller than 32 in either direction get no background.
        if (outerPanel == null || width < 32f || height < 32f) return;
        try {
            // Falls back to the fixed colour when there is no faction, when the faction has no
            // dark colour, or when darkening returns null.
            java.awt.Color base = (getFactionForUIColors() != null)
                    ? getFactionForUIColors().getDarkUIColor() : BG_COLOR_FALLBACK;
            if (base == null) base = BG_COLOR_FALLBACK;
            // Darkened by BG_DARKEN, so the floor is darker than the faction's dark UI colour
            // itself.
            base = asihn_IntelBackground.darkened(base, BG_DARKEN);
            if (base == null) base = BG_COLOR_FALLBACK;
            asihn_IntelBackground engine = new asihn_IntelBackground(base, BG_ALPHA);
            engine.setParticleColors(asihn_PlanetColors.GOLD_LIGHT, asihn_PlanetColors.SILVER_DEEP);
            engine.setSecondaryColor(asihn_PlanetColors.dark(asihn_PlanetColors.SILVER_LIGHT, 0.55f));
            // A full-size custom panel at the origin, added before the two columns are built.
            CustomPanelAPI inner = outerPanel.createCustomPanel(width, height, engine);
            outerPanel.addComponent(inner).inTL(0f, 0f);
        } catch (Throwable t) {
            Global.getLogger(asihn_RelayIntel.class).warn("背景底板创建失败", t);
        }
    }

    // ==== 条目地图标记 ====

    /**
     * 地图定位：在建条目用施工记录里存的目标 id（record[4]），其余用所选实体 id。
     * 取不到或出错时不定位。
     */
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        try {
            // A record selection holds a record id, so the map location comes from element 4 of
            // the matching record. If the record has gone or element 4 is empty the result is
            // null; selId is not tried as an entity id.
            if (SEL_REC.equals(selKind) && selId != null) { // 在建：record[4] 存的是目标实体 id
                for (String[] r : asihn_ObjectiveWorks.records()) {
                    if (selId.equals(r[0]) && r.length > 4 && r[4] != null && !r[4].isEmpty()) {
                        return Global.getSector().getEntityById(r[4]);
                    }
                }
                return null;
            }
            if (selId == null) return null;
            // For the other kinds selId is already an entity id.
            return Global.getSector().getEntityById(selId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ==== 助手 ====

    private static StarSystemAPI playerSystem() {
        try {
            // Returns null when the fleet is outside any star system or the sector can't be read;
            // every entity list then comes back empty.
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            return (fleet == null) ? null : fleet.getStarSystem();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 当前恒星系里种类为 type 的实体。 */
    private static List<SectorEntityToken> entities(String type) {
        List<SectorEntityToken> out = new ArrayList<>();
        try {
            StarSystemAPI ss = playerSystem();
            if (ss == null) return out;
            for (SectorEntityToken e : ss.getAllEntities()) {
                String t = null;
                // An entity whose type can't be read counts as having no type and is skipped.
                try { t = e.getCustomEntityType(); } catch (Throwable ignored) {}
                if (type.equals(t)) out.add(e);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static List<SectorEntityToken> stablePoints() {
        return entities("stable_location");
    }

    private static List<SectorEntityToken> temps() {
        // De-duplicates by id across the three makeshift types, keeping the first occurrence in
        // TYPES order.
        List<SectorEntityToken> out = new ArrayList<>();
        for (String t : TYPES) {
            List<SectorEntityToken> list = entities(asihn_ObjectiveWorks.makeshiftType(t));
            for (SectorEntityToken e : list) {
                if (!containsId(out, e.getId())) out.add(e);
            }
        }
        return out;
    }

    /** 已建成设施：本星系、种类为 TYPES 之一且归属玩家的自家 facility。 */
    private static List<SectorEntityToken> doneFacilities() {
        List<SectorEntityToken> out = new ArrayList<>();
        for (String t : TYPES) {
            for (SectorEntityToken e : entities(t)) {
                // Only player-owned facilities are listed; finished facilities of other factions
                // never appear.
                if (ownedByPlayer(e) && !containsId(out, e.getId())) out.add(e);
            }
        }
        return out;
    }

    /** 临时设施按钮标题：非玩家的补个势力标注，读得清归谁。 */
    private static String tempLabel(SectorEntityToken t) {
        String name = shortId(t);
        try {
            // Player-owned or faction-less makeshift facilities keep the plain name; others become
            // name plus the faction name in full-width brackets.
            if (ownedByPlayer(t) || t.getFaction() == null) return name;
            String fn = t.getFaction().getDisplayName();
            if (fn == null || fn.isEmpty()) return name;
            return name + "（" + fn + "）";
        } catch (Throwable ignored) {
            return name;
        }
    }

    private static boolean ownedByPlayer(SectorEntityToken t) {
        try {
            // Compares faction ids, and returns false if either faction is missing or the check
            // throws.
            return t.getFaction() != null && Global.getSector().getPlayerFaction() != null
                    && t.getFaction().getId().equals(Global.getSector().getPlayerFaction().getId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean containsId(List<SectorEntityToken> list, String id) {
        // A null id never matches anything.
        for (SectorEntityToken e : list) if (id != null && id.equals(e.getId())) return true;
        return false;
    }

    private static SectorEntityToken findIn(List<SectorEntityToken> list, String id) {
        if (id == null) return null;
        for (SectorEntityToken e : list) if (id.equals(e.getId())) return e;
        return null;
    }

    /** 当前选中是否仍有效（种类与对应集合/记录中存在该 id）。 */
    private boolean selectionValid(List<SectorEntityToken> stables, List<SectorEntityToken> temps,
            List<String[]> recs, List<SectorEntityToken> dones) {
        // Each kind is checked only against its own list, so an entity id stored under the wrong
        // kind counts as invalid, and any unknown kind is also invalid.
        if (selKind == null || selId == null) return false;
        if (SEL_STABLE.equals(selKind)) return findIn(stables, selId) != null;
        if (SEL_TEMP.equals(selKind)) return findIn(temps, selId) != null;
        if (SEL_DONE.equals(selKind)) return findIn(dones, selId) != null;
        if (SEL_REC.equals(selKind)) {
            for (String[] r : recs) if (selId.equals(r[0])) return true;
            return false;
        }
        return false;
    }

    /** 按 id 找实体（先 sector，再扫所有星系）。 */
    private static SectorEntityToken findEntity(String id) {
        if (id == null) return null;
        try {
            // Tries the sector-wide id lookup first, then scans every star system for an entity it
            // did not return.
            SectorEntityToken e = Global.getSector().getEntityById(id);
            if (e != null) return e;
        } catch (Throwable ignored) {}
        try {
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                for (SectorEntityToken e : sys.getAllEntities()) {
                    if (id.equals(e.getId())) return e;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static float daysLeft(String[] rec) {
        try {
            // Element 3 of a record is days left as a float string; a missing or unparsable value
            // gives 0.
            return Float.parseFloat(rec[3]);
        } catch (Throwable t) {
            return 0f;
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return def;
        }
    }

    /** 在建记录所在星系名（record[5]）；取不到返回 null。 */
    private static String systemNameOf(String[] rec) {
        try {
            // Element 5 is optional; records shorter than six elements, or with it empty, give
            // null, and the system line is then left out.
            if (rec.length <= 5 || rec[5] == null || rec[5].isEmpty()) return null;
            // The stored value is passed as-is to getStarSystem; a null system or a null name both
            // give null.
            StarSystemAPI sys = Global.getSector().getStarSystem(rec[5]);
            return (sys == null || sys.getName() == null) ? null : sys.getName();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 临时实体的设施种类：type + "_makeshift" → type。 */
    private static String tempTypeOf(SectorEntityToken t) {
        try {
            String ct = t.getCustomEntityType();
            // Any type without the makeshift suffix falls back to comm_relay; e.g.
            // "nav_buoy_makeshift" becomes "nav_buoy".
            if (ct == null || !ct.endsWith("_makeshift")) return "comm_relay";
            return ct.substring(0, ct.length() - "_makeshift".length());
        } catch (Throwable t2) {
            return "comm_relay";
        }
    }

    /** 在建按钮标题：施工目标实体（record[4]）的名字；取不到时为「施工中」。 */
    private static String recLabel(String engId) {
        try {
            List<String[]> recs = asihn_ObjectiveWorks.records();
            if (recs == null) return "施工中";
            for (String[] r : recs) {
                // Skips null or short records and records for other ids; an empty or unresolved
                // target id keeps the scan going, and the generic label is used only at the end.
                if (r == null || r.length < 5 || !engId.equals(r[0])) continue;
                String destId = r[4];
                if (destId == null || destId.isEmpty()) continue;
                SectorEntityToken dest = Global.getSector().getEntityById(destId);
                if (dest != null) {
                    String label = shortId(dest);
                    if (label != null && !label.isEmpty()) return label;
                }
            }
            return "施工中";
        } catch (Throwable t) {
            return "施工中";
        }
    }

    private static String shortId(SectorEntityToken t) {
        try {
            // A missing or empty full name becomes a fixed placeholder, so labels are never null.
            String n = t.getFullName();
            return (n == null || n.isEmpty()) ? "未命名" : n;
        } catch (Throwable t2) {
            return "未命名";
        }
    }

    /** 按钮底色 = 玩家阵营 base 色；取不到时为暗灰。 */
    private static Color uiBase() {
        // Falls back to DIM when there is no sector or no player faction, e.g. before a game is
        // loaded.
        if (Global.getSector() != null && Global.getSector().getPlayerFaction() != null)
            return Global.getSector().getPlayerFaction().getBaseUIColor();
        return DIM;
    }

    private static Color uiDark() {
        if (Global.getSector() != null && Global.getSector().getPlayerFaction() != null)
            return Global.getSector().getPlayerFaction().getDarkUIColor();
        return DIM_DARK;
    }

    /** 这条情报常驻，不移除。 */
    @Override
    public boolean shouldRemoveIntel() {
        // The entry is never removed; its content is rebuilt from live state each time it is
        // shown.
        return false;
    }
}
