/* Stand-in: a market's other stats, by id. */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.DynamicStatsAPI;

public interface MutableMarketStatsAPI {
    DynamicStatsAPI getDynamic();
}
