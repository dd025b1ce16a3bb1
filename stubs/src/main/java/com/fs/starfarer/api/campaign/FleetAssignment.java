/* Stand-in: the orders a fleet can be given. */
package com.fs.starfarer.api.campaign;

public enum FleetAssignment {
    GO_TO_LOCATION, GO_TO_LOCATION_AND_DESPAWN, ORBIT_PASSIVE, ATTACK_LOCATION, DEFEND_LOCATION, FOLLOW, RAID_SYSTEM
}
