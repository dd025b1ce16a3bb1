/* Stand-in: the outcome of a battle. */
package com.fs.starfarer.api.combat;

public interface EngagementResultAPI {
    boolean didPlayerWin();
}
