/* Stand-in: a fleet in the campaign. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;

/**
 * Declares only part of the game's fleet interface.
 */
public interface CampaignFleetAPI extends SectorEntityToken {
    FleetDataAPI getFleetData();
    CargoAPI getCargo();
    PersonAPI getCommander();
    void setCommander(PersonAPI commander);
    int getFleetPoints();
    MutableFleetStatsAPI getStats();
    CampaignFleetAIAPI getAI();
    void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDays, String actionText);
    void clearAssignments();
    FleetAssignmentDataAPI getCurrentAssignment();
    void setNoAutoDespawn(Boolean b);
    void despawn();
    void inflateIfNeeded();
    void setInflater(FleetInflater inflater);
    void setTransponderOn(boolean on);
    boolean isPlayerFleet();
}
