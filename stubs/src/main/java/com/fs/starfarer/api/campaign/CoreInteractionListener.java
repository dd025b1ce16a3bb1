/* Stand-in: told when a core screen (loot) closes. */
package com.fs.starfarer.api.campaign;

public interface CoreInteractionListener {
    void coreUIDismissed();
}
