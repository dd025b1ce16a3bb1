/* Stand-in: one stack in a cargo hold. */
package com.fs.starfarer.api.campaign;

public interface CargoStackAPI {
    CargoAPI.CargoItemType getType();
    Object getData();
    float getSize();
    boolean isSpecialStack();
    boolean isCommodityStack();
    String getCommodityId();
    SpecialItemData getSpecialDataIfSpecial();
}
