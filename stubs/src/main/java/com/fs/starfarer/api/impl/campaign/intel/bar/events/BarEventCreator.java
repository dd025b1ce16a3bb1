/* Stand-in: makes a fresh bar event each time a bar is visited. */
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

public interface BarEventCreator {
    BaseBarEvent createBarEvent();
}
