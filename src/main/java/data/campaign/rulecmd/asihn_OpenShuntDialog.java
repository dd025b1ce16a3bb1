/*
 * Rule command that swaps the rules dialog for the shunt dialog plugin on the same interaction
 * target. The plugin is built while the target is still read from the live dialog, and the rules
 * dialog is dismissed before the new one is shown. If showInteractionDialog refuses, a transient
 * one-shot script retries on the next frame with the same plugin instance.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.dialog.asihn_ShuntDialogPlugin;

import java.util.List;
import java.util.Map;

/**
 * RuleCmd：关闭规则对话，改开分流器自定义对话；当帧开不了就排到下一帧再开。
 */
public class asihn_OpenShuntDialog extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            // A null dialog gives no target to read, so nothing is dismissed or queued.
            if (dialog == null) return false;
            SectorEntityToken target = dialog.getInteractionTarget();
            asihn_ShuntDialogPlugin plugin = new asihn_ShuntDialogPlugin(target);
            dialog.dismiss();

            boolean ok = Global.getSector().getCampaignUI().showInteractionDialog(plugin, target);
            if (ok) {
                Global.getLogger(asihn_OpenShuntDialog.class).info("分流器对话：关闭规则对话后立即开成功 对");
            } else {
                Global.getSector().addTransientScript(new asihn_OpenShuntDialogDeferred(plugin, target));
                Global.getLogger(asihn_OpenShuntDialog.class).info("分流器对话：已排入下一帧再开");
            }
            // Returns true whether the dialog opened now or was queued; only a null dialog or an
            // exception gives false.
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_OpenShuntDialog.class).warn("打开分流器对话失败（不影响游戏）", t);
            return false;
        }
    }
}
