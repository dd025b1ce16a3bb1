/* Stand-in: the dialog's options, with an optional slider. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import java.awt.Color;

/**
 * Declares only part of the game's OptionPanelAPI.
 */
public interface OptionPanelAPI {
    interface OptionTooltipCreator {
        void createTooltip(TooltipMakerAPI tooltip, boolean hadOtherText);
    }

    void addOption(String text, Object data);
    void addOption(String text, Object data, String tooltip);
    void addOption(String text, Object data, Color color, String tooltip);
    void clearOptions();
    boolean hasOption(Object data);
    void removeOption(Object data);
    void setEnabled(Object data, boolean enabled);
    void setOptionText(String text, Object data);
    void addOptionTooltipAppender(Object data, OptionTooltipCreator creator);
    void addSelector(String text, Object data, Color color, float width, float height, float min, float max, ValueDisplayMode mode, String tooltip);
    boolean hasSelector(Object data);
    float getSelectorValue(Object data);
    void setSelectorValue(Object data, float value);
}
