/* Stand-in: an event offered in a market's bar (the console's `bar`). */
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import java.util.Map;

public class BaseBarEvent {
    protected InteractionDialogAPI dialog;
    protected Map<String, MemoryAPI> memoryMap;
    protected boolean done;
    protected boolean noContinue;

    public boolean shouldShowAtMarket(MarketAPI market) { return true; }

    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        this.dialog = dialog;
        this.memoryMap = memoryMap;
    }

    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        this.dialog = dialog;
        this.memoryMap = memoryMap;
        done = false;
        noContinue = false;
    }

    public void optionSelected(String optionText, Object optionData) { }

    public boolean isDone() { return done; }
    public boolean endWithContinue() { return !noContinue; }
}
