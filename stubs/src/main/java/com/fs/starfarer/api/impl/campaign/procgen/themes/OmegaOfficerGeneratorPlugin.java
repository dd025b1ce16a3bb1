/* Stand-in: gives an Omega fleet's commander its commander skills. */
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import java.util.Random;

public class OmegaOfficerGeneratorPlugin {
    public static void addCommanderSkills(PersonAPI commander, CampaignFleetAPI fleet, Object params, int num, Random random) {
        if (commander == null) return;
        // The random argument is ignored here, unlike the game.
        for (int i = 0; i < num; i++) commander.getStats().setSkillLevel("omega_commander_" + i, 1f);
    }
}
