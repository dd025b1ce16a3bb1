/* Stand-in: a ship in a battle. */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import org.lwjgl.util.vector.Vector2f;

public interface ShipAPI {
    enum HullSize { DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP }

    FleetMemberAPI getFleetMember();
    int getOwner();
    boolean isHulk();
    boolean isFighter();
    boolean isAlly();
    void setAlly(boolean ally);
    PersonAPI getCaptain();
    void setCaptain(PersonAPI captain);
    Vector2f getLocation();
    float getFacing();
}
