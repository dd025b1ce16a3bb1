/*
 * Builds and caches the table of terraform project definitions, keyed by id in ascending order.
 * The first call to getAll, get or isHabitableType triggers load. load parses the project JSON,
 * sorts it, and then adds one generated entry for each habitable planet type that comes from a mod
 * and has no built-in entry. While scanning planet_gen_data the loader also fills the
 * habitable-type set that isHabitableType reads. Failures are logged and never thrown, so callers
 * always get a map, possibly partial.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 data/config/asihn_terraform_projects.json 载入地貌改造定义。
 * 惰性加载 + 缓存。
 *
 * 载入后还会读取合并后的 planet_gen_data，把来自 mod 的宜居类型（cat_hab*）
 * 合成为动态条目追加进去。已手写同类型的条目原样保留。
 */
public class TerraformProjectLoader {

    private static final String JSON_PATH = "data/config/asihn_terraform_projects.json";
    private static final String MOD_ID   = "asihn";

    /**
     * Null means not yet loaded; reload resets it to null and loads again.
     */
    private static Map<String, TerraformProjectDef> projects = null;

    /** 获取所有项目定义（惰性加载），key 为 id。 */
    public static Map<String, TerraformProjectDef> getAll() {
        if (projects == null) load();
        return projects;
    }

    public static TerraformProjectDef get(String id) {
        if (id == null) return null;
        return getAll().get(id);
    }

    /** 清空缓存并重新从 JSON 读取。 */
    public static void reload() {
        projects = null;
        load();
    }

    private static void load() {
        Map<String, TerraformProjectDef> map = new LinkedHashMap<>();
        // Set for the whole load so that isHabitableType, if reached during loading, reads the set
        // as it stands instead of starting a second load.
        loading = true;
        try {
            JSONObject root = Global.getSettings().loadJSON(JSON_PATH, MOD_ID);
            JSONArray arr = root.getJSONArray("projects");
            for (int i = 0; i < arr.length(); i++) {
                TerraformProjectDef def = parseOne(arr.getJSONObject(i));
                // Entries without an id are dropped. A repeated id keeps the earlier map position
                // but takes the later definition.
                if (def.id != null && !def.id.isEmpty()) map.put(def.id, def);
            }
            // 按 order 稳定排序
            List<TerraformProjectDef> sorted = new ArrayList<>(map.values());
            // Collections.sort is stable, so two projects both at order 100 stay in JSON order.
            Collections.sort(sorted, new Comparator<TerraformProjectDef>() {
                @Override public int compare(TerraformProjectDef a, TerraformProjectDef b) {
                    return Integer.compare(a.order, b.order);
                }
            });
            Map<String, TerraformProjectDef> sortedMap = new LinkedHashMap<>();
            for (TerraformProjectDef d : sorted) sortedMap.put(d.id, d);
            projects = sortedMap;
            // 合成失败不算加载失败：内置项目照常用，只少 mod 行星
            synthesizeModTypes(projects);
            Global.getLogger(TerraformProjectLoader.class)
                    .info("已加载 " + projects.size() + " 个地貌改造项目定义");
        } catch (Throwable t) {
            // 加载失败不阻断游戏：保留已解析的条目 + 记日志
            projects = map;
            Global.getLogger(TerraformProjectLoader.class)
                    .error("加载 " + JSON_PATH + " 失败", t);
        } finally {
            loading = false;
        }
    }

    /** 类型 id 是否为 planet_gen_data 中的 cat_hab* 宜居类型（未加载时先触发加载）。 */
    public static boolean isHabitableType(String typeId) {
        if (typeId == null) return false;
        if (projects == null && !loading) getAll();
        return HABITABLE_TYPES.contains(typeId);
    }

    private static boolean loading = false;

    private static final HashSet<String> HABITABLE_TYPES =
            new HashSet<>();

    // ─── mod 宜居类型合成 ───

    /** 动态条目 id 前缀。 */
    public static final String DYN_TYPE_PREFIX = "asihn_type_dyn_";

    /** 扫描合并后的 planet_gen_data 行，把 cat_hab* 且来自 mod、未被内置条目覆盖的
     *  类型合成为动态条目。 */
    private static void synthesizeModTypes(Map<String, TerraformProjectDef> map) {
        try {
            // 内置条目已覆盖的目标类型
            HashSet<String> builtinHabTypes = new HashSet<>();
            for (TerraformProjectDef d : map.values()) {
                // Only hand-written type entries count; generated ones are skipped so that they
                // never mark a type as covered.
                if (d.id == null || !d.id.startsWith("asihn_type_")
                        || d.id.startsWith("asihn_type_dyn_")) continue;
                // TerraformVisuals.targetTypeOf maps the entry id to its target planet type, and
                // only non-null results are recorded.
                String t = TerraformVisuals.targetTypeOf(d.id);
                if (t != null) builtinHabTypes.add(t);
            }
            // 半地球类型单独入集
            builtinHabTypes.add("asihn_semi_terran");

            // 合并读取以拿到每行的 fs_rowSource
            org.json.JSONArray arr = Global.getSettings()
                    .getMergedSpreadsheetDataForMod("id", "data/campaign/procgen/planet_gen_data.csv", MOD_ID);
            if (arr == null) return;
            int synthesized = 0;
            // Example: the first generated entry gets order 700, the second 710 and so on, so they
            // sort after built-in entries with lower order.
            int openOrder = 700;  // 动态条目排序起点，逐个 +10
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject row = arr.optJSONObject(i);
                if (row == null) continue;
                String typeId = row.optString("id", null);
                String cat = row.optString("category", null);
                if (typeId == null || typeId.isEmpty() || cat == null) continue;
                if (!cat.startsWith("cat_hab")) continue;
                // Every cat_hab* type is recorded for isHabitableType, including vanilla types and
                // types that already have an entry.
                HABITABLE_TYPES.add(typeId);
                if (builtinHabTypes.contains(typeId)) continue;  // 已有条目的类型不重复合成
                // 只合成来源为 mod 的行
                String rowSource = row.optString("fs_rowSource", "");
                // Rows whose source path does not mention mods get no generated entry.
                if (!rowSource.toLowerCase().contains("mods")) continue;
                // Marking the type here stops a second row with the same id from producing a
                // duplicate entry.
                builtinHabTypes.add(typeId);
                synthesized++;
                TerraformProjectDef def = new TerraformProjectDef();
                def.id = DYN_TYPE_PREFIX + typeId;
                def.name = "改造为" + displayNameOf(typeId);
                // 无本地化名或与已有条目重名时，追加 mod 名消歧
                String modName = modNameFromRowSource(rowSource);
                if (modName != null && !modName.isEmpty()) {
                    // The name lookup only runs when a mod name is available. Without that name
                    // the entry keeps the bare display name.
                    boolean noLocName = !hasPlanetName(typeId);
                    boolean dupName = false;
                    if (!noLocName) {
                        for (TerraformProjectDef prior : map.values()) {
                            if (prior.name != null && prior.name.equals(def.name)) { dupName = true; break; }
                        }
                    }
                    // Example: if a built-in project is already called "改造为Ocean", the new one
                    // becomes "改造为Ocean（SomeMod）". A type with no planets.json name always gets
                    // the suffix.
                    if (noLocName || dupName) def.name = def.name + "（" + modName + "）";
                }
                def.section = "星球定型";
                def.order = openOrder;
                openOrder += 10;
                def.days = 60;
                def.fromMod = true;
                // Generated projects are available only on markets whose memory holds this flag.
                def.requiresMemory.add("$asihn_habitable_done");
                map.put(def.id, def);
            }
            if (synthesized > 0) {
                Global.getLogger(TerraformProjectLoader.class)
                        .info("星球定型：从 planet_gen_data 追加了 " + synthesized + " 个 mod/原版宜居类型");
            }
        } catch (Throwable t) {
            Global.getLogger(TerraformProjectLoader.class)
                    .info("星球定型：读取 planet_gen_data 失败，只保留写死的类型（" + t + "）");
        }
    }

    /** planets.json 中此类型是否有非空 name。 */
    private static boolean hasPlanetName(String typeId) {
        // Any read error counts as having no name, which makes the caller add the mod-name suffix.
        try {
            org.json.JSONObject planets = Global.getSettings().getMergedJSON("data/config/planets.json");
            if (planets == null || !planets.has(typeId)) return false;
            org.json.JSONObject p = planets.optJSONObject(typeId);
            if (p == null) return false;
            String n = p.optString("name", null);
            return n != null && !n.isEmpty();
        } catch (Throwable t) { return false; }
    }

    /** 行星类型显示名：planets.json 的 name 字段优先，缺省退化为 type id 美化。 */
    private static String displayNameOf(String typeId) {
        try {
            org.json.JSONObject planets = Global.getSettings().getMergedJSON("data/config/planets.json");
            if (planets != null && planets.has(typeId)) {
                org.json.JSONObject p = planets.optJSONObject(typeId);
                if (p != null) {
                    String n = p.optString("name", null);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (Throwable ignored) {}
        // Reached when planets.json has no usable name or reading it throws.
        return prettifyId(typeId);
    }

    /** type id 美化为显示名：按 _ 拆词、首字母大写、空格连接。 */
    private static String prettifyId(String id) {
        // Example: "lava_rock_ii" becomes "Lava Rock Ii". An id made only of underscores yields no
        // words, so the id is returned as is.
        if (id == null || id.isEmpty()) return id;
        String[] words = id.split("_");
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        return sb.length() == 0 ? id : sb.toString();
    }

    /** 来源 mod 显示名：从行源串 mods/<mod_id>/... 取 mod 名，取不到退化为文件夹 id；
     *  非 mod 来源返回 null。 */
    private static String modNameFromRowSource(String srcVal) {
        if (srcVal == null || srcVal.isEmpty()) return null;
        try {
            // Backslashes are normalized first. A path starting with "mods/" gets a leading slash,
            // so relative and absolute paths both match "/mods/".
            String n = srcVal.replace('\\', '/');
            if (n.startsWith("mods/")) n = "/" + n;
            int i = n.indexOf("/mods/");
            if (i < 0) return null;  // 原版源
            // Example: "C:\games\mods\foo\data\x.csv" leaves rest as "foo/data/x.csv", giving mod
            // id "foo".
            String rest = n.substring(i + "/mods/".length());
            int slash = rest.indexOf('/');
            // No slash after the folder, or an empty folder name as in "/mods//x", gives no mod
            // name.
            if (slash <= 0) return null;
            String modId = rest.substring(0, slash);
            try {
                ModSpecAPI spec =
                        Global.getSettings().getModManager().getModSpec(modId);
                // Prefers the mod's declared name and falls back to the folder id when the spec or
                // its name is missing or the lookup throws.
                if (spec == null) return modId;
                String name = spec.getName();
                return (name == null || name.isEmpty()) ? modId : name;
            } catch (Throwable t) {
                return modId;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static TerraformProjectDef parseOne(JSONObject obj) {
        TerraformProjectDef def = new TerraformProjectDef();
        def.id = obj.optString("id", null);
        // A missing name falls back to the id, so every parsed entry with an id has a display
        // name.
        def.name = obj.optString("name", def.id);
        def.order = obj.optInt("order", 100);
        def.section = obj.optString("section", "");
        def.requiresBuilding = optStringOrNull(obj, "requiresBuilding");
        def.requiresSameSystemBuilding = optStringOrNull(obj, "requiresSameSystemBuilding");

        readStringList(obj, "requiresBuildingAny", def.requiresBuildingAny);
        readStringList(obj, "requiresSameSystemBuildingAny", def.requiresSameSystemBuildingAny);
        readStringList(obj, "requiresMemory", def.requiresMemory);
        readStringList(obj, "requiresConditions", def.requiresConditions);
        readStringList(obj, "requiresConditionsAny", def.requiresConditionsAny);
        readStringList(obj, "forbiddenMemory", def.forbiddenMemory);
        readStringList(obj, "forbiddenConditions", def.forbiddenConditions);
        readStringList(obj, "effectAddMemory", def.effectAddMemory);
        readStringList(obj, "effectRemoveMemory", def.effectRemoveMemory);
        readStringList(obj, "effectAddConditions", def.effectAddConditions);
        readStringList(obj, "effectRemoveConditions", def.effectRemoveConditions);

        def.effectStoreFamilyLevel   = optStringOrNull(obj, "effectStoreFamilyLevel");
        def.effectRestoreFamilyLevel = optStringOrNull(obj, "effectRestoreFamilyLevel");
        // Read as a double and narrowed to float; a missing value gives 30, the same as the field
        // default.
        def.days = (float) obj.optDouble("days", 30);
        return def;
    }

    private static String optStringOrNull(JSONObject obj, String key) {
        if (!obj.has(key)) return null;
        String s = obj.optString(key, null);
        // A missing key, an empty string and the literal text "null" all count as absent.
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        return s;
    }

    private static void readStringList(JSONObject obj, String key, List<String> dst) {
        if (!obj.has(key)) return;
        // A key whose value is not an array is ignored. Values are appended to the existing list,
        // and null or empty elements are skipped.
        JSONArray a = obj.optJSONArray(key);
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, null);
            if (s != null && !s.isEmpty()) dst.add(s);
        }
    }
}
