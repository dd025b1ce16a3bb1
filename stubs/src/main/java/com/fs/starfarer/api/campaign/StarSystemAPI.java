/* Stand-in: a star system. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import java.awt.Color;
import java.util.List;
import org.lwjgl.util.vector.Vector2f;

public interface StarSystemAPI extends LocationAPI {
    Vector2f getLocation();
    PlanetAPI getStar();
    PlanetAPI getSecondary();
    SectorEntityToken getCenter();
    StarAge getAge();
    void setAge(StarAge age);
    void setType(StarSystemGenerator.StarSystemType type);
    void setDoNotShowIntelFromThisLocationOnMap(boolean b);
    void setBackgroundTextureFilename(String f);
    void setLightColor(Color c);
    PlanetAPI initStar(String id, String type, float radius, float coronaSize);
    void setSecondary(PlanetAPI star);
    PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays);
    SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture, int bandIndex, Color color, float bandWidthInEngine, float middleRadius, float orbitDays);
    SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture, int bandIndex, Color color, float bandWidthInEngine, float middleRadius, float orbitDays, String terrainId, String optionalName);
    SectorEntityToken addAsteroidBelt(SectorEntityToken focus, int numAsteroids, float orbitRadius, float width, float minOrbitDays, float maxOrbitDays, String terrainId, String optionalName);
    SectorEntityToken addTerrain(String terrainId, Object param);
    SectorEntityToken addCorona(SectorEntityToken star, float extent, float windBurnLevel, float flareProbability, float crLossMult);
    void autogenerateHyperspaceJumpPoints(boolean gasGiants, boolean fringe);
    float getMaxRadiusInHyperspace();
    List<SectorEntityToken> getJumpPoints();
    Boolean hasSystemwideNebula();
    boolean hasTag(String tag);
}
