/* Stand-in: one factor that moves an event's progress. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public interface EventFactor {
    String getId();
    /** Progress this factor adds: once when added if one-time, else each month. */
    int getProgress(BaseEventIntel intel);
    boolean isOneTime();
    String getDesc(BaseEventIntel intel);
}
