/*
 * Builds one intel panel for the player's stations, with a list of the player's station markets on
 * the left and a detail pane on the right. The right pane shows either a build catalog (siphon,
 * mining, colonizing an abandoned station, planet station) or the expansion view of the selected
 * station. Two fields hold the selection: buildLargeDescription reads them, and
 * buttonPressConfirmed changes them and then calls recreateIntelUI so the panel is rebuilt from
 * scratch. Action buttons carry a prefix plus a target key or market id. Their handlers recompute
 * the targets and check the blocking reason again before they build, so an old button acts only on
 * a target that is still valid. createIfNeeded registers the single instance, and getInstance
 * finds it again.
 */
package data.scripts.stations;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;
import data.scripts.stations.conditions.asihn_CrampedQuarters;
import data.scripts.terraforming.ui.TerraformIntel;
import data.scripts.terraforming.ui.asihn_IntelBackground;
import data.scripts.terraforming.ui.asihn_PlanetColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// 空间站建设总面板Intel
public class asihn_StationIntel extends BaseIntelPlugin {

    // 未选中按钮的暗色；有玩家阵营时选中按钮改用阵营 base/dark 色
    private static final Color DIM = new Color(0x48, 0x48, 0x48);
    private static final Color DIM_DARK = new Color(0x2D, 0x2D, 0x2D);
    /**
     * Returns the player faction's base UI color for selected buttons and text. It falls back to
     * DIM when the sector or the player faction is null.
     */
    private static Color uiBase() {
        if (Global.getSector() != null && Global.getSector().getPlayerFaction() != null)
            return Global.getSector().getPlayerFaction().getBaseUIColor();
        return DIM;
    }
    /**
     * Dark counterpart of uiBase, used as the second button color. It falls back to DIM_DARK under
     * the same null conditions.
     */
    private static Color uiDark() {
        if (Global.getSector() != null && Global.getSector().getPlayerFaction() != null)
            return Global.getSector().getPlayerFaction().getDarkUIColor();
        return DIM_DARK;
    }
    private static final float GAP = 10f;
    // 右侧版面整体向右加宽的像素（不影响左侧版面）——填补左右之间的空隙
    private static final float RIGHT_EDGE_FILL = 6f;
    private static final float CORNER_MARGIN = 12f;
    private static final float CORNER_GAP = 14f;

    /**
     * The fixed id of the left-list build entry. The prefixes below are followed by a target key
     * or a market id, and buttonPressConfirmed strips them with substring to get it back. None of
     * these strings starts with another (for example "_view" differs from "::"), so the order of
     * the startsWith checks does not change which handler runs.
     */
    private static final String STATION_BUILD_ID = "asihn_station_build_view";
    private static final String STATION_BUILD_BTN_PREFIX = "asihn_station_build::";
    private static final String STATION_EXPAND_BTN_PREFIX = "asihn_station_expand::";
    private static final String MINING_BUILD_BTN_PREFIX = "asihn_mining_build::";
    private static final String COLONIZE_BUILD_BTN_PREFIX = "asihn_colonize_build::";
    private static final String PLANET_BUILD_BTN_PREFIX = "asihn_planet_build::";

    /**
     * When stationBuildSelected is true it wins over selectedMarketId, and the right pane shows
     * the build catalog. Both start unset, and the first render picks a default.
     */
    private String selectedMarketId = null;
    private boolean stationBuildSelected = false;

    // ===================== 实例获取 =====================
    public static asihn_StationIntel getInstance() {
        // Returns null without a sector. Otherwise it returns the first registered intel of this
        // class, or null if none has been added.
        if (Global.getSector() == null) return null;
        return (asihn_StationIntel) Global.getSector().getIntelManager().getFirstIntel(asihn_StationIntel.class);
    }

    /**
     * Idempotent: it adds a new instance only when getInstance finds none, so repeated calls still
     * leave one panel.
     */
    public static asihn_StationIntel createIfNeeded() {
        asihn_StationIntel existing = getInstance();
        if (existing != null) return existing;
        asihn_StationIntel created = new asihn_StationIntel();
        Global.getSector().getIntelManager().addIntel(created, false);
        // The log calls getIntelTags(null), which runs the override below, so the logged tags
        // already include the extra tag.
        Global.getLogger(asihn_StationIntel.class).info("已挂载【空间站建设】Intel（排序键 "
                + created.getSortString() + "，标签 " + created.getIntelTags(null) + "）");
        return created;
    }

    // 图标直接指向原版 station0.png。
    @Override
    public String getIcon() {
        return "graphics/icons/station0.png";
    }

    // 标题文本色沿用原版。
    @Override
    public Color getTitleColor(ListInfoMode mode) {
        return super.getTitleColor(mode);
    }

    @Override
    protected String getName() { return "空间站建设"; }
    @Override
    public String getSmallDescriptionTitle() { return "空间站建设"; }
    @Override
    public String getSortString() { return "asihn_2_空间站建设"; }

    // 在原有标签之外加上“地貌改造”标签。
    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds the extra tag to the set returned by the superclass, so the entry shows under that
        // filter as well as its default ones.
        Set<String> tags = super.getIntelTags(map);
        tags.add("地貌改造");
        return tags;
    }
    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getSmallDescriptionTitle(), getTitleColor(mode), 0f);
        // The station count is recomputed on every call by scanning all economy markets through
        // getPlayerStationMarkets.
        info.addPara("已建空间站：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                "" + getPlayerStationMarkets().size());
    }

    @Override
    public boolean hasSmallDescription() {
        // Only the large description is used, and it is built in createLargeDescription.
        return false;
    }

    @Override
    public boolean hasLargeDescription() {
        return true;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public boolean shouldRemoveIntel() {
        // Never removed, so once createIfNeeded has added it, the panel stays for the rest of the
        // game.
        return false;
    }

    // ===================== 大面板 =====================

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        // Any Throwable from the build is logged and replaced by a single error paragraph, so a
        // failing helper does not break the intel screen. The inner try drops errors from the
        // fallback itself.
        try {
            buildLargeDescription(panel, width, height);
        } catch (Throwable t) {
            Global.getLogger(asihn_StationIntel.class).error("空间站建设面板渲染失败（已拦截）", t);
            try {
                TooltipMakerAPI tm = panel.createUIElement(width, height, true);
                tm.addPara("面板渲染出错：详见 starsector.log", 10f, Misc.getNegativeHighlightColor());
                panel.addUIElement(tm).inTL(0, 0);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Order matters: the background is painted first so the later elements draw over it, then the
     * left list, then the right pane, and the mode button is added last so it sits on top.
     */
    private void buildLargeDescription(CustomPanelAPI panel, float width, float height) {
        float pad = 10f;

        // 最底层：背景底板
        paintBackground(panel, width, height);

        // 左侧窄版面：列表；右侧：详情
        float listWidth = Math.max(150f, width * 0.3f * 0.8f);
        // Example: width 1000 gives listWidth max(150, 240) = 240 and infoWidth 1000 − 240 − 10 +
        // 6 = 756. The pane starts at x = 250, so it ends at 1006, six pixels past the panel edge.
        // At width 500 the list is clamped to 150.
        float infoWidth = width - listWidth - pad + RIGHT_EDGE_FILL;
        float contentHeight = height;

        // 未选择时默认选第一座空间站，没有空间站则显示建造界面
        if (!stationBuildSelected && selectedMarketId == null) {
            List<MarketAPI> stations = getPlayerStationMarkets();
            if (!stations.isEmpty()) selectedMarketId = stations.get(0).getId();
            else stationBuildSelected = true;
        }

        // 左侧版面
        TooltipMakerAPI list = panel.createUIElement(listWidth, contentHeight, true);
        list.addSectionHeading("空间站", Alignment.MID, pad);

        // 空间站建造
        list.addButton("空间站建造", STATION_BUILD_ID, stationBuildSelected ? uiBase() : DIM, stationBuildSelected ? uiDark() : DIM_DARK, Alignment.MID, CutStyle.ALL, listWidth - 20, 28f, 4f);

        // 已建成空间站列表
        List<MarketAPI> markets = getPlayerStationMarkets();
        // The "built" heading appears only when at least one station exists; the empty case gets a
        // gray note below instead.
        if (!markets.isEmpty()) {
            list.addSectionHeading("已建成", Alignment.MID, pad);
        }
        for (MarketAPI m : markets) {
            // A row is highlighted only outside build mode and when its id matches. Its button id
            // is the bare market id, which buttonPressConfirmed handles in its final fallthrough.
            boolean sel = !stationBuildSelected && m.getId().equals(selectedMarketId);
            Color color = sel ? uiBase() : DIM;
            Color dark = sel ? uiDark() : DIM_DARK;
            list.addButton(m.getName(), m.getId(), color, dark, Alignment.MID, CutStyle.ALL, listWidth - 20, 28f, 4f);
        }

        if (markets.isEmpty()) {
            list.addPara("你还没有空间站。", pad, Misc.getGrayColor());
        }

        panel.addUIElement(list).inTL(0, 0);

        // 右侧详情版面
        TooltipMakerAPI info = panel.createUIElement(infoWidth, contentHeight, true);

        // 选中行可能是建造项（stationBuildSelected）或空间站 MarketAPI。
        MarketAPI selected = findMarket(selectedMarketId);
        // The station view needs the selected market to still exist and still count as a station
        // market. Otherwise the build view is shown even when stationBuildSelected is false, such
        // as after the selected station is lost.
        if (!stationBuildSelected && selected != null && TerraformIntel.isStationMarket(selected)) {
            // 空间站视图
            info.addSectionHeading("空间站", Alignment.MID, pad);
            buildStationView(info, selected, infoWidth, pad);
        } else {
            // 空间站建造视图
            info.addSectionHeading("空间站建造", Alignment.MID, pad);
            buildStationBuildView(info, infoWidth, pad);
        }

        // The x offset listWidth + 10 matches the pad subtracted when computing infoWidth.
        panel.addUIElement(info).inTL(listWidth + 10f, 0);

        // 模式切换角标 + 菜单
        Color side = asihn_PlanetColors.dark(asihn_PlanetColors.SILVER_LIGHT, 0.55f);
        // The mode button color is the light silver darkened by 0.55, the same value
        // paintBackground uses as its secondary color.
        asihn_IntelBackground.addModeButton(panel, width, height, side, side.darker());
    }

    // ===================== 空间站建造视图 =====================

    private void buildStationBuildView(TooltipMakerAPI info, float width, float pad) {
        // loc stays null without a player fleet. It is used only for the displayed location name
        // and the mining resource line.
        LocationAPI loc = null;
        if (Global.getSector().getPlayerFleet() != null)
            loc = Global.getSector().getPlayerFleet().getContainingLocation();

        info.addPara("可建造：%s", 3f, Misc.getGrayColor(), uiBase(), "虹吸站");
        info.addPara("在气态巨行星或星云中采集挥发物。", 3f, Misc.getGrayColor());
        addCostPara(info, asihn_SiphonStation.costFor("siphon"));
        // This view only prints the 250 figure; nothing in this class compares distances.
        info.addPara("需在目标 %s 以内（按离地表算），且每个目标只能有一座。", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "250");
        info.addSpacer(6f);

        String locName = loc == null ? "未知地点" : loc.getName();
        // Being inside a nebula cloud is checked before the system being a nebula, so a fleet in a
        // cloud always gets the more specific note.
        String nebNote = asihn_SiphonStation.fleetInsideNebulaCloud() ? "（星云云团内）"
                : (asihn_SiphonStation.locationIsNebula() ? "（星云星系）" : "");
        info.addPara("舰队当前地点：%s%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), locName, nebNote);

        List<asihn_SiphonStation.Target> targets = asihn_SiphonStation.findTargets();

        if (targets.isEmpty()) {
            info.addPara("这里没有可用的目标：需要有气态巨行星或星系内的星云地形。", pad, Misc.getGrayColor());
        }
        else {
            for (asihn_SiphonStation.Target t : targets) {
                // freeFloating is tested before nebula, so a free-floating target is labeled as
                // built at the fleet's position even if it is also a nebula.
                String tag = t.freeFloating ? "星云（在舰队位置建造）"
                        : (t.nebula ? "星云地形" : "气态巨行星");
                info.addPara("%s  %s", 6f, uiBase(), Misc.getHighlightColor(), t.name, tag);
                info.addPara("  挥发物：%s", 1f, Misc.getGrayColor(), Misc.getHighlightColor(),
                        conditionName(asihn_SiphonStation.volatilesConditionFor(t)));

                // A null reason means the target is buildable and gets a button. Otherwise the
                // reason text replaces the button, so blocked targets have no clickable id.
                String blocker = asihn_SiphonStation.getBlockingReason(t);
                if (blocker == null) {
                    // The id is the prefix plus the target key. handleStationBuildButton matches
                    // this key against a fresh findTargets list.
                    info.addButton("建造虹吸站", STATION_BUILD_BTN_PREFIX + t.getKey(), uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 140f, 24f, 2f);
                } else {
                    info.addPara("  " + blocker, 1f, Misc.getGrayColor());
                }

                info.addSpacer(8f);
            }
        }

        info.addSpacer(10f);
        info.addSectionHeading("采矿站", Alignment.MID, pad);
        info.addPara("就地开采矿石与稀有元素；矿石与稀有元素成对同级。", 3f, Misc.getGrayColor());
        addCostPara(info, asihn_SiphonStation.costFor("mining"));
        // instanceof is false for null or any location that is not a star system, so the resource
        // level line is skipped there.
        if (loc instanceof StarSystemAPI) {
            info.addPara("本星系矿石等级：%s（稀有元素同级）", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    asihn_MiningStation.resourceLevelName((StarSystemAPI) loc));
        }

        // Mining targets reuse the siphon Target type, blocking check and build call; only their
        // discovery differs.
        List<asihn_SiphonStation.Target> mTargets = asihn_MiningStation.findTargets();
        if (mTargets.isEmpty()) {
            info.addPara("把舰队停在小行星带或小行星场里即可在此建造。", pad, Misc.getGrayColor());
        } else {
            for (asihn_SiphonStation.Target t : mTargets) {
                info.addPara("%s  %s", 6f, uiBase(), Misc.getHighlightColor(), t.name, "小行星地形（采矿站）");
                String blocker = asihn_SiphonStation.getBlockingReason(t);
                if (blocker == null) {
                    info.addButton("建造采矿站", MINING_BUILD_BTN_PREFIX + t.getKey(), uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 140f, 24f, 2f);
                } else {
                    info.addPara("  " + blocker, 1f, Misc.getGrayColor());
                }
                info.addSpacer(8f);
            }
        }

        // 殖民废弃空间站
        info.addSpacer(10f);
        info.addSectionHeading("殖民废弃空间站", Alignment.MID, pad);
        info.addPara("接管一座废弃的空间站，把它变成你的殖民地；原站的仓储货物与封存舰船会转交给你。", 3f, Misc.getGrayColor());
        addCostPara(info, asihn_SiphonStation.costFor("colonize"));
        info.addPara("需在目标 %s 以内，且该站必须是废弃状态（未被任何势力占据）。", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "400");

        // Abandoned-station targets follow the same blocker and button pattern, under their own
        // prefix.
        List<asihn_SiphonStation.Target> cTargets = asihn_AbandonedStation.findTargets();
        if (cTargets.isEmpty()) {
            info.addPara("本星系里没有可殖民的废弃空间站。", pad, Misc.getGrayColor());
        } else {
            for (asihn_SiphonStation.Target t : cTargets) {
                info.addPara("%s  %s", 6f, uiBase(), Misc.getHighlightColor(), t.name, "废弃空间站");
                String blocker = asihn_SiphonStation.getBlockingReason(t);
                if (blocker == null) {
                    info.addButton("殖民该站", COLONIZE_BUILD_BTN_PREFIX + t.getKey(), uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 140f, 24f, 2f);
                } else {
                    info.addPara("  " + blocker, 1f, Misc.getGrayColor());
                }
                info.addSpacer(8f);
            }
        }

        // 行星站：在你的行星上建一座大型空间站
        info.addSpacer(10f);
        info.addSectionHeading("行星站", Alignment.MID, pad);
        info.addPara("在你**自己殖民的行星**轨道上新建一座大型空间站；不额外提供资源产出，适合当第二个立足点或纯居住/工业站。", 3f, Misc.getGrayColor());
        addCostPara(info, asihn_SiphonStation.costFor("planet"));
        // The per-planet limit is read from settings on every render, so a changed setting shows
        // on the next rebuild.
        info.addPara("行星必须是你的，且舰队需在离地表 %s 以内；行星半径至少 %s、轨道空间足够（无过近卫星、卫星数最多 3 颗）、每颗行星最多 %s 座。", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "500", "125", "" + asihn_Settings.planetStationMaxPerPlanet());
        List<asihn_SiphonStation.Target> pTargets = asihn_PlanetStation.findTargets();
        if (pTargets.isEmpty()) {
            info.addPara("本星系里没有可建站的行星。", pad, Misc.getGrayColor());
        } else {
            for (asihn_SiphonStation.Target t : pTargets) {
                String own = "";
                // The ownership suffix is computed only when the host has a market. The cast
                // requires the host of a planet target to be a PlanetAPI; otherwise a
                // ClassCastException would reach the error fallback in createLargeDescription.
                if (t.host != null && t.host.getMarket() != null)
                    own = asihn_PlanetStation.isPlayerHeld((PlanetAPI) t.host)
                            ? "（你的）" : ("（" + t.host.getMarket().getFaction().getDisplayName() + "）");
                info.addPara("%s  %s", 6f, uiBase(), Misc.getHighlightColor(), t.name, "行星" + own);
                String blocker = asihn_SiphonStation.getBlockingReason(t);
                if (blocker == null) {
                    info.addButton("建造行星站", PLANET_BUILD_BTN_PREFIX + t.getKey(), uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 140f, 24f, 2f);
                } else {
                    info.addPara("  " + blocker, 1f, Misc.getGrayColor());
                }
                info.addSpacer(8f);
            }
        }

    }

    // ===================== 空间站视图（扩建面板） =====================

    private void buildStationView(TooltipMakerAPI info, MarketAPI market, float width, float pad) {
        // The cap, expansion count and penalty all come from asihn_CrampedQuarters for this
        // market, so the panel shows the same numbers that condition uses.
        int size = market.getSize();
        int cap = asihn_CrampedQuarters.getThreshold(market);
        int expansions = asihn_CrampedQuarters.getExpansions(market);
        int penalty = asihn_CrampedQuarters.getPenalty(market);

        info.addPara("空间站：%s", pad, Misc.getGrayColor(), Misc.getHighlightColor(), market.getName());
        info.addPara("规模：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + size);
        info.addPara("拥挤居住区上限：%s（已扩建 %s 次）", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + cap, "" + expansions);
        // The penalty line is shown only when it is positive, with a minus sign added in front;
        // for example 3 is shown as "-3".
        if (penalty > 0)
            info.addPara("已累积稳定度惩罚：%s", 3f, Misc.getNegativeHighlightColor(), "-" + penalty);

        info.addSpacer(8f);

        // 扩建区。开关关时不显示代价块，只给一句原因。
        String blocker = asihn_StationExpansion.getBlockingReason(market);
        // The settings switch is checked before the blocker, so when cramped quarters is off no
        // cost block or button is shown, whatever the blocker says.
        if (!asihn_Settings.crampedQuartersEnabled()) {
            info.addPara("扩建空间站：已在 LunaLib 的【空间站建设】页签关闭【拥挤居住区】，扩建不再有意义。", 3f, Misc.getGrayColor());
        } else if (blocker == null) {
            // The int cast drops any fraction of the multiplier; 2.5 would be shown as "2×".
            int mult = (int) asihn_StationExpansion.getCostMultiplier(market);
            info.addPara("扩建空间站：上限 +1，并清除已累积的稳定度惩罚。本次代价为该站建造价的 %s 倍。", 3f,
                    Misc.getGrayColor(), Misc.getHighlightColor(), "" + mult + "×");
            addCostPara(info, asihn_StationExpansion.expansionCost(market));
            // The expansion button carries the market id, and handleStationExpandButton checks
            // that id again before expanding.
            info.addButton("扩建空间站", STATION_EXPAND_BTN_PREFIX + market.getId(), uiBase(), uiDark(), Alignment.MID, CutStyle.ALL, 140f, 24f, 2f);
        } else {
            info.addPara("扩建空间站：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + blocker);
        }

        info.addSpacer(20f);
    }

    /**
     * Each number is turned into a string and fills the %s slots in order: credits, metals, rare
     * metals, crew, machinery.
     */
    private static void addCostPara(TooltipMakerAPI info, asihn_SiphonStation.StationCost cost) {
        info.addPara("造价：%s 信用点、%s 金属、%s 稀有金属、%s 船员、%s 重型机械",
                3f, Misc.getGrayColor(), Misc.getHighlightColor(), cost.credits + "", cost.metals + "", cost.rareMetals + "", cost.crew + "", cost.machinery + "");
    }

    // ===================== 按钮点击处理 =====================

    @Override
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        // 模式切换按钮
        if (asihn_IntelBackground.handleModeButton(buttonId, ui)) return;
        // Non-String ids skip every branch and only refresh the UI at the end.
        if (buttonId instanceof String) {
            String id = (String) buttonId;

            // 空间站建造随时可点。
            if (STATION_BUILD_ID.equals(id)) {
                // Entering build mode leaves selectedMarketId unchanged; clicking a station row
                // later sets both fields.
                stationBuildSelected = true;
                ui.recreateIntelUI();
                return;
            }

            // 建造虹吸站
            if (id.startsWith(STATION_BUILD_BTN_PREFIX)) {
                // Each action handler gets the text after its prefix, then the UI is rebuilt so
                // lists, costs and blockers reflect the new state.
                handleStationBuildButton(id.substring(STATION_BUILD_BTN_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }

            // 建造采矿站
            if (id.startsWith(MINING_BUILD_BTN_PREFIX)) {
                handleMiningBuildButton(id.substring(MINING_BUILD_BTN_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }

            // 殖民废弃空间站
            if (id.startsWith(COLONIZE_BUILD_BTN_PREFIX)) {
                handleColonizeBuildButton(id.substring(COLONIZE_BUILD_BTN_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }

            // 建造行星站
            if (id.startsWith(PLANET_BUILD_BTN_PREFIX)) {
                handlePlanetBuildButton(id.substring(PLANET_BUILD_BTN_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }

            // 扩建空间站
            if (id.startsWith(STATION_EXPAND_BTN_PREFIX)) {
                handleStationExpandButton(id.substring(STATION_EXPAND_BTN_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }

            // Any other string is treated as a market id and is accepted only if it names a
            // station market. Unknown ids change nothing but still trigger a refresh.
            MarketAPI m = findMarket(id);
            if (m != null && TerraformIntel.isStationMarket(m)) {
                selectedMarketId = id;
                stationBuildSelected = false;
            }
        }
        ui.recreateIntelUI();
    }

    /**
     * Rebuilds the target list and matches on key, so a target that no longer exists is silently
     * ignored. The blocker is checked again before building, and the return after the first match
     * means at most one build per click.
     */
    private void handleStationBuildButton(String key) {
        if (key == null) return;
        for (asihn_SiphonStation.Target t : asihn_SiphonStation.findTargets()) {
            if (!key.equals(t.getKey())) continue;
            if (asihn_SiphonStation.getBlockingReason(t) == null) asihn_SiphonStation.build(t);
            return;
        }
    }

    /**
     * Same pattern over mining targets; the build itself still goes through
     * asihn_SiphonStation.build.
     */
    private void handleMiningBuildButton(String key) {
        if (key == null) return;
        for (asihn_SiphonStation.Target t : asihn_MiningStation.findTargets()) {
            if (!key.equals(t.getKey())) continue;
            if (asihn_SiphonStation.getBlockingReason(t) == null) asihn_SiphonStation.build(t);
            return;
        }
    }

    /**
     * Same pattern over abandoned-station targets.
     */
    private void handleColonizeBuildButton(String key) {
        if (key == null) return;
        for (asihn_SiphonStation.Target t : asihn_AbandonedStation.findTargets()) {
            if (!key.equals(t.getKey())) continue;
            if (asihn_SiphonStation.getBlockingReason(t) == null) asihn_SiphonStation.build(t);
            return;
        }
    }

    /**
     * Same pattern over planet targets.
     */
    private void handlePlanetBuildButton(String key) {
        if (key == null) return;
        for (asihn_SiphonStation.Target t : asihn_PlanetStation.findTargets()) {
            if (!key.equals(t.getKey())) continue;
            if (asihn_SiphonStation.getBlockingReason(t) == null) asihn_SiphonStation.build(t);
            return;
        }
    }

    /**
     * Checks again that the id is still a station market and is unblocked, so a button from an
     * older render cannot expand a market that no longer qualifies.
     */
    private void handleStationExpandButton(String marketId) {
        MarketAPI m = findMarket(marketId);
        if (m == null || !TerraformIntel.isStationMarket(m)) return;
        if (asihn_StationExpansion.getBlockingReason(m) != null) return;
        asihn_StationExpansion.expand(m);
    }

    /**
     * A linear scan over a copy of the market list; a null or unmatched id gives null.
     */
    private MarketAPI findMarket(String id) {
        if (id == null) return null;
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (id.equals(m.getId())) return m;
        }
        return null;
    }

    /**
     * Falls back to the raw condition id if the spec lookup throws, so the siphon list still
     * renders.
     */
    private static String conditionName(String conditionId) {
        try {
            return Global.getSettings().getMarketConditionSpec(conditionId).getName();
        } catch (Throwable ignored) {
            return conditionId;
        }
    }

    /**
     * Keeps only player-owned station markets, in economy list order; the first entry becomes the
     * default selection on first open.
     */
    private List<MarketAPI> getPlayerStationMarkets() {
        List<MarketAPI> stations = new ArrayList<>();

        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (!m.isPlayerOwned()) continue;
            if (!TerraformIntel.isStationMarket(m)) continue;
            stations.add(m);
        }
        return stations;
    }

    // ===================== 背景底板与动效 =====================

    // 阵营颜色不可用时的底板色。
    private static final Color BG_COLOR_FALLBACK = new Color(28, 34, 46);
    // 背景不透明度与压暗系数。
    private static final float BG_ALPHA = 0.85f, BG_DARKEN = 0.5f;

    // 发光取阵营基色。
    @Override
    public Color getBackgroundGlowColor() {
        // Uses the base color of getFactionForUIColors with no null check, unlike paintBackground.
        return getFactionForUIColors().getBaseUIColor();
    }

    // 底板色 = 阵营界面深色压暗一档。
    private void paintBackground(CustomPanelAPI root, float width, float height) {
        // Skips painting when the root is null or the panel is smaller than 32 pixels in either
        // direction.
        if (root == null || width < 32 || height < 32) return;
        try {
            // There are fallbacks at each step: no faction, a null dark color or a null darkened
            // color all lead to BG_COLOR_FALLBACK. Failures are logged as warnings and the panel
            // is built without a background.
            Color faction = getFactionForUIColors() != null
                    ? getFactionForUIColors().getDarkUIColor() : BG_COLOR_FALLBACK;
            if (faction == null) faction = BG_COLOR_FALLBACK;
            Color dark = asihn_IntelBackground.darkened(faction, BG_DARKEN);
            if (dark == null) dark = BG_COLOR_FALLBACK;
            asihn_IntelBackground background = new asihn_IntelBackground(dark, BG_ALPHA);
            // 粒子与副色用银色系，与面板配色一致。
            background.setParticleColors(asihn_PlanetColors.SILVER_LIGHT, asihn_PlanetColors.SILVER_DEEP);
            background.setSecondaryColor(asihn_PlanetColors.dark(asihn_PlanetColors.SILVER_LIGHT, 0.55f));
            // The background is a full-size custom panel added at the top-left before any content,
            // so it renders underneath.
            CustomPanelAPI bgPanel = root.createCustomPanel(width, height, background);
            root.addComponent(bgPanel).inTL(0, 0);
        } catch (Throwable t) {
            Global.getLogger(asihn_StationIntel.class).warn("背景底板创建失败", t);
        }
    }

    // ===================== 镜头系统引导 =====================

    // 镜头引导：建造界面无独立实体，跟随逻辑只在选中空间站时生效。
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // Build mode has no entity to show on the map, so it returns null. Otherwise it returns
        // the selected market's primary entity, or null if that market no longer exists.
        if (stationBuildSelected) return null;
        MarketAPI m = findMarket(selectedMarketId);
        return m == null ? null : m.getPrimaryEntity();
    }
}
