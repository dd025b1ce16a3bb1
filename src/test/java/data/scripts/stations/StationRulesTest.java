/*
 * Checks when the station builders refuse and where build costs are paid from, by driving a
 * scripted TestGame. Each test stocks a new game, moves the fleet with at, reads the intel panel
 * text with intel and clicks its buttons with press. It then checks that text, the station markets
 * that station finds, and cargo or credit totals. Cases covered: credits one short, a system
 * colony's storage paying before the fleet, the asteroid-terrain rule for mining, planet-station
 * size, ownership, distance and per-planet cap, re-colonizing an abandoned siphon, and an
 * expansion refused for lack of credits.
 */
package data.scripts.stations;

import static data.scripts.stations.StationKit.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;
import data.scripts.TestGame;
import org.junit.Test;

/** Where the station rules say no, and the costs' sources. */
public class StationRulesTest {
    @Test
    public void oneShortOfTheCreditsRefusesWithTheCostAndChargesNothing() {
        TestGame g = stock(TestGame.newGame());
        // Takes credits away so the fleet keeps 49999, which the last assertion checks, one below
        // the 50000 that both refusals quote.
        g.run("give credits -950001");
        at(g, "asihn_hidden_station");
        String view = intel(g);
        assertTrue(view, view.contains("Elysium  星云（在舰队位置建造）\n    挥发物：丰富挥发物\n    信用点不足（需要 50000）（只统计舰队货舱）"));
        assertTrue(view.contains("Elysium  小行星地形（采矿站）\n    信用点不足（需要 50000）（只统计舰队货舱）"));
        assertTrue(view.contains("(2) [殖民该站] asihn_colonize_build::colonize:asihn_hidden_station"));
        // A refused build offers no button, so pressing its id only returns the missing-button
        // message and no mining station appears.
        assertTrue(press(g, "asihn_mining_build::mining:@asihn_fleet_position").contains("没有这个按钮"));
        assertNull(station(g, "mining"));
        assertEquals(49999f, g.sector().getPlayerFleet().getCargo().getCredits().get(), 0.5f);
    }

    @Test
    public void aColonyInTheSystemPaysFromItsStorageFirst() {
        TestGame g = stock(TestGame.newGame());
        g.run("colonize asihn_aurelia");
        // The colony at Aurelia is in the same system as Empyrean, so its storage counts toward
        // the siphon's metal cost.
        CargoAPI store = g.sector().getEconomy().getMarket("aurelia_market").getSubmarket("storage").getCargo();
        store.addCommodity("metals", 200f);
        g.sector().getPlayerFleet().getCargo().removeCommodity("metals", 8900f);
        at(g, "asihn_empyrean");
        assertTrue(intel(g).contains("(2) [建造虹吸站] asihn_station_build::siphon:asihn_empyrean"));
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        // Both the 200 metals in storage and what the fleet had left are used up. The panel then
        // reports that the next siphon needs 300 metals, counted over storage and hold together.
        assertEquals(0f, store.getCommodityQuantity("metals"), 0f);
        assertEquals(0f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("metals"), 0f);
        assertTrue(intel(g).contains("金属不足（需要 300）（本星系殖民地仓库与舰队货舱合并计算）"));
    }

    @Test
    public void miningNeedsTheFleetInAsteroidTerrain() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_empyrean");
        assertTrue(intel(g).contains("把舰队停在小行星带或小行星场里即可在此建造。"));
        assertTrue(asihn_MiningStation.findTargets().isEmpty());
        // A Target of kind mining, built with a null entity, is enough to reach the fleet-position
        // check, which is refused while the fleet sits at Empyrean.
        assertEquals("舰队必须停在小行星带或小行星场里", asihn_SiphonStation.getBlockingReason(
                new asihn_SiphonStation.Target(null, false, "Elysium", 0f, "mining", 0f, 0f)));
        at(g, "asihn_hidden_station");
        assertTrue(asihn_MiningStation.fleetInAsteroidTerrain());
    }

    @Test
    public void planetStationsNeedABigEnoughOwnPlanetNearbyAndStopAtThreePerPlanet() {
        TestGame g = stock(TestGame.newGame());
        g.run("colonize asihn_fimbul", "colonize asihn_aurelia", "give metals 9000", "give crew 9000", "give rare_metals 1000");
        at(g, "asihn_fimbul");
        String view = intel(g);
        // Fimbul is refused for its radius of 70 against the 125 minimum. Aurelia is refused for
        // distance from there, and Pyre is refused for not being the player's.
        assertTrue(view, view.contains("Fimbul  行星（你的）\n    行星半径过小（70，需至少 125），无法维持稳定轨道"));
        assertTrue(view.contains("Aurelia  行星（你的）\n    距离过远"));
        assertTrue(view.contains("Pyre  行星（中立）\n    只能在自己殖民的行星轨道上建造"));

        at(g, "asihn_aurelia");
        // Three presses build three stations around Aurelia. The newest one is named with the
        // third numeral, and countPlanetStations then reports 3.
        for (int i = 0; i < 3; i++) press(g, "asihn_planet_build::planet:asihn_aurelia");
        assertEquals("Aurelia 行星站 三", station(g, "planet").getName());
        assertEquals(3, asihn_PlanetStation.countPlanetStations((com.fs.starfarer.api.campaign.PlanetAPI) g.sector().getEntityById("asihn_aurelia")));
        assertTrue(intel(g).contains("Aurelia  行星（你的）\n    该行星的轨道站已达上限（3）"));
    }

    @Test
    public void anAbandonedSiphonStationComesBackAsASiphonWhenColonized() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        MarketAPI old = station(g, "siphon");
        SectorEntityToken st = old.getPrimaryEntity();
        // These steps turn the station into an abandoned one: its market is removed, the entity
        // becomes neutral, and an abandoned-station market is set on it.
        g.sector().getEconomy().removeMarket(old);
        st.setFaction("neutral");
        Misc.setAbandonedStationMarket("old_siphon", st);
        at(g, "asihn_empyrean");
        // The entity still reports its origin as siphon after abandonment, so colonizing it
        // restores the gas siphon setup checked below.
        assertEquals("siphon", asihn_AbandonedStation.sourceKind(st));
        press(g, "asihn_colonize_build::colonize:" + st.getId());
        MarketAPI m = st.getMarket();
        assertEquals("colonize", m.getMemoryWithoutUpdate().getString("$asihn_station_kind"));
        assertEquals("gas", m.getMemoryWithoutUpdate().getString("$asihn_siphon_variant"));
        assertTrue(m.hasCondition("volatiles_trace"));
        assertTrue(m.isConditionSuppressed("no_atmosphere"));
        // The siphon industry is only checked after 16 days, time in which the new market gets it.
        g.run("advance 16");
        assertNotNull(m.getIndustry("asihn_siphon_gas_industry"));
    }

    @Test
    public void anExpansionShortOfCreditsIsRefusedAndChangesNothing() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        MarketAPI m = station(g, "siphon");
        // Leaves credits below the 150000 that the expansion quotes. Colony storage is also
        // counted for that cost, but it holds no credits here.
        g.run("give credits -800001");
        press(g, m.getId());
        String view = intel(g);
        assertTrue(view, view.contains("扩建空间站：信用点不足（需要 150000）（本星系殖民地仓库与舰队货舱合并计算）"));
        assertTrue(press(g, "asihn_station_expand::" + m.getId()).contains("没有这个按钮"));
        // The refused expansion leaves the crowding threshold at its starting 3.
        assertEquals(3, data.scripts.stations.conditions.asihn_CrampedQuarters.getThreshold(m));
    }
}
