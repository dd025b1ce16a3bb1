/* Stand-in game: a person's level, skills, story points and other stats. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.DynamicStatsAPI;
import java.util.LinkedHashMap;
import java.util.Map;

public class CharacterStats implements MutableCharacterStatsAPI {
    private int level = 1;
    private int storyPoints;
    private final Map<String, Float> skills = new LinkedHashMap<>();
    private final DynamicStats dynamic = new DynamicStats();

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getSkillLevel(String skillId) { Float f = skills.get(skillId); return f == null ? 0f : f; }
    public void setSkillLevel(String skillId, float level) {
        if (level <= 0f) skills.remove(skillId);
        else skills.put(skillId, level);
    }
    public Map<String, Float> getSkills() { return skills; }
    public void setSkipRefresh(boolean skip) { }
    public int getStoryPoints() { return storyPoints; }
    public void addStoryPoints(int points) { storyPoints += points; }
    public void addStoryPoints(int points, TextPanelAPI text, boolean withMessage) {
        storyPoints += points;
        if (text != null) text.addPara("获得 " + points + " 故事点");
    }
    public void spendStoryPoints(int points, boolean buildingRelationship, TextPanelAPI text, boolean addXP, float bonusXPFraction, String logText) {
        // Only the count changes here, whereas the game can grant bonus experience through addXP
        // and bonusXPFraction.
        storyPoints -= points;
        if (text != null) text.addPara("花费 " + points + " 故事点");
    }
    public DynamicStatsAPI getDynamic() { return dynamic; }
}
