/*
 * Holds one terraform project's data as parsed from the project JSON or built by the loader for a
 * mod planet type. Prerequisite, forbidden-state and effect fields are plain id lists, and the
 * loader and state manager read them.
 */
package data.scripts.terraforming;

import java.util.ArrayList;
import java.util.List;

/**
 * 地貌改造项目定义。
 * 所有集合字段初始化为空容器，避免调用方 null check。
 */
public class TerraformProjectDef {
    public String id;
    public String name;
    /**
     * The loader sorts projects by this value in ascending order, and ties keep file order; 100 is
     * also the parse default.
     */
    public int order = 100;
    public String section = "";
    /**
     * Null when absent, because the parser turns a missing, empty or literal "null" value into
     * null.
     */
    public String requiresBuilding;             // 可空
    public String requiresSameSystemBuilding;   // 可空
    public List<String> requiresBuildingAny = new ArrayList<>();           // any 语义
    public List<String> requiresSameSystemBuildingAny = new ArrayList<>(); // any 语义
    public List<String> requiresMemory = new ArrayList<>();
    public List<String> requiresConditions = new ArrayList<>();
    public List<String> requiresConditionsAny = new ArrayList<>(); // 条件 any 语义：满足任一即可
    public List<String> forbiddenMemory = new ArrayList<>();
    public List<String> forbiddenConditions = new ArrayList<>();
    public List<String> requiresOrbitingTag = new ArrayList<>();
    public List<String> effectAddMemory = new ArrayList<>();
    public List<String> effectRemoveMemory = new ArrayList<>();
    public List<String> effectAddConditions = new ArrayList<>();
    public List<String> effectRemoveConditions = new ArrayList<>();
    public String effectStoreFamilyLevel;
    public String effectRestoreFamilyLevel;
    /**
     * Default duration, matching the parse default; synthesized mod entries use 60.
     */
    public float days = 30;
    /** 是否为根据 planet_gen_data 中 mod 宜居类型动态合成的条目。 */
    public boolean fromMod = false;
}
