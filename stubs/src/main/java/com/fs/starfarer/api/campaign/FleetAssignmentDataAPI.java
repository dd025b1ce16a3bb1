/* Stand-in: the order a fleet is carrying out. */
package com.fs.starfarer.api.campaign;

public interface FleetAssignmentDataAPI {
}
