/* Stand-in: the population coming to a market; its weight is the growth. */
package com.fs.starfarer.api.impl.campaign.population;

import com.fs.starfarer.api.combat.MutableStat;

public class PopulationComposition {
    private final MutableStat weight = new MutableStat(0f);

    public MutableStat getWeight() { return weight; }
}
