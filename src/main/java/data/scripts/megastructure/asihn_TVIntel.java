/*
 * Keeps one permanent intel entry whose large panel shows the animated dot-matrix background with
 * TV display switched on, plus its mode buttons. ensure() adds the entry once the unlock check
 * passes. createLargeDescription builds the background and keeps it in panelBg.
 * buttonPressConfirmed later uses panelBg to switch the TV display off when the mode button moves
 * to a mode other than 2. The entry stays for as long as asihn_IntelBackground.hasExtraMode()
 * reports true.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.terraforming.ui.asihn_IntelBackground;

import java.awt.Color;
import java.util.Set;

//小电视面板

public class asihn_TVIntel extends BaseIntelPlugin {

    private static final String TITLE = "小电视";

    //面板点阵动画背景(复用 asihn_IntelBackground)
    private transient asihn_IntelBackground panelBg = null;

    //确保小电视常驻条目存在(idempotent)。未解锁时不挂载
    public static void ensure() {
        // Idempotent: returns without adding when the unlock check fails or an entry of this class
        // already exists. The false forceNoMessage argument to addIntel leaves the usual new-intel
        // notification in place.
        try {
            if (!asihn_MegaSkills.megaUnlocked()) return;
            IntelManagerAPI im = Global.getSector().getIntelManager();
            if (im.hasIntelOfClass(asihn_TVIntel.class)) return;
            im.addIntel(new asihn_TVIntel(), false);
        } catch (Throwable t) {
            Global.getLogger(asihn_TVIntel.class).warn("小电视情报挂载失败", t);
        }
    }

    @Override
    public String getIcon() {
        try {
            // Falls back to a second sprite name when the first lookup gives null, and to null on
            // any exception.
            String key = Global.getSettings().getSpriteName("asihn_intel", "asihn_tv");
            if (key != null) return key;
            key = Global.getSettings().getSpriteName("asihn_intel", "asihn_star_response");
            return (key != null) ? key : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getName() {
        return TITLE;
    }

    @Override
    public String getSmallDescriptionTitle() {
        return TITLE;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        try {
            info.addPara(TITLE, getTitleColor(mode), 0f);
            info.addPara("点阵动画循环播放", 3f, Misc.getGrayColor());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean hasSmallDescription() {
        return false;   //一律进大面板
    }

    @Override
    public boolean hasLargeDescription() {
        return true;    //承载点阵动画
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        //与"地貌改造"归为同一类
        tags.add("地貌改造");
        return tags;
    }

    @Override
    public String getSortString() {
        return "\uffff小电视";
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        try {
            //先垫底绘:点阵动画背景
            asihn_IntelBackground bg = new asihn_IntelBackground(new Color(18, 22, 30), 0.92f);
            bg.setParticleColors(new Color(255, 226, 150), new Color(150, 110, 40));   //暖色粒子
            bg.setSecondaryColor(new Color(90, 80, 60));        //暖灰次体
            bg.setTVPanel(true);                //开启小电视面板显示
            panelBg = bg;   //持字段引用,供按钮回调使用
            CustomPanelAPI bgPanel = panel.createCustomPanel(width, height, bg);
            panel.addComponent(bgPanel).inTL(0, 0);
            // Sending the background to the bottom keeps the heading and mode buttons drawn on top
            // of it.
            panel.sendToBottom(bgPanel);

            //其上叠文字行
            TooltipMakerAPI tooltip = panel.createUIElement(width - 16f, 40f, false);
            tooltip.addSectionHeading(TITLE, Alignment.MID, 0f);
            panel.addUIElement(tooltip).inTL(8, 8);

            //模式按钮(复用 asihn_IntelBackground 的静态助手)
            Color bright = new Color(215, 180, 110);    //暖金(与背景粒子同色系)
            asihn_IntelBackground.addModeButtons(panel, width, height, bright, bright.darker());
        } catch (Throwable t) {
            Global.getLogger(asihn_TVIntel.class).warn("小电视面板渲染失败", t);
        }
    }

    @Override
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
        try {
            //模式切换按钮
            if ("asihn_particle_mode".equals(String.valueOf(buttonId))) {
                // The mode is read before and after the helper runs so that a change can be
                // detected. A false return means the helper did not act, and the TV setting is
                // left alone.
                int before = asihn_IntelBackground.currentMode();	//记点前模式
                if (!asihn_IntelBackground.handleModeButton(buttonId, ui)) return;
                
                //模式改变且新模式不是 2 时,关闭小电视显示
                int after = asihn_IntelBackground.currentMode();
                // Example: going from mode 2 to mode 0 turns the TV display off, while moving from
                // 1 to 2 leaves it unchanged. panelBg is null until the large panel has been
                // built, so nothing happens before then.
                if (panelBg != null && before != after && after != 2) {
                    panelBg.setTVPanel(false);
                }
                return;
            }
            //其它按钮:交给点阵按钮助手
            asihn_IntelBackground.handleModeButton(buttonId, ui);

        } catch (Throwable t) {
            Global.getLogger(asihn_TVIntel.class).warn("小电视按钮回调失败", t);
        }
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public boolean shouldRemoveIntel() {
        //点阵动画模式存在则常驻
        return !asihn_IntelBackground.hasExtraMode();
    }
}
