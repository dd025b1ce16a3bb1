/*
 * Writes LunaLib overrides into a temp root and checks that they reach the getters: 7 passes
 * through, 2000 for the boid maximum is held to 1200, and a setting the file leaves out keeps its
 * default of 3.
 */
package data.scripts;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class SettingsLunaLibTest {
    @Test
    public void withLunaLibAnOverrideReachesTheGetterHeldToItsRange() throws Exception {
        Path root = TestGame.tempRoot();
        Files.writeString(root.resolve("lunasettings.properties"),
                "asihn.asihn_expansionStep=7\nasihn.asihn_particle_boids_max=2000\nasihn.asihn_crampedQuarters=false\n");
        new TestGame(root, "lunalib").run("new");
        assertEquals(7, asihn_Settings.expansionStep());
        assertEquals(1200, asihn_Settings.particleBoidMax());
        assertFalse(asihn_Settings.crampedQuartersEnabled());
        assertEquals(3, asihn_Settings.miningMaxPerSystem());
    }
}
