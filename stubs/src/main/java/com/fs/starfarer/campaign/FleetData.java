/* Stand-in game: the ships of a fleet (or a store of mothballed ships when it has no fleet). */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FleetData implements FleetDataAPI {
    private final Fleet fleet;
    private final List<FleetMemberAPI> members = new ArrayList<>();

    public FleetData(Fleet fleet) { this.fleet = fleet; }

    public CampaignFleetAPI getFleet() { return fleet; }
    public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<>(members); }

    /** Flagship first, then larger ships before smaller. */
    public List<FleetMemberAPI> getMembersInPriorityOrder() {
        List<FleetMemberAPI> out = new ArrayList<>(members);
        out.sort(Comparator.comparing((FleetMemberAPI m) -> !m.isFlagship()).thenComparing(m -> -m.getFleetPointCost()));
        return out;
    }

    public void addFleetMember(FleetMemberAPI member) { if (!members.contains(member)) members.add(member); }

    public FleetMemberAPI addFleetMember(String variantId) {
        FleetMemberAPI m = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        addFleetMember(m);
        return m;
    }

    public void removeFleetMember(FleetMemberAPI member) { members.remove(member); }

    public int getFleetPointsUsed() {
        int sum = 0;
        for (FleetMemberAPI m : members) sum += m.getFleetPointCost();
        return sum;
    }

    public PersonAPI getCommander() { return fleet == null ? null : fleet.getCommander(); }

    /**
     * Officers here are the members' captains, leaving out the commander; the game keeps a
     * separate officer list that is filled through its own calls.
     */
    public List<OfficerDataAPI> getOfficersCopy() {
        List<OfficerDataAPI> out = new ArrayList<>();
        for (FleetMemberAPI m : members) {
            PersonAPI p = m.getCaptain();
            if (p != null && p != getCommander()) out.add(() -> p);
        }
        return out;
    }

    public void setFlagship(FleetMemberAPI member) {
        for (FleetMemberAPI m : members) ((FleetMember) m).setFlagship(m == member);
    }
}
