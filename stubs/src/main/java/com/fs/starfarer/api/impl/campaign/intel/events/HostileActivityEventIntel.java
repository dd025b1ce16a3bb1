/*
 * Stand-in: colony crises. The lasting factors of the factions raise the progress each month; at
 * the threshold the factor that raised it most is rolled as the crisis, until the event resets.
 */
package com.fs.starfarer.api.impl.campaign.intel.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

public class HostileActivityEventIntel extends BaseEventIntel {
    public static final int CRISIS_PROGRESS = 500;

    public static class HAERandomEventData {
        public EventFactor factor;

        public HAERandomEventData(EventFactor factor) { this.factor = factor; }
    }

    private HAERandomEventData rollData;

    public static HostileActivityEventIntel get() {
        if (Global.getSector() == null) return null;
        IntelInfoPlugin i = Global.getSector().getIntelManager().getFirstIntel(HostileActivityEventIntel.class);
        return (HostileActivityEventIntel) i;
    }

    public HAERandomEventData getRollDataForEvent() { return rollData; }

    @Override
    public void applyMonthlyProgress() {
        super.applyMonthlyProgress();
        if (rollData == null && progress >= CRISIS_PROGRESS) {
            EventFactor top = null;
            for (EventFactor f : factors) {
                if (f.isOneTime()) continue;
                if (top == null || f.getProgress(this) > top.getProgress(this)) top = f;
            }
            if (top != null) rollData = new HAERandomEventData(top);
        }
    }

    /** The rolled crisis is over: progress back to zero and nothing rolled. */
    public void resetHA_EVENT() {
        rollData = null;
        progress = 0;
    }

    @Override
    protected String getName() { return "殖民地危机"; }
}
