/* Stand-in: the battle in progress. */
package com.fs.starfarer.api.combat;

import java.util.List;
import java.util.Map;

public interface CombatEngineAPI {
    List<ShipAPI> getShips();
    CombatFleetManagerAPI getFleetManager(int owner);
    void removeEntity(ShipAPI ship);
    boolean isCombatOver();
    Map<String, Object> getCustomData();
}
