/*
 * Checks the megastructure start skill and the flag that marks a save as one from before the
 * skills. The flag keeps megastructure intel open, and a save that has been marked once is not
 * marked again on load.
 */
package data.scripts.megastructure.skills;

import static org.junit.Assert.*;

import data.scripts.TestGame;
import org.junit.Test;

public class MegaSkillsTest {
    @Test
    public void aNewGameGrantsStationsAndTheEliteLevelUnlocksMegastructures() {
        TestGame g = TestGame.newGame();
        assertEquals(1, asihn_MegaSkills.level(asihn_MegaSkills.START));
        assertTrue(asihn_MegaSkills.stationUnlocked());
        assertFalse(asihn_MegaSkills.megaUnlocked());
        // Setting the skill to 0 does not hold: after a day it is back at 1, station intel remains
        // and megastructure intel stays hidden. Level 2 brings it in.
        assertFalse(g.run("skill asihn_mega_start 0", "advance 1", "intel").contains("asihn_MegaIntel"));
        assertEquals(1, asihn_MegaSkills.level(asihn_MegaSkills.START));
        assertTrue(g.run("intel").contains("asihn_StationIntel"));
        assertTrue(g.run("skill asihn_mega_start 2", "advance 1", "intel").contains("asihn_MegaIntel"));
    }

    @Test
    public void aSaveFromBeforeTheSkillsKeepsEverythingOpen() {
        TestGame g = TestGame.newGame();
        // Clearing the init flag makes the next load treat the game as an older save.
        g.run("mem global $asihn_mega_skills_init false");
        assertTrue(g.run("load", "intel").contains("asihn_MegaIntel"));
        assertTrue(asihn_MegaSkills.legacy());
        assertEquals(1, asihn_MegaSkills.level(asihn_MegaSkills.START));
        // 已分类的存档再读档不再改判
        g.run("mem global $asihn_mega_skills_legacy false", "load");
        assertFalse(asihn_MegaSkills.megaUnlocked());
    }
}
