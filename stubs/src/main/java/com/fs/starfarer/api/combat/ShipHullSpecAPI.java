/* Stand-in: a hull's size, fleet points, tags and base value. */
package com.fs.starfarer.api.combat;

public interface ShipHullSpecAPI {
    String getHullId();
    String getHullName();
    int getFleetPoints();
    ShipAPI.HullSize getHullSize();
    boolean hasTag(String tag);
    float getBaseValue();
}
