/*
 * Stand-in game: the game's settings and data. Files are read relative to the mod's root: the
 * host's own rows from stubs/data, the mod's from data/ (merged JSON and CSV: mod rows after and
 * over host rows). Specs (industries, conditions, commodities, hulls, variants, weapons, planet
 * types, custom entities) come from those files.
 */
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.characters.MarketConditionSpecAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.impl.campaign.econ.ResourceDepositsCondition;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.campaign.PlanetSpec;
import com.fs.starfarer.campaign.econ.HostIndustry;
import com.fs.starfarer.campaign.ui.Panel;
import com.fs.starfarer.campaign.ui.Sprite;
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements SettingsAPI {
    private static final Logger log = Logger.getLogger(Settings.class);
    public static final String HOST_DATA = "stubs/";

    private final Path modRoot;
    private final String modId;
    private final String modName;
    private final Set<String> enabledMods = new LinkedHashSet<>();
    private final JSONObject settings;
    private final Map<String, Map<String, String>> industries, conditions, commodities, hulls, weapons, variants;
    private final JSONObject customEntities;
    private final JSONObject planets;

    public Settings(Path modRoot, List<String> otherMods) throws IOException {
        this.modRoot = modRoot;
        JSONObject info = new JSONObject(read(modRoot.resolve("mod_info.json")));
        modId = info.getString("id");
        modName = info.optString("name", modId);
        enabledMods.add(modId);
        enabledMods.addAll(otherMods);
        settings = getMergedJSON("data/config/settings.json");
        industries = table("data/campaign/industries.csv");
        conditions = table("data/campaign/market_conditions.csv");
        commodities = table("data/campaign/commodities.csv");
        hulls = table("data/hulls/ship_data.csv");
        weapons = table("data/weapons/weapon_data.csv");
        variants = table("data/hulls/variants.csv");
        customEntities = getMergedJSON("data/config/custom_entities.json");
        planets = getMergedJSON("data/config/planets.json");
    }

    public Path getModRoot() { return modRoot; }

    private static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    private Path host(String path) { return modRoot.resolve(HOST_DATA + path); }

    private Map<String, Map<String, String>> table(String path) throws IOException {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        JSONArray rows = getMergedSpreadsheetDataForMod("id", path, modId);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            Map<String, String> m = new LinkedHashMap<>();
            for (String k : r.keySet()) m.put(k, r.optString(k, ""));
            out.put(m.get("id"), m);
        }
        return out;
    }

    /**
     * The modId argument is ignored here and the path is always read from this mod's root, unlike
     * the game, which reads the file from the folder of the mod that modId names.
     */
    public JSONObject loadJSON(String path, String modId) throws IOException, JSONException {
        return new JSONObject(read(modRoot.resolve(path)));
    }

    /** The host's file, then the mod's over it: objects merge key by key, arrays add up. */
    public JSONObject getMergedJSON(String path) throws IOException, JSONException {
        JSONObject out = new JSONObject();
        // Only two copies of the path are read, the host's and this mod's; the game merges that
        // path from every enabled mod, so another mod given with --mods adds nothing here.
        for (Path p : new Path[]{host(path), modRoot.resolve(path)}) {
            if (Files.exists(p)) merge(out, new JSONObject(read(p)));
        }
        return out;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (String k : from.keySet()) {
            Object a = into.opt(k), b = from.get(k);
            if (a instanceof JSONObject ja && b instanceof JSONObject jb) merge(ja, jb);
            else if (a instanceof JSONArray aa && b instanceof JSONArray ab) { for (int i = 0; i < ab.length(); i++) aa.put(ab.get(i)); }
            else into.put(k, b);
        }
    }

    /** Host rows, then the mod's; a mod row replaces a host row with the same id. Each row notes its source. */
    public JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String modId) throws IOException, JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        // The modId argument goes unused, and rows come only from the host's copy and this mod's
        // copy, whereas the game merges the path from every enabled mod.
        String[][] sources = {{host(path).toString(), HOST_DATA + path}, {modRoot.resolve(path).toString(), "mods/" + this.modId + "/" + path}};
        for (String[] src : sources) {
            Path p = Path.of(src[0]);
            if (!Files.exists(p)) continue;
            for (Map<String, String> r : Csv.parse(read(p))) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, String> e : r.entrySet()) o.put(e.getKey(), e.getValue());
                o.put("fs_rowSource", src[1]);
                rows.put(r.getOrDefault(idColumn, ""), o);
            }
        }
        return new JSONArray(rows.values());
    }

    public ModManagerAPI getModManager() {
        return new ModManagerAPI() {
            public boolean isModEnabled(String id) { return enabledMods.contains(id); }
            public ModSpecAPI getModSpec(String id) { return enabledMods.contains(id) ? spec(id) : null; }
            public List<ModSpecAPI> getEnabledModsCopy() {
                List<ModSpecAPI> out = new ArrayList<>();
                for (String id : enabledMods) out.add(spec(id));
                return out;
            }
        };
    }

    private ModSpecAPI spec(String id) {
        // A mod other than this one gets its id as its name, unlike the game, which gives the name
        // written in that mod's mod_info.json.
        String name = id.equals(modId) ? modName : id;
        return new ModSpecAPI() {
            public String getId() { return id; }
            public String getName() { return name; }
        };
    }

    public String getSpriteName(String category, String id) {
        JSONObject g = settings.optJSONObject("graphics");
        JSONObject c = g == null ? null : g.optJSONObject(category);
        return c == null ? null : c.optString(id, null);
    }

    public SpriteAPI getSprite(String category, String id) { return new Sprite(category + "/" + id); }

    public int getInt(String key) { return settings.getInt(key); }
    public float getFloat(String key) { return (float) settings.getDouble(key); }

    public Color getColor(String key) {
        JSONArray a = settings.getJSONObject("colors").getJSONArray(key);
        return new Color(a.getInt(0), a.getInt(1), a.getInt(2), a.length() > 3 ? a.getInt(3) : 255);
    }

    public CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin) { return new Panel(width, height, plugin); }

    /** The combat plugins settings.json names under "plugins" → "combat". */
    public List<EveryFrameCombatPlugin> newCombatPlugins() {
        List<EveryFrameCombatPlugin> out = new ArrayList<>();
        JSONObject p = settings.optJSONObject("plugins");
        JSONArray combat = p == null ? null : p.optJSONArray("combat");
        for (int i = 0; combat != null && i < combat.length(); i++) {
            EveryFrameCombatPlugin plugin = instantiate(combat.getString(i), EveryFrameCombatPlugin.class);
            if (plugin != null) out.add(plugin);
        }
        return out;
    }

    public static <T> T instantiate(String className, Class<T> type) {
        if (className == null || className.isBlank()) return null;
        try {
            return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.warn("plugin class " + className + " could not be made: " + e);
            return null;
        }
    }

    // ----- specs -----

    public CommoditySpecAPI getCommoditySpec(String id) {
        Map<String, String> r = commodities.get(id);
        if (r == null) throw new RuntimeException("commodity spec not found: " + id);
        return new CommoditySpecAPI() {
            public String getId() { return id; }
            public String getName() { return r.get("name"); }
            public float getBasePrice() { return num(r, "base_price"); }
            public boolean hasTag(String tag) { return list(r, "tags").contains(tag); }
        };
    }

    public boolean isCommodity(String id) { return commodities.containsKey(id); }

    /** An industries.csv row. */
    public static class IndustrySpec implements IndustrySpecAPI {
        private final Map<String, String> r;

        IndustrySpec(Map<String, String> r) { this.r = r; }

        public String getId() { return r.get("id"); }
        public String getName() { return r.get("name"); }
        public float getBuildTime() { return num(r, "buildTime"); }
        public float getCost() { return num(r, "cost"); }
        public String getImageName() { return r.getOrDefault("image", ""); }
        public float getUpkeep() { return num(r, "upkeep"); }
        public float getIncome() { return num(r, "income"); }

        /** "commodity:offset" pairs of a column. */
        public List<String[]> pairs(String column) {
            List<String[]> out = new ArrayList<>();
            for (String s : list(r, column)) out.add(s.contains(":") ? s.split(":") : new String[]{s, "0"});
            return out;
        }
    }

    public IndustrySpecAPI getIndustrySpec(String id) {
        Map<String, String> r = industries.get(id);
        return r == null ? null : new IndustrySpec(r);
    }

    public Industry newIndustry(String id) {
        Map<String, String> r = industries.get(id);
        Industry ind = instantiate(r == null ? null : r.get("plugin"), Industry.class);
        return ind != null ? ind : new HostIndustry();
    }

    public MarketConditionSpecAPI getMarketConditionSpec(String id) {
        Map<String, String> r = conditions.get(id);
        if (r == null) return null;
        return new MarketConditionSpecAPI() {
            public String getId() { return id; }
            public String getName() { return r.get("name"); }
            public String getIcon() { return r.getOrDefault("icon", ""); }
            public Set<String> getTags() { return new LinkedHashSet<>(list(r, "tags")); }
        };
    }

    public MarketConditionPlugin newConditionPlugin(String id) {
        Map<String, String> r = conditions.get(id);
        MarketConditionPlugin p = instantiate(r == null ? null : r.get("plugin"), MarketConditionPlugin.class);
        if (p != null) return p;
        return ResourceDepositsCondition.COMMODITY.containsKey(id) ? new ResourceDepositsCondition() : new BaseMarketConditionPlugin();
    }

    public PlanetSpec getPlanetSpec(String type) {
        JSONObject p = planets.optJSONObject(type);
        PlanetSpec s = new PlanetSpec(type, p == null ? type : p.optString("name", type));
        if (p != null && p.has("texture")) s.texture = p.getString("texture");
        return s;
    }

    public Object getSpec(Class<?> c, String id, boolean nullOnMissing) {
        // Only planet specs can be found; any other class throws even when nullOnMissing is true,
        // unlike the game, which returns null for a missing spec of any class when that flag is
        // set.
        if (c == PlanetSpecAPI.class) {
            if (planets.has(id)) return getPlanetSpec(id);
            if (nullOnMissing) return null;
        }
        throw new RuntimeException("spec not found: " + c.getSimpleName() + " " + id);
    }

    /** A custom_entities.json type: its default name, plugin, radius and tags. */
    public static class CustomEntitySpec {
        public final String name;
        public final String pluginClass;
        public final float radius;
        public final List<String> tags = new ArrayList<>();

        CustomEntitySpec(String type, JSONObject o) {
            name = o.optString("defaultName", type);
            pluginClass = o.optString("plugin", null);
            radius = (float) o.optDouble("radius", 30);
            JSONArray t = o.optJSONArray("tags");
            for (int i = 0; t != null && i < t.length(); i++) tags.add(t.getString(i));
        }

        public CustomCampaignEntityPlugin newPlugin() { return instantiate(pluginClass, CustomCampaignEntityPlugin.class); }
    }

    public CustomEntitySpec getCustomEntitySpec(String type) {
        JSONObject o = customEntities.optJSONObject(type);
        return o == null ? null : new CustomEntitySpec(type, o);
    }

    // ----- hulls, variants, weapons -----

    public ShipHullSpecAPI getHullSpec(String hullId) {
        Map<String, String> r = hulls.get(hullId);
        if (r == null) return null;
        return new ShipHullSpecAPI() {
            public String getHullId() { return hullId; }
            public String getHullName() { return r.get("name"); }
            public int getFleetPoints() { return (int) num(r, "fleet_points"); }
            public ShipAPI.HullSize getHullSize() { return ShipAPI.HullSize.valueOf(r.getOrDefault("size", "FRIGATE")); }
            public boolean hasTag(String tag) { return list(r, "tags").contains(tag); }
            public float getBaseValue() { return num(r, "base_value"); }
        };
    }

    public boolean doesVariantExist(String variantId) { return getVariant(variantId) != null; }

    /** A variants.csv row ("slot:weapon" pairs), or "<hull>_Hull" for a hull with no weapons. */
    public ShipVariantAPI getVariant(String variantId) {
        Map<String, String> r = variants.get(variantId);
        String hullId = r != null ? r.get("hull") : variantId.endsWith("_Hull") ? variantId.substring(0, variantId.length() - 5) : null;
        ShipHullSpecAPI hull = hullId == null ? null : getHullSpec(hullId);
        if (hull == null) return null;
        Map<String, String> slots = new LinkedHashMap<>();
        if (r != null) for (String s : list(r, "weapons")) slots.put(s.split(":")[0], s.split(":")[1]);
        return new Variant(variantId, hull, slots);
    }

    public List<String> getAllVariantIds() {
        List<String> out = new ArrayList<>(variants.keySet());
        for (String h : hulls.keySet()) out.add(h + "_Hull");
        return out;
    }

    public List<WeaponSpecAPI> getAllWeaponSpecs() {
        List<WeaponSpecAPI> out = new ArrayList<>();
        for (Map<String, String> r : weapons.values()) {
            out.add(new WeaponSpecAPI() {
                public String getWeaponId() { return r.get("id"); }
                public boolean hasTag(String tag) { return list(r, "tags").contains(tag); }
            });
        }
        return out;
    }

    /** A ship's fit. */
    public static class Variant implements ShipVariantAPI {
        private final String id;
        private final ShipHullSpecAPI hull;
        private final Map<String, String> slots;
        private final Set<String> hullMods = new LinkedHashSet<>();

        Variant(String id, ShipHullSpecAPI hull, Map<String, String> slots) {
            this.id = id;
            this.hull = hull;
            this.slots = slots;
        }

        public String getHullVariantId() { return id; }
        public ShipHullSpecAPI getHullSpec() { return hull; }
        public List<String> getNonBuiltInWeaponSlots() { return new ArrayList<>(slots.keySet()); }
        public String getWeaponId(String slotId) { return slots.get(slotId); }
        public boolean hasHullMod(String id) { return hullMods.contains(id); }
        public void addPermaMod(String id) { hullMods.add(id); }
    }

    static float num(Map<String, String> r, String k) {
        String v = r.get(k);
        if (v == null || v.isBlank()) return 0f;
        return Float.parseFloat(v.trim());
    }

    static List<String> list(Map<String, String> r, String k) {
        String v = r.get(k);
        if (v == null || v.isBlank()) return new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (String s : v.split("[;,]")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }
}
