/*
 * Tests the art megastructure's visitor fleets end to end through the console-driven TestGame:
 * choosing and paying for an invited visit, the fleet spawning in Aztlan, its return and the
 * reputation change, the smaller gain when the fleet is lost, the refusal when credits are short,
 * tourism income from visits the player does not pay for, and the market condition the hall gives.
 * Each test starts its own game through MegaGame, builds the art market and then reads credits,
 * relations and fleets straight from the sector.
 */
package data.scripts.megastructure;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import org.junit.Test;

public class ArtVisitorsTest {
    private static float credits(TestGame g) { return g.sector().getPlayerFleet().getCargo().getCredits().get(); }

    /**
     * Scans only the Aztlan system for a fleet whose memory holds the visitor key and whose
     * faction matches, and returns the first such fleet, or null when none is there yet or it has
     * already left.
     */
    private static CampaignFleetAPI visitor(TestGame g, String factionId) {
        for (CampaignFleetAPI f : g.sector().getStarSystem("aztlan").getFleets()) {
            if (f.getMemoryWithoutUpdate().get("$asihn_art_visitor") != null && factionId.equals(f.getFaction().getId())) return f;
        }
        return null;
    }

    /** No raid fleets, so visitors are harmed only by what a test does to them. */
    private static TestGame noRaids() {
        return MegaGame.start("asihn.asihn_domain_spawn_low=0", "asihn.asihn_domain_spawn_mid=0", "asihn.asihn_domain_spawn_high=0");
    }

    /** Picks a tier-1 Hegemony visit to the art market in the intel; returns the command that invites it. */
    private static String hegemonyVisitPicked(TestGame g, MarketAPI art) {
        // Every intel button here shares the prefix of the megastructure intel's list number
        // followed by the button namespace, so the intel has to exist before this is built.
        String press = "press " + MegaGame.intel(g, asihn_MegaIntel.class) + " asihn_mega::";
        // The order matters: close the done view of the art market, open the picker, choose the
        // market and faction, then set tier 1. The returned visit command only works after these
        // four presses.
        g.run(press + "done::" + art.getId(), press + "artpick", press + "artchoose::" + art.getId() + "::hegemony", press + "arttier::1");
        return press + "artvisit::" + art.getId() + "::hegemony";
    }

    @Test
    public void invitedVisitorsArePaidForComeAndSettleIntoReputation() {
        TestGame g = noRaids();
        MarketAPI art = MegaGame.build(g, "art");
        FactionAPI heg = g.sector().getFaction("hegemony");
        // Relation and balance are read before the visit so that later checks measure only what
        // the visit changed.
        float rel = heg.getRelationship("player"), credits = credits(g);
        String visit = hegemonyVisitPicked(g, art);
        String out = g.run(visit);
        assertTrue(out, out.contains("霸主参观舰队已出发"));
        // A tier-1 Hegemony invitation costs exactly 300000 credits, so a start of 1,000,000 would
        // leave 700,000.
        assertEquals(credits - 300000f, credits(g), 0f);
        CampaignFleetAPI fleet = visitor(g, "hegemony");
        assertEquals(art.getId(), fleet.getMemoryWithoutUpdate().get("$asihn_art_visitor"));
        // Inviting the same faction again straight away is refused with a recently-visited
        // message, and the second balance check shows the refusal charges nothing.
        assertTrue(g.run(visit).contains("刚来过"));
        assertEquals(credits - 300000f, credits(g), 0f);

        // 150 days is long enough for the fleet to arrive, stay and settle its visit.
        out = g.run("advance 150");
        assertTrue(out.contains("参观活动结束：霸主"));
        // A completed visit raises the relation by at least 0.08; the 1e-4 margin absorbs float
        // rounding.
        assertTrue(heg.getRelationship("player") >= rel + 0.08f - 1e-4f);
        assertNull(g.sector().getEntityById(fleet.getId()));
        // The global visitor list stores entries as fleet id followed by a pipe, so the settled
        // fleet's id must be gone from it.
        assertFalse(g.run("mem global asihn_art_visitors").contains(fleet.getId() + "|"));
    }

    @Test
    public void visitorsLostBeforeTheyArriveSettleAsAFailure() {
        TestGame g = noRaids();
        MarketAPI art = MegaGame.build(g, "art");
        FactionAPI heg = g.sector().getFaction("hegemony");
        float rel = heg.getRelationship("player");
        g.run(hegemonyVisitPicked(g, art));
        // Despawning the visitor right after it is created simulates a fleet lost on the way.
        visitor(g, "hegemony").despawn();
        g.run("advance 1");
        // A lost visit still settles, but as a failure worth exactly +0.04, half of a completed
        // visit's minimum.
        assertEquals(rel + 0.04f, heg.getRelationship("player"), 1e-4f);
    }

    @Test
    public void invitationsNeedTheCredits() {
        TestGame g = MegaGame.start();
        MarketAPI art = MegaGame.build(g, "art");
        String press = "press " + MegaGame.intel(g, asihn_MegaIntel.class) + " asihn_mega::";
        // 99999 is one credit short of 100000 and far below the 300000 tier-1 price, so the
        // invitation must fail.
        g.sector().getPlayerFleet().getCargo().getCredits().set(99999f);
        g.run(press + "done::" + art.getId(), press + "artpick", press + "artchoose::" + art.getId() + "::hegemony");
        assertTrue(g.run(press + "artvisit::" + art.getId() + "::hegemony").contains("星币不足"));
        // A refused invitation leaves the balance untouched.
        assertEquals(99999f, credits(g), 0f);
    }

    @Test
    public void selfFundedVisitsBringTourismCredits() {
        TestGame g = MegaGame.start();
        MegaGame.build(g, "art");
        float credits = credits(g);
        // Without an invitation the hall holds visits on its own account; 3000 days makes sure at
        // least one ends.
        assertTrue(g.run("advance 3000").contains("参观活动结束"));
        float earned = credits(g) - credits;
        assertTrue(earned >= 75000f);
        // Tourism pays in whole units of 75000, so earnings must be a positive multiple of it, for
        // example two visits give 150000.
        assertEquals(0f, earned % 75000f, 0f);
    }

    @Test
    public void benefitsOfArtReachThePlayerColoniesOfItsSystemOnly() {
        TestGame g = MegaGame.start();
        MegaGame.build(g, "art");
        // One day lets the monthly market conditions be applied to the newly founded Yama colony.
        g.run("colonize yama", "advance 1");
        MarketAPI aurelia = g.sector().getEconomy().getMarket("aurelia_market"), yama = g.sector().getEconomy().getMarket("yama_market");
        assertTrue(aurelia.hasCondition("asihn_benefits_of_art"));
        // Only colonies in the art hall's system get the condition; Yama, founded elsewhere, must
        // not.
        assertFalse(yama.hasCondition("asihn_benefits_of_art"));
        // The condition gives Aurelia a 1.05 income multiplier and an incoming-weight value of
        // exactly 2.
        assertEquals(1.05f, aurelia.getIncomeMult().getModifiedValue(), 1e-4f);
        assertEquals(2f, ((com.fs.starfarer.campaign.econ.Market) aurelia).getIncoming().getWeight().getModifiedValue(), 0f);
    }
}
