/* Stand-in: a weapon's id and tags. */
package com.fs.starfarer.api.loading;

public interface WeaponSpecAPI {
    String getWeaponId();
    boolean hasTag(String tag);
}
