/* Stand-in: what a generated fleet should be: faction, type and fleet points. */
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import org.lwjgl.util.vector.Vector2f;

public class FleetParamsV3 {
    public MarketAPI source;
    public Vector2f locInHyper;
    public String factionId;
    public Float qualityOverride;
    public String fleetType;
    public float combatPts;
    public float freighterPts;
    public float tankerPts;
    public float transportPts;
    public float linerPts;
    public float utilityPts;
    public float qualityMod;
    public boolean withOfficers = true;

    public FleetParamsV3(MarketAPI source, Vector2f locInHyper, String factionId, Float qualityOverride, String fleetType,
                         float combatPts, float freighterPts, float tankerPts, float transportPts, float linerPts,
                         float utilityPts, float qualityMod) {
        this(locInHyper, factionId, qualityOverride, fleetType, combatPts, freighterPts, tankerPts, transportPts, linerPts, utilityPts, qualityMod);
        this.source = source;
    }

    public FleetParamsV3(Vector2f locInHyper, String factionId, Float qualityOverride, String fleetType,
                         float combatPts, float freighterPts, float tankerPts, float transportPts, float linerPts,
                         float utilityPts, float qualityMod) {
        this.locInHyper = locInHyper;
        this.factionId = factionId;
        this.qualityOverride = qualityOverride;
        this.fleetType = fleetType;
        this.combatPts = combatPts;
        this.freighterPts = freighterPts;
        this.tankerPts = tankerPts;
        this.transportPts = transportPts;
        this.linerPts = linerPts;
        this.utilityPts = utilityPts;
        this.qualityMod = qualityMod;
    }
}
