/*
 * Implements the megastructure exposure intel entry: it shows exposure out of 200, its monthly and
 * one-off factors, and buttons that lower or raise exposure. ensure registers a single permanent
 * instance. createLargeDescription draws the panel and calls addActions for the buttons, and
 * buttonPressConfirmed applies each button through asihn_DomainState.addExposureShort. Cooldowns
 * and agent lockouts live in sector memory as the absolute day they end, computed by absDay. The
 * buttons and autoExecuteAtMonthEnd read the same keys, so manual and automatic use share one
 * cooldown. Nexerelin agents are reached only through reflection, so the class loads and runs
 * without that mod.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.terraforming.ui.asihn_IntelBackground;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * asihn_ExposureIntel
 *
 * 「巨构暴露度」情报：显示暴露度及其长期 / 短期因素，并提供主动降低或提高暴露度的按钮。
 *
 * 巨构与稳定点设施会被原版与超空间注意到：暴露度越高，来的舰队越强、越频繁。
 *
 * 两类结算：
 * - 长期因素：每月底结算一次。
 * - 短期因素：触发即结算（网络舆情控制、散播消息、特工行动）。
 */
public class asihn_ExposureIntel extends BaseIntelPlugin {

    /**
     * Plain constructor; ensure is the only shown caller, and it creates at most one instance.
     */
    public asihn_ExposureIntel() {
    }

    /** 确保暴露度情报已注册（幂等）。 **/
    public static void ensure() {
        // Bails out while megastructure content is still locked. The hasIntelOfClass check makes
        // repeated calls add at most one instance. Any failure is logged and swallowed, so callers
        // never see an exception.
        try {
            if (!asihn_MegaSkills.megaUnlocked()) return;
            IntelManagerAPI im = Global.getSector().getIntelManager();
            if (im.hasIntelOfClass(asihn_ExposureIntel.class)) return;
            im.addIntel(new asihn_ExposureIntel(), false);
        } catch (Throwable t) {
            Global.getLogger(asihn_ExposureIntel.class).warn("巨构暴露度情报挂载失败", t);
        }
    }

    @Override
    public String getIcon() {
        // Prefers the eye sprite and falls back to the star-response sprite. It returns null when
        // both lookups give null or the settings call throws.
        try {
            String eye = Global.getSettings().getSpriteName("asihn_intel", "asihn_exposure_eye");
            if (eye != null) return eye;
            String fallback = Global.getSettings().getSpriteName("asihn_intel", "asihn_star_response");
            return (fallback == null) ? null : fallback;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getName() { return "巨构暴露度"; }

    /** small description name. */
    public String getSmallDescriptionTitle() { return "巨构暴露度"; }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        try {
            // List row: the title, then exposure rounded to a whole number, e.g. 137.6 shows as
            // "138 / 200". A failure part-way leaves whatever was already added.
            info.addPara("巨构暴露度", getTitleColor(mode), 0f);
            float v = asihn_DomainState.exposure();
            info.addPara("暴露度 %s / 200", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    "" + Math.round(v));
        } catch (Throwable t) {
            // ignore
        }
    }

    /** 不显示小简介，只用大面板。 */
    @Override
    public boolean hasSmallDescription() { return false; }
    @Override
    public boolean hasLargeDescription() { return true; }
    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Extends the set from the superclass with one extra tag, so the entry is listed under
        // that tag as well as the default ones.
        Set<String> tags = super.getIntelTags(map);
        tags.add("地貌改造");
        return tags;
    }

    @Override
    public boolean shouldRemoveIntel() {
        // Never removed once added, which is why ensure checks for an existing instance before
        // adding another.
        return false;
    }

    /** 暂停时不运行。 */
    @Override
    public boolean runWhilePaused() {
        // Returning false keeps the engine from advancing this plugin while the game is paused.
        return false;
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        try {
            // The background is added first so every later element draws on top of it.
            asihn_DomainIntel.asihn_IntelBackgroundBg.add(panel, width, height);
            // Layout anchors: top is the y offset where the bar panel starts, and barH = max(80,
            // 142) = 142 keeps the header inside the space above it. col halves the width minus
            // margins; for width 1000, col = 984 * 0.5 - 14 = 478.
            float top = 150f;
            float barH = Math.max(80f, top - 8f);
            float contentW = width - 24f;
            float col = (width - 16f) * 0.5f - 14f;
            TooltipMakerAPI head = panel.createUIElement(width - 16f, barH, true);
            head.addSectionHeading("巨构暴露度", Alignment.MID, 0f);
            head.addPara("巨构与稳定点设施会被原版与超空间注意到：暴露度越高，来的舰队越强、越频繁。", 3f, Misc.getGrayColor());
            panel.addUIElement(head).inTL(8f, 8f);

            // The bar panel is 272 tall from top. The text, factor columns and buttons below are
            // placed at top+42, top+100 and top+180, so they sit inside that same band.
            panel.addComponent(panel.createCustomPanel(width - 16f, 272f, new asihn_DomainIntel.BarPlugin(0)))
                    .inTL(8f, top);

            float v = asihn_DomainState.exposure();
            boolean hasMega = asihn_DomainState.playerMegastructures().size() > 0;
            boolean seen = asihn_DomainState.seenByHostilesNow();
            // The monthly base rate depends on whether the player owns at least one megastructure;
            // the matching label (+ or bare) is chosen the same way below.
            float monthly = hasMega ? asihn_DomainState.exposureMonthlyWithMega()
                    : asihn_DomainState.exposureMonthlyNoMega();

            TooltipMakerAPI text = panel.createUIElement(contentW, 44f, false);
            // The percentage is v/200, so v = 150 shows 75, and the doubled percent sign prints a
            // literal percent. The threat figure is v times exposureToThreat, rounded.
            text.addPara("暴露度 %s / 200（%s%%） - 折算威胁 +%s。长期因素每月底结算一次，短期因素触发时立刻结算。", 0f,
                    Misc.getGrayColor(), Misc.getHighlightColor(),
                    "" + Math.round(v),
                    "" + Math.round(v / 200f * 100f),
                    "" + Math.round(v * asihn_DomainState.exposureToThreat())
            );
            panel.addUIElement(text).inTL(12f, top + 42f);

            // The left column lists long-term factors: the base monthly rate, plus the
            // seen-by-hostiles rate only when seenByHostilesNow is true.
            TooltipMakerAPI left = panel.createUIElement(col, 66f, true);
            left.addPara("长期因素（每月底结算）", 0f, Misc.getHighlightColor());
            left.addPara(hasMega ? "- 有巨构：+%s / 月" : "- 无巨构：%s / 月",
                    3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    "" + Math.round(monthly));
            if (seen) {
                left.addPara("- 被敌对舰队看见：+%s / 月", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                        "" + Math.round(asihn_DomainState.exposureSeenPerMonth()));
            } else {
                left.addPara("- 本月未被敌对舰队看见", 3f, Misc.getGrayColor());
            }
            panel.addUIElement(left).inTL(12f, top + 100f);

            TooltipMakerAPI right = panel.createUIElement(col, 66f, true);
            right.addPara("短期因素（触发即结算）", 0f, Misc.getHighlightColor());
            // Each row is read as [day, delta, label]. A day that fails to parse counts as 0. A
            // delta without a leading minus gets a plus, so "12" shows "+12" and "-8" stays "-8".
            List<String[]> rows = asihn_DomainState.shortRows();
            if (rows.isEmpty()) {
                right.addPara("- 最近没有触发", 3f, Misc.getGrayColor());
            } else {
                int now = asihn_DomainState.absDay();
                for (String[] r : rows) {
                    int day = 0;
                    try { day = Integer.parseInt(r[0]); } catch (Throwable ignored) {}
                    String delta = r[1];
                    if (!delta.startsWith("-")) delta = "+" + delta;
                    // The age is now minus the stamped day, clamped at 0 so a later day never
                    // prints a negative number.
                    right.addPara("- %s %s（%s 天前）", 2f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            r[2], delta, "" + Math.max(0, now - day));
                }
            }
            // The right column starts just past the midpoint, so the two columns sit side by side
            // at the same height.
            panel.addUIElement(right).inTL(width * 0.5f + 4f, top + 100f);

            // The action area is clamped to 480..660 wide: width 1000 gives 660, width 400 gives
            // 480.
            float actionW = Math.min(660f, Math.max(480f, width - 24f));
            TooltipMakerAPI actionPanel = panel.createUIElement(actionW, 64f, false);
            addActions(actionPanel, actionW);
            panel.addUIElement(actionPanel).inTL(12f, top + 180f);
            // The mode buttons take the title colour registered for the eye icon key, or
            // TITLE_DOMAIN when none is registered. The darker shade of that colour is the second
            // colour.
            java.awt.Color actionFlavor = asihn_MessageIntel.titleColorFor("asihn_exposure_eye");
            if (actionFlavor == null) actionFlavor = asihn_MessageIntel.TITLE_DOMAIN;
            asihn_IntelBackground.addModeButtons(panel, width, height, actionFlavor, actionFlavor.darker());
        } catch (Throwable t) {
            // Rendering errors are logged only. Elements added before the failure stay on the
            // panel.
            Global.getLogger(asihn_ExposureIntel.class).warn("巨构暴露度面板渲染失败", t);
        }
    }

    /**
     * Builds the same two factor columns as createLargeDescription, but inside a host panel that
     * is appended to a tooltip, with a 10 px gap between columns.
     */
    private void addTwoColumnFactors(CustomPanelAPI panel, TooltipMakerAPI note, float width, boolean hasMega, boolean seen, float monthly) {
        try {
            float gap = 10f;
            // Each column gets half the width minus the gap, but never less than 120.
            float colW = Math.max(120f, (width - gap) * 0.5f);
            CustomPanelAPI host = Global.getSettings().createCustom(width, 20f, null);

            TooltipMakerAPI leftCol = host.createUIElement(colW, 20f, false);
            leftCol.addPara("长期因素（每月底结算）", 0f, Misc.getHighlightColor());
            leftCol.addPara(hasMega ? "- 有巨构：+%s / 月" : "- 无巨构：%s / 月",
                    3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                    "" + Math.round(monthly));
            if (seen) {
                leftCol.addPara("- 被敌对舰队看见：+%s / 月", 3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                        "" + Math.round(asihn_DomainState.exposureSeenPerMonth()));
            } else {
                leftCol.addPara("- 本月未被敌对舰队看见", 3f, Misc.getGrayColor());
            }

            TooltipMakerAPI rightCol = host.createUIElement(colW, 20f, false);
            rightCol.addPara("短期因素（触发即结算）", 0f, Misc.getHighlightColor());
            List<String[]> rows = asihn_DomainState.shortRows();
            if (rows.isEmpty()) {
                rightCol.addPara("- 最近没有触发", 3f, Misc.getGrayColor());
            } else {
                int now = asihn_DomainState.absDay();
                for (String[] r : rows) {
                    int day = 0;
                    try { day = Integer.parseInt(r[0]); } catch (Throwable ignored) {}
                    String delta = r[1];
                    if (!delta.startsWith("-")) delta = "+" + delta;
                    rightCol.addPara("- %s %s（%s 天前）", 2f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            r[2], delta, "" + Math.max(0, now - day));
                }
            }

            // The host is resized after both columns are filled, so addCustom reserves the taller
            // column's height, never less than 24.
            float h = Math.max(24f, Math.max(leftCol.getHeightSoFar(), rightCol.getHeightSoFar()));
            host.getPosition().setSize(width, h);
            host.addUIElement(leftCol).inTL(0f, 0f);
            host.addUIElement(rightCol).inTL(colW + gap, 0f);
            note.addCustom(host, 10f);
        } catch (Throwable t) {
            Global.getLogger(asihn_ExposureIntel.class).warn("因素两栏渲染失败", t);
        }
    }

    // -------- 核心等级 -> 降暴露量 --------

    private static final String[] CORE_IDS = new String[]{
            "gamma_core", "beta_core", "alpha_core", "asihn_omega_core"
    };
    /** 按核心等级的暴露度减免。0=Gamma 8 -> 3=Omega 子核心 25。 **/
    private static final float[] CORE_REDUCE = new float[]{8f, 12f, 18f, 25f};
    /**
     * Reduction used when coreTier finds no core (-1). The index into CORE_IDS is the tier and
     * also indexes CORE_REDUCE and CORE_SPREAD, so the three arrays must stay the same length and
     * order.
     */
    private static final float NO_CORE_REDUCE = 4f;

    /** 返回 0-3；找不到返回 -1。 **/
    static int coreTier() {
        // The highest index wins across both cargo and officers. For example, a Beta core in cargo
        // (1) plus an Alpha-core captain (2) gives 2. If the outer block throws, the best tier
        // found so far is returned.
        int best = -1;
        try {
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            if (fleet == null) return -1;
            if (fleet.getCargo() != null) {
                for (int i = 0; i < CORE_IDS.length; i++) {
                    try {
                        // Each core id is checked on its own, so a failing lookup for one id does
                        // not stop the others.
                        if (fleet.getCargo().getCommodityQuantity(CORE_IDS[i]) > 0f) {
                            best = Math.max(best, i);
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // A core installed as a ship's captain counts the same as one held in cargo.
            for (FleetMemberAPI fm : fleet.getFleetData().getMembersListCopy()) {
                if (fm == null || fm.getCaptain() == null) continue;
                String pc = fm.getCaptain().getAICoreId();
                if (pc == null) continue;
                for (int i = 0; i < CORE_IDS.length; i++) {
                    if (CORE_IDS[i].equals(pc)) best = Math.max(best, i);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return best;
    }

    static float qingReduction(int tier) {
        // Maps a tier to a reduction: -1 gives 4 and 2 gives 18. coreTier only ever yields -1..3,
        // which stays inside CORE_REDUCE.
        return tier < 0 ? NO_CORE_REDUCE : CORE_REDUCE[tier];
    }

    static String coreName(int tier) {
        // Negative tiers get the no-core label, and the default branch covers tier 3.
        if (tier < 0) return "无核心";
        switch (tier) {
            case 0: return "Gamma 核心";
            case 1: return "Beta 核心";
            case 2: return "Alpha 核心";
            default: return "Omega 子核心";
        }
    }

    // -------- 冷却计时 --------

    /** 从第 0 周期起算的天数（每月按 30 天计），跨年后仍然递增。 **/
    private static int absDay() {
        // Counts days with every month as 30 days, so the count keeps rising across cycles.
        // Example: cycle 206, month 3, day 15 gives (2472 + 2) * 30 + 15 = 74235. It returns 0 if
        // the clock cannot be read.
        try {
            CampaignClockAPI c = Global.getSector().getClock();
            return (c.getCycle() * 12 + c.getMonth() - 1) * 30 + c.getDay();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 距离冷却还有多少天（>0 表示还在冷却）。 **/
    static float cooldownLeft(String memKey, float days) {
        try {
            // Memory holds the day the cooldown ends; a value of 0 or below means no cooldown.
            // Example: until 74250 and today 74235 leaves 15 days. An end day already passed gives
            // 0 through the max.
            int until = Global.getSector().getMemoryWithoutUpdate().getInt(memKey);
            if (until <= 0) return 0f;
            return Math.max(0f, until - absDay());
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** 记下冷却结束的日子。 **/
    static void stampNow(String memKey, float days) {
        try {
            // Stores today plus the rounded-up duration, e.g. 74235 + 30 = 74265. Callers stamp
            // only after the effect has been applied.
            Global.getSector().getMemoryWithoutUpdate().set(memKey, absDay() + (int) Math.ceil(days));
        } catch (Throwable t) {
            // ignore
        }
    }

    // -------- 降暴露按钮的参数 --------

    private static final String BTN_QING = "asihn_domain_qing";
    /**
     * The BTN_ ids are the button data matched in buttonPressConfirmed. The $-prefixed MEM_ keys
     * live in sector memory and hold either the auto toggle or cooldown end days.
     */
    private static final String BTN_QUIET = "asihn_domain_quiet";
    private static final String BTN_AUTO = "asihn_domain_auto";
    private static final String MEM_AUTO = "$asihn_domain_auto";
    private static final String MEM_QING_TS = "$asihn_qing_ts";
    private static final String MEM_QUIET_TS = "$asihn_quiet_ts";
    /**
     * QUIET_DAYS is the agent lockout. A press during the lockout adds QUIET_BACKFIRE instead of
     * removing QUIET_REDUCE, and both are scaled by the skill multipliers.
     */
    private static final float QING_CD_DAYS = 30f;
    private static final float QUIET_DAYS = 30f;
    private static final float QUIET_REDUCE = 20f;
    private static final float QUIET_BACKFIRE = 15f;

    // -------- 散播消息 / 搞大动作的参数 --------

    private static final String BTN_SPREAD = "asihn_domain_spread";
    /**
     * Mirror of the quiet set for raising exposure. LOUD_DAYS has its own memory key, so the loud
     * and quiet lockouts run independently.
     */
    private static final String BTN_LOUD = "asihn_domain_loud";
    private static final String MEM_SPREAD_TS = "$asihn_spread_ts";
    private static final String MEM_LOUD_TS = "$asihn_loud_ts";
    private static final float SPREAD_CD_DAYS = 30f;
    private static final float LOUD_DAYS = 30f;
    private static final float LOUD_RAISE = 25f;
    private static final float LOUD_BACKFIRE = 15f;

    /** 按核心等级提高的暴露度。 **/
    private static final float[] CORE_SPREAD = new float[]{8f, 12f, 18f, 25f};
    /**
     * Raise used for spreading when no core is found, matching NO_CORE_REDUCE on the lowering
     * side.
     */
    private static final float NO_CORE_SPREAD = 4f;

    private static final String TITLE = "巨构暴露度";

    /**
     * Lays the buttons out as a grid: row y=0 holds opinion control on the left and spreading on
     * the right, row y=28 holds the quiet and loud agent buttons, and y=52 holds the auto toggle.
     * Each label uses the same formula as the press handler, so the number shown matches the
     * current effect.
     */
    void addActions(TooltipMakerAPI out, float w) {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            // Player faction UI colours, with each one falling back to the default player colour
            // when the faction or colour is missing.
            Color c1 = pf == null ? null : pf.getBaseUIColor();
            Color c2 = pf == null ? null : pf.getDarkUIColor();
            if (c1 == null) c1 = Misc.getBasePlayerColor();
            if (c2 == null) c2 = Misc.getDarkPlayerColor();
            ButtonAPI b;
            // Half of the clamped width per column, minus the 8 px gap, never under 200; bw 660
            // gives (652) * 0.5 = 326.
            float bw = Math.min(660f, Math.max(480f, w - 24f));

            // 两列按钮，各占一半宽度
            float btn1W = Math.max(200f, (bw - 8f) * 0.5f);
            int tier = coreTier();
            // The base reduction for the best core is scaled by activeReduceMult. For example, an
            // Alpha core's 18 with a multiplier of 1.5 would show as 27.
            float qr = qingReduction(tier) * asihn_MegaSkills.activeReduceMult();
            String cName = coreName(tier);
            float cdLeft = cooldownLeft(MEM_QING_TS, QING_CD_DAYS);
            b = out.addButton(
                    "网络舆情控制（-" + Math.round(qr) + " 暴露度"
                            + (cdLeft > 0f ? "，冷却 " + (int) Math.ceil(cdLeft) + " 天" : "") + "）",
                    BTN_QING, c1, c2, Alignment.MID, CutStyle.ALL, btn1W, 24f, 0f);
            // An explicit position overrides the tooltip's vertical flow, which is what places the
            // buttons in a grid.
            if (b != null) b.getPosition().inTL(0f, 0f);
            // The tooltip attaches to the last added element, so each one must follow its own
            // addButton immediately.
            out.addTooltipToPrevious(new TooltipMakerAPI.TooltipCreator() {
                public boolean isTooltipExpandable(Object t) { return false; }
                public float getTooltipWidth(Object t) { return 460f; }
                public void createTooltip(TooltipMakerAPI tt, boolean expanded, Object t) {
                    tt.addPara("网络舆情控制：用你手里最高级的 AI 核心做舆论引导，压住关于巨构的传闻。", 0f);
                    tt.addPara("当前最高级：%s，降低 %s 暴露度。没有核心也能做，只是效果有限。",
                            3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            cName, "" + Math.round(qr));
                    // The cooldown is read again when the tooltip opens. It shows the remaining
                    // days while cooling, and otherwise the full 30 that will apply after use.
                    float left = cooldownLeft(MEM_QING_TS, QING_CD_DAYS);
                    tt.addPara(left > 0f
                                    ? "冷却中：还有 %s 天。"
                                    : "现在可以使用；用后冷却 %s 天。",
                            3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            "" + (int) Math.ceil(left > 0f ? left : QING_CD_DAYS));
                }
            }, TooltipMakerAPI.TooltipLocation.BELOW);

            // The agent button appears only when Nexerelin is enabled and idleAgent finds a free
            // agent; otherwise row 28 on the left stays empty.
            boolean nex = asihn_DomainState.isModEnabled("nexerelin");
            if (nex && idleAgent() != null) {
                float quietLeft = cooldownLeft(MEM_QUIET_TS, QUIET_DAYS);
                // While the lockout is active, the label switches to the backfire amount, matching
                // what the press handler will do.
                boolean running = quietLeft > 0f;
                float reduceShown = QUIET_REDUCE * asihn_MegaSkills.activeReduceMult();
                float backfireShown = QUIET_BACKFIRE * asihn_MegaSkills.activeIncreaseMult();
                b = out.addButton(
                        running
                                ? "再派一位特工（会反噬，+" + Math.round(backfireShown) + " 暴露度）"
                                : "派特工解决一些家伙（-" + Math.round(reduceShown) + " 暴露度）",
                        BTN_QUIET, c1, c2, Alignment.MID, CutStyle.ALL, btn1W, 24f, 0f);
                if (b != null) b.getPosition().inTL(0f, 28f);
                out.addTooltipToPrevious(new TooltipMakerAPI.TooltipCreator() {
                    public boolean isTooltipExpandable(Object t) { return false; }
                    public float getTooltipWidth(Object t) { return 500f; }
                    public void createTooltip(TooltipMakerAPI tt, boolean expanded, Object t) {
                        tt.addPara("让一位空闲特工去处理一些到处传话的家伙：立刻降低 %s 暴露度。",
                                0f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + Math.round(reduceShown));
                        tt.addPara("限制：只能派一位。行动期间该特工在 Nexerelin 的特工列表里显示为被占用；在行动结束前再派第二位，会打草惊蛇：不但无效，暴露度反而 +%s。",
                                3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + Math.round(backfireShown));
                        if (running) tt.addPara("现在已有特工在行动（剩余 %s 天）：再派会反噬。",
                                3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + (int) Math.ceil(quietLeft));
                    }
                }, TooltipMakerAPI.TooltipLocation.BELOW);
            }

            // ---- 散播消息（主动散播、提高暴露度，与降暴露按钮对称） ----
            int spreadTier = coreTier();
            // Spreading scales by activeIncreaseMult, unlike opinion control, which scales by
            // activeReduceMult.
            float spreadShown = spreadRaise(spreadTier) * asihn_MegaSkills.activeIncreaseMult();
            String spreadCoreName = coreName(spreadTier);
            float spreadLeft = cooldownLeft(MEM_SPREAD_TS, SPREAD_CD_DAYS);
            b = out.addButton(
                    "散播消息（+" + Math.round(spreadShown) + " 暴露度"
                            + (spreadLeft > 0f ? "，冷却 " + (int) Math.ceil(spreadLeft) + " 天" : "") + "）",
                    BTN_SPREAD, c1, c2, Alignment.MID, CutStyle.ALL, btn1W, 24f, 0f);
            // 放在与"网络舆情控制"同一行的右侧对称位置
            if (b != null) b.getPosition().inTL(btn1W + 8f, 0f);
            out.addTooltipToPrevious(new TooltipMakerAPI.TooltipCreator() {
                public boolean isTooltipExpandable(Object t) { return false; }
                public float getTooltipWidth(Object t) { return 460f; }
                public void createTooltip(TooltipMakerAPI tt, boolean expanded, Object t) {
                    tt.addPara("散播消息：用你手里最高级的 AI 核心扩大传播渠道，让关于巨构的传闻传得更远。提高 %s 暴露度。",
                            0f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + Math.round(spreadShown));
                    tt.addPara("当前最高级：%s，提升 %s 暴露度。没有核心也能做，只是效果有限。",
                            3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            spreadCoreName, "" + Math.round(spreadShown));
                    tt.addPara("注意：暴露度越高，来的舰队越强、越频繁。这是主动招惹，不是清理。",
                            3f, Misc.getGrayColor());
                    float left = cooldownLeft(MEM_SPREAD_TS, SPREAD_CD_DAYS);
                    tt.addPara(left > 0f
                                    ? "冷却中：还有 %s 天。"
                                    : "现在可以使用；用后冷却 %s 天。",
                            3f, Misc.getGrayColor(), Misc.getHighlightColor(),
                            "" + (int) Math.ceil(left > 0f ? left : SPREAD_CD_DAYS));
                }
            }, TooltipMakerAPI.TooltipLocation.BELOW);

            // ---- 派特工搞大动作（与“派特工解决一些家伙”对称） ----
            if (asihn_DomainState.isModEnabled("nexerelin") && idleAgent() != null) {
                // The loud action checks its own lockout key, so it can run while a quiet action
                // is also in progress.
                float loudLeft = cooldownLeft(MEM_LOUD_TS, LOUD_DAYS);
                boolean loudRunning = loudLeft > 0f;
                float loudShown = LOUD_RAISE * asihn_MegaSkills.activeIncreaseMult();
                // Both the raise and the backfire use the increase multiplier.
                float loudBackfireShown = LOUD_BACKFIRE * asihn_MegaSkills.activeIncreaseMult();
                b = out.addButton(
                        loudRunning
                                ? "再派一位特工（+暴露度，会打草惊蛇）"
                                : "派特工搞大动作（+" + Math.round(loudShown) + " 暴露度）",
                        BTN_LOUD, c1, c2, Alignment.MID, CutStyle.ALL, btn1W, 24f, 0f);
                if (b != null) b.getPosition().inTL(btn1W + 8f, 28f);
                out.addTooltipToPrevious(new TooltipMakerAPI.TooltipCreator() {
                    public boolean isTooltipExpandable(Object t) { return false; }
                    public float getTooltipWidth(Object t) { return 500f; }
                    public void createTooltip(TooltipMakerAPI tt, boolean expanded, Object t) {
                        tt.addPara("让一位空闲特工去搞一场大动作（渗透 / 煽动）：立刻提高 %s 暴露度。",
                                0f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + Math.round(loudShown));
                        tt.addPara("限制：只能派一位。行动期间该特工在 Nexerelin 的特工列表里显示为被占用；在行动结束前再派第二位，会打草惊蛇：不但无效，暴露度反而再 +%s。",
                                3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + Math.round(loudBackfireShown));
                        if (loudRunning) tt.addPara("现在已有特工在行动（剩余 %s 天）：再派会反噬。",
                                3f, Misc.getGrayColor(), Misc.getHighlightColor(), "" + (int) Math.ceil(loudLeft));
                    }
                }, TooltipMakerAPI.TooltipLocation.BELOW);
            }

            // 精英技能启用时，可在此切换月底自动执行
            if (asihn_MegaSkills.elite("asihn_mega_silence")) {
                // The toggle appears only with the elite skill. Its label reads MEM_AUTO directly,
                // and the flag shows off until it has been set.
                b = out.addButton(
                        "自动执行主动降暴露：" + (Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_AUTO) ? "开" : "关"),
                        BTN_AUTO, c1, c2, Alignment.MID, CutStyle.ALL, btn1W, 22f, 0f);
                if (b != null) b.getPosition().inTL(0f, 52f);
                out.addTooltipToPrevious(new TooltipMakerAPI.TooltipCreator() {
                    public boolean isTooltipExpandable(Object t) { return false; }
                    public float getTooltipWidth(Object t) { return 420f; }
                    public void createTooltip(TooltipMakerAPI tt, boolean expanded, Object t) {
                        // autoExecuteAtMonthEnd only does the lowering actions, opinion control
                        // and the quiet agent, each only when its cooldown has expired.
                        tt.addPara("开启后，每月底自动执行尚未触发的主动降暴露手段：网络舆情控制与 Nex 特工（各自冷却好才会执行）。",
                                0f);
                    }
                }, TooltipMakerAPI.TooltipLocation.BELOW);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        try {
            // Mode buttons are handled first. Every handled branch below then calls
            // recreateIntelUI so labels and cooldowns redraw.
            if (asihn_IntelBackground.handleModeButton(buttonId, ui)) return;
            String id = String.valueOf(buttonId);

            if (BTN_AUTO.equals(id)) {
                MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
                // Flips the stored flag; it is the same flag autoExecuteAtMonthEnd checks.
                boolean next = !mem.getBoolean(MEM_AUTO);
                mem.set(MEM_AUTO, next);
                asihn_MegaConstruction.notifyPopup("自动执行主动降暴露：" + (next ? "开" : "关") + "。", false, "asihn_exposure_eye");
                ui.recreateIntelUI();
                return;
            }

            if (BTN_QING.equals(id)) {
                // While cooling, the press only shows a popup; exposure and the stamp stay
                // unchanged.
                float left = cooldownLeft(MEM_QING_TS, QING_CD_DAYS);
                if (left > 0f) {
                    asihn_MegaConstruction.notifyPopup("舆情控制还在冷却中（剩余 " + (int) Math.ceil(left) + " 天）。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // The amount is recomputed from the cores held at press time. It is passed
                // negated, so it lowers exposure as a short-term entry under that label.
                float r = qingReduction(coreTier()) * asihn_MegaSkills.activeReduceMult();
                asihn_DomainState.addExposureShort("网络舆情控制", -r);
                // The cooldown is stamped only after the change is applied, so a failed add leaves
                // the button usable.
                stampNow(MEM_QING_TS, QING_CD_DAYS);
                asihn_MegaConstruction.notifyPopup("网络舆情控制：暴露度 -" + Math.round(r) + "。", false, "asihn_exposure_eye");
                ui.recreateIntelUI();
                return;
            }

            if (BTN_SPREAD.equals(id)) {
                float left = cooldownLeft(MEM_SPREAD_TS, SPREAD_CD_DAYS);
                if (left > 0f) {
                    asihn_MegaConstruction.notifyPopup("散播消息还在冷却中（剩余 " + (int) Math.ceil(left) + " 天）。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // Same flow as opinion control, but with a positive delta from spreadRaise and the
                // increase multiplier.
                float r = spreadRaise(coreTier()) * asihn_MegaSkills.activeIncreaseMult();
                asihn_DomainState.addExposureShort("散播消息", r);
                stampNow(MEM_SPREAD_TS, SPREAD_CD_DAYS);
                asihn_MegaConstruction.notifyPopup("散播消息：暴露度 +" + Math.round(r) + "。", false, "asihn_exposure_eye");
                ui.recreateIntelUI();
                return;
            }

            if (BTN_LOUD.equals(id)) {
                // Without Nexerelin this returns with no popup and no redraw.
                if (!asihn_DomainState.isModEnabled("nexerelin")) return;
                // 行动中再按一次：打草惊蛇（额外暴露一次，第二位特工无效）
                if (cooldownLeft(MEM_LOUD_TS, LOUD_DAYS) > 0f) {
                    // A press during the lockout uses no agent and leaves the stamp alone, so the
                    // lockout end day stays fixed. Each extra press adds the backfire again.
                    float bk = LOUD_BACKFIRE * asihn_MegaSkills.activeIncreaseMult();
                    asihn_DomainState.addExposureShort("打草惊蛇（再派特工）", bk);
                    asihn_MegaConstruction.notifyPopup("又派了一位特工：打草惊蛇，暴露度 +" + Math.round(bk) + "。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // idleAgent is checked again here because the button may have been drawn while an
                // agent was still free.
                Object agent = idleAgent();
                if (agent == null) {
                    asihn_MegaConstruction.notifyPopup("没有空闲特工可用。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // If the action cannot be started, exposure and the lockout stay untouched.
                if (!startLoudAction(agent)) {
                    asihn_MegaConstruction.notifyPopup("特工行动启动失败（Nexerelin 接口不匹配）。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                float lr = LOUD_RAISE * asihn_MegaSkills.activeIncreaseMult();
                asihn_DomainState.addExposureShort("特工搞大动作", lr);
                // The lockout starts only after the agent has been dispatched and exposure raised.
                stampNow(MEM_LOUD_TS, LOUD_DAYS);
                asihn_MegaConstruction.notifyPopup("特工已出动搞大动作：暴露度 +" + Math.round(lr) + "；该特工在 Nexerelin 列表里显示为占用。", false, "asihn_exposure_eye");
                ui.recreateIntelUI();
                return;
            }

            if (BTN_QUIET.equals(id)) {
                // Mirrors the loud branch, except a successful start lowers exposure.
                if (!asihn_DomainState.isModEnabled("nexerelin")) return;
                // 已经在行动中再按一次：打草惊蛇
                if (cooldownLeft(MEM_QUIET_TS, QUIET_DAYS) > 0f) {
                    // The backfire uses the increase multiplier, even though this button normally
                    // lowers exposure.
                    float b = QUIET_BACKFIRE * asihn_MegaSkills.activeIncreaseMult();
                    asihn_DomainState.addExposureShort("打草惊蛇（再派特工）", b);
                    asihn_MegaConstruction.notifyPopup("又派了一位特工：打草惊蛇，暴露度 +"
                            + Math.round(b) + "。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                Object agent = idleAgent();
                if (agent == null) {
                    asihn_MegaConstruction.notifyPopup("没有空闲特工可用。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // Exposure changes and the lockout is stamped only when startQuietAction returns
                // true.
                if (startQuietAction(agent)) {
                    float r = QUIET_REDUCE * asihn_MegaSkills.activeReduceMult();
                    asihn_DomainState.addExposureShort("特工行动", -r);
                    stampNow(MEM_QUIET_TS, QUIET_DAYS);
                    asihn_MegaConstruction.notifyPopup("特工已出动：暴露度 -" + Math.round(r) + "；该特工在 Nexerelin 列表里显示为占用。", false, "asihn_exposure_eye");
                    ui.recreateIntelUI();
                    return;
                }
                // 特工行动没有启动：不反噬，暴露度不变。
                asihn_MegaConstruction.notifyPopup("特工行动启动失败（Nexerelin 接口不匹配）。", false, "asihn_exposure_eye");
                // Redraw after the failure popup, so the button state is refreshed.
                ui.recreateIntelUI();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    // -------- Nexerelin 特工（反射，不引入编译期依赖） --------

    /** 找一位空闲（没有在执行行动）的特工；找不到返回 null。 **/
    private static Object idleAgent() {
        // Gets the manager through the static getManager and its list through getAgents, then
        // returns the first agent whose getCurrentAction gives null. getDeclaredMethod looks only
        // at the agent's own runtime class; an agent for which it throws is skipped. Any other
        // failure returns null, which hides both agent buttons.
        try {
            Class<?> mgrCls = Class.forName("exerelin.campaign.CovertOpsManager");
            Object mgr = mgrCls.getMethod("getManager").invoke(null);
            Object list = mgrCls.getMethod("getAgents").invoke(mgr);
            if (!(list instanceof List)) return null;
            for (Object a : (List<?>) list) {
                if (a == null) continue;
                try {
                    Method m = a.getClass().getDeclaredMethod("getCurrentAction");
                    m.setAccessible(true);
                    if (m.invoke(a) == null) return a;
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 派 exerelin.campaign.intel.agents.CounterInsurgency 去一个市场（优先玩家第一个巨构，其次任一玩家市场）。
     * 构造是 (AgentIntel agent, MarketAPI market, FactionAPI, FactionAPI, boolean, Map params)，
     * 再通过 AgentIntel.addAction(CovertActionIntel) 加入。任何失败都返回 false。
     */
    private static boolean startQuietAction(Object agent) {
        // Target market: the first player megastructure, otherwise the first player-owned market
        // in economy order. It returns false when there is neither.
        try {
            MarketAPI m = null;
            List<MarketAPI> mkts = asihn_DomainState.playerMegastructures();
            if (!mkts.isEmpty()) m = mkts.get(0);
            if (m == null) {
                List<MarketAPI> all = Global.getSector().getEconomy().getMarketsCopy();
                for (MarketAPI md : all) {
                    if (md != null && md.isPlayerOwned()) {
                        m = md;
                        break;
                    }
                }
            }
            if (m == null) return false;

            // All Nexerelin types are loaded by name. The constructor gets the agent, the market,
            // the player faction twice, true and an empty map, and the action is then passed to
            // the agent's addAction. Any reflective failure returns false.
            Class<?> agentIntelCls = Class.forName("exerelin.campaign.intel.agents.AgentIntel");
            Class<?> covertBaseCls = Class.forName("exerelin.campaign.intel.agents.CovertActionIntel");
            Class<?> counterCls = Class.forName("exerelin.campaign.intel.agents.CounterInsurgency");
            FactionAPI pf = Global.getSector().getPlayerFaction();
            java.lang.reflect.Constructor<?> ctor = counterCls.getConstructor(
                    agentIntelCls, MarketAPI.class, FactionAPI.class, FactionAPI.class, boolean.class, Map.class);
            Object action = ctor.newInstance(agent, m, pf, pf, Boolean.TRUE, new HashMap<String, Object>());
            // The lookup uses CovertActionIntel as the parameter type, because getMethod needs the
            // declared parameter type exactly and not the subclass.
            Method addAction = agentIntelCls.getMethod("addAction", covertBaseCls);
            addAction.invoke(agent, action);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // -------- 散播消息 / 搞大动作（按核心等级提高暴露度） --------

    /** 按核心等级的暴露度提高。 **/
    static float spreadRaise(int tier) {
        // Tier to raise amount: -1 gives 4 and 0 gives 8. The values currently match CORE_REDUCE.
        return tier < 0 ? NO_CORE_SPREAD : CORE_SPREAD[tier];
    }

    /** 派 exerelin.campaign.intel.agents.InfiltrateCell（渗透行动）去一个市场。 构造 (AgentIntel, MarketAPI, FactionAPI, FactionAPI, boolean, Map)，通过 addAction(CovertActionIntel) 加入。
     */
    private static boolean startLoudAction(Object agent) {
        // Chooses the market the same way as startQuietAction; only the action class differs.
        try {
            MarketAPI m = null;
            List<MarketAPI> mkts = asihn_DomainState.playerMegastructures();
            if (!mkts.isEmpty()) m = mkts.get(0);
            if (m == null) {
                List<MarketAPI> all = Global.getSector().getEconomy().getMarketsCopy();
                for (MarketAPI md : all) {
                    if (md != null && md.isPlayerOwned()) { m = md; break; }
                }
            }
            if (m == null) return false;

            Class<?> agentIntelCls = Class.forName("exerelin.campaign.intel.agents.AgentIntel");
            Class<?> covertBaseCls = Class.forName("exerelin.campaign.intel.agents.CovertActionIntel");
            // The loaded action class differs from the quiet path; the constructor signature and
            // addAction call are the same.
            Class<?> actionCls = Class.forName("exerelin.campaign.intel.agents.InfiltrateCell");
            FactionAPI pf = Global.getSector().getPlayerFaction();
            java.lang.reflect.Constructor<?> ctor = actionCls.getConstructor(
                    agentIntelCls, MarketAPI.class, FactionAPI.class, FactionAPI.class, boolean.class, Map.class);
            Object action = ctor.newInstance(agent, m, pf, pf, Boolean.TRUE, new HashMap<String, Object>());
            Method addAction = agentIntelCls.getMethod("addAction", covertBaseCls);
            addAction.invoke(agent, action);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 月底调用：精英技能启用且开关打开时，自动执行冷却好的主动降暴露手段。 */
    public static void autoExecuteAtMonthEnd() {
        // Needs both the elite skill and the toggle. It shows no popups; each entry's label
        // carries an auto marker.
        try {
            if (!asihn_MegaSkills.elite("asihn_mega_silence")) return;
            if (!Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_AUTO)) return;
            // 网络舆情控制：冷却好则执行
            if (cooldownLeft(MEM_QING_TS, QING_CD_DAYS) <= 0f) {
                // Opinion control runs whenever its cooldown has expired and uses the same formula
                // and key as the button, so this shares the manual cooldown.
                float r = qingReduction(coreTier()) * asihn_MegaSkills.activeReduceMult();
                asihn_DomainState.addExposureShort("【自动】网络舆情控制", -r);
                stampNow(MEM_QING_TS, QING_CD_DAYS);
            }
            // 特工：Nex 启用、有空闲特工、冷却好则执行
            if (asihn_DomainState.isModEnabled("nexerelin")
                    && cooldownLeft(MEM_QUIET_TS, QUIET_DAYS) <= 0f) {
                Object agent = idleAgent();
                // The quiet action needs Nexerelin, an expired lockout, an idle agent and a
                // successful start. A failed start changes nothing, and it never triggers a
                // backfire.
                if (agent != null && startQuietAction(agent)) {
                    float r = QUIET_REDUCE * asihn_MegaSkills.activeReduceMult();
                    asihn_DomainState.addExposureShort("【自动】特工行动", -r);
                    stampNow(MEM_QUIET_TS, QUIET_DAYS);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }
}
