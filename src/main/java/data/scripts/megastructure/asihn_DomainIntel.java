/*
 * Provides a permanent intel entry that shows the sector's reaction to the player's
 * megastructures. It reports a threat value out of 200 with its tier, the exposure that feeds into
 * that threat, the event modifier, and the progress of the Hegemony and Luddic Church
 * megastructure chains. ensure mounts the entry, and its companion exposure intel, once
 * megastructures are unlocked. createLargeDescription stacks a background, a text block, a
 * custom-drawn threat bar and the factor readouts at fixed offsets. BarPlugin reads the threat
 * live from asihn_DomainState every frame, so the bar stays current without any state kept here.
 * The mode buttons drawn last route their clicks through buttonPressConfirmed to the shared
 * background helper.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.mission.asihn_HegemonyChain2;
import data.scripts.mission.asihn_LuddChurchChain;
import data.scripts.terraforming.ui.asihn_IntelBackground;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lwjgl.opengl.GL11;

/**
 * 星域反应情报标签：展示巨构引来的威胁性、暴露度折算与事件修正，
 * 以及各势力巨构任务线的状态。
 */
public class asihn_DomainIntel extends BaseIntelPlugin {

    public static void ensure() {
        try {
            // Nothing is added until megastructures are unlocked, and that early return also skips
            // mounting the exposure intel.
            if (!asihn_MegaSkills.megaUnlocked()) return;
            IntelManagerAPI im = Global.getSector().getIntelManager();
            // The class check keeps repeated calls from adding duplicate entries, so ensure can be
            // called freely.
            if (!im.hasIntelOfClass(asihn_DomainIntel.class)) {
                im.addIntel(new asihn_DomainIntel(), false);
            }
            /* 暴露情报与本标签一并挂载 */
            asihn_ExposureIntel.ensure();
        } catch (Throwable t) {
            // Failures are logged rather than thrown, so a mounting error never interrupts the
            // caller.
            Global.getLogger(asihn_DomainIntel.class).warn("星域反应情报挂载失败", t);
        }
    }

    @Override
    public String getIcon() {
        try {
            String s = Global.getSettings().getSpriteName("asihn_intel", "asihn_star_response");
            // Falls back to a second sprite when the primary icon is not defined; if both lookups
            // fail, null is returned.
            if (s != null) return s;
            return Global.getSettings().getSpriteName("asihn_msg", "asihn_msg_domain");
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getName() {
        return "星域反应";
    }

    @Override
    public String getSmallDescriptionTitle() {
        return "星域反应";
    }

    public boolean hasSmallDescription() {
        return false;
    }

    /**
     * With no small description and a large one, the intel screen opens the full custom panel
     * built in createLargeDescription.
     */
    public boolean hasLargeDescription() {
        return true;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // The extra tag files this entry under that tag's filter in the intel screen, in addition
        // to the base tags.
        tags.add("地貌改造");
        return tags;
    }

    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara("星域反应", getTitleColor(mode), 0f);
        // The threat value is rounded to a whole number and highlighted together with its tier
        // name.
        info.addPara("威胁性 %s / 200（%s）", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), Math.round(asihn_DomainState.threat()) + "",
                asihn_DomainState.tierName());
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        try {
            // The background is added first and then sent to the bottom, so every element added
            // later draws over it.
            asihn_IntelBackgroundBg.add(panel, width, height);

        float pad = 8f;
        float inner = width - pad * 2f;

        /* 上区：说明行 + 势力任务现状 */
        TooltipMakerAPI intro = panel.createUIElement(inner, 190f, true);
        intro.addSectionHeading("星域反应", Alignment.MID, 0f);
        intro.addPara("巨构与稳定点设施会被原版与超空间注意到：威胁性越高，来的舰队越强。",
                3f, Misc.getGrayColor());
        addFactionTaskLine(intro);
        panel.addUIElement(intro).inTL(pad, pad);

        /* 条区：威胁性双向条 */
        float barTop = pad + 190f;
        float barH = 272f;
        // Passing 1 selects the two-way threat bar rather than the growth bar.
        panel.addComponent(panel.createCustomPanel(inner, barH, new BarPlugin(1)))
                .inTL(pad, barTop);

        float exp = asihn_DomainState.exposure();
        float th = asihn_DomainState.threat();
        int megas = asihn_DomainState.playerMegastructures().size();
        /* 读数：数值写在条下方 */
        TooltipMakerAPI num = panel.createUIElement(width - 24f, 44f, false);
        num.addPara("威胁性 %s / 200（%s，%s） - 由中立基准、巨构、暴露折算与事件修正组成。",
                0f, Misc.getGrayColor(), Misc.getHighlightColor(),
                Math.round(th) + "", Math.round(th / 200f * 100f) + "", asihn_DomainState.tierName());
        panel.addUIElement(num).inTL(pad * 1.5f, barTop + 42f);

        /* 因素：左列长期，右列短期 */
        float colW = inner * 0.5f - 14f;
        TooltipMakerAPI fl = panel.createUIElement(colW, 66f, true);
        fl.addPara("长期因素（每月底结算）", 0f, Misc.getHighlightColor());
        fl.addPara("- 运转中巨构：%s 座 × %s = +%s", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), megas + "", (int) asihn_DomainState.threatPerMega() + "",
                Math.round(megas * asihn_DomainState.threatPerMega()) + "");
        fl.addPara("- 暴露度折算：+%s（实时）", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), Math.round(exp * asihn_DomainState.exposureToThreat()) + "");
        panel.addUIElement(fl).inTL(pad * 1.5f, barTop + 100f);

        TooltipMakerAPI fr = panel.createUIElement(colW, 66f, true);
        fr.addPara("短期因素（触发即结算）", 0f, Misc.getHighlightColor());
        fr.addPara("- 事件修正：%s%s", 3f, Misc.getGrayColor(),
                Misc.getHighlightColor(), asihn_DomainState.threatMod() >= 0 ? "+" : "",
                Math.round(asihn_DomainState.threatMod()) + "");
        fr.addPara("- 袭击 / 入侵事件：预留", 3f, Misc.getGrayColor());
        panel.addUIElement(fr).inTL(width * 0.5f + 4f, barTop + 100f);

        /* 模式切换按钮 */
            Color bodyColor = asihn_MessageIntel.TITLE_DOMAIN;
            asihn_IntelBackground.addModeButtons(panel, width, height, bodyColor, bodyColor.darker());
        } catch (Throwable t) {
            // Any failure while building the panel is logged; whatever components were added
            // before the failure stay on the panel.
            Global.getLogger(asihn_DomainIntel.class).warn("星域反应面板渲染失败", t);
        }
    }

    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        // Clicks are passed unchanged to the shared background helper, which owns the mode-switch
        // buttons added at the end of the large description.
        asihn_IntelBackground.handleModeButton(buttonId, ui);
    }

    /**
     * 条形图：which 为 0 时画暴露度增长条；否则画以中点为界的威胁性双向条，
     * 在 {@link #renderBelow} 中绘制。
     */
    static final class BarPlugin implements CustomUIPanelPlugin {

        private final int which;
        /**
         * Null until the panel is first laid out; renderBelow draws nothing while it is null.
         */
        private transient PositionAPI pos;

        BarPlugin(int which) {
            this.which = which;
        }

        @Override
        public void positionChanged(PositionAPI position) {
            this.pos = position;
        }

        @Override
        public void renderBelow(float alphaMult) {
            if (pos == null) return;
            try {
                float width = pos.getWidth();
                float height = pos.getHeight();
                // Skips drawing when the panel is too small to hold the bar and its caps.
                if (width < 40f || height < 8f) return;

                float barH = 22f;
                float frameH = 32f;
                /* 填充槽相对边框顶部的下移量 */
                float fillTopFromTop = 5f;
                // alphaMult is clamped to the 0 to 1 range before it is applied to sprites and
                // quads.
                float alpha = Math.max(0f, Math.min(1f, alphaMult));

                SpriteAPI frame = Global.getSettings().getSprite("ui", "asihn_bar_frame_single");
                SpriteAPI fill = Global.getSettings().getSprite("ui", "asihn_bar_fill_exposure");
                SpriteAPI neg = Global.getSettings().getSprite("ui", "asihn_bar_fill_threat_neg");
                SpriteAPI posF = Global.getSettings().getSprite("ui", "asihn_bar_fill_threat_pos");
                SpriteAPI marker = Global.getSettings().getSprite("ui", "asihn_bar_marker");

                // Insets the fill area by a fixed fraction of the width on each side. For a
                // 512-wide panel, capPad is 6 and innerW is 500. innerW never drops below 1.
                float capPad = width * 0.01171875f;
                float innerW = Math.max(1f, width - capPad * 2f);

                if (frame != null) {
                    frame.setNormalBlend();
                    frame.setAlphaMult(alpha);
                    frame.setSize(width, frameH);
                    // The frame sits 4 from the top and is 32 tall. Fills sit at 4 + 5 = 9 from
                    // the top and are 22 tall, so they fall inside the frame.
                    frame.render(pos.getX(), pos.getY() + barY(height, 4f, frameH));
                }

                if (which == 0) {
                    /* 增长条：标记跟随填充末端 */
                    float fillW = innerW * Math.max(0f, Math.min(1f, asihn_DomainState.exposure() / 200f));
                    if (fill != null && fillW > 0.5f) {
                        fill.setNormalBlend();
                        fill.setAlphaMult(alpha);
                        fill.setSize(fillW, barH);
                        fill.render(pos.getX() + capPad, pos.getY() + barY(height, 4f + fillTopFromTop, barH));
                    }
                    if (marker != null) {
                        marker.setNormalBlend();
                        marker.setAlphaMult(alpha);
                        marker.setSize(16f, 40f);
                        marker.render(pos.getX() + capPad + fillW - 8f,
                                pos.getY() + barY(height, 4f - 4f, 40f));
                    }
                } else {
                    /* 双向条：从中线向威胁值一侧填充，标记落在威胁值处 */
                    float cx = pos.getX() + capPad + innerW * 0.5f;
                    // A threat of 100 lands exactly on the midline. With innerW 500, a threat of
                    // 150 puts endX 375 past the inset, so the positive fill runs 125 wide to the
                    // right of cx; a threat of 50 fills 125 to the left.
                    float endX = pos.getX() + capPad + innerW * (asihn_DomainState.threat() / 200f);
                    // Fills narrower than half a pixel are skipped, so a threat at or very near
                    // 100 shows only the midline.
                    if (endX > cx && posF != null && (endX - cx) > 0.5f) {
                        posF.setNormalBlend();
                        posF.setAlphaMult(alpha);
                        posF.setSize(endX - cx, barH);
                        posF.render(cx, pos.getY() + barY(height, 4f + fillTopFromTop, barH));
                    } else if (endX < cx && neg != null && (cx - endX) > 0.5f) {
                        neg.setNormalBlend();
                        neg.setAlphaMult(alpha);
                        neg.setSize(cx - endX, barH);
                        neg.render(endX, pos.getY() + barY(height, 4f + fillTopFromTop, barH));
                    }
                    /* 中线 */
                    GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
                    try {
                        GL11.glEnable(GL11.GL_BLEND);
                        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                        // The midline is 2 wide and centered on cx by the -1 offset.
                        Misc.renderQuad(cx - 1f, pos.getY() + barY(height, 4f + fillTopFromTop, barH), 2f, barH,
                                new Color(225, 225, 225), 0.9f * alpha);
                    } finally {
                        GL11.glPopAttrib();
                    }
                    if (marker != null) {
                        marker.setNormalBlend();
                        marker.setAlphaMult(alpha);
                        marker.setSize(16f, 40f);
                        // The marker is 16 wide, so the -8 offset centers it on endX. At 0 from
                        // the top and 40 tall, it spans the whole 32-tall frame.
                        marker.render(endX - 8f, pos.getY() + barY(height, 4f - 4f, 40f));
                    }
                }

                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
                try {
                    GL11.glEnable(GL11.GL_BLEND);
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    /* 面板中央的竖向虚线刻度，7px 一刻 */
                    java.awt.Color tick = new java.awt.Color(130, 150, 160);
                    // The loop draws ticks at 140, 147, …, 203, which is 10 ticks spaced 7 apart
                    // down the middle of the panel, between the factor columns.
                    for (float t = 140f; t < 140f + 66f; t += 7f) {
                        Misc.renderQuad(pos.getX() + width * 0.5f - 0.6f,
                                pos.getY() + barY(height, t, 3.6f), 1.2f, 3.6f, tick, 0.55f * alpha);
                    }
                    /* 底部通宽分隔线 */
                    Misc.renderQuad(pos.getX(), pos.getY() + barY(height, 270f, 1.5f), width, 1.5f,
                            new java.awt.Color(90, 110, 120), 0.9f * alpha);
                } finally {
                    GL11.glPopAttrib();
                }

            } catch (Throwable ignored) {
            }
        }

        /** 自面板顶部的距离 → 面板坐标系 y（原点在底部）。 */
        private static float barY(float panelH, float distFromTop, float itemH) {
            // The panel's y origin is at the bottom, so an item that starts distFromTop below the
            // top and is itemH tall has its bottom at panelH - distFromTop - itemH. For example,
            // barY(272, 9, 22) = 241.
            return panelH - distFromTop - itemH;
        }

        @Override public void render(float alphaMult) {}
        @Override public void advance(float amount) {}
        @Override public void processInput(List<InputEventAPI> events) {}
        @Override public void buttonPressed(Object buttonId) {}
    }

    /** 面板底色背景，置于最底层。 */
    static final class asihn_IntelBackgroundBg {
        static void add(CustomPanelAPI panel, float width, float height) {
            try {
                Color color = new Color(26, 32, 44);
                // The background spans the whole panel at 0.85 opacity.
                CustomPanelAPI bg = panel.createCustomPanel(width, height, new asihn_IntelBackground(color, 0.85f));
                panel.addComponent(bg).inTL(0f, 0f);
                panel.sendToBottom(bg);
            } catch (Throwable ignored) {
            }
        }
    }

    /** 势力任务行：列出霸主与路德教会任务线的状态。 */
    private void addFactionTaskLine(TooltipMakerAPI e) {
        try {
            // names and colors are kept in step: each faction adds its name and its state as two
            // highlights, so entry i of names is drawn in colors[i]. When neither chain is
            // visible, only the rumour sentence is shown, with no highlights.
            List<String> names = new ArrayList<>();
            List<Color> colors = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            sb.append("有传言说英仙座的势力对巨构蠢蠢欲动，你可以去一探究竟");
            // A null state means that chain is not yet visible, and its line is left out entirely.
            String h = hegemonyState();
            if (h != null) {
                String hn = factionName("hegemony");
                sb.append("\n").append(hn).append("的任务：").append(h);
                names.add(hn);
                colors.add(factionColor("hegemony"));
                names.add(h);
                colors.add(Misc.getHighlightColor());
            }
            String l = luddState();
            if (l != null) {
                String ln = factionName("luddic_church");
                sb.append("\n").append(ln).append("的任务：").append(l);
                names.add(ln);
                colors.add(factionColor("luddic_church"));
                names.add(l);
                colors.add(Misc.getHighlightColor());
            }
            e.addPara(sb.toString(), 3f, colors.toArray(new Color[0]), names.toArray(new String[0]));
        } catch (Throwable t) {
            Global.getLogger(asihn_DomainIntel.class).warn("势力任务提示行渲染失败", t);
        }
    }

    private static String factionName(String id) {
        try {
            FactionAPI f = Global.getSector().getFaction(id);
            // Falls back to the raw faction id when the faction or its display name is missing.
            return (f != null && f.getDisplayName() != null) ? f.getDisplayName() : id;
        } catch (Throwable t) {
            return id;
        }
    }

    private static Color factionColor(String id) {
        try {
            FactionAPI f = Global.getSector().getFaction(id);
            return (f != null && f.getBaseUIColor() != null) ? f.getBaseUIColor() : Misc.getHighlightColor();
        } catch (Throwable t) {
            return Misc.getHighlightColor();
        }
    }

    private static String hegemonyState() {
        try {
            // The checks run in priority order. A chain neither unlocked nor accepted is hidden. A
            // finished build outranks arrival, arrival outranks availability, and an accepted
            // chain otherwise reads as in progress.
            if (!asihn_HegemonyChain2.unlocked() && !asihn_HegemonyChain2.accepted()) return null;
            if (asihn_HegemonyChain2.built()) return "完成";
            // The countdown suffix may be empty, in which case only the building label is shown.
            if (asihn_HegemonyChain2.arrived()) return "建造中" + hegemonyCountdown();
            if (!asihn_HegemonyChain2.accepted()) return "可接取";
            return "进行中";
        } catch (Throwable t) {
            return null;
        }
    }

    /** 建造期「（阶段，剩 N 天）」；无工地、无记录或剩余天数为零时返回空串。 */
    private static String hegemonyCountdown() {
        try {
            String anchor = asihn_HegemonyChain2.siteId();
            if (anchor == null || anchor.isEmpty()) return "";
            String rec = asihn_MegaConstruction.recordByAnchor(anchor);
            if (rec == null) return "";
            int left = asihn_MegaConstruction.daysLeft(rec);
            if (left <= 0) return "";
            // For a record with 12 days left, this produces the phase name followed by the
            // remaining days in full-width brackets, such as "（phase，剩 12 天）".
            return "（" + asihn_MegaConstruction.phaseName(rec) + "，剩 " + left + " 天）";
        } catch (Throwable t) {
            return "";
        }
    }

    private static String luddState() {
        try {
            // The Luddic chain shows only after its intro is unlocked or its mission is accepted.
            // Completion is checked first.
            if (!asihn_LuddChurchChain.accepted() && !asihn_LuddChurchChain.introUnlocked()) return null;
            if (asihn_LuddChurchChain.chainDone()) return "完成";
            if (asihn_LuddChurchChain.mission1Done()) return "进行中";
            if (!asihn_LuddChurchChain.accepted()) return "可接取";
            return "进行中";
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean shouldRemoveIntel() {
        // The entry is never removed automatically; it stays for the rest of the game once
        // mounted.
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
