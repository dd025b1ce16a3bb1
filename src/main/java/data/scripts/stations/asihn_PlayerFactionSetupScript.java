/*
 * Waits, checking every frame even while the game is paused, until the player owns at least one
 * market while the player faction is still not set up. It then pauses the sector and opens the
 * faction config dialog once. The constructor and each advance stop the script as soon as they
 * find setup already done. A dialog that actually opens also sets a sector memory flag.
 */
package data.scripts.stations;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.util.Misc;

/**
 * Pops up the player faction config dialog once the player has a market
 * in the sector and the player faction hasn't been set up yet.
 *
 * <p>Any exception is logged and the script stops.</p>
 */
public class asihn_PlayerFactionSetupScript implements EveryFrameScript {

    private static final String MEM_FACTION_CONFIG_SHOWN = "$shownFactionConfigDialog";
    private boolean finished;

    public asihn_PlayerFactionSetupScript() {
        if (Misc.isPlayerFactionSetUp()) {
            finished = true;
        }
    }

    @Override
    public boolean isDone() { return finished; }

    @Override
    public boolean runWhilePaused() { return true; }

    @Override
    public void advance(float amount) {
        if (finished) return;
        try {
            if (Misc.isPlayerFactionSetUp()) {
                finished = true;
                return;
            }
            // Nothing happens until a player market exists, and the script keeps polling each
            // frame until then.
            if (Misc.getPlayerMarkets(true).isEmpty()) return;

            Global.getSector().setPaused(true);
            if (Global.getSector().getCampaignUI().showPlayerFactionConfigDialog()) {
                Global.getSector().getMemoryWithoutUpdate().set(MEM_FACTION_CONFIG_SHOWN, true);
                Global.getLogger(asihn_PlayerFactionSetupScript.class)
                        .info("首块殖民地由本 mod 的空间站建立：已补弹玩家势力设置对话框");
            }
            // The script is marked done whether or not the dialog opened, so the attempt is made
            // only once.
            finished = true;
        } catch (Throwable t) {
            finished = true;
            Global.getLogger(asihn_PlayerFactionSetupScript.class)
                    .error("弹出玩家势力设置对话框失败，已放弃（可稍后在殖民地界面手动设置势力名）", t);
        }
    }
}
