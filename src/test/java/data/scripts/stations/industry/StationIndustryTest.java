/*
 * Runs the station industries inside a stocked game and reads their supply, demand and upkeep as
 * AI cores and improvements are installed and removed. It covers the gas and nebula siphons,
 * asteroid mining together with a regular mine on the same market, and the planet station's
 * bonuses, which reach both the station and the colony it orbits.
 */
package data.scripts.stations.industry;

import static data.scripts.stations.StationKit.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import org.junit.Test;

/** The station industries at work, with AI cores and improvements from the host's industry screen. */
public class StationIndustryTest {
    /**
     * Both helpers read the modified quantity as an int, so every core and improvement effect is
     * included.
     */
    private static int supply(Industry i, String c) { return i.getSupply(c).getQuantity().getModifiedInt(); }
    private static int demand(Industry i, String c) { return i.getDemand(c).getQuantity().getModifiedInt(); }

    @Test
    public void siphonsMakeVolatilesAndFuelAndCoresAndImprovementChangeThem() {
        TestGame g = stock(TestGame.newGame());
        g.run("give alpha_core 1", "give gamma_core 1");
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        MarketAPI m = station(g, "siphon");
        // After 16 days the station's industry is in place.
        g.run("advance 16");
        Industry gas = m.getIndustry("asihn_siphon_gas_industry");
        assertEquals(3, supply(gas, "volatiles"));
        assertEquals(1, supply(gas, "fuel"));
        assertEquals(2, demand(gas, "supplies"));
        assertEquals(900f, gas.getUpkeep().getModifiedValue(), 0.01f);

        // A gamma core lowers supplies demand from 2 to 1 and leaves upkeep at 900.
        g.run("install " + m.getId() + " asihn_siphon_gas_industry gamma_core");
        assertEquals(1, demand(gas, "supplies"));
        assertEquals(900f, gas.getUpkeep().getModifiedValue(), 0.01f);
        // An alpha core replaces the gamma core. It adds one volatiles and cuts upkeep by a
        // quarter, from 900 to 675.
        g.run("install " + m.getId() + " asihn_siphon_gas_industry alpha_core");
        assertEquals(4, supply(gas, "volatiles"));
        assertEquals(675f, gas.getUpkeep().getModifiedValue(), 0.01f);
        // The improvement adds one more volatiles, taking it from 4 to 5.
        g.run("improve " + m.getId() + " asihn_siphon_gas_industry");
        assertEquals(5, supply(gas, "volatiles"));
        // Installing none removes the core, so upkeep goes back to 900 and supplies demand back to
        // 2.
        g.run("install " + m.getId() + " asihn_siphon_gas_industry none");
        assertEquals(900f, gas.getUpkeep().getModifiedValue(), 0.01f);
        assertEquals(2, demand(gas, "supplies"));
        // The nebula siphon cannot be built on the gas siphon's station.
        assertTrue(g.run("build " + m.getId() + " asihn_siphon_nebula_industry").contains("无法建造：只能建在对应的空间站上。"));

        at(g, "asihn_stygia");
        // In the Stygia system the siphon is built at the fleet position, and it gets the nebula
        // industry.
        press(g, "asihn_station_build::siphon:@asihn_fleet_position");
        g.run("advance 16");
        Industry neb = station(g, "siphon").getIndustry("asihn_siphon_nebula_industry");
        assertEquals(4, supply(neb, "volatiles"));
        assertEquals(1, supply(neb, "fuel"));
    }

    @Test
    public void asteroidMiningMinesTheSystemsOreAndBoostsAMineBuiltBeside() {
        TestGame g = stock(TestGame.newGame());
        g.run("give beta_core 1");
        at(g, "asihn_hidden_station");
        press(g, "asihn_mining_build::mining:@asihn_fleet_position");
        MarketAPI m = station(g, "mining");
        g.run("advance 16");
        Industry ast = m.getIndustry("asihn_asteroid_mining");
        assertEquals(4, supply(ast, "ore"));
        assertEquals(3, supply(ast, "rare_ore"));
        assertEquals(1, demand(ast, "heavy_machinery"));
        assertEquals(1, demand(ast, "supplies"));

        // The regular mine needs 61 days to finish, and the beta core goes into asteroid mining,
        // not into the mine.
        g.run("build " + m.getId() + " mining", "advance 61", "install " + m.getId() + " asihn_asteroid_mining beta_core");
        Industry mine = m.getIndustry("mining");
        assertFalse(mine.isBuilding());
        // With the mine finished, asteroid mining supplies no ore and demands no heavy machinery.
        // The mine supplies 5 ore and 4 rare ore.
        assertEquals(0, supply(ast, "ore"));
        assertEquals(5, supply(mine, "ore"));
        assertEquals(4, supply(mine, "rare_ore"));
        assertEquals(0, demand(ast, "heavy_machinery"));
        // With the beta core, upkeep is 675.
        assertEquals(675f, ast.getUpkeep().getModifiedValue(), 0.01f);
        g.run("improve " + m.getId() + " asihn_asteroid_mining");
        // Improving asteroid mining raises the mine's ore from 5 to 6.
        assertEquals(6, supply(mine, "ore"));
    }

    @Test
    public void thePlanetStationsBonusReachesTheColonyItOrbits() {
        TestGame g = stock(TestGame.newGame());
        g.run("colonize asihn_aurelia", "give alpha_core 1");
        at(g, "asihn_aurelia");
        press(g, "asihn_planet_build::planet:asihn_aurelia");
        MarketAPI st = station(g, "planet");
        MarketAPI colony = g.sector().getEconomy().getMarket("aurelia_market");
        g.run("advance 16");
        // The station market and the colony get the same accessibility bonus and ground-defense
        // multiplier.
        for (MarketAPI m : new MarketAPI[]{st, colony}) {
            // Without a core the bonus is 0.10 flat accessibility, and ground defenses turn 100
            // into 125.
            assertEquals(0.10f, m.getAccessibilityMod().getFlatBonuses().get("asihn_planet_station_acc").value, 1e-4f);
            assertEquals(125f, m.getStats().getDynamic().getMod("ground_defenses_mod").computeEffective(100f), 0.01f);
        }
        // An alpha core plus the improvement, after one day, raise this to 0.16 and to 160 per
        // 100.
        g.run("install " + st.getId() + " asihn_planet_station_industry alpha_core", "improve " + st.getId() + " asihn_planet_station_industry", "advance 1");
        for (MarketAPI m : new MarketAPI[]{st, colony}) {
            assertEquals(0.16f, m.getAccessibilityMod().getFlatBonuses().get("asihn_planet_station_acc").value, 1e-4f);
            assertEquals(160f, m.getStats().getDynamic().getMod("ground_defenses_mod").computeEffective(100f), 0.01f);
        }
        // The colony's memory holds 3 for the alpha core in the station it is orbited by.
        assertEquals(3, colony.getMemoryWithoutUpdate().getInt("$asihn_planet_station_core"));
    }
}
