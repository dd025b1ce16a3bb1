/*
 * Rule command that hands the interaction target over to the stabilizer dialog plugin. If the
 * first show attempt is refused, it queues the generic asihn_OpenDialogDeferred rather than a
 * stabilizer-specific script. Unlike the shunt entry, it also rejects a null target. Both null
 * checks run before dismissal, so on those paths the rules dialog stays open and false is
 * returned.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.dialog.asihn_StabilizerDialogPlugin;

import java.util.List;
import java.util.Map;

/**
 * 稳定器入口：关闭规则对话，改开 {@link asihn_StabilizerDialogPlugin} 自定义对话；
 * 当帧开不了就排到下一帧再开。
 */
public class asihn_OpenStabilizerDialog extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        try {
            if (dialog == null) return false;
            SectorEntityToken target = dialog.getInteractionTarget();
            // Checked before dismissing, so a missing target leaves the rules dialog open and lets
            // the rules engine treat the command as failed.
            if (target == null) return false;

            asihn_StabilizerDialogPlugin plugin = new asihn_StabilizerDialogPlugin(target);
            dialog.dismiss();

            boolean ok = Global.getSector().getCampaignUI().showInteractionDialog(plugin, target);
            if (ok) {
                Global.getLogger(asihn_OpenStabilizerDialog.class)
                        .info("稳定器对话：关闭规则对话后立即开成功 对");
            } else {
                Global.getSector().addTransientScript(new asihn_OpenDialogDeferred(plugin, target));
                Global.getLogger(asihn_OpenStabilizerDialog.class).info("稳定器对话：已排入下一帧再开");
            }
            // Returns true both when the dialog was shown immediately and when it was queued for
            // the next frame.
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_OpenStabilizerDialog.class).warn("稳定器对话接管失败（不影响游戏）", t);
            return false;
        }
    }
}
