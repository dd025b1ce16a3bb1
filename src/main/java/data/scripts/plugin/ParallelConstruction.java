/*
 * Builds queued buildings side by side. With the asihn_parallelBuild setting on, every building
 * waiting in the construction queue of a player market (of every market with
 * asihn_parallelBuildAll) is started at once instead of after the one being built.
 */
package data.scripts.plugin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.ConstructionQueue;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_Settings;

import java.util.ArrayList;

/** 并行化施工 */
public class ParallelConstruction implements EveryFrameScript {

    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        if (Global.getSector() == null || !asihn_Settings.parallelBuildEnabled()) return;
        boolean all = asihn_Settings.parallelBuildAllMarkets();
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (m == null || (!all && !m.isPlayerOwned())) continue;
            try {
                for (ConstructionQueue.ConstructionQueueItem item : new ArrayList<>(m.getConstructionQueue().getItems())) {
                    m.getConstructionQueue().removeItem(item.getId());
                    if (m.hasIndustry(item.getId())) continue;
                    m.addIndustry(item.getId());
                    Industry ind = m.getIndustry(item.getId());
                    if (ind != null) ind.startBuilding();
                }
            } catch (Throwable t) {
                Global.getLogger(ParallelConstruction.class).warn("并行施工失败：" + m.getName(), t);
            }
        }
    }
}
