/*
 * One-shot EveryFrameScript that asin_OpenShuntDialog queues when the shunt dialog could not be
 * shown at once. On its first unpaused frame it calls showInteractionDialog again and logs the
 * outcome. It works like asihn_OpenDialogDeferred but holds the shunt plugin type.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;

import data.scripts.megastructure.dialog.asihn_ShuntDialogPlugin;

public class asihn_OpenShuntDialogDeferred implements EveryFrameScript {
    private final asihn_ShuntDialogPlugin plugin;
    private final SectorEntityToken target;
    private boolean done;

    public asihn_OpenShuntDialogDeferred(asihn_ShuntDialogPlugin plugin, SectorEntityToken target) {
        this.plugin = plugin;
        this.target = target;
    }

    @Override public boolean isDone() { return done; }
    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        if (done) return;
        // Marking done before the attempt means a failure is logged once and never retried.
        done = true;
        try {
            boolean ok = Global.getSector().getCampaignUI().showInteractionDialog(plugin, target);
            Global.getLogger(asihn_OpenShuntDialogDeferred.class).info("分流器对话：下一帧开对话 " + (ok ? "成功 对" : "仍然失败 错"));
        } catch (Throwable t) {
            Global.getLogger(asihn_OpenShuntDialogDeferred.class).warn("下一帧开分流器对话失败（不影响游戏）", t);
        }
    }
}
