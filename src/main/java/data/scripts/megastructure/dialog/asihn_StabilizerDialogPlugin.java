/*
 * An interaction dialog for a stabilizer entity. On open it shows how many stable points the
 * stabilizer has made in the star system containing the target, and what the next one requires: a
 * threshold of alpha cores that aren't consumed, plus fuel that is deducted. Choosing "make"
 * passes the star system to asihn_Megastructure.prepareStablePointWithStabilizer, which returns a
 * failure message or null. On success the dialog sends a notification, plays the effect at the
 * target and closes. All text output is null-guarded and swallows exceptions, so display failures
 * never break the dialog.
 */
package data.scripts.megastructure.dialog;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.asihn_Megastructure;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class asihn_StabilizerDialogPlugin implements InteractionDialogPlugin {

    // ===== 选项 id =====
    private static final String OPT_MAKE  = "asihn_stab_make";
    private static final String OPT_LEAVE = "asihn_stab_leave";

    /**
     * The star system is derived again from this entity on every call to system().
     */
    private final SectorEntityToken target;
    private InteractionDialogAPI dialog;

    public asihn_StabilizerDialogPlugin(SectorEntityToken target) {
        this.target = target;
    }

    /**
     * Returns null when the target is outside a star system (for example in hyperspace), when
     * there is no target, or when the lookup throws.
     */
    private StarSystemAPI system() {
        if (target == null) return null;
        try {
            return (target.getContainingLocation() instanceof StarSystemAPI)
                    ? (StarSystemAPI) target.getContainingLocation() : null;
        } catch (Throwable t) { return null; }
    }

    /** 当前状态行：已造几个稳定点 + 下一发所需门槛（只作门槛，不消耗）。 */
    private String statusLine(StarSystemAPI sys) {
        int made = sys == null ? 0 : asihn_Megastructure.stablePointsMade(sys);
        return "本星系已由稳定器造出 " + made + " 个稳定点；下一次引导需要 "
                + asihn_Megastructure.stablePointAlphaNeeded(made) + " 个 alpha 核心（只作门槛，不消耗）与 "
                + asihn_Megastructure.stablePointFuelCost(made) + " 单位燃料。";
    }

    // ===== 安全写入 =====
    private void icon(String path) {
        try {
            if (dialog == null || dialog.getTextPanel() == null || path == null) return;
            dialog.getTextPanel().addImage(path);
        } catch (Throwable ignored) {}
    }
    private void write(String s) { write(s, null); }
    /**
     * A null color, including one that failed to resolve in highlight() or negative(), falls back
     * to plain addPara.
     */
    private void write(String s, Color color) {
        try {
            if (dialog == null || dialog.getTextPanel() == null || s == null) return;
            if (color == null) dialog.getTextPanel().addPara(s);
            else dialog.getTextPanel().addPara(s, color);
        } catch (Throwable ignored) {}
    }
    // 本地 try/catch 取高亮/负面色
    private Color highlight() { try { return Misc.getHighlightColor(); } catch (Throwable t) { return null; } }
    private Color negative()  { try { return Misc.getNegativeHighlightColor(); } catch (Throwable t) { return null; } }

    // ===== 生命周期 =====
    @Override public void init(InteractionDialogAPI d) {
        this.dialog = d;
        system();
        write("星系稳定器");
        write("标定阵列已经把这个星系的引力场测过一遍：诱导创造稳定点的行为变得方便许多，"
                + "但仍然需要算力来计算和扰动。");

        StarSystemAPI sys = system();
        // Without a star system, the count is 0, so the requirements shown are those for a first
        // stable point.
        int made = sys == null ? 0 : asihn_Megastructure.stablePointsMade(sys);
        int needAlpha = asihn_Megastructure.stablePointAlphaNeeded(made);
        int needFuel = asihn_Megastructure.stablePointFuelCost(made);

        write("本星系已由稳定器造出 " + made + " 个稳定点；下一次引导需要：", highlight());

        // Each requirement line is preceded by its cargo icon.
        icon(ICON_ALPHA_CORE);
        write("alpha 核心 × " + needAlpha + "（只作门槛，不消耗）");
        icon(ICON_FUEL);
        write("燃料 × " + needFuel + "（真扣）");

        try {
            OptionPanelAPI opts = d.getOptionPanel();
            opts.addOption("诱导创造稳定点", OPT_MAKE);
            opts.addOption("离开", OPT_LEAVE);
            // Escape maps to the leave option, so closing the dialog never triggers creation.
            d.setOptionOnEscape("离开", OPT_LEAVE);
        } catch (Throwable ignored) {}
    }

    @Override
    public void optionSelected(String text, Object optionData) {
        try {
            if (OPT_LEAVE.equals(optionData)) { if (dialog != null) dialog.dismiss(); return; }
            // Any option data other than the two known ids is ignored.
            if (!OPT_MAKE.equals(optionData)) return;

            StarSystemAPI sys = system();
            if (sys == null) { write("这里不是星系内部，标定阵列无法展开。", negative()); return; }

            String fail = asihn_Megastructure.prepareStablePointWithStabilizer(sys);
            // On failure the message is printed and the dialog stays open, so the player can still
            // choose to leave.
            if (fail != null) { write(fail, negative()); return; }
            // On success the order is notification, then the effect at the target, then dismissal.
            asihn_MegaConstruction.notify("星系稳定器：稳定场正在标定这条轨道，约 9 秒后新的稳定点会出现（燃料已扣，核心只作门槛）。");
            asihn_Megastructure.playStabilizerEffect(target);
            if (dialog != null) dialog.dismiss();
        } catch (Throwable t) {
            write("引导过程出错（详见日志，不影响游戏）", negative());
        }
    }

    @Override public void optionMousedOver(String text, Object optionData) {}
    @Override public void advance(float amount) {}
    @Override public void backFromEngagement(EngagementResultAPI result) {}
    @Override public Object getContext() { return null; }
    @Override public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }

    /**
     * This map is never filled, so the dialog exposes an empty memory map.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    // 对话中显示的图标
    private static final String ICON_ALPHA_CORE = "graphics/icons/cargo/ai_core_alpha.png";
    private static final String ICON_FUEL = "graphics/icons/cargo/fuel.png";
}
