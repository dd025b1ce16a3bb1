/*
 * Builds the terraforming industries on sample colonies and checks their build rules, their demand
 * and supply, and the conditions or orbiting entities they add and take away. Station markets are
 * faked by setting station memory keys on a colony. Orbiting structures are found by the orbit
 * focus and tag of entities in the market's star system.
 */
package data.scripts.terraforming.industry;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TerraformIndustryTest {
    static MarketAPI m(TestGame g, String id) { return g.sector().getEconomy().getMarket(id); }
    /**
     * Reads the modified supply or demand of one commodity, depending on the flag.
     */
    static int q(Industry i, String commodity, boolean supply) {
        return (supply ? i.getSupply(commodity) : i.getDemand(commodity)).getQuantity().getModifiedInt();
    }
    /**
     * Collects, in the system's entity order, the custom type of each tagged entity that orbits
     * the market's primary entity.
     */
    static List<String> orbiting(TestGame g, MarketAPI m) {
        List<String> out = new ArrayList<>();
        for (SectorEntityToken e : m.getStarSystem().getAllEntities())
            if (e.getOrbitFocus() == m.getPrimaryEntity() && e.hasTag("asihn_orbital")) out.add(e.getCustomEntityType());
        return out;
    }

    @Test
    public void eachBuildingKeepsToItsBuildRule() {
        TestGame g = TestGame.newGame();
        g.run("give credits 5000000", "colonize asihn_pyre", "colonize asihn_stygia", "colonize naraka_giant");
        // The water launcher is refused on lava Pyre but starts on Stygia. The equatorial
        // accelerator starts only on the high-gravity giant.
        assertTrue(g.run("build pyre_market asihn_water_launcher").contains("无法建造：只能建造在冰封、冰火山或海洋行星上"));
        assertTrue(g.run("build stygia_market asihn_water_launcher").contains("开工：水冰投送器"));
        assertTrue(g.run("build pyre_market asihn_equatorial_accelerator").contains("无法建造：该行星不是高重力世界"));
        assertTrue(g.run("build naraka_giant_market asihn_equatorial_accelerator").contains("开工：赤道加速器"));

        MarketAPI pyre = m(g, "pyre_market");
        // These memory keys make Pyre count as a planet station. Surface facilities like the
        // mantle cooler are refused there, while the crust fracturer starts.
        pyre.getMemoryWithoutUpdate().set("$asihn_station_market", true);
        pyre.getMemoryWithoutUpdate().set("$asihn_station_kind", "planet");
        assertTrue(g.run("build pyre_market asihn_mantle_cooler").contains("无法建造：地貌改造设施需要行星地表与地壳"));
        assertTrue(g.run("build pyre_market asihn_crust_fracturer").contains("开工：地壳破碎机"));
        pyre.getMemoryWithoutUpdate().set("$asihn_station_kind", "mining");
        // As a mining station Pyre accepts the water launcher into the build queue, yet still
        // refuses the core heater.
        assertTrue(g.run("build pyre_market asihn_water_launcher").contains("已排入施工队列：水冰投送器"));
        assertTrue(g.run("build pyre_market asihn_core_heater").contains("无法建造：地貌改造设施需要行星地表与地壳"));
    }

    @Test
    public void orbitalThermalBringsShadesOrMirrorsAndTheSolarArrayAndRemovalTakesThemAway() {
        TestGame g = TestGame.newGame();
        // Both colonies build the orbital thermal array.
        g.run("give credits 5000000", "colonize asihn_pyre", "colonize asihn_stygia",
                "build pyre_market asihn_orbital_thermal", "build stygia_market asihn_orbital_thermal");
        MarketAPI pyre = m(g, "pyre_market"), stygia = m(g, "stygia_market");
        // Before the array finishes, no solar array condition is present.
        assertFalse(pyre.hasCondition("solar_array"));
        g.run("advance 46");
        // After 46 days hot Pyre has three shades and cold Stygia has three mirrors. The
        // industry's name and image follow that variant.
        assertEquals(List.of("asihn_orbital_shade", "asihn_orbital_shade", "asihn_orbital_shade"), orbiting(g, pyre));
        assertEquals(List.of("asihn_orbital_mirror", "asihn_orbital_mirror", "asihn_orbital_mirror"), orbiting(g, stygia));
        assertEquals("遮阳板阵列", pyre.getIndustry("asihn_orbital_thermal").getCurrentName());
        assertEquals("graphics/terraforming/icons/industry/orbital_mirror.png", stygia.getIndustry("asihn_orbital_thermal").getCurrentImage());
        assertTrue(pyre.hasCondition("solar_array") && pyre.getCondition("solar_array").isSurveyed());
        // The array suppresses cold on Stygia and demands 3 supplies and 3 heavy machinery there.
        assertTrue(stygia.isConditionSuppressed("cold"));
        assertEquals(3, q(stygia.getIndustry("asihn_orbital_thermal"), "supplies", false));
        assertEquals(3, q(stygia.getIndustry("asihn_orbital_thermal"), "heavy_machinery", false));

        // Removing Stygia's array takes its mirrors, its solar array and the cold suppression.
        // Pyre's three shades stay.
        stygia.removeIndustry("asihn_orbital_thermal", null, false);
        assertTrue(orbiting(g, stygia).isEmpty());
        assertFalse(stygia.hasCondition("solar_array"));
        assertFalse(stygia.isConditionSuppressed("cold"));
        assertEquals(3, orbiting(g, pyre).size());
    }

    @Test
    public void heatersAndHusbandryDemandByTheirTablesAndBringTheirConditions() {
        TestGame g = TestGame.newGame();
        g.run("give credits 5000000", "colonize asihn_pyre", "colonize asihn_stygia",
                "build pyre_market asihn_dangerous_husbandry", "build stygia_market asihn_core_heater", "advance 61");
        MarketAPI pyre = m(g, "pyre_market"), stygia = m(g, "stygia_market");
        Industry heater = stygia.getIndustry("asihn_core_heater");
        // The heater demands 5 heavy machinery, 5 volatiles and 5 fuel and no supplies, and adds
        // the heat field condition.
        assertEquals(5, q(heater, "heavy_machinery", false));
        assertEquals(5, q(heater, "volatiles", false));
        assertEquals(5, q(heater, "fuel", false));
        assertEquals(0, q(heater, "supplies", false));
        assertTrue(stygia.hasCondition("asihn_core_heat_field"));

        Industry farm = pyre.getIndustry("asihn_dangerous_husbandry");
        // The farm supplies 2 food and no organs, demands 2 marines, and raises ground defenses
        // from 100 to 120.
        assertEquals(2, q(farm, "food", true));
        assertEquals(0, q(farm, "organs", true));
        assertEquals(2, q(farm, "marines", false));
        assertEquals(120f, pyre.getStats().getDynamic().getMod("ground_defenses_mod").computeEffective(100f), 0.01f);
        assertTrue(pyre.hasCondition("asihn_dangerous_husbandry"));
        // Adding decivilized makes the farm supply 2 organs.
        pyre.addCondition("decivilized");
        assertEquals(2, q(farm, "organs", true));

        // A day later the removed condition is back, because the farm still stands.
        pyre.removeCondition("asihn_dangerous_husbandry");
        g.run("advance 1");
        assertTrue(pyre.hasCondition("asihn_dangerous_husbandry"));
        // Removing the industries removes their conditions, and ground defenses go back to 100.
        pyre.removeIndustry("asihn_dangerous_husbandry", null, false);
        stygia.removeIndustry("asihn_core_heater", null, false);
        assertFalse(pyre.hasCondition("asihn_dangerous_husbandry"));
        assertFalse(stygia.hasCondition("asihn_core_heat_field"));
        assertEquals(100f, pyre.getStats().getDynamic().getMod("ground_defenses_mod").computeEffective(100f), 0.01f);
        // After a day, a heat field added with no heater is removed, while a solar array added by
        // hand is kept.
        stygia.addCondition("asihn_core_heat_field");
        stygia.addCondition("solar_array");
        g.run("advance 1");
        assertFalse(stygia.hasCondition("asihn_core_heat_field"));
        assertTrue("the planet's own solar array stays", stygia.hasCondition("solar_array"));
    }
}
