/* Stand-in: a ship's fit: its hull, weapons and hull mods. */
package com.fs.starfarer.api.combat;

import java.util.List;

public interface ShipVariantAPI {
    String getHullVariantId();
    ShipHullSpecAPI getHullSpec();
    List<String> getNonBuiltInWeaponSlots();
    String getWeaponId(String slotId);
    boolean hasHullMod(String id);
    void addPermaMod(String id);
}
