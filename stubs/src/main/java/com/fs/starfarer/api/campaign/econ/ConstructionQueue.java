/* Stand-in: the buildings queued on a market, built one after another. */
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface ConstructionQueue {
    interface ConstructionQueueItem {
        String getId();
        int getCost();
    }

    void addToEnd(String industryId, int cost);
    List<ConstructionQueueItem> getItems();
    void removeItem(String industryId);
    boolean hasItem(String industryId);
}
