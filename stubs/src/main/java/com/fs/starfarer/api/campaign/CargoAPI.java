/* Stand-in: a cargo hold (commodities, specials, weapons, fighters, mothballed ships, credits). */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.MutableValue;
import java.util.List;

/**
 * Declares only part of the game's CargoAPI.
 */
public interface CargoAPI {
    enum CargoItemType { RESOURCES, SPECIAL, WEAPONS, FIGHTER_CHIP }

    MutableValue getCredits();
    float getCommodityQuantity(String id);
    void addCommodity(String id, float qty);
    void removeCommodity(String id, float qty);
    float getQuantity(CargoItemType type, Object data);
    void addItems(CargoItemType type, Object data, float qty);
    void removeItems(CargoItemType type, Object data, float qty);
    void addSpecial(SpecialItemData data, float qty);
    void addWeapons(String id, int count);
    void addFighters(String id, int count);
    void addMothballedShip(FleetMemberType type, String variantOrWingId, String optionalName);
    FleetDataAPI getMothballedShips();
    List<CargoStackAPI> getStacksCopy();
    void addAll(CargoAPI other);
    boolean isEmpty();
    void clear();
}
