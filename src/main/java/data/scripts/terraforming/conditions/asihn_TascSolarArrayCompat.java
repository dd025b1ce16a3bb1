/*
 * Reads an extra list of condition ids from another mod's tools class by reflection, so the solar
 * array can suppress those too. Every failure path returns an empty list instead. enabled() works
 * out once whether that mod is on and caches the answer. suppressedConditions() then checks for a
 * required class without initialising it, invokes the static method and cleans the result.
 * Failures go through noteIncompatible, which logs at most once per class load.
 */
package data.scripts.terraforming.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// TASC（Terraforming & Station Construction）兼容层 —— 把它的压制清单并入本 mod 的【反射阵列】。
// 通过反射调用 boggled.campaign.econ.boggledTools.getStellarReflectorArraySuppressedConditions() 读取清单。
//
// 失败降级：
//   1) enabled() —— 没开 TASC：直接返回空清单。
//   2) classPresent("illustratedEntities.memory.TextDataEntry") 预检 —— 缺该类时 TASC 的接口无法加载，返回空清单并记录一次日志。
//   3) catch (Throwable) —— 其余异常一律降级为空清单并记录一次日志。
public class asihn_TascSolarArrayCompat {

    /** TASC 的 mod id。另有子串匹配兜底。 */
    private static final String TASC_ID = "Terraforming & Station Construction";

    /** TASC 的工具类，通过静态方法调用。 */
    private static final String TOOLS = "boggled.campaign.econ.boggledTools";

    /** TASC 引用但 IndEvo 已移除的类；缺失时调用 boggledTools 会失败，预检拦下。*/
    private static final String TASC_LEGACY_INDEVO_CLASS = "illustratedEntities.memory.TextDataEntry";

    /**
     * Null until the first enabled() call; after that it holds the answer, false included, so
     * detection runs only once.
     */
    private static Boolean cachedEnabled;
    /**
     * Static flag that keeps the incompatibility message to a single log line.
     */
    private static boolean toldIncompatible;

    private asihn_TascSolarArrayCompat() {}

    /** 检测到 TASC 才为 true；结果缓存。 */
    public static boolean enabled() {
        if (cachedEnabled != null) return cachedEnabled;
        boolean on = false;
        try {
            if (Global.getSettings().getModManager().isModEnabled(TASC_ID)) {
                on = true;
            } else {
                // Fallback: any enabled mod whose id contains "Terraforming" counts, so a
                // differently worded id still matches.
                for (Object o : Global.getSettings().getModManager().getEnabledModsCopy()) {
                    if (o instanceof ModSpecAPI) {
                        String id = ((ModSpecAPI) o).getId();
                        // 按 id 子串兜底匹配。
                        if (id != null && id.contains("Terraforming")) { on = true; break; }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // An exception during detection leaves on false, and that false is cached as well.
        cachedEnabled = on;
        return on;
    }

    /**
     * 返回 TASC 的压制清单（去掉空值与空串）；未启用或失败则返空。
     */
    public static List<String> suppressedConditions() {
        if (!enabled()) return Collections.emptyList();
        // 反射调用之前先检查依赖类是否存在（只取 Class，不初始化）。
        if (!classPresent(TASC_LEGACY_INDEVO_CLASS)) {
            noteIncompatible();
            return Collections.emptyList();
        }
        try {
            Class<?> kit = Class.forName(TOOLS);
            // Invoked as a static method with a null receiver and no arguments; any reflective
            // error, or an exception thrown inside the method, goes to the catch below.
            Object res = kit.getMethod("getStellarReflectorArraySuppressedConditions").invoke(null);
            // A result that is not a List, null included, gives an empty list without logging.
            if (!(res instanceof List)) return Collections.emptyList();
            List<String> out = new ArrayList<String>();
            for (Object o : (List<?>) res) {
                if (o == null) continue;
                // Elements pass through String.valueOf and trim, so [" hot ", "", null] becomes
                // ["hot"].
                String id = String.valueOf(o).trim();
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        } catch (Throwable t) {
            noteIncompatible(); // 不可用，降级为不并（不影响游戏）
            return Collections.emptyList();
        }
    }

    /** 取类但不初始化。*/
    private static boolean classPresent(String name) {
        try {
            // With initialize=false no static initialisers run; any Throwable, not only
            // ClassNotFoundException, counts as the class being absent.
            Class.forName(name, false, asihn_TascSolarArrayCompat.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void noteIncompatible() {
        if (toldIncompatible) return;
        toldIncompatible = true;
        Global.getLogger(asihn_TascSolarArrayCompat.class).info(
                "TASC 与当前 IndEvo 版本不匹配（TASC 的接口引用了 IndEvo 已移除的类 "
                        + TASC_LEGACY_INDEVO_CLASS + "）=> 跳过 TASC 的压制清单，只使用本 mod 自己的清单（不影响游戏）");
    }
}
