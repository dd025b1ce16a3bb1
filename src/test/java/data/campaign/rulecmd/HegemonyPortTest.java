/*
 * Builds the Hegemony port by finishing its mission chain, then drives the port's dialog. One test
 * deploys a defence fleet to a colony and follows the monthly quota and the fleet's lifetime
 * through days of game time; the other orders hulls within a credit cap into mothballs. The
 * helpers find the port, the defence fleet and its intel by scanning the naraka system and the
 * intel list.
 */
package data.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.intel.misc.ProductionReportIntel;
import data.scripts.TestGame;
import data.scripts.megastructure.asihn_DefenseFleetIntel;
import data.scripts.mission.HegemonyChainTest;
import java.util.List;
import org.junit.Test;

/** The finished Hegemony port's dialogs: a defence fleet for a chosen colony, and ships ordered into mothballs. */
public class HegemonyPortTest {
    /** The chain played to its end; returns the port's entity id. */
    static String builtPort(TestGame g) {
        // The chain is accepted, 100 days pass, and naraka_giant is colonized; the port is then
        // the entity whose $asihn_mega_kind is asihn_hegemony_port.
        HegemonyChainTest.accept(g);
        g.run("advance 100", "colonize naraka_giant");
        for (SectorEntityToken e : g.sector().getStarSystem("naraka").getAllEntities())
            if ("asihn_hegemony_port".equals(e.getMemoryWithoutUpdate().getString("$asihn_mega_kind"))) return e.getId();
        throw new AssertionError("no port");
    }

    /**
     * Finds the defence fleet by its display name; null once it has left, which is how the tests
     * see it go.
     */
    static CampaignFleetAPI defenceFleet(TestGame g) {
        for (SectorEntityToken e : g.sector().getStarSystem("naraka").getAllEntities())
            if (e instanceof CampaignFleetAPI f && "霸主援助防御舰队".equals(f.getName())) return f;
        return null;
    }

    /**
     * Counts defence-fleet intel items, to check one per deployment that leave with the fleet.
     */
    static long defenceIntels(TestGame g) {
        return g.sector().getIntelManager().getIntel().stream().filter(i -> i instanceof asihn_DefenseFleetIntel).count();
    }

    @Test
    public void portSendsADefenceFleetToAChosenColonyOnceAMonthAndItLeavesWhenItsDaysAreUp() {
        TestGame g = TestGame.newGame();
        String port = builtPort(g);
        g.run("goto " + port, "interact " + port, "pick asihn_hegport_fleet");
        // The player faction's page lists a market option for the new colony.
        String page = g.run("pick asihn_hegport_f:player");
        assertTrue(page.contains("asihn_hegport_m:naraka_giant_market"));
        // Without the asihn_mega_fleet skill, deploying answers with the quota-used text.
        assertTrue("needs the fleet skill", g.run("pick asihn_hegport_m:naraka_giant_market", "pick asihn_hegport_deploy").contains("本月额度已用"));
        g.run("skill asihn_mega_fleet 1", "pick asihn_hegport_ship");
        String out = g.run("pick asihn_hegship_back", "pick asihn_hegport_fleet", "pick asihn_hegport_f:player", "pick asihn_hegport_deploy");
        // Once the skill is given, the fleet leaves for Asura and is owned by the player faction.
        assertTrue(out.contains("防御舰队已出发，目的地 Asura"));
        CampaignFleetAPI fleet = defenceFleet(g);
        assertEquals("player", fleet.getFaction().getId());
        assertEquals(1, defenceIntels(g));
        // A second deploy in the same month is refused, and no extra intel appears.
        assertTrue(g.run("pick asihn_hegport_fleet", "pick asihn_hegport_f:player", "pick asihn_hegport_deploy").contains("本月额度已用"));
        assertEquals(1, defenceIntels(g));
        g.run("pick asihn_hegport_fleet", "pick asihn_hegport_back");
        // Back from the fleet menu returns to the port's main page, so the dialog stays open; back
        // from there closes it.
        assertNotNull(g.sector().getCampaignUI().getCurrentDialog());
        g.run("pick asihn_hegport_back");
        assertNull("back at the main menu leaves", g.sector().getCampaignUI().getCurrentDialog());
        g.run("advance 40");
        assertNotNull(defenceFleet(g));
        g.run("advance 30");
        // The fleet is still present at 40 days and gone by 70, with its intel removed.
        assertNull(defenceFleet(g));
        assertEquals(0, defenceIntels(g));
        // 290 more days bring the calendar round to the same month a cycle later, and the quota
        // allows a new deployment.
        g.run("advance 290", "interact " + port, "pick asihn_hegport_fleet", "pick asihn_hegport_f:player");
        String again = g.run("pick asihn_hegport_deploy");
        assertTrue("the same month a cycle on: " + again, again.contains("防御舰队已出发"));
        List<?> intel = g.sector().getIntelManager().getIntel();
        // The intel command takes a 1-based index, hence the + 1.
        String shown = g.run("pick asihn_hegport_back", "advance 1", "intel " + (intel.indexOf(g.sector().getIntelManager().getFirstIntel(asihn_DefenseFleetIntel.class)) + 1));
        // One day after the new deploy it shows 61 days left, counted from its own start and not
        // from the first fleet's.
        assertTrue("a new fleet's days count from its own start: " + shown, shown.contains("剩余 61 天"));
    }

    @Test
    public void shipDialogOrdersHegemonyHullsWithinTheQuotaIntoMothballsWithAReport() {
        TestGame g = TestGame.newGame();
        String port = builtPort(g);
        g.run("goto " + port, "interact " + port, "pick asihn_hegport_ship");
        String picker = g.run("pick asihn_hegship_heg");
        // The Hegemony list shows the 300000 cap and capital_a at 330000, and does not list
        // freighter_a.
        assertTrue(picker.contains("上限 300000") && picker.contains("capital_a(330000)") && !picker.contains("freighter_a"));
        // A hull priced over the cap is rejected.
        assertTrue(g.run("pick capital_a").contains("超出上限"));
        assertTrue(g.run("pick freighter_a").contains("不在可选船体里"));
        assertTrue(g.run("pick cruiser_a 2", "pick done").contains("生产指令已下达"));
        List<FleetMemberAPI> ships = g.sector().getPlayerFleet().getCargo().getMothballedShips().getMembersListCopy();
        assertEquals(2, ships.size());
        // Two cruiser_a hulls arrive as mothballed ships in the player fleet's cargo.
        assertEquals("cruiser_a", ships.get(0).getHullSpec().getHullId());
        assertTrue(g.sector().getIntelManager().getIntel().stream().anyMatch(i -> i instanceof ProductionReportIntel));
        // The order records the month in sector memory, which the quota then reads.
        assertTrue(g.sector().getMemoryWithoutUpdate().getFloat("$asihn_heg2_month") > 0f);
        // The own-blueprints list offers the player's hulls, including freighter_a at 44000.
        assertTrue("own blueprints: the player's hulls", g.run("pick asihn_hegship_own").contains("freighter_a(44000)"));
    }
}
