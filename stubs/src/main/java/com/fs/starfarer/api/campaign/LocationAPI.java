/* Stand-in: a place entities live in (a star system or hyperspace). */
package com.fs.starfarer.api.campaign;

import java.util.List;

/**
 * Only part of the game's LocationAPI; it has no addPlanet.
 */
public interface LocationAPI {
    String getId();
    String getName();
    boolean isNebula();
    List<PlanetAPI> getPlanets();
    List<CampaignTerrainAPI> getTerrainCopy();
    List<CampaignFleetAPI> getFleets();
    List<SectorEntityToken> getAllEntities();
    CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId);
    CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId, Object pluginParams);
    void addEntity(SectorEntityToken entity);
    void removeEntity(SectorEntityToken entity);
    SectorEntityToken getEntityById(String id);
    <T> List<T> getEntities(Class<T> c);
    List<SectorEntityToken> getEntitiesWithTag(String tag);
}
