/*
 * Accepts the Hegemony mission chain in three steps: record acceptance, spawn the builder fleet,
 * then send a titled notice. The order matters: acceptance is recorded first, so a later spawn
 * failure leaves the chain marked accepted and is only logged.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.mission.asihn_HegemonyChain2;
import data.scripts.mission.asihn_HegemonyMission;

import java.util.List;
import java.util.Map;

/**
 * 接取霸主任务链：记下接取状态，从首都派出建筑队，并推送任务通知。
 */
public class asihn_HegemonyAccept extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            asihn_HegemonyChain2.memSetAccepted();
            // 从首都派出建筑队。
            asihn_HegemonyMission.spawnBuilderFromCapital();
            // 任务通知；失败不影响接取。
            try {
                // This notice has its own inner catch, so a notification failure cannot undo or
                // interrupt the acceptance and spawning already done.
                asihn_MegaConstruction.notifyTitled(
                        "任务：军力扩充", "护送建筑队到 Yama。",
                        "霸主海军部派出了一支建筑队，从首都出发前往 Yama。",
                        "asihn_msg_mega");
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyAccept.class).warn("霸主任务链接取失败", t);
        }
        // Returns true even when acceptance failed.
        return true;
    }
}
