/* Stand-in: makes the officer that an AI core becomes. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.Random;

public interface AICoreOfficerPlugin {
    PersonAPI createPerson(String aiCoreId, String factionId, Random random);
    void createPersonalitySection(PersonAPI person, TooltipMakerAPI tooltip);
}
