/* Stand-in for the game's sector: the campaign world the mod lives in. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import java.util.List;

public interface SectorAPI {
    MemoryAPI getMemoryWithoutUpdate();
    MemoryAPI getPlayerMemoryWithoutUpdate();
    CampaignFleetAPI getPlayerFleet();
    FactionAPI getPlayerFaction();
    PersonAPI getPlayerPerson();
    MutableCharacterStatsAPI getPlayerStats();
    FactionAPI getFaction(String id);
    List<FactionAPI> getAllFactions();
    EconomyAPI getEconomy();
    CampaignClockAPI getClock();
    IntelManagerAPI getIntelManager();
    ListenerManagerAPI getListenerManager();
    CampaignUIAPI getCampaignUI();
    SectorEntityToken getEntityById(String id);
    StarSystemAPI getStarSystem(String name);
    List<StarSystemAPI> getStarSystems();
    StarSystemAPI createStarSystem(String name);
    void addScript(EveryFrameScript script);
    void addTransientScript(EveryFrameScript script);
    boolean hasScript(Class<?> c);
    void registerPlugin(CampaignPlugin plugin);
    boolean isPaused();
    void setPaused(boolean paused);
    void adjustPlayerReputation(CoreReputationPlugin.RepActionEnvelope envelope, String factionId);
}
