/* Stand-in: what clicking a campaign message does. */
package com.fs.starfarer.api.campaign.comm;

public interface CommMessageAPI {
    enum MessageClickAction { NOTHING, INTEL_TAB }
}
