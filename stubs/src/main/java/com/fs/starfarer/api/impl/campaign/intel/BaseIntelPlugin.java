/* Stand-in for the game's intel base: defaults the intel screen falls back on, and ending. */
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin {
    public static class ArrowData {
        public SectorEntityToken from;
        public SectorEntityToken to;
        public Color color;
        public float width = 10f;

        public ArrowData(SectorEntityToken from, SectorEntityToken to) {
            this.from = from;
            this.to = to;
        }
    }

    protected boolean important;
    protected Long playerVisibleTimestamp;
    protected Float endingDelayDays;
    protected boolean ended;

    protected String getName() { return getClass().getSimpleName(); }
    public String getIcon() { return null; }
    public String getSmallDescriptionTitle() { return getName(); }
    public String getSortString() { return getName(); }
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = new LinkedHashSet<>();
        if (important) tags.add("Important");
        return tags;
    }
    public Color getTitleColor(ListInfoMode mode) { return Color.WHITE; }
    public FactionAPI getFactionForUIColors() { return Global.getSector().getPlayerFaction(); }
    public Color getBackgroundGlowColor() { return null; }

    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) { info.addPara(getName(), getTitleColor(mode), 0f); }
    public boolean hasSmallDescription() { return true; }
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) { }
    public boolean hasLargeDescription() { return false; }
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) { }
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) { }
    public StoryPointActionDelegate getButtonStoryPointActionDelegate(Object buttonId) { return null; }
    public void storyActionConfirmed(Object buttonId, IntelUIAPI ui) { }
    public SectorEntityToken getMapLocation(SectorMapAPI map) { return null; }
    public List<ArrowData> getArrowData(SectorMapAPI map) { return null; }

    public boolean runWhilePaused() { return false; }
    /**
     * This stub only counts the ending delay down in days. The game's version also calls the
     * subclass hook advanceImpl each frame and notifyEnded when the delay runs out.
     */
    public void advance(float amount) {
        if (endingDelayDays != null && !ended) {
            endingDelayDays -= Global.getSector().getClock().convertToDays(amount);
            if (endingDelayDays <= 0) ended = true;
        }
    }
    public void endAfterDelay() { if (endingDelayDays == null) endingDelayDays = 3f; }
    public boolean isEnded() { return ended; }
    public boolean shouldRemoveIntel() { return ended; }
    public void reportRemovedIntel() { }

    public boolean isImportant() { return important; }
    public void setImportant(Boolean important) { this.important = Boolean.TRUE.equals(important); }
    public Long getPlayerVisibleTimestamp() { return playerVisibleTimestamp; }
    public void setPlayerVisibleTimestamp(Long timestamp) { playerVisibleTimestamp = timestamp; }
}
