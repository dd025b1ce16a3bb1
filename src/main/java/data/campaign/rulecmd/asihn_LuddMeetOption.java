/*
 * Adds the shuttle meeting option to the current dialog once four conditions hold, checked in
 * order, each returning early on failure. execute delegates to the public static tryInject, so
 * other code can inject the same option. factionColor is shared with the builder hand-in option,
 * so both options appear in the same colour.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_LuddChurchChain;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * 「乘坐穿梭机来到地表去见jjj」会话菜单追加项。
 *
 * 触发条件（全部满足才显示）：
 *   a) 在场人物是 jaspis；
 *   b) asihn_LuddChurchChain 已 heard；
 *   c) 玩家未接（accepted=false）；
 *   d) 与 luddic_church 关系 > 0。
 */
public class asihn_LuddMeetOption extends BaseCommandPlugin {

    public static final String OPTION_ID = "asihn_ludd_meet";

    /** 卢德派系 UI 颜色，取不到则用默认绿色。 */
    public static Color factionColor() {
        try {
            FactionAPI f = Global.getSector().getFaction("luddic_church");
            if (f != null && f.getBaseUIColor() != null) return f.getBaseUIColor();
        } catch (Throwable ignored) {}
        // This opaque RGB 75, 200, 0 colour is used when the faction is missing, has no UI colour
        // or the lookup throws.
        return new Color(75, 200, 0, 255);
    }

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        tryInject(dialog);
        return true;
    }

    /** 条件命中即把选项加到当前 dialog 选项面板（幂等，重复调用不会出两个）。 */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI panel = dialog.getOptionPanel();
            if (panel == null) return;
            if (panel.hasOption(OPTION_ID)) return; // 防重复

            // a) 在场人物必须是 jaspis
            SectorEntityToken target = dialog.getInteractionTarget();
            if (target == null) return;
            PersonAPI tp = target.getActivePerson();
            if (tp == null) return;
            // The literal comes first in equals, so a null person id simply fails the check.
            if (!"jaspis".equals(tp.getId())) return;

            // b) 已听说该任务
            if (!asihn_LuddChurchChain.heard()) return;

            // c) 尚未接任务（接完后该选项不再显示）
            if (asihn_LuddChurchChain.accepted()) return;

            // d) 卢德派系关系 > 0
            if (!relPositive()) return;

            // Once the chain is accepted, check c keeps this option from being added again on
            // later visits.
            panel.addOption("乘坐穿梭机来到地表去见jjj", OPTION_ID);
            dialog.setOptionColor(OPTION_ID, factionColor());
        } catch (Throwable e) {
            Global.getLogger(asihn_LuddMeetOption.class).warn("追加卢德首领面谈选项失败", e);
        }
    }

    /** 玩家对 luddic_church 关系 > 0。 */
    static boolean relPositive() {
        try {
            FactionAPI player = Global.getSector().getPlayerFaction();
            if (player == null) return false;
            // The test is strictly greater than zero, so a neutral relation of exactly 0 hides the
            // option. Any exception also returns false.
            return player.getRelationship("luddic_church") > 0f;
        } catch (Throwable e) {
            return false;
        }
    }
}
