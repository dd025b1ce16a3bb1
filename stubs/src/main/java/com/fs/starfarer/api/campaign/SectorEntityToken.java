/* Stand-in: anything placed in a location (planet, station, fleet, custom entity). */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import java.util.Collection;
import java.util.Map;
import org.lwjgl.util.vector.Vector2f;

public interface SectorEntityToken {
    String getId();
    String getName();
    String getFullName();
    void setName(String name);
    Vector2f getLocation();
    void setLocation(float x, float y);
    float getRadius();
    LocationAPI getContainingLocation();
    StarSystemAPI getStarSystem();
    MemoryAPI getMemoryWithoutUpdate();
    MarketAPI getMarket();
    void setMarket(MarketAPI market);
    FactionAPI getFaction();
    void setFaction(String factionId);
    PersonAPI getActivePerson();
    String getCustomEntityType();
    boolean isStar();
    boolean hasTag(String tag);
    void addTag(String tag);
    Collection<String> getTags();
    Map<String, Object> getCustomData();
    OrbitAPI getOrbit();
    SectorEntityToken getOrbitFocus();
    float getCircularOrbitRadius();
    float getCircularOrbitAngle();
    float getCircularOrbitPeriod();
    void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);
    void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);
    void setFixedLocation(float x, float y);
    void setCustomDescriptionId(String id);
    void setInteractionImage(String category, String key);
    boolean isExpired();
    void setExpired(boolean expired);
}
