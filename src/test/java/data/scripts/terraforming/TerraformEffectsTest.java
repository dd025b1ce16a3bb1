/*
 * Finishes terraforming projects and checks what they change on the planet and its market.
 * Rebuilding the atmosphere swaps the airless condition for a thin atmosphere, sets a done flag
 * and redraws the planet while keeping its type. Habitability makes the planet semi-terran,
 * records its original type and opens the type-change projects.
 */
package data.scripts.terraforming;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.Planet;
import com.fs.starfarer.campaign.PlanetSpec;
import data.scripts.TestGame;
import data.scripts.terraforming.ui.TerraformIntelTest;
import org.junit.Test;

public class TerraformEffectsTest {
    /**
     * Looks a market up by id in the sector economy.
     */
    static MarketAPI m(TestGame g, String id) { return g.sector().getEconomy().getMarket(id); }

    @Test
    public void rebuildingTheAtmosphereSwapsConditionsSetsTheFlagAndRedrawsThePlanet() {
        TestGame g = TestGame.newGame();
        // The atmospheric building needs 31 days before the project can start.
        g.run("colonize asihn_pyre", "give credits 2000000", "build pyre_market asihn_atmospheric", "advance 31");
        TerraformIntelTest.press(g, "asihn_proj::asihn_atmo");
        // After 91 days the project has finished and a completion message is printed.
        String out = g.run("advance 91");
        assertTrue(out.contains("[消息] 改造项目完成：重建大气（Pyre）"));
        MarketAPI m = m(g, "pyre_market");
        assertFalse(m.hasCondition("no_atmosphere"));
        assertTrue(m.hasCondition("thin_atmosphere"));
        assertTrue(m.getMemoryWithoutUpdate().getBoolean("$asihn_atmo_done"));
        // The applied spec is read through the game's own planet classes to check the redrawn
        // clouds, thickness and description.
        PlanetSpec spec = (PlanetSpec) ((Planet) m.getPlanetEntity()).getAppliedSpec();
        // The type id stays lava, so only the look changes.
        assertEquals("lava", m.getPlanetEntity().getTypeId());
        assertEquals("graphics/planets/clouds_atmo.png", spec.getCloudTexture());
        assertEquals(0.15f, spec.getAtmosphereThickness(), 0.001f);
        assertEquals("asihn_atmo", spec.descriptionId);
        assertEquals(TerraformAvailabilityChecker.Status.COMPLETED, TerraformAvailabilityChecker.getStatus(m, "asihn_atmo"));
    }

    @Test
    public void habitabilityTurnsThePlanetSemiTerranAndOpensTheTypeProjects() {
        TestGame g = TestGame.newGame();
        g.run("colonize asihn_fimbul", "give credits 2000000", "build fimbul_market asihn_biomass_seeder", "advance 31");
        MarketAPI m = m(g, "fimbul_market");
        assertEquals("缺少前置：引入水源 完成", TerraformAvailabilityChecker.getBlockingReason(m, "asihn_habitable"));
        // Sets the water prerequisite's done flag directly in place of running that project.
        g.run("mem fimbul_market $asihn_water_done true");
        TerraformIntelTest.press(g, "asihn_proj::asihn_habitable");
        // The first instant press arms the confirm button and the second finishes the project.
        TerraformIntelTest.press(g, "asihn_instant::asihn_habitable", "asihn_instant::asihn_habitable");
        assertEquals("asihn_semi_terran", m.getPlanetEntity().getTypeId());
        assertEquals("半类地", m.getPlanetEntity().getTypeNameWithWorld());
        assertTrue(m.hasCondition("habitable"));
        assertTrue(m.getMemoryWithoutUpdate().getBoolean("$asihn_habitable_done"));
        // The original type is recorded as tundra, and it stays tundra after the later change to
        // water.
        assertEquals("tundra", m.getMemoryWithoutUpdate().get("$asihn_original_type"));

        TerraformIntelTest.press(g, "asihn_proj::asihn_type_water");
        // The type change finishes within 61 days.
        String out = g.run("advance 61");
        assertTrue(out.contains("[消息] 改造项目完成：改造为海洋（Fimbul）"));
        assertEquals("water", m.getPlanetEntity().getTypeId());
        assertEquals("该星球已经是这个类型", TerraformAvailabilityChecker.getBlockingReason(m, "asihn_type_water"));
        // Other type projects stay open once the planet has one type, and only its current type is
        // refused.
        assertEquals(TerraformAvailabilityChecker.Status.AVAILABLE, TerraformAvailabilityChecker.getStatus(m, "asihn_type_terran"));
        assertEquals("tundra", m.getMemoryWithoutUpdate().get("$asihn_original_type"));
    }
}
