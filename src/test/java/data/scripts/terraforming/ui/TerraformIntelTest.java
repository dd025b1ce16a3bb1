/*
 * Drives the terraforming intel panel through its text view and button ids, and also shares show
 * and press helpers with the other terraforming tests. The tests check how colonies are grouped by
 * system and how project states read. Pins, collapsed groups, hidden colonies and the filter are
 * kept in sector memory. Starting, pausing with a second click, resuming and finishing a project
 * are covered, as are the refusal of projects whose requirement is missing, instant finishing paid
 * with story points, and the background mode buttons.
 */
package data.scripts.terraforming.ui;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import data.scripts.TestGame;
import data.scripts.terraforming.TerraformStateManager;
import java.util.List;
import org.junit.Test;

public class TerraformIntelTest {
    /**
     * A no-op UI, so buttonPressConfirmed can be called directly without going through press.
     */
    static final IntelUIAPI UI = new IntelUIAPI() {
        public void recreateIntelUI() { }
        public void updateUIForItem(IntelInfoPlugin intel) { }
    };

    /**
     * Gives the panel's 1-based position in the intel list, as the console commands expect. It is
     * 0 when the panel is missing.
     */
    public static int n(TestGame g) { return g.sector().getIntelManager().getIntel().indexOf(TerraformIntel.getInstance()) + 1; }
    public static String show(TestGame g) { return g.run("intel " + n(g)); }
    /**
     * Each button is pressed in turn and the outputs are joined in order.
     */
    public static String press(TestGame g, String... buttons) {
        StringBuilder sb = new StringBuilder();
        for (String b : buttons) sb.append(g.run("press " + n(g) + " " + b));
        return sb.toString();
    }
    static MarketAPI market(TestGame g, String id) { return g.sector().getEconomy().getMarket(id); }

    /** Pyre (lava, airless, very hot) with a finished magnetic core. */
    static TestGame pyreWithCore() {
        TestGame g = TestGame.newGame();
        // The magnetic core needs 46 days to finish, after which the magnetize project can be
        // started.
        g.run("colonize asihn_pyre", "give credits 2000000", "build pyre_market asihn_magnetic_core", "advance 46");
        return g;
    }

    @Test
    public void listsColoniesBySystemWithEachProjectStateAndKeepsFiltersPinsHidesAndGroupsInMemory() {
        TestGame g = pyreWithCore();
        g.run("colonize yama");
        String s = show(g);
        // Each system's group header comes before its colonies.
        assertTrue(s.indexOf("[[-] Elysium] asihn_group::Elysium") < s.indexOf("[Pyre] pyre_market"));
        assertTrue(s.indexOf("[[-] Naraka] asihn_group::Naraka") < s.indexOf("[Yama] yama_market"));
        assertTrue(s.contains("磁场重建\n    可发起"));
        assertTrue(s.contains("清除辐射\n    已完成"));
        assertTrue(s.contains("重建大气\n    未满足"));
        assertTrue(s.contains("[下一步：磁场重建] asihn_proj::asihn_magnetize"));
        // A started project reads as in progress at 0%.
        press(g, "asihn_proj::asihn_magnetize");
        assertTrue(show(g).contains("磁场重建\n    进行中 0%"));
        // Opening the type and condition filters shows locked projects with their reasons.
        String locked = press(g, "asihn_pf::type", "asihn_pf::cond") + show(g);
        assertTrue(locked.contains("改造为类地\n    缺少前置：宜居化 完成"));
        assertTrue(locked.contains("矿石增储 I\n    需要建筑：地壳破碎机"));

        MemoryAPI mem = g.sector().getMemoryWithoutUpdate();
        // Opening Yama, pinning it and collapsing Elysium store the pin and collapse lists in
        // sector memory.
        press(g, "yama_market", "asihn_pin::yama_market", "asihn_group::Elysium");
        assertEquals(List.of("yama_market"), mem.get("$asihn_terraform_pinned"));
        assertEquals(List.of("Elysium"), mem.get("$asihn_terraform_collapsed"));
        s = show(g);
        // Pinned colonies are listed before groups, and the collapsed Elysium group no longer
        // shows Pyre.
        assertTrue(s.indexOf("[* Yama]") < s.indexOf("[[+] Elysium]"));
        assertFalse(s.contains("[Pyre] pyre_market"));

        // Hiding Yama and moving the filter on once stores filter 1, which shows only colonies
        // with a project in progress, 1 of 2.
        press(g, "asihn_hide::yama_market", "asihn_filter::next");
        assertEquals(List.of("yama_market"), mem.get("$asihn_terraform_hidden"));
        assertEquals(1, mem.get("$asihn_terraform_filter"));
        s = show(g);
        assertTrue(s.contains("[筛选：有进行中（1/2）]"));
        assertFalse(s.contains("[Yama]"));
        // Three more presses reach the hidden filter, which offers unhide all with its count.
        press(g, "asihn_filter::next", "asihn_filter::next", "asihn_filter::next");
        s = show(g);
        assertTrue(s.contains("[筛选：已隐藏（1/2）]"));
        assertTrue(s.contains("[取消隐藏全部（1）] asihn_unhide_all"));
        // Unhiding empties the hidden list, and one more press brings the filter back to all, 2 of
        // 2.
        press(g, "asihn_unhide_all", "asihn_filter::next");
        assertEquals(List.of(), mem.get("$asihn_terraform_hidden"));
        assertTrue(show(g).contains("[筛选：全部（2/2）]"));
    }

    @Test
    public void aStartedProjectAdvancesPausesKeepsItsDaysContinuesAndLandsItsEffect() {
        TestGame g = pyreWithCore();
        MarketAPI m = market(g, "pyre_market");
        press(g, "asihn_proj::asihn_magnetize");
        g.run("advance 30");
        assertEquals(30f, TerraformStateManager.getElapsedDays(m, "asihn_magnetize"), 0.5f);
        // The first cancel only arms it and the project stays active. The second pauses it with
        // its 30 days kept.
        String out = press(g, "asihn_cancel::asihn_magnetize");
        assertTrue(TerraformStateManager.isActive(m, "asihn_magnetize"));
        out = press(g, "asihn_cancel::asihn_magnetize");
        assertTrue(out.contains("[消息] 已暂停工程：磁场重建（已完成 30 天"));
        // Five paused days add nothing, and the paused days stay at 30.
        g.run("advance 5");
        assertFalse(TerraformStateManager.isActive(m, "asihn_magnetize"));
        assertEquals(30f, TerraformStateManager.getPausedDays(m, "asihn_magnetize"), 0.5f);
        assertTrue(show(g).contains("[下一步：磁场重建（继续）] asihn_proj::asihn_magnetize"));
        // Resuming starts again from the 30 days already done.
        press(g, "asihn_proj::asihn_magnetize");
        assertEquals(30f, TerraformStateManager.getElapsedDays(m, "asihn_magnetize"), 0.5f);
        // At 59 days there is no completion. It comes within the next two days and sets the
        // magnetized flag.
        out = g.run("advance 29");
        assertFalse(out.contains("改造项目完成"));
        out = g.run("advance 2");
        assertTrue(out.contains("[消息] 改造项目完成：磁场重建（Pyre）"));
        assertTrue(m.getMemoryWithoutUpdate().getBoolean("$asihn_magnetized"));
        assertTrue(TerraformStateManager.getActiveProjects(m).isEmpty());
        assertTrue(show(g).contains("磁场重建\n    已完成"));
    }

    @Test
    public void aProjectWhoseRequirementIsMissingIsNotStarted() {
        TestGame g = pyreWithCore();
        MarketAPI m = market(g, "pyre_market");
        show(g);
        // The confirmed press is ignored while the atmospheric building is missing, and it starts
        // the project once that building is done.
        TerraformIntel.getInstance().buttonPressConfirmed("asihn_proj::asihn_atmo", UI);
        assertFalse(TerraformStateManager.isActive(m, "asihn_atmo"));
        g.run("build pyre_market asihn_atmospheric", "advance 31");
        TerraformIntel.getInstance().buttonPressConfirmed("asihn_proj::asihn_atmo", UI);
        assertTrue(TerraformStateManager.isActive(m, "asihn_atmo"));
    }

    @Test
    public void instantFinishSpendsStoryPointsAndIsRefusedWithoutThem() {
        TestGame g = pyreWithCore();
        MarketAPI m = market(g, "pyre_market");
        press(g, "asihn_proj::asihn_magnetize", "asihn_proj::asihn_ore_bury");
        int sp = g.sector().getPlayerStats().getStoryPoints();
        // A new game starts with 3 story points.
        assertEquals(3, sp);
        // The first instant press only swaps in a confirm button and the project keeps running.
        press(g, "asihn_instant::asihn_magnetize");
        assertTrue(show(g).contains("[确认立刻完成] asihn_instant::asihn_magnetize"));
        assertTrue(TerraformStateManager.isActive(m, "asihn_magnetize"));
        // The confirmed press finishes the project and spends one point.
        String out = press(g, "asihn_instant::asihn_magnetize");
        assertTrue(out.contains("[消息] 改造项目完成：磁场重建（Pyre）"));
        assertTrue(m.getMemoryWithoutUpdate().getBoolean("$asihn_magnetized"));
        assertEquals(2, g.sector().getPlayerStats().getStoryPoints());

        // Drops the points to 0, so the next instant press is refused and its project stays
        // active.
        g.sector().getPlayerStats().addStoryPoints(-2);
        out = press(g, "asihn_instant::asihn_ore_bury");
        assertTrue(out.contains("故事点不足"));
        assertTrue(TerraformStateManager.isActive(m, "asihn_ore_bury"));
        g.run("give story_points 1");
        // With one point back, the press goes through the story-point confirmation, finishes the
        // burial and spends the last point.
        out = press(g, "asihn_instant::asihn_ore_bury");
        assertTrue(out.contains("[故事点确认] 立刻完成改造：掩埋矿石：需要 1 点"));
        assertFalse(m.hasCondition("ore_rich"));
        assertEquals(0, g.sector().getPlayerStats().getStoryPoints());
        assertFalse(TerraformStateManager.isActive(m, "asihn_ore_bury"));
    }

    @Test
    public void aPanelInstantClickWithTooFewPointsNeverArms() {
        TestGame g = pyreWithCore();
        MarketAPI m = market(g, "pyre_market");
        press(g, "asihn_proj::asihn_magnetize");
        // With no points, neither of the two presses arms the confirm button.
        g.sector().getPlayerStats().addStoryPoints(-3);
        press(g, "asihn_instant::asihn_magnetize", "asihn_instant::asihn_magnetize");
        assertTrue(TerraformStateManager.isActive(m, "asihn_magnetize"));
        assertFalse(show(g).contains("确认立刻完成"));
    }

    @Test
    public void theBackgroundModeButtonSwitchesAndRemembersTheMode() {
        TestGame g = TestGame.newGame();
        g.run("colonize asihn_pyre");
        // The mode switches between 0 and 1, is kept in sector memory, and the boids flag is set
        // when the new mode is 1.
        int before = asihn_IntelBackground.currentMode();
        press(g, "asihn_particle_mode");
        assertEquals((before + 1) % 2, asihn_IntelBackground.currentMode());
        assertEquals((before + 1) % 2, g.sector().getMemoryWithoutUpdate().get("$asihn_particles_mode"));
        assertEquals(before == 0, g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_particles_boids"));
        // The style button sets the plain-particles flag.
        press(g, "asihn_particle_style");
        assertTrue(g.sector().getMemoryWithoutUpdate().getBoolean("$asihn_particles_plain"));
    }
}
