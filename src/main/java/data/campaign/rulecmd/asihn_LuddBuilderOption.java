/*
 * Adds a hand-in option to the dialog when the player is talking to a builder fleet for the site
 * the mission tracks. tryInject works both from the rule command and when called directly. It
 * returns at the first unmet condition, checked in this order: option panel, fleet flag, site
 * match, chain accepted, first mission still open.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_LuddChurchChain;

import java.util.List;
import java.util.Map;

/**
 * 卢德施工队舰队会话菜单追加项。
 * 在场目标是当前任务所追踪工地的施工队、任务链已接且第一个任务尚未完成时，
 * 挂出「（交付建材：金属与稀有金属）」选项。
 */
public class asihn_LuddBuilderOption extends BaseCommandPlugin {

    public static final String OPTION_ID = "asihn_ludd_handin";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        tryInject(dialog);
        return true;
    }

    /** 条件命中即把选项加到当前 dialog 选项面板（幂等）。 */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI panel = dialog.getOptionPanel();
            if (panel == null) return;
            if (panel.hasOption(OPTION_ID)) return; // 防重复

            // 在场目标须是带施工队标记的舰队
            Object obj = dialog.getInteractionTarget();
            // Pattern matching binds the target as a fleet, so stations, planets and other
            // non-fleet targets stop here.
            if (!(obj instanceof CampaignFleetAPI fleet)) return;
            MemoryAPI m = fleet.getMemoryWithoutUpdate();
            if (m == null || !m.getBoolean("$asihn_builder_fleet")) return;
            // 施工队所属工地须与当前任务追踪的工地一致
            String captured = null;
            try {
                // The read is guarded on its own, so a read error counts as no site and ends the
                // check below.
                captured = m.getString("$asihn_builder_site");
            } catch (Throwable ignored) {
            }
            if (captured == null || captured.isEmpty()) return;
            String taskSite = taskSiteId();
            // The fleet's site key must equal the sector-level key, so a builder from another site
            // gets no option.
            if (taskSite == null || !taskSite.equals(captured)) return;

            // 任务链已接且第一个任务尚未完成
            if (!asihn_LuddChurchChain.accepted()) return;
            if (asihn_LuddChurchChain.mission1Done()) return;

            panel.addOption("（交付建材：金属与稀有金属）", OPTION_ID);
            dialog.setOptionColor(OPTION_ID, asihn_LuddMeetOption.factionColor()); // 与卢德面谈选项同色
        } catch (Throwable e) {
            Global.getLogger(asihn_LuddBuilderOption.class).warn("追加施工队交付选项失败", e);
        }
    }

    /** 当前任务追踪的工地 id；读失败返 null。 */
    public static String taskSiteId() {
        try {
            MemoryAPI sector = Global.getSector().getMemoryWithoutUpdate();
            // Reads sector memory without triggering an update. A null memory and any exception
            // both yield null, which tryInject treats as no match.
            return sector == null ? null : sector.getString("$asihn_ludd_buildsite");
        } catch (Throwable e) {
            return null;
        }
    }
}
