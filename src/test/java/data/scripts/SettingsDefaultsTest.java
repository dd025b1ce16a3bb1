/*
 * Starts a game without LunaLib and checks that each settings getter returns its default value,
 * including megaCost returning 40 for the values passed here.
 */
package data.scripts;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsDefaultsTest {
    @Test
    public void withoutLunaLibEveryGetterGivesItsDefault() {
        TestGame.newGame();
        assertEquals(3, asihn_Settings.expansionStep());
        assertEquals(400, asihn_Settings.particleBoidMax());
        assertEquals(3, asihn_Settings.miningMaxPerSystem());
        assertTrue(asihn_Settings.crampedQuartersEnabled());
        assertFalse(asihn_Settings.megaUpkeepEnabled());
        assertEquals(40, asihn_Settings.megaCost("shunt", "metals", 50, 40));
    }
}
