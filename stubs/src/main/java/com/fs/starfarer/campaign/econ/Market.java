/*
 * Stand-in game: a market. Its conditions and industries are made from the plugin classes named
 * for their ids in the merged market_conditions.csv / industries.csv, applied on reapply(),
 * advanced each frame; queued buildings start one after another as the one being built finishes.
 */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.ConstructionQueue;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.campaign.econ.MutableMarketStatsAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;
import com.fs.starfarer.campaign.DynamicStats;
import com.fs.starfarer.campaign.Memory;
import com.fs.starfarer.loading.Settings;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Market implements MarketAPI {
    private final String id;
    private String name;
    private int size;
    private String factionId = "neutral";
    private boolean playerOwned;
    private boolean conditionMarketOnly;
    private SectorEntityToken primaryEntity;
    private final Memory memory = new Memory();
    private SurveyLevel surveyLevel = SurveyLevel.NONE;
    private final List<MarketConditionAPI> conditions = new ArrayList<>();
    private final Set<String> suppressed = new LinkedHashSet<>();
    private final List<Industry> industries = new ArrayList<>();
    private final Queue queue = new Queue();
    private final Map<String, SubmarketAPI> submarkets = new LinkedHashMap<>();
    private final DynamicStats dynamic = new DynamicStats();
    private final MutableStat stability = new MutableStat(5f);
    private final MutableStat incomeMult = new MutableStat(1f);
    private final MutableStat upkeepMult = new MutableStat(1f);
    private final StatBonus accessibility = new StatBonus();
    private final List<MarketImmigrationModifier> immigration = new ArrayList<>();
    private int conditionSerial;
    private com.fs.starfarer.api.characters.PersonAPI admin;
    private Map<String, int[]> standing;

    public Market(String id, String name, int size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public String getId() { return id; }
    public com.fs.starfarer.api.characters.PersonAPI getAdmin() { return admin; }
    public void setAdmin(com.fs.starfarer.api.characters.PersonAPI p) { admin = p; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getFactionId() { return factionId; }
    public void setFactionId(String id) { factionId = id; }
    public FactionAPI getFaction() { return Global.getSector().getFaction(factionId); }
    public boolean isPlayerOwned() { return playerOwned; }
    public void setPlayerOwned(boolean owned) { playerOwned = owned; }
    public boolean isPlanetConditionMarketOnly() { return conditionMarketOnly; }
    public void setPlanetConditionMarketOnly(boolean b) { conditionMarketOnly = b; }
    public SectorEntityToken getPrimaryEntity() { return primaryEntity; }
    public void setPrimaryEntity(SectorEntityToken entity) { primaryEntity = entity; }
    public PlanetAPI getPlanetEntity() { return primaryEntity instanceof PlanetAPI p ? p : null; }
    public StarSystemAPI getStarSystem() { return primaryEntity == null ? null : primaryEntity.getStarSystem(); }
    public LocationAPI getContainingLocation() { return primaryEntity == null ? null : primaryEntity.getContainingLocation(); }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public SurveyLevel getSurveyLevel() { return surveyLevel; }
    public void setSurveyLevel(SurveyLevel level) { surveyLevel = level; }

    public List<MarketConditionAPI> getConditions() { return new ArrayList<>(conditions); }
    public MarketConditionAPI getCondition(String id) {
        for (MarketConditionAPI c : conditions) if (c.getId().equals(id)) return c;
        return null;
    }
    public boolean hasCondition(String id) { return getCondition(id) != null; }

    public String addCondition(String id) {
        String modId = id + "_" + (++conditionSerial);
        MarketConditionPlugin plugin = ((Settings) Global.getSettings()).newConditionPlugin(id);
        MarketCondition c = new MarketCondition(id, modId, this, plugin);
        conditions.add(c);
        plugin.init(this, c);
        reapply();
        return modId;
    }

    public void removeCondition(String id) {
        MarketConditionAPI c = getCondition(id);
        if (c == null) return;
        c.getPlugin().unapply(c.getIdForPluginModifications());
        conditions.remove(c);
        reapply();
    }

    public void suppressCondition(String id) { suppressed.add(id); }
    public void unsuppressCondition(String id) { suppressed.remove(id); }
    public boolean isConditionSuppressed(String id) { return suppressed.contains(id); }

    public List<Industry> getIndustries() { return new ArrayList<>(industries); }
    public Industry getIndustry(String id) {
        for (Industry i : industries) if (i.getId().equals(id)) return i;
        return null;
    }
    public boolean hasIndustry(String id) { return getIndustry(id) != null; }

    public void addIndustry(String id) {
        if (hasIndustry(id)) return;
        Industry ind = ((Settings) Global.getSettings()).newIndustry(id);
        ind.init(id, this);
        industries.add(ind);
        reapply();
    }

    public void removeIndustry(String id, MarketInteractionMode mode, boolean forUpgrade) {
        Industry ind = getIndustry(id);
        if (ind == null) return;
        ind.notifyBeingRemoved(mode, forUpgrade);
        ind.unapply();
        industries.remove(ind);
        reapply();
    }

    public ConstructionQueue getConstructionQueue() { return queue; }

    public SubmarketAPI getSubmarket(String id) { return submarkets.get(id); }
    public void addSubmarket(String id) { submarkets.putIfAbsent(id, new Submarket(id, this)); }
    public List<SubmarketAPI> getSubmarketsCopy() { return new ArrayList<>(submarkets.values()); }

    /**
     * Each call makes a new object here, while the game keeps one commodity entry per commodity on
     * each market.
     */
    public CommodityOnMarketAPI getCommodityData(String commodityId) { return new CommodityOnMarket(commodityId, this); }
    public MutableMarketStatsAPI getStats() { return () -> dynamic; }
    public MutableStat getStability() { return stability; }
    public MutableStat getIncomeMult() { return incomeMult; }
    public MutableStat getUpkeepMult() { return upkeepMult; }
    public StatBonus getAccessibilityMod() { return accessibility; }
    public void addImmigrationModifier(MarketImmigrationModifier mod) { if (!immigration.contains(mod)) immigration.add(mod); }
    public void removeImmigrationModifier(MarketImmigrationModifier mod) { immigration.remove(mod); }

    /** The month's incoming population: what the immigration modifiers add to it. */
    public PopulationComposition getIncoming() {
        PopulationComposition pc = new PopulationComposition();
        for (MarketImmigrationModifier m : new ArrayList<>(immigration)) m.modifyIncoming(this, pc);
        return pc;
    }

    /** While a reapply runs, what it reads here: each commodity's {supply, demand} as they stood before it. */
    int[] standing(String commodityId) {
        return standing == null ? null : standing.getOrDefault(commodityId, new int[2]);
    }

    /**
     * Everything comes off, then the unsuppressed conditions and the industries go back on. Meanwhile
     * this market's supply and demand read as they stood, so the order of the industries changes nothing.
     */
    public void reapply() {
        boolean outer = standing == null;
        if (outer) {
            Set<String> ids = new LinkedHashSet<>();
            for (Industry i : industries) {
                for (MutableCommodityQuantity q : i.getAllSupply()) ids.add(q.getCommodityId());
                for (MutableCommodityQuantity q : i.getAllDemand()) ids.add(q.getCommodityId());
            }
            Map<String, int[]> now = new LinkedHashMap<>();
            for (String c : ids) now.put(c, new int[] {CommodityOnMarket.supplyOf(this, c), CommodityOnMarket.demandOf(this, c)});
            standing = now;
        }
        try {
            for (MarketConditionAPI c : new ArrayList<>(conditions)) c.getPlugin().unapply(c.getIdForPluginModifications());
            for (Industry i : new ArrayList<>(industries)) i.unapply();
            for (MarketConditionAPI c : new ArrayList<>(conditions)) {
                if (!suppressed.contains(c.getId())) c.getPlugin().apply(c.getIdForPluginModifications());
            }
            for (Industry i : new ArrayList<>(industries)) i.apply();
        } finally {
            if (outer) standing = null;
        }
    }

    /** Total income less upkeep of the industries, with the market's multipliers. */
    public float getNetIncome() {
        float income = 0f, upkeep = 0f;
        for (Industry i : industries) {
            income += i.getIncome().getModifiedValue();
            upkeep += i.getUpkeep().getModifiedValue();
        }
        return income * incomeMult.getModifiedValue() - upkeep * upkeepMult.getModifiedValue();
    }

    public void advance(float amount) {
        for (MarketConditionAPI c : new ArrayList<>(conditions)) c.getPlugin().advance(amount);
        for (Industry i : new ArrayList<>(industries)) i.advance(amount);
        boolean building = false;
        for (Industry i : industries) building |= i.isBuilding();
        if (!building && !queue.items.isEmpty()) {
            Queue.Item next = queue.items.remove(0);
            addIndustry(next.id);
            Industry ind = getIndustry(next.id);
            if (ind != null) ind.startBuilding();
        }
    }

    @Override
    public String toString() { return id; }

    /** The buildings waiting their turn. */
    public static class Queue implements ConstructionQueue {
        public static class Item implements ConstructionQueueItem {
            final String id;
            final int cost;

            Item(String id, int cost) {
                this.id = id;
                this.cost = cost;
            }

            public String getId() { return id; }
            public int getCost() { return cost; }
        }

        final List<Item> items = new ArrayList<>();

        public void addToEnd(String industryId, int cost) { items.add(new Item(industryId, cost)); }
        public List<ConstructionQueueItem> getItems() { return new ArrayList<>(items); }
        public void removeItem(String industryId) { items.removeIf(i -> i.id.equals(industryId)); }
        public boolean hasItem(String industryId) { return items.stream().anyMatch(i -> i.id.equals(industryId)); }
    }
}
