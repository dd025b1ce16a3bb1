/* Stand-in: a market (colony, station or condition-only planet market). */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import java.util.List;

public interface MarketAPI {
    enum SurveyLevel { NONE, SEEN, PRELIMINARY, FULL }
    enum MarketInteractionMode { LOCAL, REMOTE }

    String getId();
    String getName();
    void setName(String name);
    int getSize();
    void setSize(int size);
    String getFactionId();
    void setFactionId(String id);
    FactionAPI getFaction();
    boolean isPlayerOwned();
    void setPlayerOwned(boolean owned);
    boolean isPlanetConditionMarketOnly();
    void setPlanetConditionMarketOnly(boolean b);
    SectorEntityToken getPrimaryEntity();
    void setPrimaryEntity(SectorEntityToken entity);
    PlanetAPI getPlanetEntity();
    StarSystemAPI getStarSystem();
    LocationAPI getContainingLocation();
    MemoryAPI getMemoryWithoutUpdate();
    SurveyLevel getSurveyLevel();
    void setSurveyLevel(SurveyLevel level);

    List<MarketConditionAPI> getConditions();
    MarketConditionAPI getCondition(String id);
    boolean hasCondition(String id);
    String addCondition(String id);
    void removeCondition(String id);
    void suppressCondition(String id);
    void unsuppressCondition(String id);
    boolean isConditionSuppressed(String id);

    List<Industry> getIndustries();
    Industry getIndustry(String id);
    boolean hasIndustry(String id);
    void addIndustry(String id);
    void removeIndustry(String id, MarketInteractionMode mode, boolean forUpgrade);
    ConstructionQueue getConstructionQueue();

    SubmarketAPI getSubmarket(String id);
    void addSubmarket(String id);
    List<SubmarketAPI> getSubmarketsCopy();

    CommodityOnMarketAPI getCommodityData(String commodityId);
    MutableMarketStatsAPI getStats();
    MutableStat getStability();
    MutableStat getIncomeMult();
    MutableStat getUpkeepMult();
    StatBonus getAccessibilityMod();
    void addImmigrationModifier(MarketImmigrationModifier mod);
    void removeImmigrationModifier(MarketImmigrationModifier mod);
    void reapply();
}
