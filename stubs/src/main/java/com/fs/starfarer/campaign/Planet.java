/* Stand-in game: a planet or star; its type can change, and its spec edits apply on applySpecChanges. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import com.fs.starfarer.loading.Settings;
import java.util.Random;

public class Planet extends Entity implements PlanetAPI {
    private String typeId;
    private PlanetSpec spec;
    private PlanetSpec applied;
    private final boolean star;

    public Planet(String id, String name, String typeId, float radius, boolean star) {
        super(id, name);
        this.star = star;
        this.radius = radius;
        setType(typeId);
    }

    private void setType(String typeId) {
        this.typeId = typeId;
        PlanetSpec base = ((Settings) Global.getSettings()).getPlanetSpec(typeId);
        spec = base.copy();
        applied = spec.copy();
    }

    public String getTypeId() { return typeId; }
    public PlanetSpecAPI getSpec() { return spec; }
    public PlanetSpecAPI getAppliedSpec() { return applied; }
    public void applySpecChanges() { applied = spec.copy(); }
    public void changeType(String typeId, Random random) { setType(typeId); }
    public boolean isStar() { return star || typeId.startsWith("star_"); }
    public boolean isGasGiant() { return typeId.startsWith("gas_giant") || typeId.startsWith("ice_giant"); }
    public boolean hasCondition(String id) { return market != null && market.hasCondition(id); }
    public String getTypeNameWithWorld() { return spec.getName(); }

    @Override
    public String kind() { return isStar() ? "star" : "planet:" + typeId; }
}
