/*
 * Tests asihn_ScQuery, which reads mega skill levels from second-in-command officers, and how
 * asihn_MegaSkills combines those levels with the player's own. With the secondincommand mod, an
 * officer with the aptitude unlocks station and mega building and brings in the mega intel.
 * Without the mod, the same console commands change no level or unlock, add no omega core, and log
 * no warnings. The last test traces per-skill levels and shows the player's own origin level
 * taking precedence over the officer's.
 */
package data.scripts.secondincommand;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import data.scripts.TestGame;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class asihn_ScQueryTest {
    /**
     * Four skill ids picked together with the origin skill and asihn_mega_aicore when the officer
     * is added.
     */
    private static final String FOUR = "asihn_mega_silence asihn_mega_shown asihn_mega_fleet asihn_mega_credits";

    @Test
    public void anOfficerWithTheAptitudeLiftsTheStationAndMegaGatesWhenThePlayerLacksTheSkill() {
        TestGame g = TestGame.newGame("secondincommand");
        // The player's origin level is set to 0, so any unlock can only come from the officer.
        g.run("skill asihn_mega_start 0");
        assertFalse(asihn_MegaSkills.stationUnlocked());
        assertFalse(asihn_MegaSkills.megaUnlocked());
        g.run("officer asihn_mega");
        assertTrue(asihn_MegaSkills.stationUnlocked());
        assertTrue(asihn_MegaSkills.megaUnlocked());
        // After a load, the intel list includes asihn_MegaIntel.
        assertTrue(g.run("load", "intel").contains("asihn_MegaIntel"));
    }

    @Test
    public void withoutTheOtherModNothingChangesAndNothingFails() {
        List<String> warnings = new ArrayList<>();
        // The appender records the logger name of every WARN-or-higher event during the test, so
        // the final empty-list check fails on a warning from any logger.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) { if (e.getLevel().isGreaterOrEqual(Level.WARN)) warnings.add(e.getLoggerName()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
        TestGame g = TestGame.newGame();
        g.run("skill asihn_mega_start 0", "officer asihn_mega " + FOUR + " asihn_mega_aicore");
        // Without the mod, levelOf reports -1 for the origin skill and the aptitude is inactive.
        assertEquals(-1, asihn_ScQuery.levelOf(asihn_MegaSkills.START));
        assertFalse(asihn_ScQuery.aptitudeActive());
        assertFalse(asihn_MegaSkills.megaUnlocked());
        String out = g.run("advance 2", "intel");
        assertFalse(out.contains("asihn_MegaIntel"));
        // Two days pass without an omega core reaching the cargo.
        assertEquals(0f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("omega_core"), 0f);
        assertEquals(List.of(), warnings);
    }

    @Test
    public void levelsFollowThePickedSkillsAndThePlayersOwnLevelWins() {
        TestGame g = TestGame.newGame("secondincommand");
        g.run("officer asihn_mega " + FOUR + " asihn_mega_aicore");
        // The officer holds the origin skill at 2 and asihn_mega_aicore at 1. The intelligence
        // skill was not picked, so its level reads 0.
        assertEquals(2, asihn_ScQuery.levelOf(asihn_MegaSkills.START));
        assertEquals(1, asihn_ScQuery.levelOf(asihn_MegaSkills.AICORE));
        assertEquals(0, asihn_ScQuery.levelOf(asihn_MegaSkills.INTELLIGENCE));
        // the player's own level 1 of the origin skill is taken over the officer's 2
        assertEquals(1, asihn_MegaSkills.level(asihn_MegaSkills.START));
        // At origin level 1, mega building stays locked and the omega core is not made admin, but
        // the core is still granted. Two one-day advances add exactly one core.
        assertFalse(asihn_MegaSkills.megaUnlocked());
        assertTrue(asihn_MegaSkills.grantOmegaCore());
        assertFalse(asihn_MegaSkills.omegaAsAdmin());
        g.run("advance 1", "advance 1");
        assertEquals(1f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("omega_core"), 0f);
    }
}
