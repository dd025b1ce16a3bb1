/* Stand-in: a person (player, officer, administrator, contact, AI core). */
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface PersonAPI {
    String getId();
    void setId(String id);
    FullName getName();
    void setName(FullName name);
    String getNameString();
    FullName.Gender getGender();
    boolean isFemale();
    FactionAPI getFaction();
    void setFaction(String factionId);
    String getPost();
    String getPostId();
    void setPostId(String postId);
    String getRankId();
    void setRankId(String rankId);
    PersonalityAPI getPersonalityAPI();
    void setPersonality(String personality);
    String getPortraitSprite();
    void setPortraitSprite(String sprite);
    String getAICoreId();
    void setAICoreId(String id);
    MutableCharacterStatsAPI getStats();
    MemoryAPI getMemoryWithoutUpdate();
    RelationshipAPI getRelToPlayer();
}
