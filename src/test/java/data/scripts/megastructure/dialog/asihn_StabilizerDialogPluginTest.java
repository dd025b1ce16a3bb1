/*
 * Checks the stabilizer megastructure's "make" option, which takes fuel, needs alpha cores and
 * adds a stable point to Elysium one day later. Entity counts by custom type show the temporary
 * effect and the new point.
 */
package data.scripts.megastructure.dialog;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import data.scripts.TestGame;
import data.scripts.megastructure.asihn_Megastructure;
import org.junit.Test;

/** The stabilizer's own dialog: its "make" option opens a stable point once the field has played out. */
public class asihn_StabilizerDialogPluginTest {
    /**
     * Counts this system's entities whose custom type matches exactly.
     */
    static int count(StarSystemAPI sys, String type) {
        int n = 0;
        for (SectorEntityToken e : sys.getAllEntities()) if (type.equals(e.getCustomEntityType())) n++;
        return n;
    }

    @Test
    public void makeCostsFuelNeedsTheAlphaCoresAndOpensAStablePointAfterTheEffect() {
        TestGame g = TestGame.newGame();
        StarSystemAPI sys = g.sector().getStarSystem("Elysium");
        String stab = asihn_ShuntDialogPluginTest.built(g, "stabilizer").getId();
        // A finished stabilizer places three entities of its type in the system.
        assertEquals(3, count(sys, "asihn_stabilizer"));
        int points = count(sys, "stable_location");

        String out = g.run("interact " + stab, "pick asihn_stab_open");
        assertTrue(out, out.contains("alpha 核心 × 1") && out.contains("燃料 × 1000"));
        // The alpha core is checked before fuel: with neither, the core shortfall is reported;
        // with the core but no fuel, the fuel shortfall.
        out = g.run("pick asihn_stab_make");
        assertTrue(out, out.contains("alpha 核心不足"));
        g.run("give alpha_core 1");
        assertTrue(g.run("pick asihn_stab_make").contains("燃料不足"));

        g.run("give fuel 1000");
        float fuel = g.sector().getPlayerFleet().getCargo().getCommodityQuantity("fuel");
        // A successful make closes the dialog and takes exactly 1000 fuel, while the alpha core
        // remains in cargo.
        g.run("pick asihn_stab_make");
        assertNull(g.sector().getCampaignUI().getCurrentDialog());
        assertEquals(fuel - 1000f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("fuel"), 0f);
        assertEquals(1f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("alpha_core"), 0f);
        assertEquals(1, count(sys, "asihn_stabilizer_effect"));
        assertEquals(points, count(sys, "stable_location"));

        // After one day the effect entity is gone, there is one more stable point and
        // stablePointsMade reports 1. The next make asks for 2 cores and 1500 fuel.
        g.run("advance 1");
        assertEquals(0, count(sys, "asihn_stabilizer_effect"));
        assertEquals(points + 1, count(sys, "stable_location"));
        assertEquals(1, asihn_Megastructure.stablePointsMade(sys));
        out = g.run("interact " + stab, "pick asihn_stab_open");
        assertTrue(out, out.contains("alpha 核心 × 2") && out.contains("燃料 × 1500"));
    }
}
