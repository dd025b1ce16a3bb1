/* Stand-in game: anything placed in a location, with its memory, tags, market and orbit. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.lwjgl.util.vector.Vector2f;

public class Entity implements SectorEntityToken {
    protected final String id;
    protected String name;
    protected String customEntityType;
    protected String factionId = "neutral";
    protected float radius;
    protected final Vector2f location = new Vector2f();
    protected BaseLocation container;
    protected final Memory memory = new Memory();
    protected final Set<String> tags = new LinkedHashSet<>();
    protected final Map<String, Object> customData = new HashMap<>();
    protected MarketAPI market;
    protected PersonAPI activePerson;
    protected CustomCampaignEntityPlugin customPlugin;
    protected String customDescriptionId;
    protected boolean expired;
    protected boolean pointingDown;
    protected SectorEntityToken orbitFocus;
    protected float orbitAngle, orbitRadius, orbitDays;

    public Entity(String id, String name) {
        this.id = id == null ? "entity_" + com.fs.starfarer.api.util.Misc.genUID() : id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getFullName() { return name; }
    public void setName(String name) { this.name = name; }
    public Vector2f getLocation() { return location; }
    public void setLocation(float x, float y) { location.set(x, y); }
    public void setFixedLocation(float x, float y) { orbitFocus = null; location.set(x, y); }
    public float getRadius() { return radius; }
    public LocationAPI getContainingLocation() { return container; }
    public void setContainingLocation(BaseLocation l) { container = l; }
    public StarSystemAPI getStarSystem() { return container instanceof StarSystemAPI s ? s : null; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public MarketAPI getMarket() { return market; }
    public void setMarket(MarketAPI market) { this.market = market; }
    public FactionAPI getFaction() { return Global.getSector().getFaction(factionId); }
    public void setFaction(String factionId) { this.factionId = factionId; }
    public PersonAPI getActivePerson() { return activePerson; }
    public void setActivePerson(PersonAPI p) { activePerson = p; }
    public String getCustomEntityType() { return customEntityType; }
    public boolean isStar() { return false; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
    public Collection<String> getTags() { return tags; }
    public Map<String, Object> getCustomData() { return customData; }
    public void setCustomDescriptionId(String id) { customDescriptionId = id; }
    public void setInteractionImage(String category, String key) { customData.put("interactionImage", category + "/" + key); }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }

    public OrbitAPI getOrbit() { return orbitFocus == null ? null : () -> orbitFocus; }
    public SectorEntityToken getOrbitFocus() { return orbitFocus; }
    public float getCircularOrbitRadius() { return orbitRadius; }
    public float getCircularOrbitAngle() { return orbitAngle; }
    public float getCircularOrbitPeriod() { return orbitDays; }

    public void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        this.orbitFocus = focus;
        this.orbitAngle = angle;
        this.orbitRadius = orbitRadius;
        this.orbitDays = orbitDays;
        this.pointingDown = false;
        updateOrbitLocation();
    }

    public void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        pointingDown = true;
    }

    public void setCircularOrbitWithSpin(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays, float minSpin, float maxSpin) {
        // The spin bounds are ignored, so the entity orbits without spinning, unlike the game.
        setCircularOrbit(focus, angle, orbitRadius, orbitDays);
    }

    protected void updateOrbitLocation() {
        if (orbitFocus == null) return;
        double a = Math.toRadians(orbitAngle);
        location.set(orbitFocus.getLocation().x + (float) (Math.cos(a) * orbitRadius),
                orbitFocus.getLocation().y + (float) (Math.sin(a) * orbitRadius));
    }

    /** One frame: the orbit moves on and the custom plugin runs. */
    public void advance(float amount, float days) {
        if (orbitFocus != null && orbitDays > 0f) orbitAngle = (orbitAngle + 360f * days / orbitDays) % 360f;
        updateOrbitLocation();
        if (customPlugin != null) customPlugin.advance(amount);
    }

    public String kind() { return customEntityType != null ? customEntityType : "entity"; }

    @Override
    public String toString() { return id; }
}
