/* Stand-in: story-point action defaults. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseStoryPointActionDelegate implements StoryPointActionDelegate {
    public String getTitle() { return null; }
    public int getRequiredStoryPoints() { return 1; }
    public float getBonusXPFraction() { return 0f; }
    public String getLogText() { return null; }
    public boolean withDescription() { return false; }
    public void createDescription(TooltipMakerAPI info) { }
    public void confirm() { }
}
