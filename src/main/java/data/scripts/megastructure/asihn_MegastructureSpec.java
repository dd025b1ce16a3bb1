/*
 * Mutable holder for one megastructure definition, filled by asihn_MegastructureLoader.parseSpec
 * or registered in code, with helpers to read its site kind, market size and effects.
 */
package data.scripts.megastructure;

import java.util.ArrayList;
import java.util.List;

/** 巨构定义（对应 data/config/asihn_megastructures.json 的一条，或代码注册的项） */
public class asihn_MegastructureSpec {

    /** 恒星定位 */
    public static final String SITE_STAR = "star";
    /** 稳定点定位 */
    public static final String SITE_STABLE = "stable";
    public static final String ORBIT_POINTING_DOWN = "pointingDown";
    public static final String ORBIT_SPIN = "spin";
    public static final String ORBIT_PLAIN = "plain";

    public String id = "";
    public String name = "";
    /** 工期（天） */
    public float days = 0f;
    /**
     * This default of 30 matches the loader's default when baseDays is missing.
     */
    public float baseDays = 30f;
    /** 工期附加常量（天） */
    public float starOrbitExtra = 0f;
    /** 工期附加乘子 */
    public float starOrbitMult = 0f;

    public int order = 100;
    public String site = SITE_STABLE;
    /** 实体 id；空串 = 无实体 */
    public String entity = "";
    public String orbit = ORBIT_PLAIN;
    public boolean market = false;
    /** 市场规模；"max" 或空 = 由调用方给定默认值 */
    public String size = "max";
    public final List<String> conditions = new ArrayList<String>();
    public final List<String> industries = new ArrayList<String>();

    /**
     * Cost amounts; each stays 0 when the JSON has no cost block.
     */
    public int credits, metals, rare, machinery, volatiles, alpha, omega;

    /** 非空 = 该派系专属巨构，玩家不可自建；null = 玩家可建 */
    public String factionOnly = null;
    /**
     * An empty string counts as unset, the same as null.
     */
    public boolean isFactionOnly() { return factionOnly != null && !factionOnly.isEmpty(); }
    public boolean isPlayerBuildable() { return !isFactionOnly(); }

    public String description = "";
    public final List<String> extraLines = new ArrayList<String>();
    public final List<Effect> effects = new ArrayList<Effect>();

    /**
     * The type selects the handler in asihn_MegastructureEffects: addIndustry reads industry,
     * statFlat reads stat and value, and hypershuntTap needs only the type.
     */
    public static class Effect {
        public String type = "";
        public String industry;
        public String stat;
        public float value;
        /** 掷骰间隔（天） */
        public float rollDays = 30f;
    }

    /**
     * A site value other than star or stable makes both checks false.
     */
    public boolean isStarSite() { return SITE_STAR.equals(site); }
    public boolean needsStablePoint() { return SITE_STABLE.equals(site); }

    /** 市场规模：size 为空或 "max" 时返回 fallback，否则解析数值（解析失败同样返回 fallback） */
    public int marketSize(int fallback) {
        // For example, " 6 " gives 6, while "Max", blank or "large" all give the fallback.
        if (size == null || size.trim().isEmpty() || "max".equalsIgnoreCase(size.trim())) return fallback;
        try { return Integer.parseInt(size.trim()); } catch (Throwable t) { return fallback; }
    }

    /** 取指定 type 的效果（无则 null） */
    public Effect effect(String type) {
        if (type == null) return null;
        // Only the first matching effect is returned, and later ones of the same type are ignored
        // here. asihn_MegastructureEffects, by contrast, walks every entry.
        for (Effect e : effects) if (e != null && type.equals(e.type)) return e;
        return null;
    }

    /** 是否含指定 type 的效果 */
    public boolean hasEffect(String type) { return effect(type) != null; }
}
