/* Stand-in game: a star system: its stars, bodies, rings, belts, terrain and jump points. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.terrain.BaseRingTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.lwjgl.util.vector.Vector2f;

public class StarSystem extends BaseLocation implements StarSystemAPI {
    private final Vector2f hyperLocation = new Vector2f();
    private final Entity center;
    private PlanetAPI star;
    private PlanetAPI secondary;
    private StarAge age = StarAge.AVERAGE;
    private StarSystemGenerator.StarSystemType type = StarSystemGenerator.StarSystemType.SINGLE;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<SectorEntityToken> jumpPoints = new ArrayList<>();
    private String background;
    private Color lightColor;

    public StarSystem(String id, String name) {
        super(id, name);
        center = new Entity(id + "_center", name);
        addEntity(center);
    }

    public Vector2f getLocation() { return hyperLocation; }
    public PlanetAPI getStar() { return star; }
    public PlanetAPI getSecondary() { return secondary; }
    public SectorEntityToken getCenter() { return center; }
    public StarAge getAge() { return age; }
    public void setAge(StarAge age) { this.age = age; }
    public StarSystemGenerator.StarSystemType getType() { return type; }
    public void setType(StarSystemGenerator.StarSystemType type) { this.type = type; }
    /**
     * The flag is ignored here, while the game keeps it to decide whether intel located in this
     * system appears on the map.
     */
    public void setDoNotShowIntelFromThisLocationOnMap(boolean b) { }
    public void setBackgroundTextureFilename(String f) { background = f; }
    public void setLightColor(Color c) { lightColor = c; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
    public List<SectorEntityToken> getJumpPoints() { return new ArrayList<>(jumpPoints); }

    public PlanetAPI initStar(String id, String type, float radius, float coronaSize) {
        Planet p = new Planet(id, name, type, radius, true);
        p.setFixedLocation(0f, 0f);
        addEntity(p);
        star = p;
        return p;
    }

    public void setSecondary(PlanetAPI star) { secondary = star; }

    public PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays) {
        Planet p = new Planet(id, name, type, radius, type.startsWith("star_"));
        addEntity(p);
        p.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        return p;
    }

    private Terrain addTerrain(String terrainId, CampaignTerrainPlugin plugin, Object param, float radius) {
        Terrain t = new Terrain(null, terrainId, plugin, radius);
        addEntity(t);
        if (plugin instanceof BaseTerrain bt) bt.init(terrainId, t, param);
        return t;
    }

    /** A drawn band; with a terrain id it is also a ring terrain of that width. */
    public SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture, int bandIndex, Color color, float bandWidthInEngine, float middleRadius, float orbitDays) {
        return addRingBand(focus, category, key, bandWidthInTexture, bandIndex, color, bandWidthInEngine, middleRadius, orbitDays, null, null);
    }

    public SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture, int bandIndex, Color color, float bandWidthInEngine, float middleRadius, float orbitDays, String terrainId, String optionalName) {
        if (terrainId == null) {
            Entity band = new Entity(null, optionalName == null ? key : optionalName);
            addEntity(band);
            band.setCircularOrbit(focus, 0f, 0f, orbitDays);
            return band;
        }
        Terrain t = addTerrain(terrainId, new BaseRingTerrain(), new BaseRingTerrain.RingParams(bandWidthInEngine, middleRadius, focus, optionalName), middleRadius + bandWidthInEngine / 2f);
        t.setCircularOrbit(focus, 0f, 0f, orbitDays);
        return t;
    }

    /** An asteroid belt: a ring terrain of the belt's width (the asteroids themselves are not kept). */
    public SectorEntityToken addAsteroidBelt(SectorEntityToken focus, int numAsteroids, float orbitRadius, float width, float minOrbitDays, float maxOrbitDays, String terrainId, String optionalName) {
        String tid = terrainId == null ? "asteroid_belt" : terrainId;
        Terrain t = addTerrain(tid, new BaseRingTerrain(), new BaseRingTerrain.RingParams(width, orbitRadius, focus, optionalName), orbitRadius + width / 2f);
        t.setCircularOrbit(focus, 0f, 0f, (minOrbitDays + maxOrbitDays) / 2f);
        return t;
    }

    /** Ring params make a ring terrain; a star age makes the system-wide nebula; anything else a circle. */
    public SectorEntityToken addTerrain(String terrainId, Object param) {
        if (param instanceof BaseRingTerrain.RingParams rp) {
            return addTerrain(terrainId, new BaseRingTerrain(), rp, rp.middleRadius + rp.bandWidthInEngine / 2f);
        }
        if ("nebula".equals(terrainId)) {
            Terrain t = addTerrain(terrainId, new NebulaTerrainPlugin(), param, 20000f);
            t.setFixedLocation(0f, 0f);
            return t;
        }
        return addTerrain(terrainId, new BaseTerrain(), param, param instanceof Number n ? n.floatValue() : 500f);
    }

    /**
     * Only the corona's radius and its orbit are kept. The wind burn level, flare probability and
     * CR loss multiplier are ignored here, while the game hands them to the corona terrain's
     * plugin to set its effects.
     */
    public SectorEntityToken addCorona(SectorEntityToken star, float extent, float windBurnLevel, float flareProbability, float crLossMult) {
        Terrain t = addTerrain("corona", new BaseTerrain(), null, star.getRadius() + extent);
        t.setCircularOrbit(star, 0f, 0f, 1f);
        return t;
    }

    public Boolean hasSystemwideNebula() {
        for (com.fs.starfarer.api.campaign.CampaignTerrainAPI t : getTerrainCopy()) if ("nebula".equals(t.getType())) return true;
        return false;
    }

    /** Farthest body from the centre, in hyperspace units (a tenth of system units). */
    public float getMaxRadiusInHyperspace() {
        float max = 0f;
        for (SectorEntityToken e : entities) max = Math.max(max, e.getLocation().length());
        return max / 10f + 200f;
    }

    /** One jump point at the system's edge, and its twin in hyperspace at the system's place. */
    public void autogenerateHyperspaceJumpPoints(boolean gasGiants, boolean fringe) {
        float edge = getMaxRadiusInHyperspace() * 10f;
        JumpPoint jp = new JumpPoint(id + "_jump_fringe", name + " 边缘跳跃点");
        jp.setFixedLocation(edge, 0f);
        addEntity(jp);
        jumpPoints.add(jp);
        Hyperspace hyper = Sector.get().getHyperspace();
        JumpPoint hj = new JumpPoint(id + "_jump_hyper", name + " 跳跃点");
        hj.setFixedLocation(hyperLocation.x, hyperLocation.y);
        hyper.addEntity(hj);
    }

    public static StarSystem create(String name) {
        return new StarSystem(name.toLowerCase().replace(' ', '_'), name);
    }
}
