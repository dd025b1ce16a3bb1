/*
 * Checks that starting a new game and loading it twice register each listed script, intel,
 * listener and campaign plugin exactly once, and that nothing is logged at WARN or above. Counting
 * by simple class name catches duplicates that a repeated load would add.
 */
package data.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.campaign.Sector;
import data.scripts.megastructure.asihn_ArtBenefitListener;
import data.scripts.megastructure.industry.asihn_SupercomputerOptionProvider;
import data.scripts.megastructure.officer.asihn_OmegaCoreCampaignPlugin;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class asihnModPluginTest {
    /**
     * Groups items by simple class name, so two instances of one script count 2 under the same
     * key.
     */
    private static Map<String, Integer> count(Iterable<?> items) {
        Map<String, Integer> out = new HashMap<>();
        for (Object o : items) out.merge(o.getClass().getSimpleName(), 1, Integer::sum);
        return out;
    }

    private static void assertEachOnce(Sector s) {
        Map<String, Integer> scripts = count(s.getScripts());
        for (String n : new String[]{"ParallelConstruction", "TerraformProgressScript", "asihn_MegaEffectsScript",
                "asihn_ScanAvoidInjectScript", "asihn_LuddAttackScript", "asihn_HegemonyEscortScript",
                "asihn_DefenseFleetWatchScript", "asihn_ObjectiveWorkScript", "asihn_OmegaCoreSkillWatcher",
                "asihn_MegaConstructionScript"}) {
            // An absent script gives null, not 1, so a missing part fails as surely as a
            // duplicate.
            assertEquals(n, Integer.valueOf(1), scripts.get(n));
        }
        Map<String, Integer> intel = count(s.getIntelManager().getIntel());
        for (String n : new String[]{"asihn_StationIntel", "asihn_RelayIntel", "TerraformIntel"}) assertEquals(n, Integer.valueOf(1), intel.get(n));
        assertEquals(1, s.getListenerManager().getListeners(asihn_ArtBenefitListener.class).size());
        assertEquals(1, s.getListenerManager().getListeners(asihn_SupercomputerOptionProvider.class).size());
        int plugins = 0;
        for (CampaignPlugin p : s.getPlugins()) if (p instanceof asihn_OmegaCoreCampaignPlugin) plugins++;
        assertEquals(1, plugins);
    }

    @Test
    public void newGameAndReloadRegisterEachPartOnceWithoutFailures() {
        int[] failures = {0};
        // The appender counts every WARN-or-higher event during the whole run, through both loads.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) { if (e.getLevel().isGreaterOrEqual(Level.WARN)) failures[0]++; }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
        TestGame g = TestGame.newGame();
        assertNotNull(g.sector().getStarSystem("Elysium"));
        assertEachOnce(g.sector());
        // Advancing first gives the save some state; loading twice checks that reloads add no
        // second copy.
        g.run("advance 3", "load", "load");
        assertEachOnce(g.sector());
        assertEquals(0, failures[0]);
    }
}
