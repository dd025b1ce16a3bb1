/* Stand-in: a factor that moves the progress once, when it is added. */
package com.fs.starfarer.api.impl.campaign.intel.events;

public class BaseOneTimeFactor implements EventFactor {
    protected int points;

    public BaseOneTimeFactor(int points) { this.points = points; }

    public String getId() { return getClass().getName(); }
    public int getProgress(BaseEventIntel intel) { return points; }
    public boolean isOneTime() { return true; }
    public String getDesc(BaseEventIntel intel) { return getBulletPointText(intel); }
    protected String getBulletPointText(BaseEventIntel intel) { return null; }
}
