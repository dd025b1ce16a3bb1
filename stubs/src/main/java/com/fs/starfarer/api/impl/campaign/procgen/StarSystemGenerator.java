/* Stand-in: system types, and the system-wide nebula. */
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.campaign.StarSystemAPI;

public class StarSystemGenerator {
    public enum StarSystemType { SINGLE, BINARY_CLOSE, BINARY_FAR, TRINARY_2CLOSE, NEBULA }

    /** Fills the whole system with a nebula terrain. */
    public static void addSystemwideNebula(StarSystemAPI system, StarAge age) {
        system.addTerrain("nebula", age);
    }
}
