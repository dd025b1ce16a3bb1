/* Stand-in: one side of a battle. */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import java.util.List;
import org.lwjgl.util.vector.Vector2f;

public interface CombatFleetManagerAPI {
    PersonAPI getFleetCommander();
    List<PersonAPI> getAllFleetCommanders();
    List<FleetMemberAPI> getDeployedCopy();
    List<FleetMemberAPI> getReservesCopy();
    ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur);
}
