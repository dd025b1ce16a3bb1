/*
 * Stand-in: builds a fleet from its faction's known hulls, largest first, until the asked fleet
 * points are spent (the same params give the same fleet).
 */
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.loading.Settings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FleetFactoryV3 {
    public static final float BASE_QUALITY_WHEN_NO_MARKET = 0.5f;

    public static CampaignFleetAPI createEmptyFleet(String factionId, String fleetType, MarketAPI market) {
        return Global.getFactory().createEmptyFleet(factionId, fleetType, true);
    }

    /**
     * The game picks hulls at random by the faction's doctrine, applies quality and inflates
     * weapons. This stub takes the costliest known hulls that still fit the summed points, in a
     * fixed order, and fits no weapons.
     */
    public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
        CampaignFleetAPI fleet = createEmptyFleet(params.factionId, params.fleetType, params.source);
        FactionAPI faction = Global.getSector().getFaction(params.factionId);
        float budget = params.combatPts + params.freighterPts + params.tankerPts + params.transportPts
                + params.linerPts + params.utilityPts;
        List<ShipHullSpecAPI> hulls = new ArrayList<>();
        for (String id : faction == null ? new ArrayList<String>() : new ArrayList<>(faction.getKnownShips())) {
            ShipHullSpecAPI h = ((Settings) Global.getSettings()).getHullSpec(id);
            if (h != null && h.getFleetPoints() > 0) hulls.add(h);
        }
        hulls.sort(Comparator.comparingInt(ShipHullSpecAPI::getFleetPoints).reversed().thenComparing(ShipHullSpecAPI::getHullId));
        float used = 0f;
        boolean added = true;
        while (added && !hulls.isEmpty()) {
            added = false;
            for (ShipHullSpecAPI h : hulls) {
                if (used + h.getFleetPoints() <= budget) {
                    fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, h.getHullId() + "_Hull"));
                    used += h.getFleetPoints();
                    added = true;
                    break;
                }
            }
        }
        if (fleet.getFleetData().getMembersListCopy().isEmpty() && !hulls.isEmpty()) {
            ShipHullSpecAPI smallest = hulls.get(hulls.size() - 1);
            fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, smallest.getHullId() + "_Hull"));
        }
        if (faction != null) {
            PersonAPI commander = faction.createRandomPerson();
            fleet.setCommander(commander);
            if (params.withOfficers) {
                for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) {
                    if (m.getCaptain() == null) m.setCaptain(faction.createRandomPerson());
                }
            }
            List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
            if (!members.isEmpty()) members.get(0).setCaptain(commander);
        }
        return fleet;
    }
}
