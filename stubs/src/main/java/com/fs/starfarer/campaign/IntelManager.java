/* Stand-in game: the player's intel, advanced each frame and dropped once it asks to be removed. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import java.util.ArrayList;
import java.util.List;

public class IntelManager implements IntelManagerAPI {
    private final List<IntelInfoPlugin> intel = new ArrayList<>();
    private final List<IntelInfoPlugin> queued = new ArrayList<>();

    public void addIntel(IntelInfoPlugin i) { addIntel(i, false, null); }
    public void addIntel(IntelInfoPlugin i, boolean forceNoMessage) { addIntel(i, forceNoMessage, null); }

    /**
     * The text panel argument is ignored in this stub; in the game a non-null panel shows the new
     * intel's notification in that dialog's text.
     */
    public void addIntel(IntelInfoPlugin i, boolean forceNoMessage, TextPanelAPI textPanel) {
        if (i == null || intel.contains(i)) return;
        intel.add(i);
        if (i.getPlayerVisibleTimestamp() == null) i.setPlayerVisibleTimestamp(Global.getSector().getClock().getTimestamp());
        if (!forceNoMessage) Global.getSector().getCampaignUI().addMessage(i, CommMessageAPI.MessageClickAction.INTEL_TAB, null);
    }

    public void queueIntel(IntelInfoPlugin i) { queued.add(i); }

    public void removeIntel(IntelInfoPlugin i) {
        if (intel.remove(i)) i.reportRemovedIntel();
    }

    public List<IntelInfoPlugin> getIntel() { return new ArrayList<>(intel); }

    public List<IntelInfoPlugin> getIntel(Class<?> c) {
        List<IntelInfoPlugin> out = new ArrayList<>();
        for (IntelInfoPlugin i : intel) if (c.isInstance(i)) out.add(i);
        return out;
    }

    public IntelInfoPlugin getFirstIntel(Class<?> c) {
        for (IntelInfoPlugin i : intel) if (c.isInstance(i)) return i;
        return null;
    }

    public boolean hasIntelOfClass(Class<?> c) { return getFirstIntel(c) != null; }

    public void advance(float amount, boolean paused) {
        for (IntelInfoPlugin q : new ArrayList<>(queued)) addIntel(q, false, null);
        queued.clear();
        for (IntelInfoPlugin i : new ArrayList<>(intel)) {
            if (!paused || i.runWhilePaused()) i.advance(amount);
            if (i.shouldRemoveIntel()) removeIntel(i);
        }
    }

}
