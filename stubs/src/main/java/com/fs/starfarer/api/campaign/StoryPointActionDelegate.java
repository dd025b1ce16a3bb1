/* Stand-in: an action paid with story points, confirmed by the player. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface StoryPointActionDelegate {
    String getTitle();
    int getRequiredStoryPoints();
    float getBonusXPFraction();
    String getLogText();
    boolean withDescription();
    void createDescription(TooltipMakerAPI info);
    void confirm();
}
