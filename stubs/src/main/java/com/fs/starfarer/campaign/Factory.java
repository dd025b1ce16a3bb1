/* Stand-in game: makes markets, persons, fleets, fleet members and cargo. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.campaign.econ.Market;

public class Factory implements FactoryAPI {
    public MarketAPI createMarket(String id, String name, int size) { return new Market(id, name, size); }
    public PersonAPI createPerson() { return new Person(); }
    public CampaignFleetAPI createEmptyFleet(String factionId, String name, boolean aiMode) { return new Fleet(factionId, name, false); }

    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId) {
        ShipVariantAPI v = Global.getSettings().getVariant(variantOrWingId);
        if (v == null) throw new RuntimeException("variant not found: " + variantOrWingId);
        return new FleetMember(v, type == FleetMemberType.FIGHTER_WING);
    }

    /**
     * unlimitedStacks is ignored here; the game's factory makes cargo without a stack size limit
     * when it is true.
     */
    public CargoAPI createCargo(boolean unlimitedStacks) { return new Cargo(); }
}
