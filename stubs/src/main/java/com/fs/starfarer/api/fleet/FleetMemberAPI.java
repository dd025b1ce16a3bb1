/* Stand-in: one ship in a fleet. */
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {
    String getId();
    String getShipName();
    ShipVariantAPI getVariant();
    ShipHullSpecAPI getHullSpec();
    int getFleetPointCost();
    boolean isFighterWing();
    boolean isFlagship();
    PersonAPI getCaptain();
    void setCaptain(PersonAPI captain);
    int getOwner();
    void setOwner(int owner);
}
