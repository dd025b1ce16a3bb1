/*
 * Applies a finished terraforming project to a market by loading its definition, then adding and
 * removing market conditions, stripping the flat supply modifiers that removed resource conditions
 * left behind, and finally unsetting and setting market memory flags. Bury and unbury projects
 * share market memory: rememberBuriedLevel stores the index of the family tier that was present
 * and a flag, and a later unbury run has restoreBuriedLevel read that index, re-add the tier and
 * clear both keys. The tier must be recorded before conditions are removed, and restoring happens
 * after supply cleanup so the restored condition reapplies onto cleared modifiers.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.impl.campaign.econ.ResourceDepositsCondition;
import com.fs.starfarer.api.impl.campaign.ids.Industries;

import data.scripts.asihn_ConditionUtil;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 改造效果应用器。
 * 负责项目完成后的所有状态修改：
 * 1. 先添加新条件、再移除旧条件，同时出现在添加与移除列表中的条件在移除后重新添加
 * 2. 清理已移除资源条件残留的供给修正
 * 3. 移除指定的内存标记
 * 4. 添加指定的内存标记
 */
public class TerraformEffectApplicator {

    /**
     * Does nothing when the project id is unknown to the loader or the market is null, so no
     * partial effects are ever applied.
     */
    public static void apply(MarketAPI m, String projectId) {
        TerraformProjectDef d = TerraformProjectLoader.get(projectId);
        if (d == null || m == null) return;

        Logger log = Global.getLogger(TerraformEffectApplicator.class);
        log.info("=== 开始应用效果: " + projectId + " @ " + m.getName());

        // === Step 0: 掩埋项目——在移除旧等级前记录原等级 ===
        // 必须在 Step 2 移除旧条件之前记录，否则原等级就没了
        Set<String> removeSet = new HashSet<>();
        if (d.effectRemoveConditions != null) {
            removeSet.addAll(d.effectRemoveConditions);
        }
        if (asihn_ResourceTiers.isBuryProject(projectId)) {
            rememberBuriedLevel(m, d, projectId);
        }

        // === Step 1: 先添加不在移除列表中的新条件 ===
        if (d.effectAddConditions != null) {
            for (String cid : d.effectAddConditions) {
                // Ids that are also in the remove list are skipped here and added later, after the
                // removal loop, so they end up present rather than being removed straight away.
                if (cid == null || removeSet.contains(cid)) {
                    continue;
                }
                // Guards against adding a second copy of a condition the market already has.
                if (!m.hasCondition(cid)) {
                    m.addCondition(cid);
                }
            }
        }

        // === Step 2: 移除指定条件，再补回同时被标记为 add 的条件 ===
        if (d.effectRemoveConditions != null) {
            for (String cid : d.effectRemoveConditions) {
                if (cid == null) {
                    continue;
                }
                if (m.hasCondition(cid)) {
                    m.removeCondition(cid);
                }
            }
        }
        // Second add pass for ids in both lists. For an id X listed under add and remove, the
        // first pass skipped it, the removal loop took away any existing X, and this pass adds X
        // again, so X ends up present.
        if (d.effectAddConditions != null) {
            for (String cid : d.effectAddConditions) {
                if (cid == null || !removeSet.contains(cid)) {
                    continue;
                }
                if (!m.hasCondition(cid)) {
                    m.addCondition(cid);
                }
            }
        }

        // === Step 3: 清掉被移除的资源条件残留的供给修正 ===
        // 移除条件不会自动撤销已经给的 supply modifier——
        // 需要手动删除以“<cid>_”开头的 modifier id
        clearDepositSupplies(m, d);

        // === Step 3.2: 挖开恢复——把当前族群恢复到掩埋前记录的等级 ===
        if (asihn_ResourceTiers.isUnburyProject(projectId)) {
            restoreBuriedLevel(m, d, projectId);
        }

        // === Step 4: 标记被添加的条件为已勘测，并重新 apply ===
        if (d.effectAddConditions != null) {
            for (String cid : d.effectAddConditions) {
                // Ids that are not on the market are skipped. Ids from both lists are on the
                // market by now, so they get marked and reapplied too.
                if (cid == null || !m.hasCondition(cid)) {
                    continue;
                }
                asihn_ConditionUtil.markSurveyed(m, cid);

                // 重新 apply 该条件以刷新其供给/需求 modifier
                reapplyDepositCondition(m, cid);
            }
        }

        // === Step 5: 移除内存标记 ===
        if (d.effectRemoveMemory != null) {
            // Unsetting runs before setting, so a key named in both memory lists ends up set to
            // true.
            for (String key : d.effectRemoveMemory) {
                m.getMemoryWithoutUpdate().unset(key);
            }
        }

        // === Step 6: 添加内存标记 ===
        if (d.effectAddMemory != null) {
            for (String key : d.effectAddMemory) {
                m.getMemoryWithoutUpdate().set(key, true);
            }
        }

        // === Step 7: 刷新行星视觉 ===
        try {
            // A failure here is only logged. Conditions and memory have already been changed and
            // are not rolled back.
            TerraformVisualApplicator.apply(m, projectId);
        } catch (Throwable t) {
            log.warn("视觉刷新失败（条件已结算）：" + projectId + " @ " + m.getName(), t);
        }

        log.info("=== 应用完毕 ===");
    }

    /**
     * 市场状态变化后，对指定 condition 的插件先 unapply 再 apply，
     * 以清扫旧 modifier 并重新生效。
     */
    private static void reapplyDepositCondition(MarketAPI m, String cid) {
        try {
            MarketConditionAPI mc = null;
            // Uses the first condition whose id matches. If none matches, or the match has no
            // plugin, nothing is reapplied.
            for (MarketConditionAPI c : m.getConditions()) {
                if (c != null && cid.equals(c.getId())) {
                    mc = c;
                    break;
                }
            }
            if (mc == null || mc.getPlugin() == null) {
                return;
            }
            String mid = mc.getIdForPluginModifications();
            // Unapplying and then applying under the same modification id clears the modifiers
            // from the earlier apply before they are rebuilt, so they do not stack.
            mc.getPlugin().unapply(mid);
            mc.getPlugin().apply(mid);
            Global.getLogger(TerraformEffectApplicator.class).info(
                    "资源条件重新 apply：" + cid + " @ " + m.getName());
        } catch (Throwable t) {
            Global.getLogger(TerraformEffectApplicator.class).warn(
                    "资源条件重新 apply 失败：" + cid + " @ " + m.getName(), t);
        }
    }

    /** 掩埋：记录当前族群的等级（族群数组下标），族群中没有任何条件则不记录 */
    private static void rememberBuriedLevel(MarketAPI m, TerraformProjectDef d, String projectId) {
        // 优先用 effectStoreFamilyLevel，取不到就回退到 projectId 反推
        String familyKey = (d != null && d.effectStoreFamilyLevel != null && !d.effectStoreFamilyLevel.isEmpty())
                ? d.effectStoreFamilyLevel : asihn_ResourceTiers.familyKeyOf(projectId);
        String[] family = asihn_ResourceTiers.familyOfKey(familyKey);
        // An unknown family key records nothing and writes no log.
        if (family == null) {
            return;
        }
        // Scans from index 0 and stores the first tier found. For a family of three where only
        // index 1 is present, the stored level is 1 and the flag is set to TRUE.
        for (int i = 0; i < family.length; i++) {
            String cid = family[i];
            if (cid != null && m.hasCondition(cid)) {
                m.getMemoryWithoutUpdate().set(asihn_ResourceTiers.buriedLevelKey(familyKey), i);
                m.getMemoryWithoutUpdate().set(asihn_ResourceTiers.buriedFlagKey(familyKey), Boolean.TRUE);
                Global.getLogger(TerraformEffectApplicator.class).info(
                        "掩埋记忆：" + familyKey + " 埋之前是第 " + i + " 级（" + cid + "）@ " + m.getName());
                return;
            }
        }
        // 族群里一个等级都没有 → 不记录，只写日志
        Global.getLogger(TerraformEffectApplicator.class).info(
                "掩埋记忆：" + familyKey + " 原本没有条件，跳过 @ " + m.getName());
    }

    /**
     * 撤销已移除资源条件残留的供给修正。
     * 匹配对应产业供给上以 "&lt;cid&gt;_" 开头的 flat modifier id。
     */
    private static void clearDepositSupplies(MarketAPI m, TerraformProjectDef d) {
        if (d == null || d.effectRemoveConditions == null) {
            return;
        }
        for (String cid : d.effectRemoveConditions) {
            if (cid == null) {
                continue;
            }
            try {
                // Conditions that are not resource deposits have no commodity mapping and are
                // skipped.
                String commodityId = ResourceDepositsCondition.COMMODITY.get(cid);
                if (commodityId == null) {
                    continue;
                }
                String industryId = ResourceDepositsCondition.INDUSTRY.get(commodityId);
                if (industryId == null) {
                    continue;
                }
                Industry ind = m.getIndustry(industryId);
                // A farming deposit falls back to the aquaculture industry when the market has no
                // farming industry.
                if (ind == null && Industries.FARMING.equals(industryId)) {
                    ind = m.getIndustry(Industries.AQUACULTURE);
                }
                if (ind == null) {
                    continue;
                }
                MutableCommodityQuantity mq = ind.getSupply(commodityId);
                if (mq == null || mq.getQuantity() == null) {
                    continue;
                }
                HashMap<String, ?> flatMods = mq.getQuantity().getFlatMods();
                if (flatMods == null || flatMods.isEmpty()) {
                    continue;
                }
                // Matching ids are gathered before any are removed, so the flat-mod map is not
                // changed while its key set is being iterated.
                List<String> killIds = new ArrayList<>();
                for (String id : flatMods.keySet()) {
                    // Matches by prefix with an underscore: for a cid X this removes X_1 or X_a,
                    // but not X itself or a modifier named XY.
                    if (id != null && id.startsWith(cid + "_")) {
                        killIds.add(id);
                    }
                }
                for (String id : killIds) {
                    mq.getQuantity().unmodifyFlat(id);
                    Global.getLogger(TerraformEffectApplicator.class).info(
                            "撤供给修正：" + industryId + " / " + commodityId + " / " + id
                                    + " @ " + m.getName());
                }
            } catch (Throwable t) {
                // The catch is inside the loop, so a failure on one removed condition still lets
                // the others be cleaned.
                Global.getLogger(TerraformEffectApplicator.class).warn(
                        "撤供给修正失败：" + cid + " @ " + m.getName(), t);
            }
        }
    }

    /** 挖开：把当前族群恢复到掩埋前记录的等级。没有有效记忆则只记警告 */
    private static void restoreBuriedLevel(MarketAPI m, TerraformProjectDef d, String projectId) {
        // 优先用 effectRestoreFamilyLevel，取不到就回退到 projectId 反推
        String familyKey = (d != null && d.effectRestoreFamilyLevel != null && !d.effectRestoreFamilyLevel.isEmpty())
                ? d.effectRestoreFamilyLevel : asihn_ResourceTiers.familyKeyOf(projectId);
        String[] family = asihn_ResourceTiers.familyOfKey(familyKey);
        if (family == null) {
            return;
        }
        // -1 stands for no memory. A missing or non-numeric value keeps it, which fails the range
        // check below.
        int level = -1;
        Object val = m.getMemoryWithoutUpdate().get(asihn_ResourceTiers.buriedLevelKey(familyKey));
        if (val instanceof Number) {
            level = ((Number) val).intValue();
        }
        // Also rejects a stored index that is outside this family's array. Returning here leaves
        // any stored keys in place.
        if (level < 0 || level >= family.length) {
            Global.getLogger(TerraformEffectApplicator.class).warn(
                    "挖开：" + familyKey + " 没有掩埋前的等级记忆，不做恢复 @ " + m.getName());
            return;
        }
        String cid = family[level];
        // If the recorded tier is already present, nothing is added, but the memory keys are still
        // cleared below.
        if (cid != null && !m.hasCondition(cid)) {
            m.addCondition(cid);
            asihn_ConditionUtil.markSurveyed(m, cid);
            reapplyDepositCondition(m, cid);
            Global.getLogger(TerraformEffectApplicator.class).info(
                    "挖开恢复：" + familyKey + " 恢复到第 " + level + " 级（" + cid + "）@ " + m.getName());
        }
        // 用完清掉记忆
        m.getMemoryWithoutUpdate().unset(asihn_ResourceTiers.buriedLevelKey(familyKey));
        // Clearing the flag as well as the level means a second unbury without a new bury finds no
        // level and only logs a warning.
        m.getMemoryWithoutUpdate().unset(asihn_ResourceTiers.buriedFlagKey(familyKey));
    }
}
