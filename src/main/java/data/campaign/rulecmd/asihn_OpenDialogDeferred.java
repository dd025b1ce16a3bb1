/*
 * One-shot EveryFrameScript that makes a single further attempt to show an already built
 * interaction dialog on a later frame. advance sets done before trying, so a failed show or a
 * throw is never retried, and isDone then tells the sector the script can be dropped.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;

/**
 * 下一帧再开自定义交互对话：用于关闭规则对话后当帧开不了新对话的情况。
 * 只尝试一次，之后即结束。
 */
public class asihn_OpenDialogDeferred implements EveryFrameScript {

    private final InteractionDialogPlugin plugin;
    private final SectorEntityToken target;
    private boolean done;

    public asihn_OpenDialogDeferred(InteractionDialogPlugin plugin, SectorEntityToken target) {
        this.plugin = plugin;
        this.target = target;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean runWhilePaused() {
        // Returning false keeps the attempt from running while the campaign is paused.
        return false;
    }

    @Override
    public void advance(float amount) {
        if (done) return;
        done = true; // 只执行一帧
        try {
            boolean ok = Global.getSector().getCampaignUI().showInteractionDialog(plugin, target);
            Global.getLogger(asihn_OpenDialogDeferred.class)
                    .info("自定义对话：下一帧开对话 " + (ok ? "成功 对" : "仍然失败 错"));
        } catch (Throwable t) {
            Global.getLogger(asihn_OpenDialogDeferred.class).warn("下一帧开自定义对话失败（不影响游戏）", t);
        }
    }
}
