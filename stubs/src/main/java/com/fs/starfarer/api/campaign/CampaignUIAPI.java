/* Stand-in: the campaign screen (messages, dialogs). */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

/**
 * Declares only part of the game's CampaignUIAPI.
 */
public interface CampaignUIAPI {
    void addMessage(String text);
    void addMessage(IntelInfoPlugin intel, CommMessageAPI.MessageClickAction action, Object custom);
    MessageDisplayAPI getMessageDisplay();
    boolean showInteractionDialog(InteractionDialogPlugin plugin, SectorEntityToken target);
    boolean showPlayerFactionConfigDialog();
    InteractionDialogAPI getCurrentInteractionDialog();
}
