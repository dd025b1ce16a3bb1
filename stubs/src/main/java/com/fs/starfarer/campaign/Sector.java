/*
 * Stand-in game: the sector. Each frame runs the scripts (also while paused if they ask), the
 * clock, expiring memory, every location, the markets, intel and the open dialog; each new day
 * is an economy tick (every market re-applied, then the listeners told), each new month moves the
 * crisis event.
 */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.AICoreAdminPlugin;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.campaign.econ.Economy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class Sector implements SectorAPI {
    private static final Map<Memory, Boolean> MEMORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Memory memory = new Memory();
    private final Clock clock = new Clock();
    private final Economy economy = new Economy();
    private final IntelManager intelManager = new IntelManager();
    private final ListenerManager listenerManager = new ListenerManager();
    private final CampaignUI campaignUI = new CampaignUI();
    private com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager barEvents = new com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager();
    private Hyperspace hyperspace;
    private final List<StarSystem> systems = new ArrayList<>();
    private final Map<String, SectorEntityToken> index = new LinkedHashMap<>();
    private final Map<String, FactionAPI> factions = new LinkedHashMap<>();
    private final Map<EveryFrameScript, Boolean> scripts = new LinkedHashMap<>();
    private final Map<CampaignPlugin, Boolean> plugins = new LinkedHashMap<>();
    private final Person playerPerson = new Person();
    private final Map<String, PersonAPI> people = new LinkedHashMap<>();
    private Fleet playerFleet;
    private boolean paused;
    private long lastDay;
    private int lastMonth = 1;

    public static Sector get() { return (Sector) Global.getSector(); }

    static void registerMemory(Memory m) { MEMORIES.put(m, Boolean.TRUE); }

    public void addFaction(FactionAPI f) { factions.put(f.getId(), f); }
    public void addPerson(PersonAPI p) { people.put(p.getId(), p); }
    public PersonAPI getPerson(String id) { return people.get(id); }
    public void setPlayerFleet(Fleet f) { playerFleet = f; }
    public Hyperspace getHyperspace() {
        if (hyperspace == null) hyperspace = new Hyperspace();
        return hyperspace;
    }

    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public MemoryAPI getPlayerMemoryWithoutUpdate() { return playerPerson.getMemoryWithoutUpdate(); }
    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public FactionAPI getPlayerFaction() { return factions.get("player"); }
    public PersonAPI getPlayerPerson() { return playerPerson; }
    public MutableCharacterStatsAPI getPlayerStats() { return playerPerson.getStats(); }
    public FactionAPI getFaction(String id) { return id == null ? null : factions.get(id); }
    public List<FactionAPI> getAllFactions() { return new ArrayList<>(factions.values()); }
    public EconomyAPI getEconomy() { return economy; }
    public Clock getClock() { return clock; }
    public IntelManagerAPI getIntelManager() { return intelManager; }
    public ListenerManagerAPI getListenerManager() { return listenerManager; }
    public CampaignUI getCampaignUI() { return campaignUI; }
    public com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager getBarEvents() { return barEvents; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    public SectorEntityToken getEntityById(String id) { return id == null ? null : index.get(id); }
    void indexEntity(SectorEntityToken e) { index.put(e.getId(), e); }
    void unindexEntity(SectorEntityToken e) { if (index.get(e.getId()) == e && e.getContainingLocation() == null) index.remove(e.getId()); }

    public StarSystemAPI getStarSystem(String name) {
        for (StarSystem s : systems) if (s.getName().equalsIgnoreCase(name) || s.getId().equalsIgnoreCase(name)) return s;
        return null;
    }

    public List<StarSystemAPI> getStarSystems() { return new ArrayList<>(systems); }

    public StarSystemAPI createStarSystem(String name) {
        StarSystem s = StarSystem.create(name);
        systems.add(s);
        return s;
    }

    public void addScript(EveryFrameScript script) { scripts.put(script, false); }
    public void addTransientScript(EveryFrameScript script) { scripts.put(script, true); }
    public boolean hasScript(Class<?> c) { return scripts.keySet().stream().anyMatch(c::isInstance); }
    public List<EveryFrameScript> getScripts() { return new ArrayList<>(scripts.keySet()); }
    public void registerPlugin(CampaignPlugin plugin) { plugins.put(plugin, plugin.isTransient()); }
    public List<CampaignPlugin> getPlugins() { return new ArrayList<>(plugins.keySet()); }

    /** Like loading a save: what was transient is gone. */
    public void dropTransient() {
        scripts.values().removeIf(Boolean::booleanValue);
        plugins.values().removeIf(Boolean::booleanValue);
        listenerManager.dropTransient();
        barEvents = new com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager();
    }

    /**
     * Only a custom impact changes anything here; any other kind of reputation action in the
     * envelope is ignored, whereas the game applies the whole range of actions, such as combat,
     * trade and missions, through its reputation plugins.
     */
    public void adjustPlayerReputation(CoreReputationPlugin.RepActionEnvelope envelope, String factionId) {
        if (envelope.param instanceof CoreReputationPlugin.CustomRepImpact impact) {
            FactionAPI f = getFaction(factionId);
            if (f == null) return;
            f.adjustRelationship("player", impact.delta);
            if (envelope.textPanel != null) {
                envelope.textPanel.addPara("与" + f.getDisplayName() + "的关系 " + (impact.delta >= 0 ? "+" : "")
                        + Math.round(impact.delta * 100f) + "（现为 " + Math.round(f.getRelationship("player") * 100f) + "）");
            }
        }
    }

    /** The registered campaign plugins' pick of the highest priority, else the host's own core officers. */
    public PluginPick<AICoreOfficerPlugin> pickAICoreOfficerPlugin(String commodityId) {
        PluginPick<AICoreOfficerPlugin> best = null;
        for (CampaignPlugin p : plugins.keySet()) {
            PluginPick<AICoreOfficerPlugin> pick = p.pickAICoreOfficerPlugin(commodityId);
            if (pick != null && (best == null || pick.priority.ordinal() > best.priority.ordinal())) best = pick;
        }
        if (best == null && commodityId != null && commodityId.endsWith("_core")) {
            best = new PluginPick<>(new CoreOfficers(), CampaignPlugin.PickPriority.CORE_GENERAL);
        }
        return best;
    }

    /** The registered campaign plugins' pick of the highest priority for a core put in charge of a colony. */
    public PluginPick<AICoreAdminPlugin> pickAICoreAdminPlugin(String commodityId) {
        PluginPick<AICoreAdminPlugin> best = null;
        for (CampaignPlugin p : plugins.keySet()) {
            PluginPick<AICoreAdminPlugin> pick = p.pickAICoreAdminPlugin(commodityId);
            if (pick != null && (best == null || pick.priority.ordinal() > best.priority.ordinal())) best = pick;
        }
        return best;
    }

    /** The host's AI core officers: the core's level, a reckless mind. */
    private static class CoreOfficers implements AICoreOfficerPlugin {
        public PersonAPI createPerson(String aiCoreId, String factionId, Random random) {
            Person p = new Person();
            p.setAICoreId(aiCoreId);
            p.setFaction(factionId);
            p.setPersonality("reckless");
            p.setName(new com.fs.starfarer.api.characters.FullName(aiCoreId, "", com.fs.starfarer.api.characters.FullName.Gender.ANY));
            int level = switch (aiCoreId) { case "omega_core" -> 9; case "alpha_core" -> 7; case "beta_core" -> 6; default -> 5; };
            p.getStats().setLevel(level);
            return p;
        }

        public void createPersonalitySection(PersonAPI person, TooltipMakerAPI tooltip) {
            tooltip.addPara("性格：" + person.getPersonalityAPI().getId(), 0f);
        }
    }

    public void advance(float amount) {
        float days = clock.convertToDays(amount);
        if (!paused) clock.advanceDays(days);
        for (Map.Entry<EveryFrameScript, Boolean> e : new ArrayList<>(scripts.entrySet())) {
            EveryFrameScript s = e.getKey();
            if (s.isDone()) { scripts.remove(s); continue; }
            if (!paused || s.runWhilePaused()) s.advance(amount);
            if (s.isDone()) scripts.remove(s);
        }
        if (!paused) {
            for (Memory m : new ArrayList<>(MEMORIES.keySet())) m.advance(days);
            getHyperspace().advance(amount, days);
            for (StarSystem s : new ArrayList<>(systems)) s.advance(amount, days);
            economy.advance(amount);
            long day = (long) Math.floor(clock.getElapsedDays());
            if (day != lastDay) {
                lastDay = day;
                for (com.fs.starfarer.api.campaign.econ.MarketAPI m : economy.getMarketsCopy()) m.reapply();
                for (CampaignEventListener l : listenerManager.getListeners(CampaignEventListener.class)) l.reportEconomyTick(clock.getDay());
            }
            if (clock.getMonth() != lastMonth) {
                lastMonth = clock.getMonth();
                HostileActivityEventIntel ha = HostileActivityEventIntel.get();
                if (ha != null) ha.applyMonthlyProgress();
            }
        }
        intelManager.advance(amount, paused);
        if (campaignUI.getCurrentDialog() != null) campaignUI.getCurrentDialog().advance(amount);
    }
}
