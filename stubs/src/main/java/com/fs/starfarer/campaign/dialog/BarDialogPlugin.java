/*
 * Stand-in game: a market's bar (the console's `bar`). Each registered bar event that wants to
 * show at the market adds its prompt and option; picking one hands the dialog to that event until
 * it is done (then the list comes back unless the event ended the visit).
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventCreator;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEvent;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarDialogPlugin implements InteractionDialogPlugin {
    public static final String LEAVE = "barLeave";

    private final MarketAPI market;
    private final Map<String, MemoryAPI> memory = new LinkedHashMap<>();
    private InteractionDialogAPI dialog;
    private BaseBarEvent active;

    public BarDialogPlugin(MarketAPI market) { this.market = market; }

    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        memory.put("$global", Global.getSector().getMemoryWithoutUpdate());
        memory.put("$player", Global.getSector().getPlayerMemoryWithoutUpdate());
        memory.put("$market", market.getMemoryWithoutUpdate());
        showEvents();
    }

    private void showEvents() {
        dialog.getOptionPanel().clearOptions();
        dialog.getTextPanel().addPara(market.getName() + " 的酒馆。");
        for (BarEventCreator c : BarEventManager.getInstance().getCreators()) {
            // Each time the list is shown, every creator makes a fresh event and nothing is kept
            // between visits. The game instead holds the bar events it has already created per
            // market and replaces them over time.
            BaseBarEvent e = c.createBarEvent();
            if (e != null && e.shouldShowAtMarket(market)) e.addPromptAndOption(dialog, memory);
        }
        dialog.getOptionPanel().addOption("离开", LEAVE);
    }

    public void optionSelected(String optionText, Object optionData) {
        if (active != null) {
            active.optionSelected(optionText, optionData);
            if (!active.isDone()) return;
            boolean back = active.endWithContinue();
            active = null;
            if (back && !((Dialog) dialog).isDismissed()) showEvents();
        } else if (optionData instanceof BaseBarEvent e) {
            active = e;
            e.init(dialog, memory);
        } else if (LEAVE.equals(optionData)) {
            dialog.dismiss();
        }
    }

    public void optionMousedOver(String optionText, Object optionData) { }
    public void advance(float amount) { }
    public void backFromEngagement(EngagementResultAPI battleResult) { }
    public Object getContext() { return market; }
    public Map<String, MemoryAPI> getMemoryMap() { return memory; }
}
