/*
 * Plays the Hegemony chain through console commands: the meeting with Daud and the escorted
 * builder fleet that builds a port at Naraka or fails. Daily advances move the mission, and its
 * state is checked in sector memory, entity flags and construction records.
 */
package data.scripts.mission;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.campaign.Fleet;
import data.scripts.TestGame;
import data.scripts.megastructure.asihn_MegaConstruction;
import java.util.function.Predicate;
import org.junit.Test;

/** The Hegemony chain from the console: meeting Daud, the builders' escort to Naraka, the port or the failure. */
public class HegemonyChainTest {
    /**
     * Returns the first entity in the named system that matches, or null.
     */
    static SectorEntityToken find(TestGame g, String system, Predicate<SectorEntityToken> p) {
        for (SectorEntityToken e : g.sector().getStarSystem(system).getAllEntities()) if (p.test(e)) return e;
        return null;
    }

    static boolean has(TestGame g, String system, String flag) {
        return find(g, system, e -> e.getMemoryWithoutUpdate().getBoolean(flag)) != null;
    }

    /** Relations and a commission that allow the meeting, then the meeting and its acceptance. */
    public static void accept(TestGame g) {
        // Reputation 0.3 plus a Hegemony commission are the conditions the first test proves
        // necessary. The meeting option is then picked and the dialog closed.
        g.run("rel hegemony 0.3", "mem player commissionFactionId hegemony", "talk daud", "pick asihn_heg_meet", "pick defaultLeave");
    }

    @Test
    public void meetingWithDaudNeedsRelationsAndACommissionAndSendsTheBuildersFromTheCapital() {
        TestGame g = TestGame.newGame();
        // Each condition alone is not enough: 0.3 without a commission, or a commission at 0.1.
        // Talking to Jaspis offers no meeting either.
        assertFalse(g.run("rel hegemony 0.3", "talk daud").contains("asihn_heg_meet"));
        assertFalse(g.run("pick defaultLeave", "rel hegemony 0.1", "mem player commissionFactionId hegemony", "talk daud").contains("asihn_heg_meet"));
        assertFalse(g.run("pick defaultLeave", "rel hegemony 0.3", "talk jaspis").contains("asihn_heg_meet"));
        assertTrue(g.run("pick defaultLeave", "talk daud").contains("asihn_heg_meet"));
        assertTrue(g.run("pick asihn_heg_meet").contains("是时候出发了"));
        assertTrue(asihn_HegemonyChain2.accepted());
        CampaignFleetAPI builder = asihn_HegemonyMission.builderFleet();
        assertSame(g.sector().getStarSystem("aztlan"), builder.getContainingLocation());
        // The builders start in Aztlan with more than 800 fleet points, and a remnant fleet is
        // already in Naraka.
        assertTrue(builder.getFleetPoints() > 800);
        assertNotNull(find(g, "naraka", e -> e instanceof CampaignFleetAPI && "remnant".equals(e.getFaction().getId())));
        assertFalse(g.run("pick defaultLeave", "talk daud").contains("asihn_heg_meet"));
    }

    @Test
    public void escortedBuildersBuildThePortAtNarakaAndLeaveOnlyWhenItIsDone() {
        TestGame g = TestGame.newGame();
        accept(g);
        float base = asihn_HegemonyMission.builderFleet().getFleetPoints();
        // Eight days bring the builders to Naraka. A guard-flagged entity and a hegemony port
        // construction record appear.
        g.run("advance 8");
        assertTrue(asihn_HegemonyChain2.arrived());
        assertTrue(has(g, "naraka", "$asihn_heg2_guard"));
        assertTrue(asihn_MegaConstruction.recordsCopy().get(0).startsWith("asihn_hegemony_port"));
        // Thirty days in, the port is not built, and the builders have fewer points than at the
        // start.
        g.run("advance 30");
        assertFalse("the base is not the port", asihn_HegemonyChain2.built());
        assertTrue("the remnant wave caught up", asihn_HegemonyMission.builderFleet().getFleetPoints() < base);
        // 61 more days finish the port, clear the guard and remove the builder fleet.
        String out = g.run("advance 61");
        assertTrue(asihn_HegemonyChain2.built());
        assertTrue(out.contains("巨型船坞已落成") || out.contains("霸主的巨型船坞建成了"));
        assertNotNull(find(g, "naraka", e -> "asihn_hegemony_port".equals(e.getMemoryWithoutUpdate().getString("$asihn_mega_kind"))));
        assertFalse(has(g, "naraka", "$asihn_heg2_guard"));
        assertNull(asihn_HegemonyMission.builderFleet());
    }

    @Test
    public void aWeakenedOrLostBuilderFailsTheMissionOnce() {
        // Each case uses a fresh game: first a fleet that loses 500 points, then one that is
        // despawned.
        for (boolean lost : new boolean[]{false, true}) {
            TestGame g = TestGame.newGame();
            accept(g);
            g.run("give credits 700000");
            Fleet builder = (Fleet) asihn_HegemonyMission.builderFleet();
            if (lost) builder.despawn(); else builder.loseShips(500f);
            g.run("advance 10");
            // Ten days later the mission has failed, Hegemony is suspicious and credits sit at
            // 700,000 within 1.
            assertTrue(g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_heg2_failed"));
            assertEquals(RepLevel.SUSPICIOUS, g.sector().getPlayerFaction().getRelationshipLevel("hegemony"));
            assertEquals("paid once", 700000f, g.sector().getPlayerFleet().getCargo().getCredits().get(), 1f);
            assertFalse(asihn_HegemonyChain2.arrived());
            assertTrue(asihn_MegaConstruction.recordsCopy().isEmpty());
        }
    }
}
