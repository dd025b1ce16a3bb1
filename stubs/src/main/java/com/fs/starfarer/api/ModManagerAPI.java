/* Stand-in: the enabled mods. */
package com.fs.starfarer.api;

import java.util.List;

/**
 * A subset of the game's interface.
 */
public interface ModManagerAPI {
    boolean isModEnabled(String id);
    ModSpecAPI getModSpec(String id);
    List<ModSpecAPI> getEnabledModsCopy();
}
