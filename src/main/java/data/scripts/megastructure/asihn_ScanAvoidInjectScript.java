/*
 * While an interaction dialog is open (also while the game is paused), offers it to the option
 * commands of fleet encounters: scan avoidance, threat, inspection persuasion and crisis talk.
 * Each tryInject checks its own conditions and adds its option at most once, so offering the same
 * dialog every frame is harmless; the threat option has no other way in.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;

import data.campaign.rulecmd.asihn_AddScanAvoidOption;
import data.campaign.rulecmd.asihn_CrisisTalkOption;
import data.campaign.rulecmd.asihn_HasslePersuadeOption;
import data.campaign.rulecmd.asihn_ThreatOption;

/** 舰队对话选项注入 */
public class asihn_ScanAvoidInjectScript implements EveryFrameScript {

    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return true; }

    @Override
    public void advance(float amount) {
        try {
            if (Global.getSector() == null || Global.getSector().getCampaignUI() == null) return;
            InteractionDialogAPI dialog = Global.getSector().getCampaignUI().getCurrentInteractionDialog();
            if (dialog == null) return;
            asihn_AddScanAvoidOption.tryInject(dialog);
            asihn_ThreatOption.tryInject(dialog);
            asihn_HasslePersuadeOption.tryInject(dialog);
            asihn_CrisisTalkOption.tryInject(dialog);
        } catch (Throwable t) {
            Global.getLogger(asihn_ScanAvoidInjectScript.class).warn("舰队对话选项注入失败", t);
        }
    }
}
