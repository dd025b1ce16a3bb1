/* Stand-in: the dialog's text. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.LabelAPI;
import java.awt.Color;

public interface TextPanelAPI {
    LabelAPI addPara(String text);
    LabelAPI addPara(String text, Color color);
    LabelAPI addPara(String format, Color color, float pad);
    LabelAPI addPara(String text, float pad);
    LabelAPI addPara(String format, float pad, Color hl, String... highlights);
    void addImage(String spriteName);
}
