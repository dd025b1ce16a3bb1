/* Stand-in: a panel holding tooltips, buttons and other panels. */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;

public interface CustomPanelAPI extends UIComponentAPI {
    CustomUIPanelPlugin getPlugin();
    TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);
    PositionAPI addUIElement(TooltipMakerAPI element);
    CustomPanelAPI createCustomPanel(float width, float height, CustomUIPanelPlugin plugin);
    PositionAPI addComponent(UIComponentAPI component);
    void sendToBottom(UIComponentAPI component);
    IntelUIAPI getIntelUI();
}
