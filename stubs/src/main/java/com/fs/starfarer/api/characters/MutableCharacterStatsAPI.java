/* Stand-in: a person's level, skills and story points. */
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.combat.DynamicStatsAPI;

public interface MutableCharacterStatsAPI {
    int getLevel();
    void setLevel(int level);
    float getSkillLevel(String skillId);
    void setSkillLevel(String skillId, float level);
    void setSkipRefresh(boolean skip);
    int getStoryPoints();
    void addStoryPoints(int points);
    void addStoryPoints(int points, TextPanelAPI text, boolean withMessage);
    void spendStoryPoints(int points, boolean buildingRelationship, TextPanelAPI text, boolean addXP, float bonusXPFraction, String logText);
    DynamicStatsAPI getDynamic();
}
