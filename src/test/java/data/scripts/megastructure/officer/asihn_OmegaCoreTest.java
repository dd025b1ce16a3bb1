/*
 * Checks the Omega sub-core as an officer and as an administrator, the script that restores its
 * hijack skill, and hijacks during a battle against a shunt-built Omega fleet. Officers come from
 * the sector's AI-core officer plugin for "asihn_omega_core" with a fixed seed.
 */
package data.scripts.megastructure.officer;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.AICoreAdminPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.fleet.FleetGoal;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.campaign.dialog.Dialog;
import com.fs.starfarer.campaign.dialog.RuleDialogPlugin;
import data.scripts.TestGame;
import data.scripts.megastructure.dialog.asihn_OmegaFleets;
import data.scripts.megastructure.dialog.asihn_ShuntDialogPluginTest;
import java.util.List;
import java.util.Random;
import org.junit.Test;

/** The Omega sub-core as officer and administrator, the skill watcher, and the hijack skill in battle. */
public class asihn_OmegaCoreTest {
    private static PersonAPI officer(TestGame g) {
        // Random(1) keeps the created officer the same on every run.
        return g.sector().pickAICoreOfficerPlugin("asihn_omega_core").plugin.createPerson("asihn_omega_core", "player", new Random(1));
    }

    @Test
    public void theCampaignPluginMakesTheSubCoreOfficerAndTheAdminOnlyWhenElite() {
        TestGame g = TestGame.newGame();
        PersonAPI p = officer(g);
        assertEquals("asihn_omega_core", p.getAICoreId());
        assertEquals(7, p.getStats().getLevel());
        assertEquals("reckless", p.getPersonalityAPI().getId());
        assertEquals(2f, p.getStats().getSkillLevel("asihn_omega_hijack"), 0f);
        assertEquals(Ranks.SPACE_CAPTAIN, p.getRankId());
        // The alpha core still gets a person whose core id is not the sub-core's.
        assertNotEquals("asihn_omega_core", g.sector().pickAICoreOfficerPlugin("alpha_core").plugin.createPerson("alpha_core", "player", new Random()).getAICoreId());

        // No admin plugin answers for the sub-core until the start skill is at elite level 2, and
        // none answers for the alpha core even then.
        assertNull(g.sector().pickAICoreAdminPlugin("asihn_omega_core"));
        g.run("skill asihn_mega_aicore 2");
        assertNull(g.sector().pickAICoreAdminPlugin("alpha_core"));
        PluginPick<AICoreAdminPlugin> pick = g.sector().pickAICoreAdminPlugin("asihn_omega_core");
        PersonAPI admin = pick.plugin.createPerson("asihn_omega_core", "player", 0L);
        assertEquals(Ranks.POST_ADMINISTRATOR, admin.getPostId());
        assertEquals("asihn_omega_core", admin.getAICoreId());
        assertEquals(1f, admin.getStats().getSkillLevel("industrial_planning"), 0f);
        // After a reload the admin plugin is still there.
        g.run("load");
        assertNotNull(g.sector().pickAICoreAdminPlugin("asihn_omega_core"));
    }

    @Test
    public void theWatcherGivesTheSkillBackToSubCoreCaptainsAcrossLoads() {
        TestGame g = TestGame.newGame();
        FleetMemberAPI m = g.sector().getPlayerFleet().getFleetData().getMembersListCopy().get(1);
        PersonAPI p = officer(g);
        m.setCaptain(p);
        PersonAPI plain = g.sector().pickAICoreOfficerPlugin("alpha_core").plugin.createPerson("alpha_core", "player", new Random());
        g.sector().getPlayerFleet().getFleetData().getMembersListCopy().get(2).setCaptain(plain);
        // With the sub-core captain's hijack set to 0 and two reloads, a day later the level is
        // back to 2. The plain alpha captain gets none, and the sector holds exactly one watcher
        // script, not one per load.
        p.getStats().setSkillLevel("asihn_omega_hijack", 0f);
        g.run("load", "load", "advance 1");
        assertEquals(2f, p.getStats().getSkillLevel("asihn_omega_hijack"), 0f);
        assertEquals(0f, plain.getStats().getSkillLevel("asihn_omega_hijack"), 0f);
        assertEquals(1, g.sector().getScripts().stream().filter(s -> s instanceof asihn_OmegaCoreSkillWatcher).count());
    }

    /** A battle against 600 points of Omega ships (ten automated ships) with a sub-core captain at this hijack level (0: none). */
    private static List<FleetMemberAPI> battle(TestGame g, float level, String extraHull) {
        // The member list is copied before the battle, so hijacked ships can still be counted even
        // if they leave the enemy fleet. The optional extra hull is added as a ship that is not an
        // Omega hull.
        SectorEntityToken shunt = asihn_ShuntDialogPluginTest.built(g, "shunt");
        CampaignFleetAPI enemy = asihn_OmegaFleets.build(shunt, 600, 0);
        if (extraHull != null) enemy.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, extraHull));
        List<FleetMemberAPI> members = enemy.getFleetData().getMembersListCopy();
        CampaignFleetAPI pf = g.sector().getPlayerFleet();
        // Level 0 gives member 1 no captain, which makes the baseline with no hijacks.
        if (level > 0f) {
            PersonAPI captain = officer(g);
            captain.getStats().setSkillLevel("asihn_omega_hijack", level);
            pf.getFleetData().getMembersListCopy().get(1).setCaptain(captain);
        }
        new Dialog(new RuleDialogPlugin(null), shunt).startBattle(new BattleCreationContext(pf, FleetGoal.ATTACK, enemy, FleetGoal.ATTACK));
        return members;
    }

    /**
     * Counts ships carrying the ghost-shroud hull mod that now belong to the player, owner 0.
     */
    private static int hijacked(List<FleetMemberAPI> ms) {
        int n = 0;
        for (FleetMemberAPI m : ms) if (m.getVariant().hasHullMod("asihn_ghost_shroud") && m.getOwner() == 0) n++;
        return n;
    }

    @Test
    public void aHijackerTurnsAnAutomatedEnemyEachIntervalUntilFiveRemain() {
        TestGame g = TestGame.newGame();
        List<FleetMemberAPI> ms = battle(g, 2f, null);
        // At level 2, 5 of the 10 ships are turned, leaving 5, and each turned ship has an
        // Omega-core captain.
        assertEquals(5, hijacked(ms));
        for (FleetMemberAPI m : ms) if (m.getOwner() == 0) assertEquals("omega_core", m.getCaptain().getAICoreId());

        g = TestGame.newGame();
        // At level 1 with an added cruiser, 6 of the 11 ships are turned, leaving 4 Omega ships
        // plus the cruiser. The cruiser stays owner 1, and no turned ship gets an Omega-core
        // captain.
        ms = battle(g, 1f, "cruiser_a_Hull");
        assertEquals(6, hijacked(ms));
        for (FleetMemberAPI m : ms) {
            if (m.getOwner() == 0) assertNotEquals("omega_core", m.getCaptain() == null ? null : m.getCaptain().getAICoreId());
            if (m.getHullSpec().getHullId().equals("cruiser_a")) assertEquals(1, m.getOwner());
        }

        g = TestGame.newGame();
        assertEquals(0, hijacked(battle(g, 0f, null)));
    }
}
