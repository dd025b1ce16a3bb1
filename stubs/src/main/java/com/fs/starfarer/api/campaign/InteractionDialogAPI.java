/* Stand-in: an open dialog with text, options and a visual panel. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.BattleCreationContext;
import java.awt.Color;

/**
 * Declares only part of the game's InteractionDialogAPI.
 */
public interface InteractionDialogAPI {
    SectorEntityToken getInteractionTarget();
    InteractionDialogPlugin getPlugin();
    void setPlugin(InteractionDialogPlugin plugin);
    TextPanelAPI getTextPanel();
    OptionPanelAPI getOptionPanel();
    VisualPanelAPI getVisualPanel();
    void setOptionColor(Object optionData, Color color);
    void setOptionOnEscape(String text, Object optionData);
    void dismiss();
    void showVisualPanel();
    void hideVisualPanel();
    void startBattle(BattleCreationContext context);
    void showCustomProductionPicker(CustomProductionPickerDelegate delegate);
}
