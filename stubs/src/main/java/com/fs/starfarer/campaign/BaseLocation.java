/* Stand-in game: a place holding entities (planets, custom entities, fleets, terrain). */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.loading.Settings;
import java.util.ArrayList;
import java.util.List;

public class BaseLocation implements LocationAPI {
    protected final String id;
    protected String name;
    protected boolean nebula;
    protected final List<SectorEntityToken> entities = new ArrayList<>();

    public BaseLocation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isNebula() { return nebula; }

    public List<SectorEntityToken> getAllEntities() { return new ArrayList<>(entities); }
    public List<PlanetAPI> getPlanets() { return getEntities(PlanetAPI.class); }
    public List<CampaignTerrainAPI> getTerrainCopy() { return getEntities(CampaignTerrainAPI.class); }
    public List<CampaignFleetAPI> getFleets() { return getEntities(CampaignFleetAPI.class); }

    public <T> List<T> getEntities(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (c.isInstance(e)) out.add(c.cast(e));
        return out;
    }

    public List<SectorEntityToken> getEntitiesWithTag(String tag) {
        List<SectorEntityToken> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (e.hasTag(tag)) out.add(e);
        return out;
    }

    public SectorEntityToken getEntityById(String id) {
        for (SectorEntityToken e : entities) if (e.getId().equals(id)) return e;
        return null;
    }

    public CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId) {
        return addCustomEntity(id, name, type, factionId, null);
    }

    /** Makes a custom entity of a type from custom_entities.json (its name and plugin come from there). */
    public CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId, Object pluginParams) {
        Settings.CustomEntitySpec spec = ((Settings) Global.getSettings()).getCustomEntitySpec(type);
        CustomCampaignEntityPlugin plugin = spec == null ? null : spec.newPlugin();
        String shown = name != null ? name : (spec != null ? spec.name : type);
        CustomEntity e = new CustomEntity(id, shown, type, plugin, spec == null ? 30f : spec.radius);
        if (factionId != null) e.setFaction(factionId);
        if (spec != null) for (String t : spec.tags) e.addTag(t);
        addEntity(e);
        if (plugin != null) plugin.init(e, pluginParams);
        return e;
    }

    public void addEntity(SectorEntityToken entity) {
        BaseLocation old = (BaseLocation) entity.getContainingLocation();
        if (old != null && old != this) old.entities.remove(entity);
        if (!entities.contains(entity)) entities.add(entity);
        ((Entity) entity).setContainingLocation(this);
        Sector.get().indexEntity(entity);
    }

    public void removeEntity(SectorEntityToken entity) {
        entities.remove(entity);
        if (entity.getContainingLocation() == this) ((Entity) entity).setContainingLocation(null);
        Sector.get().unindexEntity(entity);
    }

    /** One frame for everything here; fleets that left are dropped, and hostile fleets that meet fight. */
    public void advance(float amount, float days) {
        for (SectorEntityToken e : new ArrayList<>(entities)) {
            if (e.isExpired()) { removeEntity(e); continue; }
            ((Entity) e).advance(amount, days);
        }
        fight(days);
    }

    /**
     * Two hostile fleets within reach of each other fight plainly: each day, each loses ships worth
     * half the other's fleet points. The player's fleet is left out; its fights go through dialogs.
     */
    private void fight(float days) {
        List<Fleet> fleets = getEntities(Fleet.class);
        for (int i = 0; i < fleets.size(); i++) {
            for (int j = i + 1; j < fleets.size(); j++) {
                Fleet a = fleets.get(i), b = fleets.get(j);
                if (a.isPlayerFleet() || b.isPlayerFleet() || a.isExpired() || b.isExpired()) continue;
                if (a.getFaction() == null || !a.getFaction().isHostileTo(b.getFaction())) continue;
                // Hostile fleets that meet here trade losses at a fixed daily rate of half the
                // other's fleet points, unlike the game, which settles such meetings through a
                // battle.
                if (com.fs.starfarer.api.util.Misc.getDistance(a, b) > a.getRadius() + b.getRadius() + 150f) continue;
                int pa = a.getFleetPoints(), pb = b.getFleetPoints();
                a.loseShips(pb / 2f * days);
                b.loseShips(pa / 2f * days);
            }
        }
    }

    @Override
    public String toString() { return id; }
}
