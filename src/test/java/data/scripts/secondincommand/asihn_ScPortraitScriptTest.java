/*
 * Checks the second-in-command portrait script. The player's officer with the asihn_mega aptitude
 * gets one of three omega-core portraits, while an officer of another aptitude keeps its own
 * sprite. The first 0.1-day advance leaves the portrait unset, and the second sets it. After that,
 * a portrait from the set is kept, and any other portrait is replaced by the one first given.
 */
package data.scripts.secondincommand;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import data.scripts.TestGame;
import org.junit.Test;
import second_in_command.SCData;
import second_in_command.SCUtils;
import second_in_command.specs.SCOfficer;

public class asihn_ScPortraitScriptTest {
    private static final String DIR = "graphics/terraforming/portraits/";

    @Test
    public void officersWithTheAptitudeGetASubCorePortraitEveryTwoSecondsAndKeepIt() {
        TestGame g = TestGame.newGame("secondincommand");
        g.run("officer asihn_mega");
        SCData data = SCUtils.getPlayerData();
        PersonAPI mine = data.getOfficersInFleet().get(0).getPerson();
        PersonAPI other = Global.getFactory().createPerson();
        other.setPortraitSprite("graphics/portraits/other.png");
        // An officer of another aptitude is added beside the player's, so the test can show the
        // script leaves it alone.
        data.getOfficersInFleet().add(new SCOfficer(other, "other_aptitude"));

        g.run("advance 0.1");
        assertNull(mine.getPortraitSprite());
        g.run("advance 0.1");
        String given = mine.getPortraitSprite();
        assertTrue(given, given.matches(DIR + "asihn_omega_core(_dweller|_threat)?\\.png"));
        assertEquals("graphics/portraits/other.png", other.getPortraitSprite());

        // one of the three is kept; any other is replaced by the one the name picks
        String kept = given.equals(DIR + "asihn_omega_core.png") ? DIR + "asihn_omega_core_threat.png" : DIR + "asihn_omega_core.png";
        // This is a different file from the set than the one assigned, so the script must accept
        // any of the three rather than restore its own pick.
        mine.setPortraitSprite(kept);
        g.run("advance 1");
        assertEquals(kept, mine.getPortraitSprite());
        // A portrait outside the set is replaced by exactly the first one given, so the choice
        // repeats for the same officer.
        mine.setPortraitSprite("graphics/portraits/plain.png");
        g.run("advance 1");
        assertEquals(given, mine.getPortraitSprite());
    }
}
