/*
 * Plays the Luddic Church quest chain through the TestGame console. Each test starts a new game
 * and issues console commands, then checks the printed text. It also checks the static state of
 * asihn_LuddChurchChain and asihn_LuddMission2, and the player's cargo, credits, church relation
 * and story points. The helpers scan the canaan system for entities, find the builder fleet by its
 * memory flag, and replay the accept-then-hand-in steps that the later tests build on. Several
 * steps depend on earlier ones: the builder fleet is looked up only after the meeting is accepted,
 * and mission two is checked only after a full hand-in.
 */
package data.scripts.mission;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.campaign.Fleet;
import data.campaign.rulecmd.asihn_LuddMission1HandIn;
import data.scripts.TestGame;
import java.util.function.Predicate;
import org.junit.Test;

/** The Luddic Church chain from the console: bar intro, meeting, hand-in, mission two, cathedral, mass. */
public class LuddChurchChainTest {
    /**
     * Marker for the bar intro option; tests only check whether console output contains it.
     */
    static final String INTRO = "靠近那些信徒";

    /**
     * Scans every entity of the canaan system and returns the first that matches the predicate, or
     * null when none does, so entities in other systems are never found.
     */
    static SectorEntityToken find(TestGame g, Predicate<SectorEntityToken> p) {
        for (SectorEntityToken e : g.sector().getStarSystem("canaan").getAllEntities()) if (p.test(e)) return e;
        return null;
    }

    /**
     * The builder fleet is the first canaan fleet whose memory holds $asihn_builder_fleet as true.
     * The instanceof test in the predicate makes the cast hold. The result is null once no such
     * fleet remains, which the cathedral test uses to see that the builders left.
     */
    static CampaignFleetAPI builder(TestGame g) {
        return (CampaignFleetAPI) find(g, e -> e instanceof CampaignFleetAPI && e.getMemoryWithoutUpdate().getBoolean("$asihn_builder_fleet"));
    }

    static int storyPoints(TestGame g) { return g.sector().getPlayerStats().getStoryPoints(); }

    /** Heard of it, met Jaspis, accepted; then the hand-in at the builders with enough materials. */
    static void acceptAndHandIn(TestGame g) {
        // Setting the heard flag directly skips the bar intro, and the 0.1 church relation of a
        // new game is enough for the meeting.
        g.run("mem global asihn_ludd_heard true", "talk jaspis", "pick asihn_ludd_meet", "pick defaultLeave", "advance 2");
        String b = builder(g).getId();
        // 2000 metals and 1000 rare metals are exactly the targets that the shortfall output
        // shows, so this delivery completes mission one and starts mission two.
        g.run("give metals 2000", "give rare_metals 1000", "goto " + b, "interact " + b, "pick asihn_ludd_handin", "pick defaultLeave");
    }

    @Test
    public void barIntroShowsAtAChurchMarketOnlyWhenUnlockedAndUntilHeard() {
        TestGame g = TestGame.newGame();
        assertFalse(g.run("bar gilead").contains(INTRO));
        // Unlocking needs both the global lpp_missionCompleted flag and level 2 of
        // asihn_mega_start. The relation is then set to 0 to show that a neutral church still
        // hides the intro.
        g.run("pick barLeave", "mem global global.lpp_missionCompleted true", "skill asihn_mega_start 2", "rel luddic_church 0");
        assertFalse("a neutral church hides it", g.run("bar gilead").contains(INTRO));
        // Raising the relation to 0.1 is enough at gilead, but chicomoztoc still shows nothing
        // because it is not a church market.
        g.run("pick barLeave", "rel luddic_church 0.1");
        assertFalse("not a church market", g.run("bar chicomoztoc").contains(INTRO));
        assertTrue(g.run("pick barLeave", "bar gilead").contains(INTRO));
        assertTrue(g.run("pick 1").contains("象征"));
        // Reading the intro does not count as hearing it. Only picking the leave option sets
        // heard(), and from then on the intro is gone.
        assertFalse(asihn_LuddChurchChain.heard());
        g.run("pick asihn_ludd_bar_leave");
        assertTrue(asihn_LuddChurchChain.heard());
        assertFalse(g.run("bar gilead").contains(INTRO));
    }

    @Test
    public void meetingWithJaspisAcceptsAndSendsTheBuildersToTheCathedralSite() {
        TestGame g = TestGame.newGame();
        g.run("mem global asihn_ludd_heard true", "rel luddic_church 0");
        // At relation 0 Jaspis withholds the meeting option, and Daud never offers it even at 0.1.
        assertFalse(g.run("talk jaspis").contains("asihn_ludd_meet"));
        g.run("pick defaultLeave", "rel luddic_church 0.1");
        assertFalse(g.run("talk daud").contains("asihn_ludd_meet"));
        g.run("pick defaultLeave");
        assertTrue(g.run("talk jaspis").contains("asihn_ludd_meet"));
        assertTrue(g.run("pick asihn_ludd_meet").contains("我答应了"));
        assertTrue(asihn_LuddChurchChain.accepted());
        CampaignFleetAPI b = builder(g);
        assertNotNull(b);
        // The builders' $asihn_builder_site memory must equal the chain's cathedral site id, and
        // that id must resolve to a real entity.
        assertEquals(asihn_LuddChurchChain.cathedralSiteId(), b.getMemoryWithoutUpdate().getString("$asihn_builder_site"));
        assertNotNull(g.sector().getEntityById(asihn_LuddChurchChain.cathedralSiteId()));
        assertFalse(g.run("pick defaultLeave", "talk jaspis").contains("asihn_ludd_meet"));
    }

    @Test
    public void handInRefusesAShortfallAndPaysForAFullDelivery() {
        TestGame g = TestGame.newGame();
        g.run("mem global asihn_ludd_heard true", "talk jaspis", "pick asihn_ludd_meet", "pick defaultLeave", "advance 2");
        String b = builder(g).getId();
        CargoAPI cargo = g.sector().getPlayerFleet().getCargo();
        // This delivery holds 2500 metals, which is 500 over the target, and 900 rare metals,
        // which is 100 short.
        g.run("give metals 2500", "give rare_metals 900", "goto " + b);
        // A refused hand-in prints held over required for each commodity, takes no cargo, and
        // leaves mission one open.
        assertTrue(g.run("interact " + b, "pick asihn_ludd_handin").contains("金属 2500/2000，稀有金属 900/1000"));
        assertEquals(2500f, cargo.getCommodityQuantity("metals"), 0f);
        assertFalse(asihn_LuddChurchChain.mission1Done());
        float credits = cargo.getCredits().get();
        // 100 more rare metals make 1000. The hand-in then takes exactly 2000 metals, leaving 500,
        // plus all 1000 rare metals.
        g.run("pick defaultLeave", "give rare_metals 100", "interact " + b, "pick asihn_ludd_handin", "pick defaultLeave");
        assertEquals(500f, cargo.getCommodityQuantity("metals"), 0f);
        assertEquals(0f, cargo.getCommodityQuantity("rare_metals"), 0f);
        // Credits rise by payoutCredits(), within one credit.
        assertEquals(credits + asihn_LuddMission1HandIn.payoutCredits(), cargo.getCredits().get(), 1f);
        assertTrue(asihn_LuddChurchChain.mission1Done());
        assertTrue(asihn_LuddMission2.started());
        assertFalse("no second hand-in", g.run("interact " + b).contains("asihn_ludd_handin"));
    }

    @Test
    public void wavesHurtTheBuildersAndTheBaseGivesTheVerdictThenTheCathedralItsRewardAndMonthlyMass() {
        TestGame g = TestGame.newGame();
        acceptAndHandIn(g);
        float base = builder(g).getFleetPoints();
        // After 20 days the second wave has struck and the builders' fleet points are below the
        // baseline taken before.
        g.run("advance 20");
        assertEquals(2, asihn_LuddMission2.wave());
        assertTrue(builder(g).getFleetPoints() < base);
        int sp = storyPoints(g);
        // 15 more days, 35 after the hand-in, end mission two as done and finish the chain, which
        // gives one story point (sp + 1).
        g.run("advance 15");
        assertTrue(asihn_LuddMission2.done());
        assertTrue(asihn_LuddChurchChain.chainDone());
        assertEquals(sp + 1, storyPoints(g));
        // 65 more days bring the cathedral, found by its $asihn_mega_kind memory. This is the
        // second story point, and the builder fleet is gone.
        g.run("advance 65");
        SectorEntityToken cathedral = find(g, e -> "asihn_cathedral".equals(e.getMemoryWithoutUpdate().getString("$asihn_mega_kind")));
        assertNotNull(cathedral);
        assertEquals(sp + 2, storyPoints(g));
        assertNull("the builders went home", builder(g));

        String c = cathedral.getId();
        assertTrue(g.run("interact " + c).contains("asihn_cathedral_in"));
        // Attending mass gives one story point (sp + 3), and the option is then hidden for the
        // rest of the month.
        g.run("pick asihn_cathedral_in");
        assertEquals(sp + 3, storyPoints(g));
        g.run("pick asihn_cathedral_leave");
        assertFalse("once a month", g.run("interact " + c).contains("asihn_cathedral_in"));
        // 30 days later, at a cooperative 0.8 relation, mass gives two points, taking sp + 3 to sp
        // + 5.
        g.run("pick asihn_cathedral_leave", "advance 30", "rel luddic_church 0.8", "interact " + c, "pick asihn_cathedral_in");
        assertEquals("cooperative: two", sp + 5, storyPoints(g));
        // 360 days on, the same month of the next cycle offers mass again.
        g.run("pick asihn_cathedral_leave", "advance 360");
        assertTrue("the same month a cycle on", g.run("interact " + c).contains("asihn_cathedral_in"));
        // At -0.6 the cathedral shows its closed-door text and offers no mass.
        g.run("pick asihn_cathedral_leave", "rel luddic_church -0.6");
        String hostile = g.run("interact " + c);
        assertTrue(hostile.contains("大教堂的门关着") && !hostile.contains("asihn_cathedral_in"));
    }

    @Test
    public void buildersThatLoseTooMuchFailMissionTwoAndTheCathedralGivesNoReward() {
        TestGame g = TestGame.newGame();
        acceptAndHandIn(g);
        ((Fleet) builder(g)).loseShips(700f);
        CargoAPI cargo = g.sector().getPlayerFleet().getCargo();
        float credits = cargo.getCredits().get(), rel = g.sector().getPlayerFaction().getRelationship("luddic_church");
        int sp = storyPoints(g);
        // After 35 days the failure costs 120000 credits and 0.15 church relation, and mission two
        // counts as not done.
        g.run("advance 35");
        assertTrue(asihn_LuddMission2.failed());
        assertFalse(asihn_LuddChurchChain.mission2Done());
        assertEquals(credits - 120000f, cargo.getCredits().get(), 1f);
        assertEquals(rel - 0.15f, g.sector().getPlayerFaction().getRelationship("luddic_church"), 0.001f);
        // The cathedral is still built, but $asihn_ludd_mega_rewarded stays false and no story
        // point is given.
        g.run("advance 65");
        assertNotNull(find(g, e -> "asihn_cathedral".equals(e.getMemoryWithoutUpdate().getString("$asihn_mega_kind"))));
        assertFalse(g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_ludd_mega_rewarded"));
        assertEquals(sp, storyPoints(g));
    }

    @Test
    public void aHandInAfterTheBaseIsDoneGetsMissionTwosVerdictAtOnce() {
        TestGame g = TestGame.newGame();
        // 35 days pass after acceptance with no hand-in, so mission two has not started.
        g.run("mem global asihn_ludd_heard true", "talk jaspis", "pick asihn_ludd_meet", "pick defaultLeave", "advance 35");
        assertFalse(asihn_LuddMission2.started());
        String b = builder(g).getId();
        // A late full delivery resolves mission two as done straight away.
        g.run("give metals 2000", "give rare_metals 1000", "goto " + b, "interact " + b, "pick asihn_ludd_handin", "pick defaultLeave");
        assertTrue(asihn_LuddMission2.done());
    }
}
