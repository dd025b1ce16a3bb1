/*
 * Checks the parallel-build options that LunaLib reads from lunasettings.properties. Each game
 * runs on a fresh temporary root whose settings file holds the given lines, so an empty string
 * keeps the defaults. With the defaults, a station's queued spaceport and siphon industry build at
 * the same time. With asihn_parallelBuild false, the second building waits in the construction
 * queue. asihn_parallelBuildAll decides whether markets the player does not own also build side by
 * side.
 */
package data.scripts.plugin;

import static data.scripts.stations.StationKit.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Queued buildings side by side with asihn_parallelBuild, one after another without it. */
public class ParallelConstructionTest {
    private static TestGame game(String settings) throws Exception {
        Path root = TestGame.tempRoot();
        // The settings file must exist before the TestGame is built with lunalib, and "new" then
        // starts the game that reads it.
        Files.writeString(root.resolve("lunasettings.properties"), settings);
        TestGame g = new TestGame(root, "lunalib");
        g.run("new");
        return g;
    }

    /** A siphon station queues the spaceport and its siphon; a day on, which are building? */
    private static MarketAPI stationADayOn(TestGame g) {
        stock(g);
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        g.run("advance 1");
        return station(g, "siphon");
    }

    @Test
    public void withTheSettingOnTwoQueuedBuildingsProgressTogether() throws Exception {
        MarketAPI m = stationADayOn(game(""));
        assertTrue(m.getIndustry("spaceport").isBuilding());
        assertTrue(m.getIndustry("asihn_siphon_gas_industry").isBuilding());
        assertTrue(m.getConstructionQueue().getItems().isEmpty());
        // Progress is the share of a build that is done. Equal products mean both gained one day
        // against build times of 30 and 15 days, so neither waited.
        assertEquals(m.getIndustry("spaceport").getBuildOrUpgradeProgress() * 30f,
                m.getIndustry("asihn_siphon_gas_industry").getBuildOrUpgradeProgress() * 15f, 0.01f);
    }

    @Test
    public void withTheSettingOffTheyAreBuiltOneAfterTheOther() throws Exception {
        TestGame g = game("asihn.asihn_parallelBuild=false\n");
        MarketAPI m = stationADayOn(g);
        assertTrue(m.getIndustry("spaceport").isBuilding());
        // With the setting off, the siphon industry does not exist yet and stays in the queue.
        assertNull(m.getIndustry("asihn_siphon_gas_industry"));
        assertTrue(m.getConstructionQueue().hasItem("asihn_siphon_gas_industry"));
        // After 30 days the spaceport is finished and the queued siphon industry has begun.
        g.run("advance 30");
        assertFalse(m.getIndustry("spaceport").isBuilding());
        assertTrue(m.getIndustry("asihn_siphon_gas_industry").isBuilding());
    }

    @Test
    public void otherFactionsMarketsBuildSideBySideOnlyWithTheAllMarketsSetting() throws Exception {
        // Each value of the all-markets flag gets its own fresh game on chicomoztoc, with fuelprod
        // queued ahead of refining.
        for (boolean all : new boolean[]{false, true}) {
            TestGame g = game("asihn.asihn_parallelBuildAll=" + all + "\n");
            MarketAPI m = g.sector().getEconomy().getMarket("chicomoztoc");
            m.getConstructionQueue().addToEnd("fuelprod", 0);
            m.getConstructionQueue().addToEnd("refining", 0);
            g.run("advance 1");
            assertTrue(m.getIndustry("fuelprod").isBuilding());
            // fuelprod starts in both cases. refining exists after one day only when the flag is
            // true.
            assertEquals(all, m.hasIndustry("refining"));
        }
    }
}
