/*
 * Checks the crowding condition on a siphon station built in a game with LunaLib settings. Past
 * its threshold the penalty takes one stability point per month, up to five. An expansion raises
 * the threshold so no penalty builds up. Turning the setting off removes both the condition and
 * the expansion button.
 */
package data.scripts.stations.conditions;

import static data.scripts.stations.StationKit.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Crowding on station markets: a penalty that grows by the month, and the setting that turns it off. */
public class CrampedQuartersTest {
    /** A game with LunaLib and these settings, and a siphon station at Empyrean. */
    private static TestGame withSiphon(String settings) throws Exception {
        // The settings file is written into the temporary root before TestGame is built, so
        // LunaLib reads it when the game starts.
        Path root = TestGame.tempRoot();
        Files.writeString(root.resolve("lunasettings.properties"), settings);
        TestGame g = new TestGame(root, "lunalib");
        g.run("new");
        stock(g);
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        return g;
    }

    @Test
    public void aCrowdedStationLosesAStabilityPointEachMonthUpToFive() throws Exception {
        // An empty settings file keeps every default, crowding included.
        TestGame g = withSiphon("");
        MarketAPI m = station(g, "siphon");
        assertEquals(3, asihn_CrampedQuarters.getThreshold(m));
        // After 31 days the penalty is 1, and stability drops from the 5 seen on an uncrowded
        // station to 4.
        g.run("advance 31");
        assertEquals(1, asihn_CrampedQuarters.getPenalty(m));
        assertEquals(4f, m.getStability().getModifiedValue(), 0f);
        // After 240 more days the penalty stops at 5 and stability reaches 0.
        g.run("advance 240");
        assertEquals(5, asihn_CrampedQuarters.getPenalty(m));
        assertEquals(0f, m.getStability().getModifiedValue(), 0f);
    }

    @Test
    public void belowItsRaisedCapAStationGathersNoPenalty() throws Exception {
        TestGame g = withSiphon("");
        MarketAPI m = station(g, "siphon");
        // The station's entry is opened first so that its expand button is offered.
        press(g, m.getId());
        press(g, "asihn_station_expand::" + m.getId());
        assertEquals(1, asihn_CrampedQuarters.getExpansions(m));
        g.run("advance 90");
        assertEquals(0, asihn_CrampedQuarters.getPenalty(m));
        assertEquals(5f, m.getStability().getModifiedValue(), 0f);
    }

    @Test
    public void withCrowdingSwitchedOffStationsHaveNoCrampedQuartersNorExpansion() throws Exception {
        // One key=value line turns crowding off.
        TestGame g = withSiphon("asihn.asihn_crampedQuarters=false\n");
        MarketAPI m = station(g, "siphon");
        assertFalse(m.hasCondition("asihn_cramped_quarters"));
        press(g, m.getId());
        String view = intel(g);
        assertTrue(view, view.contains("扩建空间站：已在 LunaLib 的【空间站建设】页签关闭【拥挤居住区】"));
        assertFalse(view.contains("asihn_station_expand::"));
        g.run("advance 60");
        assertEquals(5f, m.getStability().getModifiedValue(), 0f);
    }
}
