/* Stand-in: a planet or star. */
package com.fs.starfarer.api.campaign;

import java.util.Random;

public interface PlanetAPI extends SectorEntityToken {
    String getTypeId();
    PlanetSpecAPI getSpec();
    void applySpecChanges();
    void changeType(String typeId, Random random);
    boolean isGasGiant();
    boolean hasCondition(String id);
    String getTypeNameWithWorld();
}
