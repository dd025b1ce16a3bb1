/* Stand-in: the members of a fleet (or of a mothballed-ship store). */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import java.util.List;

/**
 * Declares only part of the game's FleetDataAPI.
 */
public interface FleetDataAPI {
    List<FleetMemberAPI> getMembersListCopy();
    List<FleetMemberAPI> getMembersInPriorityOrder();
    void addFleetMember(FleetMemberAPI member);
    FleetMemberAPI addFleetMember(String variantId);
    void removeFleetMember(FleetMemberAPI member);
    int getFleetPointsUsed();
    CampaignFleetAPI getFleet();
    PersonAPI getCommander();
    List<OfficerDataAPI> getOfficersCopy();
    void setFlagship(FleetMemberAPI member);
}
