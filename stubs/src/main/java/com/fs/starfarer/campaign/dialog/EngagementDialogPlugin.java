/*
 * Stand-in game: the host's own engagement with a fleet: the player chooses to fight or leave,
 * the battle runs (dialog.startBattle) and its result is told.
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.fleet.FleetGoal;
import java.util.Map;

public class EngagementDialogPlugin implements InteractionDialogPlugin {
    private static final String FIGHT = "engage", LEAVE = "leave";
    private InteractionDialogAPI dialog;

    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        CampaignFleetAPI enemy = (CampaignFleetAPI) dialog.getInteractionTarget();
        dialog.getTextPanel().addPara("面前是" + enemy.getName() + "（" + enemy.getFleetData().getMembersListCopy().size() + " 艘，" + enemy.getFleetPoints() + " 点）。");
        dialog.getOptionPanel().addOption("开战", FIGHT);
        dialog.getOptionPanel().addOption("离开", LEAVE);
    }

    public void optionSelected(String optionText, Object optionData) {
        dialog.getOptionPanel().clearOptions();
        if (FIGHT.equals(optionData)) {
            dialog.startBattle(new BattleCreationContext(Global.getSector().getPlayerFleet(), FleetGoal.ATTACK,
                    (CampaignFleetAPI) dialog.getInteractionTarget(), FleetGoal.ATTACK));
        } else {
            dialog.dismiss();
        }
    }

    /**
     * The battle result is dropped and only a leave option is offered, whereas the game's fleet
     * encounter dialog goes on after the fight to losses, pursuit and salvage.
     */
    public void backFromEngagement(EngagementResultAPI result) {
        dialog.getOptionPanel().addOption("离开", LEAVE);
    }

    public void optionMousedOver(String optionText, Object optionData) { }
    public void advance(float amount) { }
    public Object getContext() { return null; }
    public Map<String, MemoryAPI> getMemoryMap() { return null; }
}
