/*
 * Plays fleet encounters and the crisis meeting through the console of a fresh TestGame and checks
 * the mod's injected dialog options. Each run call returns only the output of its own commands, so
 * an option id in braces, such as "{asihn_avoidScan}", shows the option is on the current page. A
 * "pick defaultLeave" ends one dialog before the next interact or talk. Memory flags, faction
 * relations and the crisis event's progress and factors are read straight from the sector after
 * each pick.
 */
package data.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.events.EventFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import data.scripts.TestGame;
import org.junit.Test;

/** Fleet encounters and the crisis meeting, played from the console: the injected options, the rules rows and their commands. */
public class FleetEncounterTest {
    /**
     * Reads the named entity's memory directly, so the flags and expiries the rule commands set
     * can be asserted as they were left.
     */
    private static MemoryAPI mem(TestGame g, String id) { return g.sector().getEntityById(id).getMemoryWithoutUpdate(); }

    /**
     * The sector's hostile activity event; its progress, rolled factor and factor list are what
     * the persuade, talk-down and meeting tests measure.
     */
    private static HostileActivityEventIntel crisis() { return HostileActivityEventIntel.get(); }

    @Test
    public void friendlyPatrolLetsATransponderOffFleetGoOnceEvenWhilePaused() {
        TestGame g = TestGame.newGame();
        // Pausing first shows that the option is offered and works without any game time passing.
        g.sector().setPaused(true);
        // The transponderOffConv flag puts the patrol in its transponder-off conversation, which
        // is when the avoid-scan option is shown.
        assertTrue(g.run("mem indep_patrol transponderOffConv true", "interact indep_patrol").contains("{asihn_avoidScan}"));
        String out = g.run("pick asihn_avoidScan");
        assertTrue(out, out.contains("大家都是讨生活"));
        assertFalse(out.contains("{asihn_avoidScan}"));
        // After the pick, the independent relation must stand at 0.82, within 1e-4.
        assertEquals(0.82f, g.sector().getFaction("independent").getRelToPlayer().getRel(), 1e-4f);
        MemoryAPI m = mem(g, "indep_patrol");
        // A zero tolerance pins the used flag's expiry at exactly 10 days.
        assertEquals(10f, m.getExpire("$asihn_avoidScanUsed"), 0f);
        assertTrue(m.getBoolean("$patrolAllowTOff") && m.getBoolean("$ignorePlayerCommRequests"));
        // This path leaves $sawPlayerTransponderOn false; the cargo-scan path below sets it
        // instead.
        assertFalse(m.getBoolean("$sawPlayerTransponderOn"));
        g.run("pick defaultLeave");
        // Meeting the same patrol again while the used flag lasts gives no second offer.
        assertFalse(g.run("interact indep_patrol").contains("{asihn_avoidScan}"));
    }

    @Test
    public void cargoScanNeedsARelationAboveThreeQuartersAndRecordsTheTransponderOn() {
        TestGame g = TestGame.newGame();
        // A fresh game at the starting relation, with no conversation flag set, shows no option.
        assertFalse(g.run("interact indep_patrol").contains("{asihn_avoidScan}"));
        g.sector().getFaction("independent").getRelToPlayer().setRel(0.75f);
        // At exactly 0.75 the option stays hidden even with cargoScanConv set, so the bound is
        // strict.
        assertFalse(g.run("pick defaultLeave", "mem indep_patrol cargoScanConv true", "interact indep_patrol").contains("{asihn_avoidScan}"));
        g.sector().getFaction("independent").getRelToPlayer().setRel(0.76f);
        // At 0.76 it appears, and no fresh mem command is needed before this interact.
        assertTrue(g.run("pick defaultLeave", "interact indep_patrol").contains("{asihn_avoidScan}"));
        g.run("pick asihn_avoidScan");
        MemoryAPI m = mem(g, "indep_patrol");
        assertTrue(m.getBoolean("$sawPlayerTransponderOn") && m.getBoolean("$asihn_avoidScanUsed"));
        assertFalse(m.getBoolean("$patrolAllowTOff"));
        // The relation is still 0.76 afterwards, so this path leaves standing unchanged.
        assertEquals(0.76f, g.sector().getFaction("independent").getRelToPlayer().getRel(), 1e-4f);
    }

    @Test
    public void threatNeedsThreatAboveOneFiftyAndTheEliteSkillThenNamesTheBounty() {
        TestGame g = TestGame.newGame();
        // Threat mod 50 hides the option even at skill level 2.
        assertFalse(g.run("skill asihn_mega_intelraction 2", "mem global asihn_domain_threat_mod 50", "interact pirate_raiders").contains("{asihn_threaten}"));
        // Mod 51 with only skill level 1 still hides it, so both conditions are needed.
        assertFalse(g.run("pick defaultLeave", "mem global asihn_domain_threat_mod 51", "skill asihn_mega_intelraction 1", "interact pirate_raiders").contains("{asihn_threaten}"));
        assertTrue(g.run("pick defaultLeave", "skill asihn_mega_intelraction 2", "interact pirate_raiders").contains("{asihn_threaten}"));
        String out = g.run("pick asihn_threaten");
        // The reply names this fleet's 80,000¢ bounty.
        assertTrue(out, out.contains("80,000¢"));
        assertTrue(out.contains("给你的舰队让出了路"));
    }

    @Test
    public void threatWithoutABountyGivesTheFactionLineAndSparesFleetsThatAreNotHostile() {
        TestGame g = TestGame.newGame();
        // At the starting relation with the Persean League, mod 60 and skill 2 still show no
        // threat option.
        assertFalse(g.run("skill asihn_mega_intelraction 2", "mem global asihn_domain_threat_mod 60", "interact league_enforcers").contains("{asihn_threaten}"));
        // After the relation drops to -0.6, the option is offered.
        g.sector().getFaction("persean").getRelToPlayer().setRel(-0.6f);
        String out = g.run("pick defaultLeave", "interact league_enforcers", "pick asihn_threaten");
        // With no bounty to name, the reply uses the League's faction line instead.
        assertTrue(out, out.contains("联盟的舰长听惯了成员国的争吵"));
        assertTrue(out.contains("舰载武器停止了充能"));
    }

    @Test
    public void persuadingInspectionFleetsTakesEachTypesPointsOffTheCrisisOnce() {
        TestGame g = TestGame.newGame();
        // Skill 1 and 30 days of progress alone do not offer persuasion; the threat mod must first
        // be lowered to -60, as in the next run.
        assertFalse(g.run("skill asihn_mega_intelraction 1", "advance 30", "interact heg_inspectors").contains("{asihn_hasslePersuade}"));
        int before = crisis().getProgress();
        // The 30 days must build at least 70 progress, so both deductions below stay above zero.
        assertTrue(before >= 70);
        String out = g.run("pick defaultLeave", "mem global asihn_domain_threat_mod -60", "interact heg_inspectors", "pick asihn_hasslePersuade");
        assertTrue(out, out.contains("劝走霸主的检查舰队"));
        // Hegemony inspectors take 40 off, so progress drops from before to before - 40.
        assertEquals(before - 40, crisis().getProgress());
        assertTrue(mem(g, "heg_inspectors").getBoolean("$asihn_hasslePersuaded"));
        // The per-fleet $asihn_hasslePersuaded flag stops a second offer at the same fleet.
        assertFalse(g.run("pick defaultLeave", "interact heg_inspectors").contains("{asihn_hasslePersuade}"));
        g.run("pick defaultLeave", "interact church_protectors", "pick asihn_hasslePersuade");
        // A different type still counts: church protectors take another 30, for before - 70 in
        // all.
        assertEquals(before - 70, crisis().getProgress());
    }

    @Test
    public void talkingDownTheRolledCrisisFleetResetsTheEvent() {
        TestGame g = TestGame.newGame();
        // No crisis has been rolled yet, so talking the fleet down is not offered.
        assertFalse(g.run("skill asihn_mega_intelraction 1", "mem global asihn_domain_threat_mod -60", "interact heg_inspectors").contains("{asihn_crisisTalk}"));
        // 120 days let the event roll a crisis; the next line checks it is the Hegemony factor.
        g.run("pick defaultLeave", "advance 120");
        assertEquals("HegemonyHostileActivityFactor", crisis().getRollDataForEvent().factor.getId());
        // A fleet from a faction other than the rolled one gets no talk option.
        assertFalse(g.run("interact league_enforcers").contains("{asihn_crisisTalk}"));
        assertTrue(g.run("pick defaultLeave", "interact heg_inspectors").contains("{asihn_crisisTalk}"));
        String out = g.run("pick asihn_crisisTalk");
        assertTrue(out, out.contains("霸主"));
        assertNull(crisis().getRollDataForEvent());
        // Talking down clears the roll and resets progress to 0.
        assertEquals(0, crisis().getProgress());
        assertTrue(mem(g, "heg_inspectors").getBoolean("$asihn_crisisTalked"));
        assertFalse(out.contains("{asihn_crisisTalk}"));
    }

    @Test
    public void crisisMeetingWithDaudAsksEachTopicOnceAndSettlesTheHegemonyCrisis() {
        TestGame g = TestGame.newGame();
        // Without a Hegemony defeat, Daud offers only his own inspection line and no meeting.
        String node = g.run("skill asihn_mega_intelraction 1", "mem global asihn_domain_threat_mod -60", "talk daud");
        assertTrue(node, node.contains("{heg_talkInspectDaud1}"));
        assertFalse(node.contains("{asihn_crisisMeeting}"));
        assertTrue(g.run("pick defaultLeave", "mem player defeatedHegemony true", "talk daud").contains("{asihn_crisisMeeting}"));
        String open = g.run("pick asihn_crisisMeeting");
        assertTrue(open, open.contains("{asihn_meetTopic_d}") && open.contains("{asihn_meetEnd}"));
        // The meeting page replaces Daud's own option.
        assertFalse(open.contains("{heg_talkInspectDaud1}"));
        String a = g.run("pick asihn_meetTopic_a");
        // Each topic removes itself once asked and leaves the rest.
        assertTrue(a.contains("{asihn_meetTopic_b}") && !a.contains("{asihn_meetTopic_a}"));
        // Asking the remaining topics does not close the meeting; only meetEnd gives the closing
        // line.
        assertFalse(g.run("pick asihn_meetTopic_b", "pick asihn_meetTopic_c", "pick asihn_meetTopic_d").contains("剩下的事属于文书"));
        String end = g.run("pick asihn_meetEnd");
        // The closing line must come before the withdrawal line in the same output.
        assertTrue(end, end.indexOf("剩下的事属于文书") >= 0 && end.indexOf("剩下的事属于文书") < end.indexOf("视察舰队会撤离"));
        // Every Hegemony factor is gone from the event once the meeting ends.
        for (EventFactor f : crisis().getFactors()) assertNotEquals("HegemonyHostileActivityFactor", f.getId());
        assertTrue(g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_crisisSettled_hegemony"));
        // The settled flag stops the meeting being offered again.
        assertFalse(g.run("pick defaultLeave", "talk daud").contains("{asihn_crisisMeeting}"));
    }

    @Test
    public void crisisMeetingWithJaspisAtTheChurchDealNodeSettlesTheChurchCrisis() {
        TestGame g = TestGame.newGame();
        String node = g.run("skill asihn_mega_intelraction 1", "mem global asihn_domain_threat_mod -60",
                "mem player defeatedLuddicChurchExpedition true", "talk jaspis");
        // After the church expedition is beaten, Jaspis's deal node carries the meeting next to
        // lcDealConfirm.
        assertTrue(node, node.contains("{lcDealConfirm}") && node.contains("{asihn_crisisMeeting}"));
        // Ending at once with no topics asked is enough to settle this crisis.
        String end = g.run("pick asihn_crisisMeeting", "pick asihn_meetEnd");
        assertTrue(end, end.contains("骑士们将被召回"));
        for (EventFactor f : crisis().getFactors()) assertNotEquals("LuddicChurchHostileActivityFactor", f.getId());
        assertTrue(g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_crisisSettled_luddic_church"));
    }
}
