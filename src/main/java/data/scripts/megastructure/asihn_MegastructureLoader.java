/*
 * Loads and caches the megastructure definitions and the per-station cost arrays. The first call
 * to getAll or stationCost, or any call to reload, runs load. load parses the JSON file's
 * megastructures array and stations object, merges in asihn_MegastructureRegistry entries, sorts
 * everything by order, and only then installs both maps. After the first load the caches are never
 * null, even if the file failed to load.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 data/config/asihn_megastructures.json 读巨构定义。
 * <ul>
 *   <li><b>数据文件读不到</b>：只记录错误不抛，面板只剩代码注册的项</li>
 *   <li><b>JSON</b> megastructures[] 与代码注册项合并，同 id 以注册项为准</li>
 * </ul>
 */
public class asihn_MegastructureLoader {

    private static final String JSON_PATH = "data/config/asihn_megastructures.json";
    private static final String MOD_ID = "asihn";

    /**
     * Null means not yet loaded. Afterwards it holds the sorted definitions, keyed by each spec's
     * own id.
     */
    private static Map<String, asihn_MegastructureSpec> specs = null;
    /**
     * Array slots are credits, metals, rare, crew, machinery, in that order; a missing key gives
     * 0.
     */
    private static Map<String, int[]> stationCosts = null; // stationId -> {cr, m, r, crew, mach}

    private asihn_MegastructureLoader() {}

    public static Map<String, asihn_MegastructureSpec> getAll() {
        if (specs == null) load();
        return specs;
    }

    /** 按 order 升序的全部巨构列表 */
    public static List<asihn_MegastructureSpec> ordered() {
        // Returns a fresh list in the sorted map's order, so callers may change it without
        // touching the cache.
        return new ArrayList<asihn_MegastructureSpec>(getAll().values());
    }

    public static asihn_MegastructureSpec get(String id) {
        if (id == null) return null;
        return getAll().get(id);
    }

    public static void reload() {
        specs = null;
        stationCosts = null;
        load();
    }

    /** 空间站成本查询：stationId -> {cr, m, r, crew, mach}（来自 JSON 的 stations 段） */
    public static int[] stationCost(String stationId) {
        // load fills both maps together, so this null check also fills specs.
        if (stationCosts == null) load();
        // An unlisted station id yields null, not an array of zeros.
        return stationId == null ? null : stationCosts.get(stationId);
    }

    @SuppressWarnings("unchecked")
    private static void load() {
        Map<String, asihn_MegastructureSpec> m = new LinkedHashMap<String, asihn_MegastructureSpec>();
        Map<String, int[]> sc = new LinkedHashMap<String, int[]>();
        // If parsing throws partway, the entries already added to m and sc are kept, and the
        // registry merge and sort still run.
        try {
            JSONObject root = Global.getSettings().loadJSON(JSON_PATH, MOD_ID);

            JSONArray msArr = root.optJSONArray("megastructures");
            if (msArr != null) {
                for (int i = 0; i < msArr.length(); i++) {
                    JSONObject e = msArr.optJSONObject(i);
                    if (e == null) continue;
                    asihn_MegastructureSpec spec = parseSpec(e);
                    // Entries without an id are dropped, because parseSpec defaults the id to "".
                    // A later entry with the same id replaces the earlier one.
                    if (spec.id == null || spec.id.isEmpty()) continue;
                    m.put(spec.id, spec);
                }
            }

            JSONObject st = root.optJSONObject("stations");
            if (st != null) {
                Iterator<?> it = st.keys();
                while (it.hasNext()) {
                    String stationId = String.valueOf(it.next());
                    JSONObject c = st.optJSONObject(stationId);
                    if (c == null) continue;
                    // A missing or non-numeric field becomes 0.
                    sc.put(stationId, new int[] {
                            c.optInt("credits", 0),
                            c.optInt("metals", 0),
                            c.optInt("rare", 0),
                            c.optInt("crew", 0),
                            c.optInt("machinery", 0)
                    });
                }
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_MegastructureLoader.class)
                    .error("读取 " + JSON_PATH + " 失败（巨构面板会为空）", t);
        }
        // 注册表项并入，覆盖 JSON 同 id 项（以注册表为准）
        for (Map.Entry<String, asihn_MegastructureSpec> en : asihn_MegastructureRegistry.registered().entrySet())
            m.put(en.getKey(), en.getValue());
        // 按 order 升序重排（注册表与 JSON 混合后的展示次序）
        List<asihn_MegastructureSpec> listed = new ArrayList<asihn_MegastructureSpec>(m.values());
        // Collections.sort is stable, so equal order values keep map order: JSON entries in file
        // order, then registry-only entries. For example, JSON A(100), JSON B(50) and registry
        // C(100) come out as B, A, C.
        Collections.sort(listed, new Comparator<asihn_MegastructureSpec>() {
            @Override public int compare(asihn_MegastructureSpec a, asihn_MegastructureSpec b) {
                return Integer.compare(a.order, b.order);
            }
        });
        Map<String, asihn_MegastructureSpec> sorted = new LinkedHashMap<String, asihn_MegastructureSpec>();
        // Keys come from s.id, not from the key the spec was merged under.
        for (asihn_MegastructureSpec s : listed) sorted.put(s.id, s);
        specs = sorted;
        stationCosts = sc;

        Global.getLogger(asihn_MegastructureLoader.class)
                .info("已载入巨构定义 " + specs.size() + " 条（" + specs.keySet()
                        + "）；站造价声明 " + sc.size() + " 条");
    }

    private static asihn_MegastructureSpec parseSpec(JSONObject j) {
        asihn_MegastructureSpec s = new asihn_MegastructureSpec();
        // Missing fields fall back to these defaults: name becomes the id, order 100, baseDays 30,
        // site stable, orbit plain, size "max".
        s.id = j.optString("id", "");
        s.name = j.optString("name", s.id);
        s.order = j.optInt("order", 100);
        s.days = (float) j.optDouble("days", 0);
        s.baseDays = (float) j.optDouble("baseDays", 30);
        s.starOrbitExtra = (float) j.optDouble("starOrbitExtra", 0);
        s.starOrbitMult = (float) j.optDouble("starOrbitMult", 0);
        s.site = j.optString("site", asihn_MegastructureSpec.SITE_STABLE);
        s.entity = j.optString("entity", "");
        s.orbit = j.optString("orbit", asihn_MegastructureSpec.ORBIT_PLAIN);
        s.market = j.optBoolean("market", false);
        s.size = j.optString("size", "max");

        JSONArray conds = j.optJSONArray("conditions");
        if (conds != null) {
            for (int i = 0; i < conds.length(); i++) {
                // Empty strings are skipped, so a blank array slot adds nothing.
                String c = conds.optString(i, "");
                if (!c.isEmpty()) s.conditions.add(c);
            }
        }
        JSONArray inds = j.optJSONArray("industries");
        if (inds != null) {
            for (int i = 0; i < inds.length(); i++) {
                String id = inds.optString(i, "");
                if (!id.isEmpty()) s.industries.add(id);
            }
        }
        JSONArray lines = j.optJSONArray("extraLines");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                String line = lines.optString(i, "");
                if (!line.isEmpty()) s.extraLines.add(line);
            }
        }
        // Without a cost block, every cost field keeps the spec's default of 0.
        JSONObject cost = j.optJSONObject("cost");
        if (cost != null) {
            s.credits = cost.optInt("credits", 0);
            s.metals = cost.optInt("metals", 0);
            s.rare = cost.optInt("rare", 0);
            s.machinery = cost.optInt("machinery", 0);
            s.volatiles = cost.optInt("volatiles", 0);
            s.alpha = cost.optInt("alpha", 0);
            s.omega = cost.optInt("omega", 0);
        }
        // factionOnly：空串视为未设置（null）
        String fo = j.optString("factionOnly", "");
        // A blank factionOnly counts as unset, so the spec stays player-buildable.
        s.factionOnly = (fo == null || fo.isEmpty()) ? null : fo;

        JSONArray effs = j.optJSONArray("effects");
        if (effs != null) {
            for (int i = 0; i < effs.length(); i++) {
                JSONObject e = effs.optJSONObject(i);
                if (e == null) continue;
                asihn_MegastructureSpec.Effect eff = new asihn_MegastructureSpec.Effect();
                eff.type = e.optString("type", "");
                // An absent key leaves industry or stat null, and applyOnBuild then skips that
                // effect.
                eff.industry = e.has("industry") ? e.optString("industry", null) : null;
                eff.stat = e.has("stat") ? e.optString("stat", null) : null;
                eff.value = (float) e.optDouble("value", 0);
                eff.rollDays = (float) e.optDouble("rollDays", 30);
                // hypershuntTap 等无参效果：type 已足够，value/industry/stat 空即可
                if (!eff.type.isEmpty()) s.effects.add(eff);
            }
        }
        s.description = j.optString("description", "");
        return s;
    }
}
