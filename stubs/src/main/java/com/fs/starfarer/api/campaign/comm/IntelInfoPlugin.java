/* Stand-in: an intel entry, as the intel screen (the console's `intel`) reads it. */
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.Set;

public interface IntelInfoPlugin {
    enum ListInfoMode { IN_DESC, MAP_TOOLTIP, INTEL, MESSAGES }

    String getIcon();
    String getSmallDescriptionTitle();
    String getSortString();
    Set<String> getIntelTags(SectorMapAPI map);
    void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode);
    boolean hasSmallDescription();
    void createSmallDescription(TooltipMakerAPI info, float width, float height);
    boolean hasLargeDescription();
    void createLargeDescription(CustomPanelAPI panel, float width, float height);
    void buttonPressConfirmed(Object buttonId, IntelUIAPI ui);
    StoryPointActionDelegate getButtonStoryPointActionDelegate(Object buttonId);
    void storyActionConfirmed(Object buttonId, IntelUIAPI ui);
    SectorEntityToken getMapLocation(SectorMapAPI map);
    boolean shouldRemoveIntel();
    boolean runWhilePaused();
    void advance(float amount);
    boolean isEnded();
    boolean isImportant();
    Long getPlayerVisibleTimestamp();
    void setPlayerVisibleTimestamp(Long timestamp);
    void reportRemovedIntel();
}
