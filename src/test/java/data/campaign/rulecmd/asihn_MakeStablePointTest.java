/*
 * Tests the rules menu at a built stabilizer: the make-stable-point option checks fuel, spends it,
 * and a stable point appears in Elysium a day later. It also checks that the way into the
 * stabilizer's own dialog works and that only a stabilizer shows the option.
 */
package data.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import data.scripts.TestGame;
import data.scripts.megastructure.asihn_Megastructure;
import org.junit.Test;

/** The rules menu at a stabilizer: the make-stable-point command, and the way into the stabilizer's own dialog. */
public class asihn_MakeStablePointTest {
    /**
     * Counts entities tagged stable_location in the system.
     */
    private static int points(StarSystemAPI sys) { return sys.getEntitiesWithTag("stable_location").size(); }

    @Test
    public void theCommandStartsTheFieldAndAStablePointFollows() {
        TestGame g = TestGame.newGame();
        StarSystemAPI sys = g.sector().getStarSystem("Elysium");
        String stab = data.scripts.megastructure.dialog.asihn_ShuntDialogPluginTest.built(g, "stabilizer").getId();
        int before = points(sys);
        String out = g.run("give alpha_core 1", "interact " + stab, "pick asihn_stab_make");
        // With 300 fuel against the 1000 needed, the command refuses and keeps the option on the
        // page.
        assertTrue(out, out.contains("燃料不足（需要 1000，现有 300）"));
        assertTrue(out.contains("{asihn_stab_make}"));

        // 700 more makes exactly 1000; the pick closes the dialog and leaves 0 fuel.
        g.run("give fuel 700", "pick asihn_stab_make");
        assertNull(g.sector().getCampaignUI().getCurrentDialog());
        assertEquals(0f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("fuel"), 0f);
        g.run("advance 1");
        // After one day there is one more stable point, and the stabilizer's count of made points
        // is 1.
        assertEquals(before + 1, points(sys));
        assertEquals(1, asihn_Megastructure.stablePointsMade(sys));

        assertTrue(g.run("interact " + stab, "pick asihn_stab_open").contains("{asihn_stab_leave}"));
    }

    @Test
    public void onlyAStabilizerOffersIt() {
        TestGame g = TestGame.newGame();
        String shunt = data.scripts.megastructure.dialog.asihn_ShuntDialogPluginTest.built(g, "shunt").getId();
        // Neither a shunt nor the Empyrean entity offers the option.
        assertFalse(g.run("interact " + shunt).contains("asihn_stab_make"));
        assertFalse(g.run("pick asihn_shunt_leave", "interact asihn_empyrean").contains("asihn_stab_make"));
    }
}
