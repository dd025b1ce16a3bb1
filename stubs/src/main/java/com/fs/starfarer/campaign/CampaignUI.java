/* Stand-in game: the campaign screen: messages the console prints, and the open dialog. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.MessageDisplayAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.campaign.dialog.Dialog;
import com.fs.starfarer.campaign.ui.Tooltip;
import java.util.ArrayList;
import java.util.List;

public class CampaignUI implements CampaignUIAPI {
    private final List<String> messages = new ArrayList<>();
    private Dialog currentDialog;
    private int factionConfigShown;

    public void addMessage(String text) { messages.add(text); }

    public void addMessage(IntelInfoPlugin intel, CommMessageAPI.MessageClickAction action, Object custom) {
        Tooltip t = new Tooltip(400f);
        intel.createIntelInfo(t, IntelInfoPlugin.ListInfoMode.MESSAGES);
        messages.add(t.text().trim());
    }

    public MessageDisplayAPI getMessageDisplay() {
        return text -> messages.removeIf(m -> m.contains(text));
    }

    /** Opens a dialog with this plugin; only one dialog is open at a time. */
    public boolean showInteractionDialog(InteractionDialogPlugin plugin, SectorEntityToken target) {
        if (currentDialog != null && !currentDialog.isDismissed()) return false;
        currentDialog = new Dialog(plugin, target);
        currentDialog.open();
        return true;
    }

    /** The host's own faction setup screen: the console only notes that it was asked for. */
    public boolean showPlayerFactionConfigDialog() {
        // Here the call only counts itself and queues a note, then reports success, whereas the
        // game opens its own faction setup screen.
        factionConfigShown++;
        messages.add("[玩家势力设置对话框]");
        return true;
    }

    public int getFactionConfigShown() { return factionConfigShown; }

    public com.fs.starfarer.api.campaign.InteractionDialogAPI getCurrentInteractionDialog() { return getCurrentDialog(); }

    public Dialog getCurrentDialog() {
        if (currentDialog != null && currentDialog.isDismissed()) currentDialog = null;
        return currentDialog;
    }

    public List<String> takeMessages() {
        List<String> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }
}
