/*
 * Checks that, with LunaLib loaded, the points a persuaded League fleet takes off the crisis come
 * from the properties file written into a temp root. The file sets the League value to 55, and the
 * progress after persuasion must be exactly 55 lower.
 */
package data.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import data.scripts.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** With LunaLib, the points a persuaded inspection fleet takes off come from the user's setting for its type. */
public class HassleLunaSettingsTest {
    @Test
    public void leagueEnforcersTakeOffTheLeagueSetting() throws Exception {
        Path root = TestGame.tempRoot();
        Files.writeString(root.resolve("lunasettings.properties"), "asihn.asihn_hassle_league_points=55\nasihn.asihn_domain_threat_neutral=40\n");
        TestGame g = new TestGame(root, "lunalib");
        // The 30 days build crisis progress before the baseline is read.
        g.run("new", "skill asihn_mega_intelraction 1", "advance 30");
        int before = HostileActivityEventIntel.get().getProgress();
        assertTrue(g.run("interact league_enforcers").contains("{asihn_hasslePersuade}"));
        g.run("pick asihn_hasslePersuade");
        // 55 is the League setting written above.
        assertEquals(before - 55, HostileActivityEventIntel.get().getProgress());
    }
}
