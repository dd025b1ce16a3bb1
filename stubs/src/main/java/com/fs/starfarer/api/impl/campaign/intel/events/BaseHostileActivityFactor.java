/* Stand-in: a faction's lasting hostile-activity factor; its id is its class name. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class BaseHostileActivityFactor implements EventFactor {
    protected final HostileActivityEventIntel intel;
    private final int monthly;

    public BaseHostileActivityFactor(HostileActivityEventIntel intel, int monthly) {
        this.intel = intel;
        this.monthly = monthly;
    }

    public String getId() { return getClass().getSimpleName(); }
    public int getProgress(BaseEventIntel intel) { return monthly; }
    public boolean isOneTime() { return false; }
    public String getDesc(BaseEventIntel intel) { return getId(); }
}
