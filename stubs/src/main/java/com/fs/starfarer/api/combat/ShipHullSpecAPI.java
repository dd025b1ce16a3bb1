/* Stand-in: a hull's size, fleet points and tags. */
package com.fs.starfarer.api.combat;

public interface ShipHullSpecAPI {
    String getHullId();
    String getHullName();
    int getFleetPoints();
    ShipAPI.HullSize getHullSize();
    boolean hasTag(String tag);
}
