/*
 * Keeps per-market project progress in two maps in market memory, one for active projects and one
 * for paused projects, each mapping project id to elapsed days. Both getters return the stored map
 * object itself, so changes made through them are seen at once, and every mutator stores the map
 * again under its key. A null market gets a new empty map, and changes to it are lost. A project
 * moves from paused to active through startProject, from active to paused through pauseProject,
 * and leaves through finishProject or cancelProject.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 改造项目状态管理。
 * 进行中与暂停的项目及其已用天数存放在市场 memory 中。
 */
public class TerraformStateManager {

    private static final String KEY_ACTIVE = "$asihn_active_projects";

    public static Map<String, Float> getActiveProjects(MarketAPI m) {
        if (m == null) return new HashMap<>();
        Object obj = m.getMemoryWithoutUpdate().get(KEY_ACTIVE);
        // Any Map stored under the key is trusted to hold String-to-Float entries; the cast is
        // unchecked.
        if (obj instanceof Map) return (Map<String, Float>) obj;
        return new HashMap<>();
    }

    public static boolean isActive(MarketAPI m, String projectId) {
        return getActiveProjects(m).containsKey(projectId);
    }

    public static float getElapsedDays(MarketAPI m, String projectId) {
        Float v = getActiveProjects(m).get(projectId);
        return v == null ? 0f : v;
    }

    /**
     * 完成判定：effectAddMemory 全数为 true → 已完成。
     */
    public static boolean isCompleted(MarketAPI m, String projectId) {
        if (m == null) return false;
        TerraformProjectDef def = TerraformProjectLoader.get(projectId);
        if (def == null) return false;
        List<String> addMem = def.effectAddMemory;
        // A project with no effectAddMemory keys is never reported as completed.
        if (addMem == null || addMem.isEmpty()) return false;
        for (String k : addMem) {
            // Every key must read true; one false or missing key means not completed.
            if (!m.getMemoryWithoutUpdate().getBoolean(k)) return false;
        }
        return true;
    }

    public static void startProject(MarketAPI m, String projectId) {
        if (m == null || projectId == null) return;
        Map<String, Float> active = getActiveProjects(m);
        Map<String, Float> paused = getPausedProjects(m);
        // 恢复暂停的进度（无暂停记录即从 0 开始）
        float resumed = 0f;
        // Example: a project paused at 12.5 days restarts at 12.5 and leaves the paused map.
        // Starting an already active project that has no paused entry resets it to 0.
        Float pausedElapsed = paused.remove(projectId);
        if (pausedElapsed != null) resumed = pausedElapsed;
        active.put(projectId, resumed);
        m.getMemoryWithoutUpdate().set(KEY_ACTIVE, active);
        m.getMemoryWithoutUpdate().set(KEY_PAUSED, paused);
    }

    /**
     * 推进指定进行中项目的已用天数。
     */
    public static void advanceProgress(MarketAPI m, String projectId, float days) {
        if (m == null || projectId == null || days <= 0) return;
        Map<String, Float> active = getActiveProjects(m);
        Float cur = active.get(projectId);
        // Ids that are not active are ignored, so this never creates a project.
        if (cur == null) return;
        active.put(projectId, cur + days);
        m.getMemoryWithoutUpdate().set(KEY_ACTIVE, active);
    }

    public static void finishProject(MarketAPI m, String projectId) {
        if (m == null || projectId == null) return;
        Map<String, Float> active = getActiveProjects(m);
        // Only removes the entry; applying effects is up to the caller, as TerraformProgressScript
        // does before calling this.
        active.remove(projectId);
        m.getMemoryWithoutUpdate().set(KEY_ACTIVE, active);
    }

    /** 取消进行中项目（不应用效果）。 */
    public static void cancelProject(MarketAPI m, String projectId) {
        // Identical to finishProject; the difference lies only in the caller not applying effects.
        finishProject(m, projectId);
    }

    // ─── 暂停（进度保留） ───

    private static final String KEY_PAUSED = "$asihn_paused_projects";

    public static Map<String, Float> getPausedProjects(MarketAPI m) {
        if (m == null) return new HashMap<>();
        Object obj = m.getMemoryWithoutUpdate().get(KEY_PAUSED);
        if (obj instanceof Map) return (Map<String, Float>) obj;
        return new HashMap<>();
    }

    public static boolean isPaused(MarketAPI m, String projectId) {
        return getPausedProjects(m).containsKey(projectId);
    }

    public static float getPausedDays(MarketAPI m, String projectId) {
        Float v = getPausedProjects(m).get(projectId);
        return v == null ? 0f : v;
    }

    /** 把进行中项目挂起（进度保留，不累进）。 */
    public static void pauseProject(MarketAPI m, String projectId) {
        if (m == null || projectId == null) return;
        Map<String, Float> active = getActiveProjects(m);
        Float elapsed = active.remove(projectId);
        // A project that is not active is left alone, so no paused entry appears from nothing.
        if (elapsed == null) return;
        Map<String, Float> paused = getPausedProjects(m);
        // The elapsed days move unchanged; TerraformProgressScript only advances the active map,
        // so paused time does not grow.
        paused.put(projectId, elapsed);
        m.getMemoryWithoutUpdate().set(KEY_ACTIVE, active);
        m.getMemoryWithoutUpdate().set(KEY_PAUSED, paused);
    }
}
