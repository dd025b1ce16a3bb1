/* Stand-in: what an entity orbits. */
package com.fs.starfarer.api.campaign;

public interface OrbitAPI {
    SectorEntityToken getFocus();
}
