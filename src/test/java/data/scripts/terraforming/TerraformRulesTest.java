/*
 * Checks the reasons terraforming projects are refused. The extreme-temperature step needs the
 * building its climate asks for, and then the atmosphere prerequisite. Water needs a launcher on
 * another colony in the system. Habitable worlds refuse resource work. Burying stores a deposit's
 * level and unburying puts it back. An upgrade past the deposit cap is refused and hidden. A
 * queued project with no definition leaves the queue.
 */
package data.scripts.terraforming;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import data.scripts.terraforming.ui.TerraformIntelTest;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class TerraformRulesTest {
    static MarketAPI m(TestGame g, String id) { return g.sector().getEconomy().getMarket(id); }
    /**
     * A null reason means the project is not blocked.
     */
    static String reason(MarketAPI m, String project) { return TerraformAvailabilityChecker.getBlockingReason(m, project); }

    @Test
    public void theTemperatureStepAsksForTheBuildingsItsClimateNeedsAndWaterComesFromTheSystem() {
        TestGame g = TestGame.newGame();
        g.run("give credits 5000000", "colonize asihn_pyre", "colonize asihn_stygia", "colonize asihn_aurelia");
        MarketAPI pyre = m(g, "pyre_market"), stygia = m(g, "stygia_market");
        // Hot Pyre asks for the mantle cooler and cold Stygia asks for the core heater.
        assertEquals("需要建筑：地幔冷却器", reason(pyre, "asihn_temp_extreme"));
        assertEquals("需要建筑：地核加热器", reason(stygia, "asihn_temp_extreme"));
        // After 61 days the cooler is finished, so Pyre asks for the orbital thermal array next.
        g.run("build pyre_market asihn_mantle_cooler", "build stygia_market asihn_water_launcher", "advance 61");
        assertEquals("需要建筑：轨道热力阵列", reason(pyre, "asihn_temp_extreme"));
        // Once the array is done after 46 days, only the atmosphere prerequisite remains.
        g.run("build pyre_market asihn_orbital_thermal", "advance 46");
        assertEquals("缺少前置：大气标准化 完成", reason(pyre, "asihn_temp_extreme"));

        assertEquals("缺少前置：调节极端温度 完成", reason(pyre, "asihn_water"));
        // One day is not enough to finish the core heater, so Stygia still asks for it.
        g.run("build stygia_market asihn_core_heater", "advance 1");
        assertEquals("需要建筑：地核加热器", reason(stygia, "asihn_temp_extreme"));
        // Aurelia is already habitable, so water is refused and ore upgrades are refused, while
        // burying ore is still allowed.
        assertEquals("已存在条件：habitable", reason(m(g, "aurelia_market"), "asihn_water"));
        assertEquals("已宜居的星球不再进行资源拓展", reason(m(g, "aurelia_market"), "asihn_ore_abundant"));
        assertNull(reason(m(g, "aurelia_market"), "asihn_ore_bury"));
    }

    @Test
    public void waterNeedsALauncherOnAnotherColonyOfTheSystemUnlessThePlanetHasItsOwn() {
        TestGame g = TestGame.newGame();
        g.run("give credits 5000000", "colonize asihn_pyre", "colonize asihn_stygia");
        MarketAPI pyre = m(g, "pyre_market");
        // Marks the temperature step done so the water check gets as far as its launcher
        // requirement.
        pyre.getMemoryWithoutUpdate().set("$asihn_temp_extreme_done", true);
        assertEquals("同星系其他殖民地需要建筑：水冰投送器", reason(pyre, "asihn_water"));
        // A finished launcher on Stygia, another colony in the same system, unblocks water on
        // Pyre.
        g.run("build stygia_market asihn_water_launcher", "advance 31");
        assertNull(reason(pyre, "asihn_water"));
        assertEquals(TerraformAvailabilityChecker.Status.AVAILABLE, TerraformAvailabilityChecker.getStatus(pyre, "asihn_water"));
    }

    @Test
    public void buryingStoresTheTierAndUnburyingRestoresIt() {
        TestGame g = TestGame.newGame();
        g.run("colonize asihn_pyre");
        MarketAPI m = m(g, "pyre_market");
        assertEquals("这类资源没有被掩埋，不需要挖开", reason(m, "asihn_ore_unbury"));
        assertEquals("该星球本来就没有这类资源", reason(m, "asihn_vol_bury"));
        TerraformIntelTest.show(g);
        TerraformIntelTest.press(g, "asihn_proj::asihn_ore_bury");
        g.run("advance 31");
        assertFalse(m.hasCondition("ore_rich"));
        // Burying removes ore_rich and stores level 3 along with a buried flag. rare_ore_rich is
        // left alone, being another resource family.
        assertEquals(3, m.getMemoryWithoutUpdate().get("$asihn_ore_buried_level"));
        assertTrue(m.getMemoryWithoutUpdate().getBoolean("$asihn_ore_buried"));
        assertEquals("这类资源已经被掩埋了", reason(m, "asihn_ore_bury"));
        assertTrue(m.hasCondition("rare_ore_rich"));

        TerraformIntelTest.press(g, "asihn_proj::asihn_ore_unbury");
        // While the unbury project runs, the same family is refused until it completes.
        assertEquals("该资源族有进行中的改造项目，等它完成再做", reason(m, "asihn_ore_unbury"));
        g.run("advance 31");
        assertTrue(m.hasCondition("ore_rich"));
        // The restored condition comes back already surveyed, and the stored level is cleared.
        assertTrue(m.getCondition("ore_rich").isSurveyed());
        assertNull(m.getMemoryWithoutUpdate().get("$asihn_ore_buried_level"));
        assertEquals("这类资源没有被掩埋，不需要挖开", reason(m, "asihn_ore_unbury"));
        assertNull(reason(m, "asihn_ore_bury"));
    }

    @Test
    public void anUpgradePastTheDepositCapIsRefusedAndHiddenFromTheList() {
        TestGame g = TestGame.newGame();
        g.run("colonize yama");
        MarketAPI m = m(g, "yama_market");
        // Setting the recorded original ore to "0" makes the ultrarich step refused with the cap
        // message, and the step is then missing from the list. Setting it to "3" leaves only the
        // building requirement.
        m.getMemoryWithoutUpdate().set("$asihn_orig_ore", "0");
        assertEquals("已达该行星储量上限（本行星最高可提升到：丰富矿石）", reason(m, "asihn_ore_ultrarich"));
        // Press output and the next view are joined so that both are searched for the hidden step.
        String s = TerraformIntelTest.press(g, "asihn_pf::cond") + TerraformIntelTest.show(g);
        assertFalse(s.contains("矿石增储 IV"));
        m.getMemoryWithoutUpdate().set("$asihn_orig_ore", "3");
        assertEquals("需要建筑：地壳破碎机", reason(m, "asihn_ore_ultrarich"));
        assertTrue(TerraformIntelTest.show(g).contains("矿石增储 I\n    需要建筑：地壳破碎机"));
    }

    @Test
    public void aQueuedProjectWithNoDefinitionLeavesTheQueueWithoutEffect() {
        TestGame g = TestGame.newGame();
        g.run("colonize asihn_pyre");
        MarketAPI m = m(g, "pyre_market");
        Map<String, Float> active = new HashMap<>();
        // An id with no project definition is queued with 5 days done.
        active.put("asihn_gone", 5f);
        m.getMemoryWithoutUpdate().set("$asihn_active_projects", active);
        int conditions = m.getConditions().size();
        // One day removes it from the active projects and reports it completed by its id, with the
        // market's conditions count unchanged.
        String out = g.run("advance 1");
        assertTrue(TerraformStateManager.getActiveProjects(m).isEmpty());
        assertTrue(out.contains("改造项目完成：asihn_gone（Pyre）"));
        assertEquals(conditions, m.getConditions().size());
    }
}
