/* Stand-in game: a faction, its colours, known hulls and relations (kept symmetric). */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FactionDoctrineAPI;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Faction implements FactionAPI {
    private static final String[] FIRST = {"Alex", "Mira", "Jun", "Sora", "Ivan", "Lena", "Omar", "Yui", "Kai", "Noor"};
    private static final String[] LAST = {"Reyes", "Okafor", "Lindqvist", "Tanaka", "Moreau", "Sato", "Vega", "Hale"};

    private final String id;
    private final String displayName;
    private final Color color;
    private final Set<String> knownShips = new LinkedHashSet<>();
    private final Map<String, Float> relations = new HashMap<>();
    private final Production production = new Production();
    private final Random random;

    public Faction(String id, String displayName, Color color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.random = new Random(id.hashCode());
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public Color getColor() { return color; }
    public Color getBaseUIColor() { return color; }
    public Color getDarkUIColor() { return color.darker().darker(); }
    public boolean isPlayerFaction() { return "player".equals(id); }
    public Set<String> getKnownShips() { return knownShips; }
    public FactionProductionAPI getProduction() { return production; }
    /**
     * Every faction gets the same doctrine with one fixed value of 0.25, while the game loads
     * doctrine per faction.
     */
    public FactionDoctrineAPI getDoctrine() { return () -> 0.25f; }

    public float getRelationship(String factionId) {
        if (id.equals(factionId)) return 1f;
        Float f = relations.get(factionId);
        return f == null ? 0f : f;
    }

    public void setRelationship(String factionId, float rel) {
        float r = Math.max(-1f, Math.min(1f, rel));
        relations.put(factionId, r);
        Faction other = (Faction) Global.getSector().getFaction(factionId);
        if (other != null && other != this) other.relations.put(id, r);
    }

    public void setRelationship(String factionId, RepLevel level) { setRelationship(factionId, level.getMin()); }
    public void adjustRelationship(String factionId, float delta) { setRelationship(factionId, getRelationship(factionId) + delta); }
    public RepLevel getRelationshipLevel(String factionId) { return RepLevel.getLevelFor(getRelationship(factionId)); }
    public RepLevel getRelToPlayerLevel() { return getRelationshipLevel("player"); }
    public boolean isHostileTo(FactionAPI other) { return other != null && isHostileTo(other.getId()); }
    public boolean isHostileTo(String factionId) { return !id.equals(factionId) && getRelationship(factionId) <= -0.5f; }

    public RelationshipAPI getRelToPlayer() {
        return new RelationshipAPI() {
            public float getRel() { return getRelationship("player"); }
            public void setRel(float rel) { setRelationship("player", rel); }
            public RepLevel getLevel() { return getRelToPlayerLevel(); }
            public boolean isHostile() { return isHostileTo("player"); }
        };
    }

    public PersonAPI createRandomPerson() {
        Person p = new Person();
        FullName.Gender g = random.nextBoolean() ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        p.setName(new FullName(FIRST[random.nextInt(FIRST.length)], LAST[random.nextInt(LAST.length)], g));
        p.setFaction(id);
        return p;
    }

    /** Where produced items are delivered, and the current order. */
    public static class Production implements FactionProductionAPI {
        private MarketAPI gatheringPoint;
        private final List<ItemInProductionAPI> current = new ArrayList<>();

        public List<ItemInProductionAPI> getCurrent() { return current; }
        /**
         * Both totals are fixed at 0 here whatever is in the current order, whereas the game adds
         * up the order's cost.
         */
        public int getTotalCurrentCost() { return 0; }
        public int getAccruedProduction() { return 0; }
        public MarketAPI getGatheringPoint() { return gatheringPoint; }
        public void setGatheringPoint(MarketAPI market) { gatheringPoint = market; }
    }
}
