/* Stand-in game: a person. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.util.Misc;

public class Person implements PersonAPI {
    private String id = "person_" + Misc.genUID();
    private FullName name = new FullName("", "", FullName.Gender.MALE);
    private String factionId = "neutral";
    private String postId, rankId, personality = "steady", portrait, aiCoreId;
    private final CharacterStats stats = new CharacterStats();
    private final Memory memory = new Memory();
    private float relToPlayer;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public FullName getName() { return name; }
    public void setName(FullName name) { this.name = name; }
    public String getNameString() { return name.getFullName(); }
    public FullName.Gender getGender() { return name.getGender(); }
    public boolean isFemale() { return name.getGender() == FullName.Gender.FEMALE; }
    public FactionAPI getFaction() { return Global.getSector().getFaction(factionId); }
    public void setFaction(String factionId) { this.factionId = factionId; }
    public String getPost() { return postId; }
    public String getPostId() { return postId; }
    public void setPostId(String postId) { this.postId = postId; }
    public String getRankId() { return rankId; }
    public void setRankId(String rankId) { this.rankId = rankId; }
    public PersonalityAPI getPersonalityAPI() { return () -> personality; }
    public void setPersonality(String personality) { this.personality = personality; }
    public String getPortraitSprite() { return portrait; }
    public void setPortraitSprite(String sprite) { portrait = sprite; }
    public String getAICoreId() { return aiCoreId; }
    public void setAICoreId(String id) { aiCoreId = id; }
    public MutableCharacterStatsAPI getStats() { return stats; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }

    public RelationshipAPI getRelToPlayer() {
        return new RelationshipAPI() {
            public float getRel() { return relToPlayer; }
            public void setRel(float rel) { relToPlayer = Math.max(-1f, Math.min(1f, rel)); }
            public RepLevel getLevel() { return RepLevel.getLevelFor(relToPlayer); }
            public boolean isHostile() { return relToPlayer <= -0.5f; }
        };
    }

    @Override
    public String toString() { return id + " (" + getNameString() + ")"; }
}
