/*
 * Advances every player-owned market's running terraform projects by the in-game days that passed
 * this frame and settles the ones that reach their duration. Each tick first refreshes per-market
 * upkeep (initial detection, habitable marking, survey flags). It then adds the elapsed days to
 * each entry of the market's active-project map from TerraformStateManager. Finished entries get
 * their effect applied before they leave the queue, so a failing effect keeps the project active
 * for a retry. Exposure and the popup run last and cannot undo a settlement.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;
import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.terraforming.ui.TerraformIntel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 进行中的改造项目结算：
 *   - 每次累加玩家市场进行中项目的已用天数；
 *   - 项目达标即执行效果、状态出队、并弹完成通知。
 */
public class TerraformProgressScript implements EveryFrameScript {

    /**
     * The script never reports itself finished, so it keeps running for the rest of the session.
     */
    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        // Checked as well as runWhilePaused, so no game time is counted while the sector is
        // paused.
        if (Global.getSector() == null || Global.getSector().isPaused()) return;
        // Converts the frame's real-time amount to campaign days; a zero or negative result means
        // no progress, so the whole tick is skipped.
        float daysElapsed = Global.getSector().getClock().convertToDays(amount);
        if (daysElapsed <= 0) return;

        // Collected once so that the upkeep pass and the settlement pass see the same set of
        // markets.
        List<MarketAPI> playerMarkets = new ArrayList<>();
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (m.isPlayerOwned()) playerMarkets.add(m);
        }

        // 巨构解锁后确保改造情报存在，与是否有玩家市场无关
        if (asihn_MegaSkills.megaUnlocked()) {
            TerraformIntel.createIfNeeded();
        }

        if (playerMarkets.isEmpty()) return;  // 无玩家市场时不再遍历

        // This upkeep runs on every unpaused tick for every player market, whether or not it has
        // projects.
        for (MarketAPI market : playerMarkets) {
            // 初始条件探测
            TerraformInitialDetector.detect(market);
            // 已宜居行星打记忆标记
            TerraformInitialDetector.markHabitableMemory(market);
            // 己方条件标记为已勘探
            asihn_ConditionUtil.markAllOursSurveyed(market);
        }

        for (MarketAPI market : playerMarkets) {
            // The returned map is the one stored in market memory, so setValue below changes saved
            // progress directly.
            Map<String, Float> active = TerraformStateManager.getActiveProjects(market);
            if (active.isEmpty()) continue;

            List<String> completedIds = new ArrayList<>();
            for (Map.Entry<String, Float> e : active.entrySet()) {
                String projectId = e.getKey();
                TerraformProjectDef def = TerraformProjectLoader.get(projectId);
                if (def == null) {
                    completedIds.add(projectId);  // 定义丢失 → 出队避免永久残留
                    continue;
                }
                // Example: 29.5 stored days plus a 0.6-day frame gives 30.1, which completes the
                // project if projectDays returns 30 for it.
                float newElapsed = e.getValue() + daysElapsed;
                if (newElapsed >= asihn_Settings.projectDays(def)) {
                    completedIds.add(projectId);
                } else {
                    // Completed entries keep their old value, so if settlement fails they still
                    // meet the threshold next tick and are retried.
                    e.setValue(newElapsed);
                }
            }

            // Stores the map again under the same key TerraformStateManager reads.
            market.getMemoryWithoutUpdate().set("$asihn_active_projects", active);

            for (String projectId : completedIds) {
                // May be null for a project whose definition is gone; notifyCompletion then falls
                // back to the project id.
                TerraformProjectDef def = TerraformProjectLoader.get(projectId);
                // 效果应用失败时不出队，状态保留到下个 tick 重试
                try {
                    // The effect is applied before the entry is removed, so an exception skips
                    // finishProject and the project stays queued.
                    TerraformEffectApplicator.apply(market, projectId);
                    TerraformStateManager.finishProject(market, projectId);
                } catch (Throwable t) {
                    Global.getLogger(TerraformProgressScript.class)
                            .error("项目结算失败：" + market.getName() + " / " + projectId
                                    + "（状态保留，下个 tick 重试）", t);
                    continue;  // 状态仍在 active → 进度保留，下个 tick 再跑
                }
                // 曝光与通知失败不影响结算
                try { asihn_DomainState.addExposureShort("地貌改造完成", asihn_DomainState.exposureTerraform()); } catch (Throwable ignore) {}
                try {
                    notifyCompletion(market, def, projectId);
                } catch (Throwable ignore) {}
            }
        }
    }

    /** 通过 asihn_MegaConstruction.notifyPopup 弹出改造完成消息。 */
    private static void notifyCompletion(MarketAPI m, TerraformProjectDef def, String projectId) {
        try {
            String pName = (def != null) ? def.name : projectId;
            // With a market named Alpha and project name X, the title becomes the completion
            // prefix, then X, then Alpha in full-width brackets; an empty or null market name
            // drops the bracket part.
            String mName = (m != null) ? m.getName() : "";
            String title = (mName != null && !mName.isEmpty())
                    ? ("改造项目完成：" + pName + "（" + mName + "）")
                    : ("改造项目完成：" + pName);
            asihn_MegaConstruction.notifyPopup(
                    title, false, "asihn_msg_terraform");
        } catch (Throwable t) {
            Global.getLogger(TerraformProgressScript.class).warn("完成消息弹出失败（不影响游戏）", t);
        }
    }
}
