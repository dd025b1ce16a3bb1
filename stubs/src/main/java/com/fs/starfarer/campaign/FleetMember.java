/* Stand-in game: one ship: its variant, hull, captain and side. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

public class FleetMember implements FleetMemberAPI {
    private final String id = "member_" + Misc.genUID();
    private final ShipVariantAPI variant;
    private final String shipName;
    private final boolean fighterWing;
    private PersonAPI captain;
    private int owner;
    private boolean flagship;

    public FleetMember(ShipVariantAPI variant, boolean fighterWing) {
        this.variant = variant;
        this.fighterWing = fighterWing;
        // The game names ships from a faction's list of names; here the name is the hull name plus
        // the last three characters of the generated id, upper-cased.
        this.shipName = variant.getHullSpec().getHullName() + " " + id.substring(id.length() - 3).toUpperCase();
    }

    public String getId() { return id; }
    public String getShipName() { return shipName; }
    public ShipVariantAPI getVariant() { return variant; }
    public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    public int getFleetPointCost() { return variant.getHullSpec().getFleetPoints(); }
    public boolean isFighterWing() { return fighterWing; }
    public boolean isFlagship() { return flagship; }
    public void setFlagship(boolean flagship) { this.flagship = flagship; }
    public PersonAPI getCaptain() { return captain; }
    public void setCaptain(PersonAPI captain) { this.captain = captain; }
    public int getOwner() { return owner; }
    public void setOwner(int owner) { this.owner = owner; }

    @Override
    public String toString() { return shipName + " (" + variant.getHullVariantId() + ", " + getFleetPointCost() + " FP)"; }
}
