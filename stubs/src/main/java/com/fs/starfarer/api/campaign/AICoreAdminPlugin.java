/* Stand-in: makes the administrator that an AI core becomes. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;

public interface AICoreAdminPlugin {
    PersonAPI createPerson(String aiCoreId, String factionId, long seed);
}
