/* Stand-in: how a fleet's ships get their weapons. */
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.FactionAPI;

public class DefaultFleetInflaterParams {
    public Float quality;
    public FactionAPI.ShipPickMode mode;
    public boolean persistent;
    public Long seed;
    public Long timestamp;
    public boolean blockHullmodsWithItemReqs;
}
