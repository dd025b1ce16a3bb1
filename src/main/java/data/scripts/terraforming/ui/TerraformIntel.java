/*
 * Builds and drives the terraforming intel panel. The left column lists player colonies grouped by
 * star system. The right column shows the selected colony's projects in three parts: the
 * habitability chain, the planet-type grid and the condition list. Every button carries a string
 * whose prefix picks its handler in buttonPressConfirmed, and each handler changes state and then
 * calls recreateIntelUI, so the whole panel is rebuilt from scratch. Filters, pins, hidden
 * colonies and collapsed systems live in sector memory. The selected colony and the two-click
 * pause and instant-finish confirmations live in fields of this intel object.
 */
package data.scripts.terraforming.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.terraforming.TerraformAvailabilityChecker;
import data.scripts.terraforming.TerraformEffectApplicator;
import data.scripts.terraforming.TerraformProjectDef;
import data.scripts.terraforming.TerraformProjectLoader;
import data.scripts.terraforming.TerraformStateManager;
import data.scripts.terraforming.TerraformVisuals;
import data.scripts.terraforming.asihn_ResourceTiers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * createIfNeeded reuses the first registered instance, so the intel manager holds at most one from
 * that path. Apart from the fields below and the memory keys, nothing is cached: every rebuild
 * reads project state again from TerraformAvailabilityChecker and TerraformStateManager.
 */
public class TerraformIntel extends BaseIntelPlugin {

    /**
     * Market memory key that only the diagnostic probe reads, to log the stored planet type; a
     * missing value is logged as a dash.
     */
    private static final String ORIGINAL_TYPE_KEY = "$asihn_original_type";

    /**
     * The ochre pair is the default theme, the chain button shade and the colour of the can-do
     * filter. The DIM pair is used for the colony filter buttons and for system headers that have
     * no tint.
     */
    private static final Color OCHRE = new Color(204, 153, 51);
    private static final Color OCHRE_DARK = new Color(140, 100, 30);
    private static final Color DIM = new Color(90, 75, 50);
    private static final Color DIM_DARK = new Color(50, 40, 25);
    private static final Color DEFAULT_THEME = new Color(204, 153, 51);

    /**
     * Pin and hide colours mark the "on" state of the two toggles on the selected colony. NEUTRAL
     * is their "off" state and also the "all" state of the source filter.
     */
    private static final Color PIN_ON = new Color(112, 176, 160);
    private static final Color PIN_ON_DARK = new Color(56, 100, 90);
    private static final Color HIDE_ON = new Color(158, 138, 118);
    private static final Color HIDE_ON_DARK = new Color(86, 74, 62);
    private static final Color NEUTRAL = new Color(74, 80, 92);
    private static final Color NEUTRAL_DARK = new Color(40, 44, 52);

    /**
     * UI handle captured at the start of each panel build. It is handed to every ButtonForwarder
     * that newButtonPanel creates, so clicks relayed from inside custom panels can rebuild the
     * panel.
     */
    private transient IntelUIAPI currentUI;

    /**
     * Data for a start or continue button is this prefix followed by the project id;
     * buttonPressConfirmed strips the prefix and passes the id to handleProjectButton.
     */
    private static final String PROJECT_BTN_PREFIX = "asihn_proj::";

    /**
     * Data for a pause button. The first click only records the id in pendingCancelId; a second
     * click on the same id performs the pause.
     */
    private static final String PROJECT_CANCEL_PREFIX = "asihn_cancel::";

    /**
     * Data for an instant-finish button. Inside custom panels the forwarder sends it to
     * handleInstantClick, and getButtonStoryPointActionDelegate builds a story point delegate for
     * any data with this prefix.
     */
    private static final String PROJECT_INSTANT_PREFIX = "asihn_instant::";

    /**
     * Project id waiting for its second instant-finish click. Any click that reaches
     * buttonPressConfirmed clears it, so the confirmation only holds when the two clicks come back
     * to back.
     */
    private String pendingInstantId = null;

    /**
     * Sector memory keys that hold lists of market ids. They are always read and written as whole
     * lists through readIdList and writeIdList.
     */
    private static final String MEM_PINNED = "$asihn_terraform_pinned";
    private static final String MEM_HIDDEN = "$asihn_terraform_hidden";

    /**
     * Sector memory list of star system names whose groups are collapsed in the colony column.
     */
    private static final String MEM_COLLAPSED = "$asihn_terraform_collapsed";

    /**
     * Index of the colony filter, used to index FILTER_NAMES. Each click moves it one step from 0
     * to 4 and then wraps back to 0.
     */
    private static final String MEM_FILTER = "$asihn_terraform_filter";
    public static final int FILTER_ALL = 0;
    public static final int FILTER_ACTIVE = 1;
    public static final int FILTER_AVAILABLE = 2;
    public static final int FILTER_PINNED = 3;
    public static final int FILTER_HIDDEN = 4;
    private static final String[] FILTER_NAMES = {"全部", "有进行中", "可开工", "收藏", "已隐藏"};

    /**
     * Prefixes for colony management. The suffix is a market id, except for FILTER_PREFIX, whose
     * suffix ("next") is never read.
     */
    private static final String PIN_PREFIX = "asihn_pin::";
    private static final String HIDE_PREFIX = "asihn_hide::";
    private static final String UNHIDE_ALL = "asihn_unhide_all";
    private static final String FILTER_PREFIX = "asihn_filter::";

    /**
     * The suffix is the system name exactly as groupOf returns it, which is also what
     * MEM_COLLAPSED stores.
     */
    private static final String GROUP_TOGGLE_PREFIX = "asihn_group::";

    /**
     * Project filter levels shared by both sections. pfCount limits the type grid to the first two
     * levels, while the condition list cycles through all three.
     */
    public static final int PF_CANDO = 0;
    public static final int PF_CANTDO = 1;
    public static final int PF_DONE = 2;
    private static final String[] PF_NAMES = {"可以做", "不可以做", "已完成"};
    /**
     * The suffix "type" or "cond" tells which section's filter a click advances;
     * buttonPressConfirmed only tests endsWith("type"), so every other suffix counts as the
     * condition filter.
     */
    private static final String PF_PREFIX = "asihn_pf::";

    /**
     * 来源筛选的三档：全部 / 原版 / mod。
     */
    public static final int SRC_ALL = 0;
    /**
     * 原版来源。
     */
    public static final int SRC_VANILLA = 1;
    /**
     * mod 来源。
     */
    public static final int SRC_MOD = 2;
    /**
     * Labels of the source filter, indexed by the SRC_* values. Only the planet-type grid reads
     * this filter.
     */
    private static final String[] SRC_NAMES = {"全部", "原版", "mod"};
    private static final String SRC_PREFIX = "asihn_src::";
    private static final String MEM_PF_SRC = "$asihn_terraform_pf_src";

    /**
     * 改造面板诊断探针 id。
     */
    private static final String PROBE_DIRECT = "asihn_probe::direct";
    private static final String PROBE_NESTED = "asihn_probe::nested";

    /**
     * 项目筛选档位键：条件改造和星球定型各存一份，互不影响。
     */
    private static String pfKey(boolean type) {
        return type ? MEM_PF_TYPE : MEM_PF_COND;
    }

    private static final String MEM_PF_COND = "$asihn_terraform_pf_cond";
    private static final String MEM_PF_TYPE = "$asihn_terraform_pf_type";

    /**
     * 读当前的项目筛选档位。
     */
    private static int projFilter(boolean type) {
        // A stored value that is not a Number, or that lies outside 0..2, reads as PF_CANDO. For
        // example, a stored 7 gives 0, and so does any failure to reach the sector.
        try {
            Object v = Global.getSector().getMemoryWithoutUpdate().get(pfKey(type));
            if (!(v instanceof Number)) return PF_CANDO;
            int i = ((Number) v).intValue();
            return i < PF_CANDO || i > PF_DONE ? PF_CANDO : i;
        } catch (Throwable ignored) {
            return PF_CANDO;
        }
    }

    /**
     * 写项目筛选档位。
     */
    private static void setProjFilter(boolean type, int mode) {
        // Stores the raw int without a range check; projFilter clamps the value when it is read
        // back. A failure is swallowed, so the click leaves the level unchanged.
        try {
            Global.getSector().getMemoryWithoutUpdate().set(pfKey(type), mode);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 来源筛选：读当前档位。
     */
    private static int srcFilter() {
        // Same clamping as projFilter: a non-number, a value outside 0..2 or any failure reads as
        // SRC_ALL.
        try {
            Object v = Global.getSector().getMemoryWithoutUpdate().get(MEM_PF_SRC);
            if (!(v instanceof Number)) return SRC_ALL;
            int i = ((Number) v).intValue();
            return i < SRC_ALL || i > SRC_MOD ? SRC_ALL : i;
        } catch (Throwable ignored) {
            return SRC_ALL;
        }
    }

    /**
     * 来源筛选：写当前档位。
     */
    private static void setSrcFilter(int mode) {
        try {
            Global.getSector().getMemoryWithoutUpdate().set(MEM_PF_SRC, mode);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Colour of everything tied to instant completion: the buttons, the cost notes and the hint at
     * the top of a section.
     */
    private static final Color SP_GREEN = new Color(163, 239, 128);

    /**
     * Values within 0.05 of a whole number print as that integer; all others print with one
     * decimal in the root locale, so the separator is always a dot. For example, 12.02 gives "12",
     * 12.96 gives "13" and 12.3 gives "12.3".
     */
    private static String trimNum(float v) {
        if (Math.abs(v - Math.round(v)) < 0.05f) return String.valueOf(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Base spacing between elements. The chain and the type grid use 60% of it, which is 6,
     * between their cells.
     */
    private static final float GAP = 10f;

    /**
     * Added to the project column width so the column reaches a little past the computed edge. A
     * 1000-wide panel gives 756 instead of 750.
     */
    private static final float RIGHT_EDGE_FILL = 6f;

    public static final String INTEL_TAG = "地貌改造";
    /**
     * Id of the colony shown in the right column. It stays null until the first build picks the
     * first player market that is not hidden, and it is reset to null when that colony is hidden
     * or is no longer a player colony.
     */
    private String selectedMarketId = null;

    /**
     * Project waiting for its second pause click. It is cleared when another colony is selected or
     * when the selected colony is hidden.
     */
    private String pendingCancelId = null;
    /**
     * Returns null while no sector exists; otherwise it returns the first intel of this class held
     * by the intel manager, or null if none has been added.
     */
    public static TerraformIntel getInstance() {
        if (Global.getSector() == null) return null;
        return (TerraformIntel) Global.getSector().getIntelManager().getFirstIntel(TerraformIntel.class);
    }

    /**
     * Adds a new instance only when getInstance finds none, so repeated calls return the same
     * object.
     */
    public static TerraformIntel createIfNeeded() {
        TerraformIntel existing = getInstance();
        if (existing != null) return existing;

        TerraformIntel intel = new TerraformIntel();
        Global.getSector().getIntelManager().addIntel(intel, false);
        return intel;
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("terraforming", "terraform_icon");
    }

    @Override
    public Color getTitleColor(IntelInfoPlugin.ListInfoMode mode) {
        return OCHRE;
    }

    @Override
    protected String getName() {
        return "地貌改造";
    }

    @Override
    public String getSmallDescriptionTitle() {
        return "地貌改造";
    }

    @Override
    public String getSortString() {
        return "asihn_1_地貌改造";
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds the section tag to the tags from the base class so the intel also appears under
        // that tag.
        Set<String> tags = super.getIntelTags(map);
        tags.add(INTEL_TAG);
        return tags;
    }

    /**
     * Builds the list entry: the title in ochre, followed by the number of running projects summed
     * over all eligible player colonies.
     */
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color grayColor = Misc.getGrayColor();
        info.addPara(getSmallDescriptionTitle(), this.getTitleColor(mode), 0.0f);
        info.addPara("进行中的改造：%s", 3.0f, grayColor, Misc.getHighlightColor(),
                     "" + getActiveProjectCount());
    }

    /**
     * Counts every active project of every non-excluded player colony, whatever the colony filter
     * or hidden list says.
     */
    private int getActiveProjectCount() {
        int count = 0;
        for (MarketAPI market : getPlayerMarkets()) {
            count += TerraformStateManager.getActiveProjects(market).size();
        }
        return count;
    }

    @Override
    public boolean hasSmallDescription() {
        return false;
    }

    @Override
    public boolean hasLargeDescription() {
        return true;
    }

    /**
     * Any exception thrown while building is logged and replaced by a one-line error message, so
     * the intel screen still opens. If even that message fails, the panel stays empty.
     */
    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        try {
            buildLargeDescription(panel, width, height);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class)
                  .error("地貌改造面板渲染失败（已拦截）", t);
            try {
                TooltipMakerAPI tip = panel.createUIElement(width, height, true);
                tip.addPara("面板渲染出错：详见 starsector.log", 10f,
                            Misc.getNegativeHighlightColor());
                panel.addUIElement(tip).inTL(0, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Lays the panel out in order: the background first, then the colony column on the left, the
     * project column to its right and finally the mode button. Width example: width 1000 gives
     * overviewWidth max(150, 240) = 240 and projectWidth 1000 - 240 - 10 + 6 = 756. Width 400
     * gives 96, which is raised to 150.
     */
    private void buildLargeDescription(CustomPanelAPI panel, float width, float height) {
        try {
            // Must run before any newButtonPanel call below, because each forwarder copies this
            // handle when it is created.
            currentUI = panel.getIntelUI();
        } catch (Throwable ignored) {
        }
        float pad = 10f;

        float overviewWidth = Math.max(150f, width * 0.3f * 0.8f);
        float projectWidth = width - overviewWidth - pad + RIGHT_EDGE_FILL;
        float contentHeight = height;

        List<MarketAPI> playerMarkets = getPlayerMarkets();

        // A selected colony that is no longer an eligible player colony is dropped together with
        // any pending pause.
        boolean selectedOwned = false;
        for (MarketAPI m : playerMarkets) {
            if (m.getId().equals(selectedMarketId)) selectedOwned = true;
        }
        if (!selectedOwned) {
            selectedMarketId = null;
            pendingCancelId = null;
        }
        // On the first build, or after the shown colony was hidden or lost, selects the first
        // player market in economy order that is not hidden.
        if (selectedMarketId == null) {
            for (MarketAPI m : playerMarkets) {
                if (!isHidden(m.getId())) {
                    selectedMarketId = m.getId();
                    break;
                }
            }
        }

        // Null when nothing is selected or when the id no longer matches a market; the right
        // column then shows a prompt instead of projects.
        MarketAPI displayedMarket = findMarket(selectedMarketId);

        // Painted before any other element is added so the two columns draw on top of it.
        paintBackground(panel, width, height, displayedMarket);

        TooltipMakerAPI overview = panel.createUIElement(overviewWidth, contentHeight, true);
        overview.addSectionHeading("殖民地", Alignment.MID, pad);

        // visible is already filtered and sorted. allCount counts every eligible colony, so the
        // label can show shown/total, for example 筛选：全部（3/5）.
        List<MarketAPI> visible = visibleMarkets();
        int allCount = getPlayerMarkets().size();
        if (allCount == 0) {
            overview.addPara("你还没有殖民地。", pad, Misc.getGrayColor());
        } else {
            overview.addButton(filterLabel(allCount, visible.size()), FILTER_PREFIX + "next",
                               DIM, DIM_DARK, Alignment.MID, CutStyle.ALL,
                               overviewWidth - 20f, 24f, 4f);
            // The bulk unhide button appears only while the hidden list is on screen and holds at
            // least one colony.
            if (filterMode() == FILTER_HIDDEN && !visible.isEmpty()) {
                overview.addButton("取消隐藏全部（" + visible.size() + "）", UNHIDE_ALL,
                                   DIM, DIM_DARK, Alignment.MID, CutStyle.ALL,
                                   overviewWidth - 20f, 22f, 2f);
            }
            if (visible.isEmpty()) {
                overview.addPara("当前筛选下没有殖民地。点上面的按钮换一档。", pad, Misc.getGrayColor());
            }
        }
        // A system header is drawn whenever the group differs from the row before it, so the
        // grouping depends entirely on the sort order from visibleMarkets. Collapse state is keyed
        // by system name, so every header with that name toggles together.
        String curGroup = null;
        for (MarketAPI market : visible) {
            String group = groupOf(market);
            if (!group.equals(curGroup)) {
                curGroup = group;
                boolean collapsed = isCollapsed(group);
                Color sysCol = systemColorOf(market, null);
                Color c = (sysCol != null) ? sysCol : DIM;
                Color cDark = c.darker().darker();
                overview.addButton((collapsed ? "[+] " : "[-] ") + group,
                                   GROUP_TOGGLE_PREFIX + group,
                                   collapsed ? cDark : c,
                                   collapsed ? cDark.darker() : cDark,
                                   Alignment.MID, CutStyle.ALL,
                                   overviewWidth - 20f, 22f, 6f);
                // The header of a collapsed group is still drawn so it can be expanded; only the
                // colony buttons under it are skipped.
                if (collapsed) continue;
            } else if (isCollapsed(group)) {
                continue;
            }
            // The selected colony uses the full planet colour and the others a darkened one. The
            // button data is the bare market id, which buttonPressConfirmed tests last, after all
            // the prefixed cases.
            boolean sel = market.getId().equals(selectedMarketId);
            Color base = asihn_PlanetColors.forMarket(market);
            if (base == null) base = getThemeColor(market);
            Color on = sel ? base : asihn_PlanetColors.dark(base, 0.55f);
            Color off = on.darker().darker();
            String label = (isPinned(market.getId()) ? "* " : "") + market.getName();
            overview.addButton(label, market.getId(),
                               on, off, Alignment.MID, CutStyle.ALL,
                               overviewWidth - 20f, 28f, 4f);
        }
        panel.addUIElement(overview).inTL(0, 0);

        TooltipMakerAPI rightPanel = panel.createUIElement(projectWidth, contentHeight, true);
        rightPanel.addSectionHeading("改造项目", Alignment.MID, pad);

        buildProjectListView(rightPanel, displayedMarket, projectWidth, pad);

        panel.addUIElement(rightPanel).inTL(overviewWidth + pad, 0);

        // The mode button takes the darkened planet colour, or gray when the shown colony has no
        // planet colour.
        Color modeBase = asihn_PlanetColors.forMarket(displayedMarket);
        Color modeOn = modeBase != null ? asihn_PlanetColors.dark(modeBase, 0.55f) : Color.GRAY;
        asihn_IntelBackground.addModeButton(panel, width, height, modeOn, modeOn.darker());
    }

    /**
     * Draws the right column for one colony: its name, the pin and hide toggles, the planet type,
     * and then the three project sections.
     */
    private void buildProjectListView(TooltipMakerAPI tooltip, MarketAPI displayedMarket,
                                      float projectWidth, float pad) {
        if (displayedMarket == null) {
            tooltip.addPara("从左侧选择一个殖民地。", pad, Misc.getGrayColor());
            return;
        }

        Color themeColor = getThemeColor(displayedMarket);

        tooltip.addPara("殖民地：%s", pad, Misc.getGrayColor(), themeColor, displayedMarket.getName());

        // A failure while drawing the two toggles is logged, and the rest of the column still
        // renders.
        try {
            String mid = displayedMarket.getId();
            boolean pinned = isPinned(mid);
            tooltip.addButton(pinned ? "取消收藏" : "收藏（置顶）",
                              PIN_PREFIX + mid,
                              pinned ? PIN_ON : NEUTRAL,
                              pinned ? PIN_ON_DARK : NEUTRAL_DARK,
                              Alignment.MID, CutStyle.ALL, 130f, 22f, 2f);
            boolean hidden = isHidden(mid);
            tooltip.addButton(hidden ? "取消隐藏" : "隐藏这个殖民地",
                              HIDE_PREFIX + mid,
                              hidden ? HIDE_ON : NEUTRAL,
                              hidden ? HIDE_ON_DARK : NEUTRAL_DARK,
                              Alignment.MID, CutStyle.ALL, 130f, 22f, 2f);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("殖民地管理按钮渲染失败", t);
        }

        // A market without a planet entity shows a dash as its type.
        String planetTypeName = "—";
        if (displayedMarket.getPlanetEntity() != null) {
            planetTypeName = displayedMarket.getPlanetEntity().getTypeNameWithWorld();
        }
        tooltip.addPara("行星类型：%s", 3f, Misc.getGrayColor(), Misc.getHighlightColor(), planetTypeName);

        tooltip.addSpacer(8f);

        renderProjects(tooltip, displayedMarket, projectWidth, pad);

        try {
            tooltip.setForceProcessInput(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops with a message when no project definitions are loaded. Otherwise it logs a throttled
     * probe and renders the chain, the type grid and the condition list, in that order.
     */
    private void renderProjects(TooltipMakerAPI tooltip, MarketAPI market,
                                float projectWidth, float pad) {
        if (TerraformProjectLoader.getAll().isEmpty()) {
            tooltip.addPara("没有加载到任何改造项目定义。", pad, Misc.getGrayColor());
            return;
        }

        probePanel(market);

        renderChain(tooltip, market, projectWidth, pad);

        renderTypeGrid(tooltip, market, projectWidth, pad);

        renderConditionList(tooltip, market, projectWidth, pad);

        tooltip.addSpacer(20f);
    }

    /**
     * Static, so the two-second throttle is shared by every instance. A rebuild within 2000 ms of
     * the last probe logs nothing.
     */
    private static long probeLastMs = 0;
    private static final long PROBE_INTERVAL_MS = 2000;

    /**
     * Writes one summary line for the colony, then one line per project of each of the three
     * sections, to the log. It runs at most once per PROBE_INTERVAL_MS, and any failure is logged
     * as a warning.
     */
    private void probePanel(MarketAPI market) {
        long now = System.currentTimeMillis();
        if (now - probeLastMs < PROBE_INTERVAL_MS) return;
        probeLastMs = now;
        try {
            StringBuilder sb = new StringBuilder();

            if (market == null) {
                sb.append("市场=null（未选中殖民地）");
                Global.getLogger(TerraformIntel.class).info("改造面板探针：" + sb);
                return;
            }

            String currentType = "";
            try {
                if (market.getPlanetEntity() != null) currentType = market.getPlanetEntity().getTypeId();
            } catch (Throwable ignored) {
            }
            sb.append("市场=").append(market.getName())
              .append(" type=").append(currentType)
              .append(" habitable=").append(market.hasCondition("habitable"));
            try {
                Object o = market.getMemoryWithoutUpdate().get(ORIGINAL_TYPE_KEY);
                sb.append(" origType=").append(o == null ? "-" : String.valueOf(o));
            } catch (Throwable ignored) {
            }
            try {
                sb.append(" habDone=")
                  .append(market.getMemoryWithoutUpdate().getBoolean("$asihn_habitable_done"));
            } catch (Throwable ignored) {
            }
            Global.getLogger(TerraformIntel.class).info("改造面板探针：" + sb);

            probeSection("宜居化");
            probeSection("星球条件改造");
            probeSection("星球定型");
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("改造面板探针输出失败", t);
        }
    }

    /**
     * Reads the selected colony again rather than taking it as a parameter. A failure reading one
     * project is logged, and the loop moves on to the next.
     */
    private void probeSection(String sec) {
        MarketAPI market = findMarket(selectedMarketId);
        if (market == null) return;
        List<TerraformProjectDef> list = sectionOf(sec);
        Global.getLogger(TerraformIntel.class).info("改造面板探针：" + sec + " 共 " + list.size() + " 项");
        for (int i = 0; i < list.size(); i++) {
            TerraformProjectDef def = list.get(i);
            try {
                TerraformAvailabilityChecker.Status st = TerraformAvailabilityChecker.getStatus(market, def.id);
                String reason = TerraformAvailabilityChecker.getBlockingReason(market, def.id);
                float elapsed = TerraformStateManager.getElapsedDays(market, def.id);
                float paused = TerraformStateManager.getPausedDays(market, def.id);
                Global.getLogger(TerraformIntel.class).info("改造面板探针：  " + def.id + " | " + def.name
                        + " | " + st
                        + " | 工期=" + asihn_Settings.projectDays(def) + " 已投入=" + trimNum(elapsed)
                        + " 暂停=" + trimNum(paused)
                        + " | 原因=" + (reason == null || reason.isEmpty() ? "-" : reason));
            } catch (Throwable t) {
                Global.getLogger(TerraformIntel.class).warn("改造面板探针： " + def.id + " 读取失败", t);
            }
        }
    }

    /**
     * Filters by exact section name and keeps the iteration order of the loader's map, so the
     * order of chain cells and grid cells follows that map.
     */
    private static List<TerraformProjectDef> sectionOf(String sec) {
        List<TerraformProjectDef> list = new ArrayList<>();
        for (TerraformProjectDef def : TerraformProjectLoader.getAll().values()) {
            if (!sec.equals(def.section)) continue;
            list.add(def);
        }
        return list;
    }

    /**
     * Completed projects are green, active ones use the highlight colour, available ones the theme
     * colour, and every other status, such as LOCKED, is gray.
     */
    private static Color statusColor(TerraformAvailabilityChecker.Status st, Color themeColor) {
        switch (st) {
            case COMPLETED:
                return Misc.getPositiveHighlightColor();
            case ACTIVE:
                return Misc.getHighlightColor();
            case AVAILABLE:
                return themeColor;
            default:
                return Misc.getGrayColor();
        }
    }

    /**
     * The active percentage is elapsed days over configured days, capped at 100 and truncated. 45
     * of 60 gives 75, 70 of 60 gives 100, and a zero total gives 0 instead of a division.
     */
    private static String shortStatus(MarketAPI market, TerraformProjectDef def) {
        TerraformAvailabilityChecker.Status st = TerraformAvailabilityChecker.getStatus(market, def.id);
        switch (st) {
            case COMPLETED:
                return "已完成";
            case ACTIVE:
                float total = asihn_Settings.projectDays(def);
                float earned = TerraformStateManager.getElapsedDays(market, def.id);
                int pct = total > 0 ? (int) Math.min(100, earned / total * 100f) : 0;
                return "进行中 " + pct + "%";
            case AVAILABLE:
                return "可发起";
            default:
                return "未满足";
        }
    }

    private void addInstantButtonGreen(TooltipMakerAPI tooltip, MarketAPI m,
                                       TerraformProjectDef def, float w) {
        addInstantButtonGreen(tooltip, m, def, w, true);
    }

    /**
     * Draws nothing unless instant completion is enabled and the project is ACTIVE; an exception
     * from the status check also hides the button. The width is at least 104. Grid cells pass
     * note=false, because the section hint already states the cost.
     */
    private void addInstantButtonGreen(TooltipMakerAPI tooltip, MarketAPI m,
                                       TerraformProjectDef def, float w, boolean note) {
        if (!asihn_Settings.instantCompleteEnabled()) return;
        if (tooltip == null || m == null || def == null) return;
        try {
            if (TerraformAvailabilityChecker.getStatus(m, def.id)
                != TerraformAvailabilityChecker.Status.ACTIVE) return;
        } catch (Throwable ignored) {
            return;
        }
        int sp = asihn_Settings.instantCompleteStoryPoints();
        String label = instantButtonLabel(def, sp);
        float bw = Math.max(104f, w);
        tooltip.addButton(label, PROJECT_INSTANT_PREFIX + def.id,
                          SP_GREEN, SP_GREEN.darker().darker(),
                          Alignment.MID, CutStyle.ALL, bw, 20f, 2f);
        if (note) addInstantCostNote(tooltip, def, sp, 1f);
    }

    /**
     * Switches to the confirm label when this project is the one waiting for its second click.
     */
    private String instantButtonLabel(TerraformProjectDef def, int sp) {
        if (def != null && def.id != null && def.id.equals(pendingInstantId)) return "确认立刻完成";
        return "立刻完成";
    }

    /**
     * A cost of zero or less reads as free. A pending confirmation appends the "click again"
     * suffix.
     */
    private void addInstantCostNote(TooltipMakerAPI tooltip, TerraformProjectDef def,
                                    int sp, float pad) {
        if (tooltip == null) return;
        String note = sp <= 0 ? "免费" : ("消耗 " + sp + " 故事点");
        if (def != null && def.id != null && def.id.equals(pendingInstantId)) note += "，再点一次确认";
        tooltip.addPara(note, SP_GREEN, pad);
    }

    /**
     * Uses the same gate as addInstantButtonGreen, but wraps the button in a panel as wide as the
     * cell and offsets it by half the spare width; a 102-wide cell with a 94-wide button places it
     * at x = 4. The panel carries a ButtonForwarder, so its clicks reach handleInstantClick. If
     * building the panel fails, a plain button is added instead.
     */
    private void addInstantButtonGreenCentered(TooltipMakerAPI tooltip, MarketAPI m,
                                               TerraformProjectDef def,
                                               float bw, float panelW) {
        if (!asihn_Settings.instantCompleteEnabled()) return;
        if (tooltip == null || m == null || def == null) return;
        try {
            if (TerraformAvailabilityChecker.getStatus(m, def.id)
                != TerraformAvailabilityChecker.Status.ACTIVE) return;
        } catch (Throwable ignored) {
            return;
        }
        int sp = asihn_Settings.instantCompleteStoryPoints();
        String label = instantButtonLabel(def, sp);
        try {
            // The panel is never narrower than the button, so the offset is never negative.
            float pw = panelW < bw ? bw : panelW;
            CustomPanelAPI cp =
                    newButtonPanel(pw, 20f);
            TooltipMakerAPI ctt = cp.createUIElement(bw, 20f, false);
            ctt.addButton(label, PROJECT_INSTANT_PREFIX + def.id,
                          SP_GREEN, SP_GREEN.darker().darker(),
                          Alignment.MID, CutStyle.ALL, bw, 20f, 0f);
            cp.addUIElement(ctt).inTL((pw - bw) / 2f, 0f);
            tooltip.addCustom(cp, 2f);
            tooltip.setForceProcessInput(true);
        } catch (Throwable ignored) {
            tooltip.addButton(label, PROJECT_INSTANT_PREFIX + def.id,
                              SP_GREEN, SP_GREEN.darker().darker(),
                              Alignment.MID, CutStyle.ALL, bw, 20f, 2f);
        }
        addInstantCostNote(tooltip, def, sp, 1f);
    }

    /**
     * Maps known project ids to sprite keys in the asihn_step category. Any other id returns null,
     * and the icon helpers then draw nothing.
     */
    private static String stepIconKey(String defId) {
        if (defId == null) return null;
        if (defId.equals("asihn_magnetize")) return "asihn_step_magnetize";
        if (defId.equals("asihn_derad")) return "asihn_step_derad";
        if (defId.equals("asihn_atmo")) return "asihn_step_atmo";
        if (defId.equals("asihn_atmo_norm")) return "asihn_step_atmo_norm";
        if (defId.equals("asihn_temp_extreme")) return "asihn_step_temp";
        if (defId.equals("asihn_water")) return "asihn_step_water";
        if (defId.equals("asihn_habitable")) return "asihn_step_habitable";
        if (defId.equals("asihn_type_terran")) return "asihn_type_terran";
        if (defId.equals("asihn_type_jungle")) return "asihn_type_jungle";
        if (defId.equals("asihn_type_tundra")) return "asihn_type_tundra";
        if (defId.equals("asihn_type_desert")) return "asihn_type_desert";
        if (defId.equals("asihn_type_arid")) return "asihn_type_arid";
        if (defId.equals("asihn_type_water")) return "asihn_type_water";
        return null;
    }

    private static void addStepIcon(TooltipMakerAPI tooltip, String defId, float size, float pad) {
        String key = stepIconKey(defId);
        if (key == null) return;
        try {
            tooltip.addImage(Global.getSettings().getSpriteName("asihn_step", key), size, size, pad);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Centres the icon in the cell the same way the buttons are centred. This panel gets no plugin
     * because an image needs no click handling, and a missing sprite is swallowed.
     */
    private static void addStepIconCentered(TooltipMakerAPI tooltip, String defId,
                                            float size, float pad, float panelW) {
        String key = stepIconKey(defId);
        if (key == null) return;
        try {
            float pw = panelW < size ? size : panelW;
            CustomPanelAPI cp =
                    Global.getSettings().createCustom(pw, size, null);
            TooltipMakerAPI ctt = cp.createUIElement(size, size, false);
            ctt.addImage(Global.getSettings().getSpriteName("asihn_step", key), size, size, 0f);
            cp.addUIElement(ctt).inTL((pw - size) / 2f, 0f);
            tooltip.addCustom(cp, pad);
            tooltip.setForceProcessInput(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Generic centred button inside a forwarding panel. If that panel cannot be built, the
     * fallback button goes straight onto the tooltip, with the caller's pad.
     */
    private void addCenteredButton(TooltipMakerAPI tooltip, String label, String data,
                                   Color bg, Color bgDark, float bw, float pad, float panelW) {
        try {
            float pw = panelW < bw ? bw : panelW;
            CustomPanelAPI cp =
                    newButtonPanel(pw, 20f);
            TooltipMakerAPI ctt = cp.createUIElement(bw, 20f, false);
            ctt.addButton(label, data, bg, bgDark, Alignment.MID, CutStyle.ALL, bw, 20f, 0f);
            cp.addUIElement(ctt).inTL((pw - bw) / 2f, 0f);
            tooltip.addCustom(cp, pad);
            tooltip.setForceProcessInput(true);
        } catch (Throwable ignored) {
            tooltip.addButton(label, data, bg, bgDark, Alignment.MID, CutStyle.ALL, bw, 20f, pad);
        }
    }

    /**
     * Draws the habitability chain as one row of equal cells, each holding an icon, a name and a
     * short status. Only the first step that is AVAILABLE or ACTIVE gets action buttons, and a
     * wide button below the row repeats that action with the project name. Width example: 7 steps
     * in a 756 column give usable 756 - 6*6 - 4 = 716 and cellW = max(96, 102.3) = 102.3.
     */
    private void renderChain(TooltipMakerAPI tooltip, MarketAPI market,
                             float projectWidth, float pad) {
        List<TerraformProjectDef> chain = sectionOf("宜居化");
        if (chain.isEmpty()) return;

        tooltip.addSectionHeading("宜居化", Alignment.MID, pad);

        int n = chain.size();
        float cellGap = GAP * 0.6f;
        float usable = projectWidth - cellGap * (n - 1) - 4f;
        float cellW = Math.max(96f, usable / n);
        float cellH = 150f;

        // Scans in chain order and stops at the first step that can be started or is running. A
        // value of -1 means no step qualifies, which prints the completion line further down.
        int activeIdx = -1;
        for (int i = 0; i < n; i++) {
            TerraformAvailabilityChecker.Status st =
                    TerraformAvailabilityChecker.getStatus(market, chain.get(i).id);
            if (st == TerraformAvailabilityChecker.Status.AVAILABLE
                || st == TerraformAvailabilityChecker.Status.ACTIVE) {
                activeIdx = i;
                break;
            }
        }

        // A failure while building the row is logged; the action button below is still drawn.
        try {
            CustomPanelAPI row = newButtonPanel(projectWidth, cellH);
            Color themeColor = getThemeColor(market);
            for (int i = 0; i < n; i++) {
                TerraformProjectDef def = chain.get(i);
                TerraformAvailabilityChecker.Status st =
                        TerraformAvailabilityChecker.getStatus(market, def.id);
                TooltipMakerAPI cell = row.createUIElement(cellW, cellH, false);
                addStepIconCentered(cell, def.id, 44f, 2f, cellW);
                LabelAPI nameLbl = cell.addPara(
                        asihn_ResourceTiers.displayName(market, def),
                        statusColor(st, themeColor), 2f);
                try { nameLbl.setAlignment(Alignment.MID); } catch (Throwable ignored) {}
                LabelAPI stLbl = cell.addPara(
                        shortStatus(market, def), Misc.getGrayColor(), 1f);
                try { stLbl.setAlignment(Alignment.MID); } catch (Throwable ignored) {}
                // Button choice for the current step: a running step shows pause, or the confirm
                // label when the pause is pending. A startable step with more than 0.01 paused
                // days shows continue; otherwise it shows next. Both continue and next send the
                // start prefix.
                if (i == activeIdx) {
                    float bw = Math.max(84f, cellW - 8f);
                    boolean canResume = TerraformStateManager.getPausedDays(market, def.id) > 0.01f;
                    boolean active = st == TerraformAvailabilityChecker.Status.ACTIVE;
                    String label;
                    String data;
                    if (active) {
                        label = def.id.equals(pendingCancelId) ? "确认暂停" : "暂停工程";
                        data = PROJECT_CANCEL_PREFIX + def.id;
                    } else if (canResume) {
                        label = "下一步（继续）";
                        data = PROJECT_BTN_PREFIX + def.id;
                    } else {
                        label = "下一步";
                        data = PROJECT_BTN_PREFIX + def.id;
                    }
                    addCenteredButton(cell, label, data, themeColor, OCHRE_DARK, bw, 20f, cellW);
                    addInstantButtonGreenCentered(cell, market, def, bw, cellW);
                }
                // Cells sit at i * (cellW + gap); with 102.3 and 6, the third cell starts at
                // 216.6.
                row.addUIElement(cell).inTL(i * (cellW + cellGap), 0f);
            }
            tooltip.addCustom(row, pad);
            tooltip.setForceProcessInput(true);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("宜居化链渲染失败", t);
        }

        // Below the row: while a pause is pending, the pause button turns to the negative colour.
        // The next button takes the colour of the step's target planet type when one maps, and
        // otherwise the colony theme.
        if (activeIdx < 0) {
            tooltip.addPara("宜居化已完成。", 3f, Misc.getPositiveHighlightColor());
        } else {
            TerraformProjectDef def = chain.get(activeIdx);
            TerraformAvailabilityChecker.Status st =
                    TerraformAvailabilityChecker.getStatus(market, def.id);
            boolean canResume = TerraformStateManager.getPausedDays(market, def.id) > 0.01f;
            String label;
            String data;
            Color bg, bgDark;
            if (st == TerraformAvailabilityChecker.Status.ACTIVE) {
                boolean pending = def.id.equals(pendingCancelId);
                label = pending ? "确认暂停工程：" + def.name : "暂停工程：" + def.name;
                data = PROJECT_CANCEL_PREFIX + def.id;
                bg = pending ? Misc.getNegativeHighlightColor() : OCHRE_DARK;
                bgDark = bg.darker().darker();
            } else {
                label = "下一步：" + def.name + (canResume ? "（继续）" : "");
                data = PROJECT_BTN_PREFIX + def.id;
                Color tc = asihn_PlanetColors.forType(
                        TerraformVisuals.targetTypeOf(def.id));
                bg = (tc != null) ? tc : getThemeColor(market);
                bgDark = OCHRE_DARK;
            }
            tooltip.addButton(label, data, bg, bgDark, Alignment.MID, CutStyle.ALL,
                              projectWidth - 20f, 24f, 3f);
            // Any blocking reason is printed in parentheses under the button, whatever the status
            // of the step.
            String reason2 = TerraformAvailabilityChecker.getBlockingReason(market, def.id);
            if (reason2 != null && !reason2.isEmpty()) {
                tooltip.addPara("（%s）", 1f, Misc.getGrayColor(),
                                Misc.getHighlightColor(), reason2);
            }
        }
    }

    /**
     * Every custom panel that holds buttons gets a new forwarder bound to the current UI handle,
     * because clicks on buttons inside such a panel arrive at the panel plugin's buttonPressed.
     */
    private CustomPanelAPI newButtonPanel(float pw, float ph) {
        return Global.getSettings().createCustom(pw, ph, new ButtonForwarder(this, currentUI));
    }

    /**
     * A plugin that draws nothing and ignores raw input. Its only job is to relay button clicks
     * from custom panels back to the intel, together with the UI handle it was built with.
     */
    private static final class ButtonForwarder implements CustomUIPanelPlugin {
        private final TerraformIntel intel;
        private final IntelUIAPI ui;

        ButtonForwarder(TerraformIntel intel, IntelUIAPI ui) {
            this.intel = intel;
            this.ui = ui;
        }

        @Override
        public void positionChanged(PositionAPI pos) {
        }

        @Override
        public void renderBelow(float alphaMult) {
        }

        @Override
        public void render(float alphaMult) {
        }

        @Override
        public void advance(float amount) {
        }

        @Override
        public void processInput(List<InputEventAPI> events) {
        }

        /**
         * Instant-finish clicks must skip buttonPressConfirmed, which clears pendingInstantId
         * first and would reset the two-click confirmation on every click. Any exception is logged
         * and the click is dropped.
         */
        @Override
        public void buttonPressed(Object buttonData) {
            try {
                Global.getLogger(TerraformIntel.class).info("改造面板：容器内按钮转发 id=" + buttonData);
                if (buttonData instanceof String
                    && ((String) buttonData).startsWith(PROJECT_INSTANT_PREFIX)) {
                    intel.handleInstantClick((String) buttonData, ui);
                    return;
                }
                intel.buttonPressConfirmed(buttonData, ui);
            } catch (Throwable t) {
                Global.getLogger(TerraformIntel.class).warn("容器内按钮转发失败", t);
            }
        }
    }

    /**
     * Two-click instant completion for buttons inside panels. The first valid click stores the id
     * and rebuilds, so the label reads confirm. A second click on the same id spends story points,
     * finishes the project and rebuilds. The checks run in order: the definition and colony exist,
     * the feature is enabled, the project is still ACTIVE, and there are enough points. The
     * disabled case returns without touching the pending id or rebuilding.
     */
    void handleInstantClick(String data, IntelUIAPI ui) {
        String id = data.substring(PROJECT_INSTANT_PREFIX.length());
        TerraformProjectDef def = TerraformProjectLoader.get(id);
        MarketAPI m = findMarket(selectedMarketId);

        Global.getLogger(TerraformIntel.class).info("改造面板探针：点击立刻完成 id=" + id
                + " def=" + (def == null ? "null" : def.name)
                + " market=" + (m == null ? "null" : m.getName())
                + " pending=" + pendingInstantId);

        if (def == null || m == null) {
            clearPendingInstant();
            return;
        }
        if (!asihn_Settings.instantCompleteEnabled()) return;
        /* ACTIVE 上再做一次防御检查。 */
        if (TerraformAvailabilityChecker.getStatus(m, id)
            != TerraformAvailabilityChecker.Status.ACTIVE) {
            clearPendingInstant();
            ui.recreateIntelUI();
            return;
        }
        int sp = asihn_Settings.instantCompleteStoryPoints();
        // If the story point total cannot be read, 0 is used, which blocks any cost above zero.
        int have = 0;
        try {
            have = Global.getSector().getPlayerStats().getStoryPoints();
        } catch (Throwable ignored) {
            // 拿不到就按 0 处理，sp>0 时下面会被拦。
        }
        // For example, a cost of 2 with 1 point held resets the pending id and rebuilds, so the
        // click never becomes an armed confirmation.
        if (sp > 0 && have < sp) {
            Global.getLogger(TerraformIntel.class).info("改造面板：故事点不足，需要 "
                    + sp + " 点，现有 " + have + " 点（id=" + id + "）");
            pendingInstantId = null;
            ui.recreateIntelUI();
            return;
        }

        // A first click, or a click on a different project from the pending one, only arms the
        // confirmation and returns.
        if (!id.equals(pendingInstantId)) {
            pendingInstantId = id;
            ui.recreateIntelUI();
            return;
        }
        // Cleared before spending, so an exception below leaves the button unarmed.
        pendingInstantId = null;
        try {
            // Points are spent before the project is finished. The call passes the same 0.10
            // fraction that InstantDelegate reports, and a log line naming the project and the
            // colony.
            if (sp > 0) {
                Global.getSector().getPlayerStats().spendStoryPoints(
                        sp, true, null, false, 0.10f,
                        "立刻完成改造 - " + def.name + "（" + m.getName() + "）");
            }
            finishInstantly(m, def);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).error(
                    "立刻完成失败（两段式）：" + id, t);
        }
        try {
            if (ui != null) ui.recreateIntelUI();
        } catch (Throwable ignored) {
        }
    }

    private void clearPendingInstant() {
        if (pendingInstantId != null) pendingInstantId = null;
    }

    /**
     * Draws the planet-type section: the filter and source buttons, an optional instant-cost hint,
     * then a three-column grid. A project is shown when its doable state (AVAILABLE or ACTIVE)
     * matches the filter and its fromMod flag fits the source filter, so the cannot-do level lists
     * both LOCKED and COMPLETED types.
     */
    private void renderTypeGrid(TooltipMakerAPI tooltip, MarketAPI market,
                                float projectWidth, float pad) {
        List<TerraformProjectDef> defs = sectionOf("星球定型");
        if (defs.isEmpty()) return;

        tooltip.addSectionHeading("星球定型", Alignment.MID, pad);
        addProjectFilterButton(tooltip, projectWidth, "定型", true);
        addSourceFilterButton(tooltip);
        addInstantCostHintForSection(tooltip, market, defs);

        int filter = projFilter(true);
        // 定型项目没有"已完成"档
        if (filter >= PF_DONE) filter = PF_CANDO;
        int src = srcFilter();
        final int COLS = 3;
        float gap = GAP * 0.6f;
        // For a 756 column: (756 - 12 - 4) / 3 = 246.7, and never below 110.
        float cellW = Math.max(110f, (projectWidth - gap * (COLS - 1) - 4f) / COLS);
        float cellH = 54f;
        List<TerraformProjectDef> shown = new ArrayList<>();
        for (TerraformProjectDef def : defs) {
            TerraformAvailabilityChecker.Status st =
                    TerraformAvailabilityChecker.getStatus(market, def.id);
            boolean doable = st == TerraformAvailabilityChecker.Status.AVAILABLE
                             || st == TerraformAvailabilityChecker.Status.ACTIVE;
            if (doable != (filter == PF_CANDO)) continue;
            if (src == SRC_VANILLA && def.fromMod) continue;
            if (src == SRC_MOD && !def.fromMod) continue;
            shown.add(def);
        }
        // When nothing matches, the source filter messages take precedence over the filter-level
        // messages.
        if (shown.isEmpty()) {
            String emptyMsg;
            if (src == SRC_MOD) {
                emptyMsg = "没有其他 mod 提供的宜居类型可改（装宜居类 mod 后这里才会出现）。";
            } else if (src == SRC_VANILLA) {
                emptyMsg = "当前档里没有原版就有的定型项目。";
            } else if (filter == PF_DONE) {
                emptyMsg = "定型项目不会进入已完成档（可以反复切换）。";
            } else if (filter == PF_CANTDO) {
                emptyMsg = "没有改不了的星球类型。";
            } else {
                emptyMsg = "现在没有可以改的星球类型。";
            }
            tooltip.addPara(emptyMsg, Misc.getGrayColor(), 3f);
            return;
        }

        try {
            // The row count rounds up: 5 shown gives (5 + 2) / 3 = 2 rows and a height of 2 * (54
            // + 6) = 120.
            float h = ((shown.size() + COLS - 1) / COLS) * (cellH + gap);
            CustomPanelAPI grid = newButtonPanel(projectWidth, h);
            for (int i = 0; i < shown.size(); i++) {
                TerraformProjectDef def = shown.get(i);
                // With the widths above, index 4 lands in row 1, column 1, at x = 252.7 and y =
                // 60.
                int row = i / COLS;
                int col = i % COLS;
                TerraformAvailabilityChecker.Status st =
                        TerraformAvailabilityChecker.getStatus(market, def.id);
                TooltipMakerAPI cell = grid.createUIElement(cellW, cellH, false);
                Color gridTc = getThemeColor(market);
                Color gridOc = OCHRE_DARK;
                // A cell whose project targets a planet type takes that type's colour and a
                // half-dark shade of it; other cells keep the colony theme and ochre.
                String targetType = TerraformVisuals.targetTypeOf(def.id);
                if (targetType != null && !targetType.isEmpty()) {
                    Color tc = asihn_PlanetColors.forType(targetType);
                    if (tc != null) {
                        gridTc = tc;
                        gridOc = asihn_PlanetColors.dark(tc, 0.5f);
                    }
                }
                // An available cell shows a start button and the configured days. An active cell
                // shows its percentage, elapsed and total days, and the instant button. Any other
                // status shows the name and the blocking reason, or a default text.
                if (st == TerraformAvailabilityChecker.Status.AVAILABLE) {
                    cell.addButton(def.name, PROJECT_BTN_PREFIX + def.id,
                                   gridTc, gridOc, Alignment.MID, CutStyle.ALL,
                                   cellW - 4f, 24f, 2f);
                    cell.addPara("工期 " + trimNum(asihn_Settings.projectDays(def)) + " 天", Misc.getGrayColor(), 1f);
                } else if (st == TerraformAvailabilityChecker.Status.ACTIVE) {
                    float earned = TerraformStateManager.getElapsedDays(market, def.id);
                    float total = asihn_Settings.projectDays(def);
                    int pct = total > 0 ? (int) Math.min(100, earned / total * 100f) : 0;
                    cell.addPara(def.name + "  " + pct + "%", statusColor(st, gridTc), 2f);
                    cell.addPara("进行中 " + trimNum(earned) + " / " + trimNum(total) + " 天", Misc.getGrayColor(), 1f);
                    addInstantButtonGreen(cell, market, def, cellW - 4f, false);
                } else {
                    String reason = TerraformAvailabilityChecker.getBlockingReason(market, def.id);
                    cell.addPara(def.name, statusColor(st, gridTc), 2f);
                    cell.addPara(reason != null && !reason.isEmpty() ? reason : "暂不可改",
                                 Misc.getGrayColor(), 1f);
                }
                cell.setForceProcessInput(true);
                grid.addUIElement(cell).inTL(col * (cellW + gap), row * (cellH + gap));
            }
            tooltip.addCustom(grid, pad);
            tooltip.setForceProcessInput(true);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("星球定型网格渲染失败", t);
        }
    }

    /**
     * The type grid has two levels (can-do and cannot-do); the condition list has all three.
     */
    private static int pfCount(boolean type) {
        return type ? 2 : PF_NAMES.length;
    }

    /**
     * Prints the shared cost line once above the section, only when instant finishing is enabled
     * and at least one of its projects is ACTIVE. A failure in the status check suppresses the
     * line.
     */
    private void addInstantCostHintForSection(TooltipMakerAPI tooltip, MarketAPI market,
                                              List<TerraformProjectDef> defs) {
        if (tooltip == null || market == null || defs == null) return;
        if (!asihn_Settings.instantCompleteEnabled()) return;
        boolean any = false;
        try {
            for (TerraformProjectDef d : defs) {
                if (TerraformAvailabilityChecker.getStatus(market, d.id)
                    == TerraformAvailabilityChecker.Status.ACTIVE) {
                    any = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
            return;
        }
        if (!any) return;
        int sp = asihn_Settings.instantCompleteStoryPoints();
        String s = sp > 0
                ? "开工中的项目可以立刻完成：每次消耗 " + sp + " 故事点，点两次确认。"
                : "开工中的项目可以立刻完成：当前免费，点两次确认。";
        tooltip.addPara(s, SP_GREEN, 2f);
    }

    /**
     * The label shows the current level and the colour marks it: ochre for can-do, teal for done
     * and dim for cannot-do. The level is first clamped by pfCount, so the type button never shows
     * the done label.
     */
    private void addProjectFilterButton(TooltipMakerAPI tooltip, float projectWidth,
                                        String what, boolean type) {
        int filter = projFilter(type);
        if (filter >= pfCount(type)) filter = PF_CANDO;
        String label = "筛选（" + what + "）：" + PF_NAMES[filter];
        Color tc = filter == PF_CANDO ? OCHRE : filter == PF_DONE ? PIN_ON : DIM;
        Color oc = filter == PF_CANDO ? OCHRE_DARK : filter == PF_DONE ? PIN_ON_DARK : DIM_DARK;
        tooltip.addButton(label, PF_PREFIX + (type ? "type" : "cond"),
                          tc, oc, Alignment.MID, CutStyle.ALL, 190f, 22f, 3f);
    }

    /**
     * The source button is neutral while set to all and ochre when narrowed to one source; clicks
     * cycle all, vanilla, mod.
     */
    private void addSourceFilterButton(TooltipMakerAPI tooltip) {
        int src = srcFilter();
        if (src < SRC_ALL || src >= SRC_NAMES.length) src = SRC_ALL;
        String label = "来源：" + SRC_NAMES[src];
        Color tc = src == SRC_ALL ? NEUTRAL : OCHRE;
        Color oc = src == SRC_ALL ? NEUTRAL_DARK : OCHRE_DARK;
        tooltip.addButton(label, SRC_PREFIX + "type",
                          tc, oc, Alignment.MID, CutStyle.ALL, 190f, 22f, 3f);
    }

    /**
     * Draws the condition section. It skips other sections and definitions that
     * asihn_ResourceTiers reports as capped, and keeps only projects that are active, available,
     * completed, or locked with their state requirements met. It then applies the filter. Every
     * kept project that the filter rejects is counted in fullyDoneCount and reported in the
     * closing hint.
     */
    private void renderConditionList(TooltipMakerAPI tooltip, MarketAPI market,
                                     float projectWidth, float pad) {
        Map<String, TerraformProjectDef> projects = TerraformProjectLoader.getAll();

        tooltip.addSectionHeading("星球条件改造", Alignment.MID, pad);

        if (projects.isEmpty()) {
            tooltip.addPara("没有加载到任何改造项目定义。", pad, Misc.getGrayColor());
            return;
        }

        addProjectFilterButton(tooltip, projectWidth, "条件", false);
        int filter = projFilter(false);

        List<TerraformProjectDef> conditions = new ArrayList<>();
        int fullyDoneCount = 0;
        for (TerraformProjectDef def : projects.values()) {
            if (!"星球条件改造".equals(def.section)) continue;
            TerraformAvailabilityChecker.Status st =
                    TerraformAvailabilityChecker.getStatus(market, def.id);
            if (asihn_ResourceTiers.isCapped(market, def)) continue;

            boolean relevant = (st == TerraformAvailabilityChecker.Status.ACTIVE)
                               || (st == TerraformAvailabilityChecker.Status.AVAILABLE)
                               || (st == TerraformAvailabilityChecker.Status.COMPLETED);
            if (st == TerraformAvailabilityChecker.Status.LOCKED
                    && TerraformAvailabilityChecker.stateRequirementsMet(market, def.id)) {
                relevant = true;
            }
            if (!relevant) continue;
            boolean conditionDoable =
                    st == TerraformAvailabilityChecker.Status.ACTIVE
                    || st == TerraformAvailabilityChecker.Status.AVAILABLE;
            boolean pass;
            // Done shows only COMPLETED. Cannot-do shows the locked projects that passed the
            // relevance test. Can-do shows ACTIVE and AVAILABLE.
            if (filter == PF_DONE) {
                pass = st == TerraformAvailabilityChecker.Status.COMPLETED;
            } else if (filter == PF_CANTDO) {
                pass = !conditionDoable && st != TerraformAvailabilityChecker.Status.COMPLETED;
            } else {
                pass = conditionDoable;
            }
            if (!pass) {
                fullyDoneCount++;
                continue;
            }
            conditions.add(def);
        }
        Color themeColor = getThemeColor(market);
        // Status is read again for each row, so the colour and the controls reflect the state at
        // drawing time.
        for (TerraformProjectDef def : conditions) {
            TerraformAvailabilityChecker.Status status =
                    TerraformAvailabilityChecker.getStatus(market, def.id);

            String displayName = asihn_ResourceTiers.displayName(market, def);
            Color nameColor;
            switch (status) {
                case ACTIVE:
                    nameColor = Misc.getHighlightColor();
                    break;
                case AVAILABLE:
                    nameColor = themeColor;
                    break;
                case COMPLETED:
                    nameColor = Misc.getPositiveHighlightColor();
                    break;
                default:
                    nameColor = Misc.getGrayColor();
                    break;
            }
            tooltip.addPara(displayName, nameColor, 6f);

            switch (status) {
                case ACTIVE: {

                    // durNote appears when the configured days differ from def.days by more than
                    // 0.05; 90 configured against 120 in the definition adds "，原 120 天".
                    float earned = TerraformStateManager.getElapsedDays(market, def.id);
                    float total = asihn_Settings.projectDays(def);
                    int pct = total > 0 ? (int) Math.min(100, earned / total * 100f) : 0;
                    String durNote = (Math.abs(total - def.days) > 0.05f)
                                     ? "，原 " + trimNum(def.days) + " 天" : "";
                    tooltip.addPara("  进行中  %s%%（%s / %s 天%s）", 1f,
                                    Misc.getGrayColor(), Misc.getHighlightColor(),
                                    "" + pct, trimNum(earned), trimNum(total), durNote);
                    // Pause needs a second click; while pending, the button turns to the negative
                    // colour and promises that progress is kept.
                    boolean pendingCancel = def.id.equals(pendingCancelId);
                    tooltip.addButton(pendingCancel ? "确认暂停（进度保留）" : "暂停工程",
                                      PROJECT_CANCEL_PREFIX + def.id,
                                      pendingCancel ? Misc.getNegativeHighlightColor() : OCHRE_DARK,
                                      pendingCancel ? Misc.getNegativeHighlightColor().darker() : OCHRE_DARK.darker(),
                                      Alignment.MID, CutStyle.ALL, 170f, 22f, 2f);
                    addInstantButtonGreen(tooltip, market, def, 170f);
                    break;
                }
                case AVAILABLE: {
                    // A project with more than 0.01 paused days shows its saved progress and a
                    // continue button; otherwise it shows the duration line and a start button.
                    // Both buttons send the start prefix.
                    float total = asihn_Settings.projectDays(def);
                    float paused = TerraformStateManager.getPausedDays(market, def.id);
                    String durLine;
                    if (paused > 0.01f) {
                        durLine = "  已暂停：已完成 " + trimNum(paused) + " / " + trimNum(total)
                                   + " 天（点“继续”从原进度接着建）";
                    } else {
                        durLine = "  工期 " + trimNum(total) + " 天";
                        if (Math.abs(total - def.days) > 0.05f) durLine += "（原 " + trimNum(def.days) + " 天）";
                    }
                    tooltip.addPara(durLine, Misc.getGrayColor(), 1f);
                    Color btnTc = themeColor;
                    Color btnOc = OCHRE_DARK;
                    String typeTarget = TerraformVisuals.targetTypeOf(def.id);
                    if (typeTarget != null && !typeTarget.isEmpty()) {
                        Color tc = asihn_PlanetColors.forType(typeTarget);
                        if (tc != null) {
                            btnTc = tc;
                            btnOc = asihn_PlanetColors.dark(tc, 0.5f);
                        }
                    }
                    float paused2 = TerraformStateManager.getPausedDays(market, def.id);
                    tooltip.addButton(paused2 > 0.01f ? "继续" : "发起",
                                      PROJECT_BTN_PREFIX + def.id,
                                      btnTc, btnOc, Alignment.MID, CutStyle.ALL, 100f, 22f, 2f);
                    break;
                }
                case COMPLETED:
                    tooltip.addPara("  已完成", 1f, Misc.getGrayColor());
                    break;
                case LOCKED: {
                    // Falls back to a generic "prerequisites not met" text when the checker gives
                    // no reason.
                    String reason = TerraformAvailabilityChecker.getBlockingReason(market, def.id);
                    tooltip.addPara("  " + (reason != null ? reason : "前置未满足"), Misc.getGrayColor(), 1f);
                    break;
                }
            }
        }

        // With no rows, the message depends on the filter. Otherwise the hint counts the projects
        // that only appear under another level.
        if (conditions.isEmpty()) {
            tooltip.addPara(filter == PF_DONE
                    ? "还没有已完成的条件改造项目。"
                    : filter == PF_CANTDO
                    ? "没有不可做的条件改造项目（都已完成或都能做）。"
                    : "现在没有可以发起的条件改造项目。",
                    Misc.getGrayColor(), 6f);
        } else if (fullyDoneCount > 0) {
            tooltip.addPara("（另有 %s 个项目在另一档里，点上面的筛选按钮切换。）",
                            6f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + fullyDoneCount);
        }
    }

    /**
     * The status is checked again because the panel may have been drawn before the state changed;
     * anything other than AVAILABLE only rebuilds. A missing colony or id is logged, and nothing
     * is rebuilt.
     */
    private void handleProjectButton(String projectId, IntelUIAPI ui) {
        MarketAPI market = findMarket(selectedMarketId);
        if (market == null || projectId == null) {
            Global.getLogger(TerraformIntel.class).info("项目按钮：市场或项目为空（selectedMarketId="
                    + selectedMarketId + "，project=" + projectId + "），未处理");
            return;
        }
        TerraformAvailabilityChecker.Status st =
                TerraformAvailabilityChecker.getStatus(market, projectId);
        if (st != TerraformAvailabilityChecker.Status.AVAILABLE) {
            Global.getLogger(TerraformIntel.class).info("项目按钮：不可发起 status=" + st
                    + " project=" + projectId + " @ " + market.getName());
            ui.recreateIntelUI();
            return;
        }
        TerraformStateManager.startProject(market, projectId);
        Global.getLogger(TerraformIntel.class).info("项目开工：" + projectId + " @ " + market.getName());
        ui.recreateIntelUI();
    }

    /**
     * Linear scan over a copy of all economy markets. A null id, or an id that matches no market,
     * gives null.
     */
    private MarketAPI findMarket(String id) {
        if (id == null) return null;
        List<MarketAPI> markets = Global.getSector().getEconomy().getMarketsCopy();
        for (MarketAPI m : markets) {
            if (id.equals(m.getId())) return m;
        }
        return null;
    }

    /**
     * Only instant-finish data gets a delegate; every other button returns null. The delegate
     * receives the remaining days, clamped at 0: 60 configured days with 45 elapsed gives 15, and
     * with 75 elapsed gives 0.
     */
    @Override
    public StoryPointActionDelegate getButtonStoryPointActionDelegate(Object buttonData) {
        if (!(buttonData instanceof String)) return null;
        String data = (String) buttonData;
        if (!data.startsWith(PROJECT_INSTANT_PREFIX)) return null;
        String id = data.substring(PROJECT_INSTANT_PREFIX.length());
        TerraformProjectDef def = TerraformProjectLoader.get(id);
        MarketAPI m = findMarket(selectedMarketId);
        if (def == null || m == null) return null;
        if (!asihn_Settings.instantCompleteEnabled()) return null;
        float remaining = asihn_Settings.projectDays(def)
                          - TerraformStateManager.getElapsedDays(m, id);
        if (remaining < 0f) remaining = 0f;
        return new InstantDelegate(m, def, remaining);
    }

    /**
     * Story point action that describes the skip and asks for instantCompleteStoryPoints points.
     * On confirm it finishes the project through finishInstantly, and storyActionConfirmed then
     * rebuilds the panel.
     */
    private final class InstantDelegate extends BaseStoryPointActionDelegate {
        private final MarketAPI market;
        private final TerraformProjectDef def;
        private final float daysLeft;

        InstantDelegate(MarketAPI market, TerraformProjectDef def, float daysLeft) {
            this.market = market;
            this.def = def;
            this.daysLeft = daysLeft;
        }

        @Override
        public String getTitle() {
            return "立刻完成改造：" + def.name;
        }

        @Override
        public int getRequiredStoryPoints() {
            return asihn_Settings.instantCompleteStoryPoints();
        }

        @Override
        public float getBonusXPFraction() {
            // The same 0.1 fraction that handleInstantClick passes to spendStoryPoints.
            return 0.1f;
        }

        @Override
        public String getLogText() {
            return "立刻完成改造 - " + def.name
                   + (market == null ? "" : "（" + market.getName() + "）");
        }

        @Override
        public boolean withDescription() {
            return true;
        }

        @Override
        public void createDescription(TooltipMakerAPI info) {
            if (info == null) return;
            try {
                String mn = market == null ? "" : market.getName();
                info.addPara("跳过【" + def.name + "】剩余的全部工期，直接生效"
                             + (mn.isEmpty() ? "。" : "（" + mn + "）。"),
                             3f, Misc.getTextColor(), Misc.getHighlightColor(),
                             def.name);
                if (daysLeft > 0.01f) {
                    info.addPara("剩余工期：%s 天。", 3f, Misc.getGrayColor(),
                                 Misc.getHighlightColor(), trimNum(daysLeft));
                }
                info.addPara("已投入的天数不会退回，也不会产生额外消耗。",
                             3f, Misc.getGrayColor());
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void confirm() {
            finishInstantly(market, def);
        }
    }

    /**
     * Applies the project's effect first; if that throws, it logs and returns without marking the
     * project finished. Otherwise it finishes the project in the state manager, adds terraform
     * exposure and shows a popup. Each of those three steps ignores its own failure, so the later
     * ones still run.
     */
    static void finishInstantly(MarketAPI market, TerraformProjectDef def) {
        if (market == null || def == null) return;
        String id = def.id;
        try {
            TerraformEffectApplicator.apply(market, id);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).error(
                    "立刻完成失败：应用效果抛异常 " + market.getName() + " / " + id, t);
            return;
        }
        try {
            TerraformStateManager.finishProject(market, id);
        } catch (Throwable ignored) {
        }

        try {
            asihn_DomainState.addExposureShort("地貌改造完成", asihn_DomainState.exposureTerraform());
        } catch (Throwable ignored) {
        }
        try {
            String mn = market.getName();
            String msg = (mn == null || mn.isEmpty())
                         ? "改造项目完成：" + def.name
                         : "改造项目完成：" + def.name + "（" + mn + "）";
            asihn_MegaConstruction.notifyPopup(msg, false, "asihn_msg_terraform");
        } catch (Throwable ignored) {
        }
        Global.getLogger(TerraformIntel.class).info(
                "立刻完成（故事点）：" + id + " @ " + market.getName());
    }

    /**
     * Only rebuilds the panel; the work itself happens in InstantDelegate.confirm.
     */
    @Override
    public void storyActionConfirmed(Object buttonData, IntelUIAPI ui) {

        if (ui != null) ui.recreateIntelUI();
    }

    /**
     * Central dispatcher for clicks at intel level. It first clears any armed instant confirmation
     * and lets the background mode button claim its data. It then tests the prefixes in a fixed
     * order and returns after the first match; data that matches no prefix is tried as a market
     * id. Every path rebuilds except a project click with a missing colony or id.
     */
    @Override
    public void buttonPressConfirmed(Object buttonData, IntelUIAPI ui) {

        Global.getLogger(TerraformIntel.class).info("改造面板探针：buttonPressConfirmed id=" + buttonData);
        clearPendingInstant();

        if (asihn_IntelBackground.handleModeButton(buttonData, ui)) return;

        if (buttonData instanceof String) {
            String data = (String) buttonData;
            if (data.startsWith(PF_PREFIX)) {
                // Any data ending in "type" advances the type filter; all other data advances the
                // condition filter. Type cycles 0→1→0, and conditions cycle 0→1→2→0.
                boolean type = data.endsWith("type");
                setProjFilter(type, (projFilter(type) + 1) % pfCount(type));
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(SRC_PREFIX)) {

                clearPendingInstant();
                setSrcFilter((srcFilter() + 1) % SRC_NAMES.length);
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(FILTER_PREFIX)) {
                // The colony filter cycles over five levels, and 4 wraps to 0.
                setFilterMode((filterMode() + 1) % FILTER_NAMES.length);
                ui.recreateIntelUI();
                return;
            }
            if (UNHIDE_ALL.equals(data)) {
                // Empties the hidden list outright instead of toggling each entry.
                writeIdList(MEM_HIDDEN, new ArrayList<String>());
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(GROUP_TOGGLE_PREFIX)) {
                toggleCollapsed(data.substring(GROUP_TOGGLE_PREFIX.length()));
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(PIN_PREFIX)) {
                String mid = data.substring(PIN_PREFIX.length());
                boolean now = togglePinned(mid);
                Global.getLogger(TerraformIntel.class)
                      .info((now ? "收藏殖民地：" : "取消收藏：") + mid);
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(HIDE_PREFIX)) {
                String mid = data.substring(HIDE_PREFIX.length());
                boolean now = toggleHidden(mid);
                // Hiding the shown colony drops the selection and any pending pause, so the next
                // build picks a default.
                if (now && mid.equals(selectedMarketId)) {
                    selectedMarketId = null;
                    pendingCancelId = null;
                }
                Global.getLogger(TerraformIntel.class)
                      .info((now ? "隐藏殖民地：" : "取消隐藏：") + mid);
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(PROJECT_CANCEL_PREFIX)) {
                String id = data.substring(PROJECT_CANCEL_PREFIX.length());
                // A click on a different project from the pending one re-arms the confirmation
                // with the new id.
                if (!id.equals(pendingCancelId)) {
                    pendingCancelId = id;
                    ui.recreateIntelUI();
                    return;
                }

                MarketAPI m = findMarket(selectedMarketId);
                pendingCancelId = null;
                if (m != null) {
                    // Elapsed days are read before pausing so the popup reports the progress that
                    // was kept.
                    float earned = TerraformStateManager.getElapsedDays(m, id);
                    TerraformStateManager.pauseProject(m, id);
                    TerraformProjectDef pdef = TerraformProjectLoader.get(id);
                    asihn_MegaConstruction.notifyPopup(
                            "已暂停工程：" + (pdef == null ? id : pdef.name)
                            + "（已完成 " + trimNum(earned) + " 天，进度保留，可随时继续）。",
                            false, "asihn_msg_terraform");
                }
                ui.recreateIntelUI();
                return;
            }
            if (data.startsWith(PROJECT_BTN_PREFIX)) {
                handleProjectButton(data.substring(PROJECT_BTN_PREFIX.length()), ui);
                return;
            }
            // Plain market ids select that colony and drop any pending pause; unknown strings only
            // rebuild.
            if (findMarket(data) != null) {
                selectedMarketId = data;
                pendingCancelId = null;
            }
        }

        ui.recreateIntelUI();
    }

    /**
     * A market counts as a station when its memory flag is set or its primary entity carries the
     * siphon tag.
     */
    public static boolean isStationMarket(MarketAPI market) {
        if (market == null) return false;
        if (market.getMemoryWithoutUpdate().getBoolean("$asihn_station_market"))
            return true;
        SectorEntityToken primary = market.getPrimaryEntity();
        return primary != null && primary.hasTag("asihn_siphon");
    }

    /**
     * Stations and markets flagged as mega markets are excluded from every colony list in this
     * panel.
     */
    public static boolean isTerraformExcluded(MarketAPI market) {
        if (isStationMarket(market)) return true;
        return market != null && market.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market");
    }

    /**
     * Returns player-owned markets in economy order, minus the excluded ones. It feeds counts, the
     * default selection and the map location, while visibleMarkets applies the filters on top.
     */
    private List<MarketAPI> getPlayerMarkets() {
        List<MarketAPI> markets = new ArrayList<>();
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (m.isPlayerOwned() && !isTerraformExcluded(m)) markets.add(m);
        }

        return markets;
    }

    /**
     * Returns a new list holding only the String entries. A missing or non-list value, or any
     * failure, yields an empty list. Callers may change the result freely and must write it back
     * to persist.
     */
    @SuppressWarnings("unchecked")
    private static List<String> readIdList(String key) {
        List<String> out = new ArrayList<>();
        try {
            Object v = Global.getSector().getMemoryWithoutUpdate().get(key);
            if (!(v instanceof List)) return out;
            for (Object o : (List<Object>) v) {
                if (o instanceof String) out.add((String) o);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Stores a new copy, so later edits to the caller's list do not reach memory. A failure is
     * logged and the old value stays.
     */
    private static void writeIdList(String key, List<String> list) {
        try {
            Global.getSector().getMemoryWithoutUpdate().set(key, new ArrayList<>(list));
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("写记忆失败：" + key, t);
        }
    }

    private static List<String> pinned() {
        return readIdList(MEM_PINNED);
    }

    private static List<String> hidden() {
        return readIdList(MEM_HIDDEN);
    }

    private static List<String> collapsedGroups() {
        return readIdList(MEM_COLLAPSED);
    }

    private static boolean isPinned(String marketId) {
        return marketId != null && pinned().contains(marketId);
    }

    private static boolean isHidden(String marketId) {
        return marketId != null && hidden().contains(marketId);
    }

    /**
     * Returns the new state: true when the id was added. The id is only added when absent, so
     * duplicates never build up.
     */
    private static boolean togglePinned(String marketId) {
        if (marketId == null) return false;
        List<String> list = pinned();
        boolean on;
        if (list.contains(marketId)) {
            list.remove(marketId);
            on = false;
        } else {
            list.add(marketId);
            on = true;
        }
        writeIdList(MEM_PINNED, list);
        return on;
    }

    /**
     * Same toggle as togglePinned, on the hidden list.
     */
    private static boolean toggleHidden(String marketId) {
        if (marketId == null) return false;
        List<String> list = hidden();
        boolean on;
        if (list.contains(marketId)) {
            list.remove(marketId);
            on = false;
        } else {
            list.add(marketId);
            on = true;
        }
        writeIdList(MEM_HIDDEN, list);
        return on;
    }

    /**
     * Reads the colony filter; a non-number, a value outside 0..4 or any failure reads as
     * FILTER_ALL.
     */
    private static int filterMode() {
        try {
            Object v = Global.getSector().getMemoryWithoutUpdate().get(MEM_FILTER);
            if (!(v instanceof Number)) return FILTER_ALL;
            int i = ((Number) v).intValue();
            return i < FILTER_ALL || i >= FILTER_NAMES.length ? FILTER_ALL : i;
        } catch (Throwable ignored) {
            return FILTER_ALL;
        }
    }

    private static void setFilterMode(int mode) {
        try {
            Global.getSector().getMemoryWithoutUpdate().set(MEM_FILTER, mode);
        } catch (Throwable t) {
        }
    }

    private static boolean isCollapsed(String group) {
        return group != null && collapsedGroups().contains(group);
    }

    /**
     * Null or empty names are ignored. groupOf never yields an empty name because it falls back to
     * the unknown-system label.
     */
    private static void toggleCollapsed(String group) {
        if (group == null || group.isEmpty()) return;
        List<String> list = collapsedGroups();
        if (list.contains(group)) list.remove(group);
        else list.add(group);
        writeIdList(MEM_COLLAPSED, list);
    }

    private static boolean hasActive(MarketAPI market) {
        return market != null
               && !TerraformStateManager.getActiveProjects(market).isEmpty();
    }

    /**
     * Used by the available filter. It scans every loaded definition of all sections, skipping
     * capped ones, and stops at the first AVAILABLE.
     */
    private static boolean hasAvailable(MarketAPI market) {
        if (market == null) return false;
        for (TerraformProjectDef def : TerraformProjectLoader.getAll().values()) {
            if (asihn_ResourceTiers.isCapped(market, def)) continue;
            if (TerraformAvailabilityChecker.getStatus(market, def.id)
                == TerraformAvailabilityChecker.Status.AVAILABLE) return true;
        }
        return false;
    }

    /**
     * A market without a star system, an empty system name or any failure falls into the single
     * unknown-system group.
     */
    private static String groupOf(MarketAPI m) {
        try {
            if (m == null || m.getStarSystem() == null) return "未知星系";
            String sys = m.getStarSystem().getName();
            return sys == null || sys.isEmpty() ? "未知星系" : sys;
        } catch (Throwable t) {
            return "未知星系";
        }
    }

    /**
     * In hidden mode only hidden colonies pass. In every other mode hidden colonies are dropped
     * first, and then the mode's own test applies.
     */
    private List<MarketAPI> visibleMarkets() {
        List<MarketAPI> markets = getPlayerMarkets();
        int mode = filterMode();
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI m : markets) {
            boolean isHidden = isHidden(m.getId());
            if (mode == FILTER_HIDDEN) {
                if (isHidden) out.add(m);
                continue;
            }
            if (isHidden) continue;
            if (mode == FILTER_ACTIVE && !hasActive(m)) continue;
            if (mode == FILTER_AVAILABLE && !hasAvailable(m)) continue;
            if (mode == FILTER_PINNED && !isPinned(m.getId())) continue;
            out.add(m);
        }
        // Sort order: pinned colonies first, then colonies with active projects, then system name,
        // then colony name. The pin and active results are cached per id for this sort only,
        // because compare runs many times and each lookup reads memory or project state.
        Collections.sort(out, new Comparator<MarketAPI>() {

            private final Map<String, Boolean> pinCache = new HashMap<>();
            private final Map<String, Boolean> actCache = new HashMap<>();

            private boolean pin(MarketAPI m) {
                String k = String.valueOf(m.getId());
                Boolean v = pinCache.get(k);
                if (v == null) {
                    v = isPinned(k);
                    pinCache.put(k, v);
                }
                return v;
            }

            private boolean act(MarketAPI m) {
                String k = String.valueOf(m.getId());
                Boolean v = actCache.get(k);
                if (v == null) {
                    v = hasActive(m);
                    actCache.put(k, v);
                }
                return v;
            }

            @Override
            public int compare(MarketAPI a, MarketAPI b) {
                boolean pa = pin(a);
                boolean pb = pin(b);
                if (pa != pb) return pa ? -1 : 1;
                boolean aa = act(a);
                boolean ab = act(b);
                if (aa != ab) return aa ? -1 : 1;
                int g = groupOf(a).compareTo(groupOf(b));
                if (g != 0) return g;
                return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
            }
        });
        return out;
    }

    /**
     * Shows the current level with the shown/total counts, for example 筛选：收藏（1/6）.
     */
    private String filterLabel(int total, int shown) {
        int mode = filterMode();
        String name = mode >= 0 && mode < FILTER_NAMES.length
                      ? FILTER_NAMES[mode] : FILTER_NAMES[FILTER_ALL];
        return "筛选：" + name + "（" + shown + "/" + total + "）";
    }

    /**
     * With no colony the default ochre is used; otherwise the system colour helper decides,
     * falling back to ochre.
     */
    private static Color getThemeColor(MarketAPI market) {
        if (market == null) return DEFAULT_THEME;
        return asihn_SystemColors.themeFor(market, DEFAULT_THEME);
    }

    private static Color getAccentColor(MarketAPI market) {
        if (market == null) return DEFAULT_THEME;
        return asihn_SystemColors.accentFor(market, DEFAULT_THEME);
    }

    /**
     * Returns the system tint, or the given fallback when there is no market or no tint.
     */
    private static Color systemColorOf(MarketAPI m, Color fallback) {
        if (m == null) return fallback;
        Color c = asihn_SystemColors.tintOf(m);
        return c != null ? c : fallback;
    }

    @Override
    public Color getBackgroundGlowColor() {
        return getFactionForUIColors().getBaseUIColor();
    }

    /**
     * Darkening factor and alpha for the panel's base colour, plus the fallback used when the
     * faction has no dark UI colour.
     */
    private static final float BG_DARKEN = 0.5f;
    private static final float BG_ALPHA = 0.85f;
    private static final Color BG_COLOR_FALLBACK = new Color(28, 34, 46);

    /**
     * Fixed tint used in place of the spec colour for the asihn_semi_terran planet type; every
     * other type returns null.
     */
    private static Color ourTypeTint(MarketAPI market) {
        if (market == null || market.getPlanetEntity() == null) return null;
        if ("asihn_semi_terran".equals(market.getPlanetEntity().getTypeId())) {
            return new Color(150, 195, 140);
        }
        return null;
    }

    /**
     * Builds the base colour in steps. It starts from the faction's dark UI colour, darkened, and
     * replaces it with the type tint or the planet spec colour matched to the same brightness. It
     * then tints the result toward the system at weight 0.22. Each step falls back to the previous
     * colour on null or failure. The particle colours blend the planet colour with the system
     * tint. Panels under 32 on either side get no background.
     */
    private void paintBackground(CustomPanelAPI panel, float width, float height,
                                 MarketAPI displayedMarket) {
        if (panel == null || width < 32f || height < 32f) return;
        try {
            Color dark = null;
            if (getFactionForUIColors() != null) {
                dark = getFactionForUIColors().getDarkUIColor();
            }
            if (dark == null) dark = BG_COLOR_FALLBACK;
            Color dimmed = asihn_IntelBackground.darkened(dark, BG_DARKEN);
            if (dimmed == null) dimmed = BG_COLOR_FALLBACK;

            Color base = dimmed;
            try {
                Color ourTint = ourTypeTint(displayedMarket);
                if (ourTint != null) {
                    base = asihn_IntelBackground.matchBrightness(ourTint, dimmed);
                } else if (displayedMarket != null
                           && displayedMarket.getPlanetEntity() != null
                           && displayedMarket.getPlanetEntity().getSpec() != null) {
                    Color pc = displayedMarket.getPlanetEntity().getSpec().getPlanetColor();
                    if (pc != null) {

                        base = asihn_IntelBackground.matchBrightness(pc, dimmed);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (base == null) base = dimmed;

            try {
                base = asihn_SystemColors.backgroundTintFor(displayedMarket, base, 0.22f);
            } catch (Throwable ignored) {
            }
            if (base == null) base = dimmed;

            asihn_IntelBackground bg = new asihn_IntelBackground(base, BG_ALPHA);

            Color particle = asihn_PlanetColors.forMarket(displayedMarket);
            if (particle != null) {
                try {
                    Color tint = asihn_SystemColors.tintOf(displayedMarket);
                    if (tint != null) {
                        particle = asihn_SystemColors.blend(
                                particle, tint, asihn_SystemColors.tintWeight());
                    }
                } catch (Throwable ignored) {
                }
                bg.setParticleColors(particle, asihn_PlanetColors.dark(particle, 0.55f));
                bg.setSecondaryColor(asihn_PlanetColors.dark(particle, 0.55f));
            }
            panel.addComponent(panel.createCustomPanel(width, height, bg)).inTL(0f, 0f);
        } catch (Throwable t) {
            Global.getLogger(TerraformIntel.class).warn("背景底板创建失败", t);
        }
    }

    /**
     * Points the map at the selected colony's planet, or at the first player colony when nothing
     * is selected. It returns null when there is no colony or the market has no planet entity.
     */
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        MarketAPI market = findMarket(selectedMarketId);
        if (market == null) {
            List<MarketAPI> markets = getPlayerMarkets();
            market = markets.isEmpty() ? null : markets.get(0);
        }
        return market == null ? null : market.getPlanetEntity();
    }

    /**
     * The intel does no work over time, so it does not need to advance while the game is paused.
     */
    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
