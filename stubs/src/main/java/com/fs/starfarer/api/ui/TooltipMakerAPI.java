/* Stand-in: a column of text, headings, images and buttons; the console prints it. */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import java.awt.Color;
import java.util.List;

public interface TooltipMakerAPI extends UIComponentAPI {
    interface TooltipCreator {
        boolean isTooltipExpandable(Object tooltipParam);
        float getTooltipWidth(Object tooltipParam);
        void createTooltip(TooltipMakerAPI tooltip, boolean expanded, Object tooltipParam);
    }

    enum TooltipLocation { LEFT, RIGHT, ABOVE, BELOW }

    LabelAPI addPara(String text, float pad);
    LabelAPI addPara(String text, Color color, float pad);
    LabelAPI addPara(String format, float pad, Color hl, String... highlights);
    LabelAPI addPara(String format, float pad, Color color, Color hl, String... highlights);
    LabelAPI addPara(String format, float pad, Color[] hl, String... highlights);
    LabelAPI addSectionHeading(String text, Alignment align, float pad);
    LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad);
    ButtonAPI addButton(String text, Object data, float width, float height, float pad);
    ButtonAPI addButton(String text, Object data, Color base, Color bg, Alignment align, CutStyle style, float width, float height, float pad);
    void addImage(String spriteName, float width, float height, float pad);
    UIComponentAPI addSpacer(float height);
    UIComponentAPI addCustom(UIComponentAPI component, float pad);
    void addTooltipToPrevious(TooltipCreator creator, TooltipLocation location);
    void addShipList(int columns, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> ships, float pad);
    float getHeightSoFar();
    void setForceProcessInput(boolean force);
}
