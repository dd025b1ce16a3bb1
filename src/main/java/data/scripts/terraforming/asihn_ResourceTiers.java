/*
 * Maps five resource families onto ordered ladders of condition ids and answers tier questions for
 * asihn terraforming projects. A project id's prefix picks its family. The first added condition
 * in that family gives the project's target tier, and the market's present condition gives its
 * current tier. The baseline tier is read from market memory, or recorded from the current tier
 * the first time it is asked for, so every later cap and ordinal is measured from that first
 * reading. Cap checks, display names and bury keys all build on these lookups.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_Settings;

/**
 * asihn 资源阶梯工具。
 *
 * <p>把矿石 / 稀有矿石 / 挥发物 / 有机物 / 农用地各自的品质条件排成一条阶梯，
 * 并为 asihn 资源工程提供：</p>
 * <ul>
 *   <li>工程所属资源族的识别；</li>
 *   <li>当前档位与基线（初始）档位的读取，基线保存在市场记忆中；</li>
 *   <li>升档上限（基线 + 设置中的额外档数；有机物、农用地不限）与阻止原因文案；</li>
 *   <li>按相对基线的提升档数生成带罗马数字的显示名；</li>
 *   <li>埋藏 / 解埋工程的识别与记忆键。</li>
 * </ul>
 */
public class asihn_ResourceTiers {

    /** 档位，下标 0..N-1，N-1 为最高档 */
    public static final String[] ORE =
            {"ore_sparse", "ore_moderate", "ore_abundant", "ore_rich", "ore_ultrarich"};
    /**
     * An array index is the tier index used throughout this class. Ore and rare ore have five
     * tiers and the other families four, so the top index is each array's length minus one.
     */
    public static final String[] RARE_ORE =
            {"rare_ore_sparse", "rare_ore_moderate", "rare_ore_abundant", "rare_ore_rich", "rare_ore_ultrarich"};
    public static final String[] VOLATILES =
            {"volatiles_trace", "volatiles_diffuse", "volatiles_abundant", "volatiles_plentiful"};
    public static final String[] ORGANICS =
            {"organics_trace", "organics_common", "organics_abundant", "organics_plentiful"};
    public static final String[] FARMLAND =
            {"farmland_poor", "farmland_adequate", "farmland_rich", "farmland_bountiful"};

    /**
     * familyOf and isResourceProject use these prefixes to tell which family a project id belongs
     * to. An id matching none of them is not a resource project.
     */
    private static final String PREFIX_RARE_ORE = "asihn_rare_ore_";
    private static final String PREFIX_ORE = "asihn_ore_";
    private static final String PREFIX_VOL = "asihn_vol_";
    private static final String PREFIX_ORG = "asihn_org_";
    private static final String PREFIX_FARM = "asihn_farm_";

    // 每个资源族的基线档位记忆键
    private static final String MEM_ORE = "$asihn_orig_ore";
    private static final String MEM_RARE_ORE = "$asihn_orig_rare_ore";
    private static final String MEM_VOL = "$asihn_orig_volatiles";
    private static final String MEM_ORG = "$asihn_orig_organics";
    private static final String MEM_FARM = "$asihn_orig_farmland";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private asihn_ResourceTiers() {}

    // ============ 识别 ============

    public static boolean isResourceProject(String id) {
        // Returns true exactly when familyOf would return a family.
        if (id == null) return false;
        return id.startsWith(PREFIX_RARE_ORE)
                || id.startsWith(PREFIX_ORE)
                || id.startsWith(PREFIX_VOL)
                || id.startsWith(PREFIX_ORG)
                || id.startsWith(PREFIX_FARM);
    }

    /**
     * Returns the shared static array itself, not a copy. memKeyOf, capIndex and familyKeyOf all
     * depend on that, because they compare arrays by reference.
     */
    private static String[] familyOf(String id) {
        if (id == null) return null;
        if (id.startsWith(PREFIX_RARE_ORE)) return RARE_ORE;
        if (id.startsWith(PREFIX_ORE)) return ORE;
        if (id.startsWith(PREFIX_VOL)) return VOLATILES;
        if (id.startsWith(PREFIX_ORG)) return ORGANICS;
        if (id.startsWith(PREFIX_FARM)) return FARMLAND;
        return null;
    }

    /**
     * Compares by reference, so only the exact static arrays map to a key. An equal copy gets
     * null, and originalIndex then returns -1.
     */
    private static String memKeyOf(String[] family) {
        if (family == ORE) return MEM_ORE;
        if (family == RARE_ORE) return MEM_RARE_ORE;
        if (family == VOLATILES) return MEM_VOL;
        if (family == ORGANICS) return MEM_ORG;
        if (family == FARMLAND) return MEM_FARM;
        return null;
    }

    // ============ 状态读取 ============

    /** 当前市场的档位下标；没有本族任一条件则 -1 */
    public static int currentIndex(MarketAPI market, String[] family) {
        if (market == null || family == null) return -1;
        // Scans from the lowest tier up and returns the first condition present. If a market held
        // two tiers of one family, the lower index is reported.
        for (int i = 0; i < family.length; i++) {
            if (market.hasCondition(family[i])) return i;
        }
        return -1;
    }

    /** 基线档位下标。记忆中没有可用基线时，以当前档位作为基线写入记忆并返回 */
    public static int originalIndex(MarketAPI market, String[] family) {
        String memKey = memKeyOf(family);
        if (market == null || memKey == null) return -1;
        // The baseline is kept as a string in memory. A blank or non-numeric value falls through
        // and is overwritten below.
        String saved = market.getMemoryWithoutUpdate().getString(memKey);
        if (saved != null && !saved.isEmpty()) {
            try {
                return Integer.parseInt(saved);
            }
            catch (NumberFormatException ignored) {
            }
        }
        // The first call records the current tier as the baseline. A market with none of this
        // family's conditions stores -1, and that stays the baseline even after a condition is
        // added later; callers treat it as tier 0.
        int current = currentIndex(market, family);
        market.getMemoryWithoutUpdate().set(memKey, "" + current);
        return current;
    }

    /** 升档上限（含）：有机/农用不限；其余 = min(基线+额外, 族末档)；开关关闭 → 族末档 */
    public static int capIndex(MarketAPI market, String[] family) {
        int topIdx = family.length - 1;
        // Organics and farmland are never capped and always allow their top tier.
        if (family == ORGANICS || family == FARMLAND) return topIdx;
        if (!asihn_Settings.resourceCapEnabled()) return topIdx;
        int orig = originalIndex(market, family);
        // Example: an ore baseline of moderate (1) with an extra of 2 gives min(3, 4) = 3, rich.
        // With no baseline (-1) it counts from sparse and gives 2.
        if (orig < 0) orig = 0;
        return Math.min(orig + asihn_Settings.resourceCapExtra(), topIdx);
    }

    // ============ 前置检查 ============

    /**
     * 工程被阻止的原因；不阻止返回 null。
     * <ul>
     *   <li>升档目标超过上限 → 提示本行星可提升到的最高档</li>
     *   <li>其余（非资源工程 / 无升档效果 / 未超上限）→ null</li>
     * </ul>
     */
    public static String getBlockingReason(MarketAPI market, TerraformProjectDef project) {
        if (market == null || project == null || project.id == null) return null;
        String[] family = familyOf(project.id);
        if (family == null) return null;                       // 非资源工程
        // The target comes from the project's added conditions, not from the market.
        int target = targetIndex(project, family);
        if (target < 0) return null;                           // 无升档效果
        int cap = capIndex(market, family);
        // Example: a target of ultrarich (4) against a cap of 3 is blocked. The message names the
        // cap's condition through nameOf, which falls back to the condition id.
        if (target > cap) {
            return "已达该行星储量上限（本行星最高可提升到：" + nameOf(family[cap]) + "）";
        }
        return null;
    }

    /** 该工程是否因已达上限被阻止 */
    public static boolean isCapped(MarketAPI market, TerraformProjectDef project) {
        // Runs the same checks as getBlockingReason and is true exactly when that method would
        // return a reason. Calling either can write a baseline into memory.
        if (market == null || project == null || project.id == null) return false;
        String[] family = familyOf(project.id);
        if (family == null) return false;
        int target = targetIndex(project, family);
        if (target < 0) return false;
        return target > capIndex(market, family);
    }

    // ============ 升档幅度显示 ============

    /** 罗马数字（1-5） */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    /** 埋藏 / 解埋工程的 id 后缀 */
    private static final String SUFFIX_BURY = "_bury";
    private static final String SUFFIX_UNBURY = "_unbury";

    /** 埋藏标记与埋藏档位的记忆键：前缀 + 资源族标识 + 后缀 */
    private static final String MEM_PREFIX_BURIED = "$asihn_";
    private static final String MEM_SUFFIX_BURIED_FLAG = "_buried";
    private static final String MEM_SUFFIX_BURIED_LEVEL = "_buried_level";

    /**
     * 升档工程的目标档位相对基线档位的提升档数。
     * 非资源工程或无升档效果时返回 0。
     */
    public static int relativeOrdinal(MarketAPI market, TerraformProjectDef project) {
        if (market == null || project == null || project.id == null) return 0;
        String[] family = familyOf(project.id);
        if (family == null) return 0;
        int target = targetIndex(project, family);
        if (target < 0) return 0;
        int orig = originalIndex(market, family);
        if (orig < 0) orig = 0;
        // Example: a baseline of moderate (1) and a target of rich (3) give 2, which displayName
        // renders as II. A target at or below the baseline gives zero or less.
        return target - orig;
    }

    /**
     * UI 显示用名：剥离工程名末尾已有的罗马数字后，按 {@link #relativeOrdinal}
     * 重新拼接。
     * <ul>
     *   <li>ord&lt;=0 → 返原名</li>
     *   <li>ord&gt;0 → {@code strip(name) + " " + ROMAN[ord-1]}，超出罗马数字表时用阿拉伯数字</li>
     * </ul>
     */
    public static String displayName(MarketAPI market, TerraformProjectDef project) {
        if (project == null) return "";
        int ord = relativeOrdinal(market, project);
        if (ord <= 0) return project.name;
        String base = stripOrdinal(project.name);
        // An ord of 1 maps to ROMAN[0]. Any ordinal past the five numerals falls back to the plain
        // decimal number.
        String roman = (ord - 1 < ROMAN.length) ? ROMAN[ord - 1] : ("" + ord);
        return base + " " + roman;
    }

    /** 剥离名称末尾的罗马数字后缀（连同分隔空格）。仅在末段是 [IVX]+ 时才剥 */
    private static String stripOrdinal(String name) {
        if (name == null) return "";
        String n = name.trim();
        // The last space must come after the first character, so a one-word name is never
        // stripped. "Deep Ore III" becomes "Deep Ore", while "Deep Ore 3" stays unchanged.
        int lastSpace = n.lastIndexOf(' ');
        if (lastSpace > 0) {
            String tail = n.substring(lastSpace + 1);
            if (tail.matches("[IVX]+")) {
                return n.substring(0, lastSpace);
            }
        }
        return n;
    }

    // ============ 埋藏/解埋 ============

    /** 工程 id 是否是埋藏工程（后缀 _bury）。 */
    public static boolean isBuryProject(String id) {
        // Matches on the suffix only and says nothing about the family; familyKeyOf gives that.
        return id != null && id.endsWith(SUFFIX_BURY);
    }

    public static boolean isUnburyProject(String id) {
        return id != null && id.endsWith(SUFFIX_UNBURY);
    }

    /** 工程 id → 资源族标识。返 null 表示非 asihn 资源工程。 */
    public static String familyKeyOf(String projectId) {
        // The keys returned here are the same strings that familyOfKey and commodityOf accept, so
        // they round-trip.
        String[] family = familyOf(projectId);
        if (family == null) return null;
        if (family == ORE) return "ore";
        if (family == RARE_ORE) return "rare_ore";
        if (family == VOLATILES) return "volatiles";
        if (family == ORGANICS) return "organics";
        if (family == FARMLAND) return "farmland";
        return null;
    }

    /** 资源族标识 → 资源族条件数组。返 null 表示未知标识。 */
    public static String[] familyOfKey(String familyKey) {
        if (familyKey == null) return null;
        switch (familyKey) {
            case "ore":        return ORE;
            case "rare_ore":   return RARE_ORE;
            case "volatiles":  return VOLATILES;
            case "organics":   return ORGANICS;
            case "farmland":   return FARMLAND;
            default:           return null;
        }
    }

    /** 资源族标识 → 对应商品 id；农用地对应 food，未知标识返 null。 */
    public static String commodityOf(String familyKey) {
        if (familyKey == null) return null;
        switch (familyKey) {
            case "ore":       return "ore";
            case "rare_ore":  return "rare_ore";
            case "volatiles": return "volatiles";
            case "organics":  return "organics";
            case "farmland":  return "food";
            default:          return null;
        }
    }

    /** 资源族标识 → 关联 industry id：farmland 为 farming，其余为 mining。 */
    public static String industryOf(String familyKey) {
        // Any other key, null included, yields mining.
        if ("farmland".equals(familyKey)) return "farming";
        return "mining";
    }

    /** 埋藏标记的记忆键。 */
    public static String buriedFlagKey(String gameProjectId) {
        // Built from whatever id is passed: an id X gives "$asihn_X_buried". buriedLevelKey uses
        // the same stem with "_buried_level", so both keys for one project stay paired.
        return MEM_PREFIX_BURIED + gameProjectId + MEM_SUFFIX_BURIED_FLAG;
    }

    /** 埋藏档位的记忆键。 */
    public static String buriedLevelKey(String gameProjectId) {
        return MEM_PREFIX_BURIED + gameProjectId + MEM_SUFFIX_BURIED_LEVEL;
    }

    /**
     * 工程添加的条件中第一个属于该族的条件的档位下标；没有则 -1。
     */
    private static int targetIndex(TerraformProjectDef project, String[] family) {
        if (project == null || project.effectAddConditions == null) return -1;
        // The order of effectAddConditions matters. The first condition belonging to the family
        // wins, and conditions of other families are skipped.
        for (String cond : project.effectAddConditions) {
            int idx = indexOf(family, cond);
            if (idx >= 0) return idx;
        }
        return -1;
    }

    private static int indexOf(String[] family, String id) {
        if (id == null) return -1;
        for (int i = 0; i < family.length; i++) {
            // Uses an exact, case-sensitive match against the family's condition ids.
            if (family[i].equals(id)) return i;
        }
        return -1;
    }

    /** 市场条件显示名；取不到时返回条件 id */
    private static String nameOf(String conditionId) {
        try {
            // Any failure, including a missing spec, is caught and the raw id returned, so the
            // blocking message still reads.
            return Global.getSettings().getMarketConditionSpec(conditionId).getName();
        }
        catch (Throwable t) {
            return conditionId;
        }
    }
}
