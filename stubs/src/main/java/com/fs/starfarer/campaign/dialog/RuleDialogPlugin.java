/*
 * Stand-in game: the host's own conversation with an entity, fleet or person, driven by the rules
 * table: OpenInteractionDialog when it opens (then PopulateOptions), DialogOptionSelected with
 * $option set when an option is picked. When no row answers, a leave option closes it.
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.campaign.Memory;
import java.util.LinkedHashMap;
import java.util.Map;

public class RuleDialogPlugin implements InteractionDialogPlugin {
    public static final String LEAVE = "defaultLeave";
    private static RulesTable table;

    private final PersonAPI person;
    private InteractionDialogAPI dialog;
    private final Map<String, MemoryAPI> memory = new LinkedHashMap<>();

    public RuleDialogPlugin(PersonAPI person) { this.person = person; }

    public static RulesTable table() {
        if (table == null) table = new RulesTable();
        return table;
    }

    public static void reset() { table = null; }

    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        SectorEntityToken t = dialog.getInteractionTarget();
        memory.put("local", new Memory());
        memory.put("$global", Global.getSector().getMemoryWithoutUpdate());
        memory.put("$player", Global.getSector().getPlayerMemoryWithoutUpdate());
        if (t != null) memory.put("$entity", t.getMemoryWithoutUpdate());
        if (t != null && t.getMarket() != null) memory.put("$market", t.getMarket().getMemoryWithoutUpdate());
        PersonAPI p = person != null ? person : t == null ? null : t.getActivePerson();
        if (p != null) memory.put("$person", p.getMemoryWithoutUpdate());
        if (!table().fireBest("OpenInteractionDialog", dialog, memory) && t != null) dialog.getTextPanel().addPara(t.getName());
        table().fireAll("PopulateOptions", dialog, memory);
        // In the game's rule-driven dialog the options come only from rule rows; this stub adds
        // its own leave option when the rules leave the panel empty and the dialog still open.
        if (((Dialog) dialog).getOptions().isEmpty() && !((Dialog) dialog).isDismissed()) dialog.getOptionPanel().addOption("离开", LEAVE);
    }

    public void optionSelected(String optionText, Object optionData) {
        memory.get("local").set("$option", optionData);
        if (table().fireBest("DialogOptionSelected", dialog, memory)) {
            if (((Dialog) dialog).getOptions().isEmpty() && !((Dialog) dialog).isDismissed()) dialog.getOptionPanel().addOption("离开", LEAVE);
            return;
        }
        if (LEAVE.equals(optionData)) dialog.dismiss();
    }

    public void optionMousedOver(String optionText, Object optionData) { }
    public void advance(float amount) { }
    public void backFromEngagement(EngagementResultAPI battleResult) { }
    public Object getContext() { return person; }
    public Map<String, MemoryAPI> getMemoryMap() { return memory; }
}
