/* Stand-in: makes markets, persons, fleets, members and cargo. */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

/**
 * Only a few of the game's FactoryAPI methods are declared.
 */
public interface FactoryAPI {
    MarketAPI createMarket(String id, String name, int size);
    PersonAPI createPerson();
    CampaignFleetAPI createEmptyFleet(String factionId, String name, boolean aiMode);
    FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId);
    CargoAPI createCargo(boolean unlimitedStacks);
}
