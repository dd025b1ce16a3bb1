/*
 * Drives the relay intel's objective-build buttons from the console in Naraka and checks the
 * world, the player's cargo and the pending objective-works records. Each button id names the
 * site, the objective type and a final 0 or 1 field.
 */
package data.scripts.megastructure;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import data.scripts.TestGame;
import org.junit.Test;

public class RelayIntelTest {
    /**
     * Returns the first Naraka entity of this custom type, or null, so a test can find a built
     * objective without knowing its generated id.
     */
    private static SectorEntityToken ofType(TestGame g, String type) {
        for (SectorEntityToken e : g.sector().getStarSystem("naraka").getAllEntities()) if (type.equals(e.getCustomEntityType())) return e;
        return null;
    }

    private static TestGame naraka() {
        TestGame g = TestGame.newGame();
        g.run("give credits 1000000", "give metals 1000", "give rare_metals 1000", "give heavy_machinery 1000", "give alpha_core 1");
        return g;
    }

    @Test
    public void makeshiftRelayAtAStablePointThenARemoteUpgradeFinishesAfterItsDays() {
        TestGame g = naraka();
        CargoAPI cargo = g.sector().getPlayerFleet().getCargo();
        int n = MegaGame.intel(g, asihn_RelayIntel.class);
        g.run("goto naraka_stable_1");
        // With field 0 and the fleet at the stable point, the objective is built on the spot and
        // the stable point entity is gone.
        assertTrue(g.run("press " + n + " asihn_obj::build::naraka_stable_1::comm_relay::0").contains("设施已就地建成"));
        assertNull(g.sector().getEntityById("naraka_stable_1"));
        SectorEntityToken temp = ofType(g, "comm_relay_makeshift");
        assertEquals("player", temp.getFaction().getId());
        // Credits stand at 1,500,000 after the grant (the refused test asserts that total), so
        // this build costs 150,000 and 100 heavy machinery; the alpha core stays at 1.
        assertEquals(1500000f - 150000f, cargo.getCredits().get(), 0f);
        assertEquals(900f, cargo.getCommodityQuantity("heavy_machinery"), 0f);
        assertEquals(1f, cargo.getCommodityQuantity("alpha_core"), 0f);
        assertEquals(4f, asihn_DomainState.exposure(), 0f);

        g.run("colonize yama", "goto naraka_jump_fringe");
        // With field 1, sent from elsewhere after colonizing Yama, a build fleet goes out and
        // exactly one record waits.
        assertTrue(g.run("press " + n + " asihn_obj::build::" + temp.getId() + "::comm_relay::1").contains("已派出建造舰队"));
        assertEquals(1, asihn_ObjectiveWorks.records().size());
        g.run("advance 9");
        assertNotNull(ofType(g, "comm_relay_makeshift"));
        // At 9 days the makeshift relay still stands; two more days replace it with a player-owned
        // comm_relay and empty the records.
        assertTrue(g.run("advance 2").contains("设施升级完成"));
        assertNull(ofType(g, "comm_relay_makeshift"));
        assertEquals("player", ofType(g, "comm_relay").getFaction().getId());
        assertTrue(asihn_ObjectiveWorks.records().isEmpty());
    }

    @Test
    public void refusedWithoutAColonyOrTheCoreAndDroppedWhenTheSiteIsGone() {
        TestGame g = naraka();
        CargoAPI cargo = g.sector().getPlayerFleet().getCargo();
        int n = MegaGame.intel(g, asihn_RelayIntel.class);
        String build = "press " + n + " asihn_obj::build::naraka_stable_1::nav_buoy::0";
        g.run("goto naraka_jump_fringe");
        // Refusals come in this order, first no colony in the system and then no alpha core, and
        // neither one charges credits.
        assertTrue(g.run(build).contains("本星系没有玩家殖民地"));
        g.run("colonize yama");
        cargo.removeCommodity("alpha_core", 1f);
        assertTrue(g.run(build).contains("alpha 核心"));
        assertEquals(1000000f + 500000f, cargo.getCredits().get(), 0f);

        cargo.addCommodity("alpha_core", 1f);
        g.run(build);
        assertEquals(1, asihn_ObjectiveWorks.records().size());
        SectorEntityToken site = g.sector().getEntityById("naraka_stable_1");
        // With the site removed while its record is pending, the next day drops the record and no
        // makeshift buoy appears.
        site.getContainingLocation().removeEntity(site);
        g.run("advance 1");
        assertTrue(asihn_ObjectiveWorks.records().isEmpty());
        assertNull(ofType(g, "nav_buoy_makeshift"));
    }
}
