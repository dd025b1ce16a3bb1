/*
 * Runs the station-building jobs from the console as a player would, through StationKit. stock
 * loads the fleet with goods and brings credits to a million, at moves the fleet to a target, and
 * intel prints the station intel. press clicks one of the intel's buttons, and station returns the
 * newest player market of a kind. Build button ids join a job, a kind and a target, with
 * @asihn_fleet_position meaning the fleet's current spot. Each test checks what a build costs
 * against the stocked million credits and 9000 metals.
 */
package data.scripts.stations;

import static data.scripts.stations.StationKit.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.CampaignUI;
import data.scripts.TestGame;
import org.junit.Test;

/** The station jobs as a player runs them from the console: the intel, each kind of build, expansion. */
public class StationJobsTest {
    @Test
    public void stationIntelListsStationsAndTheCatalogueWithCostsAndReasons() {
        TestGame g = stock(TestGame.newGame());
        String before = intel(g);
        assertTrue(before, before.contains("你还没有空间站。"));
        // The first cost line is the siphon station's, as the 950000 credits and 8700 metals left
        // after one siphon build show.
        assertTrue(before.contains("造价：50000 信用点、300 金属、100 稀有金属、500 船员、200 重型机械"));
        assertTrue(before.contains("造价：75000 信用点、800 金属、150 稀有金属、800 船员、500 重型机械"));
        // Targets that cannot be used are still listed, each with its reason.
        assertTrue(before.contains("这里没有可用的目标"));
        assertTrue(before.contains("Chicomoztoc  行星（霸主）\n    只能在自己殖民的行星轨道上建造"));

        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        String after = intel(g);
        assertTrue(after, after.contains("已建空间站：1"));
        // A built station appears in the intel under its name and market id.
        assertTrue(after.contains("[Empyrean Siphon Station] " + station(g, "siphon").getId()));
        assertTrue(after.contains("Empyrean  气态巨行星\n    挥发物：微量挥发物\n    该目标上已经有一座虹吸站"));
        assertTrue(after.contains("废弃的补给站  废弃空间站\n    距离过远"));
    }

    @Test
    public void siphonStationAtAGasGiantIsAPlayerColonyThatSiphonsGas() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_empyrean");
        CargoAPI cargo = g.sector().getPlayerFleet().getCargo();
        float crew = cargo.getCommodityQuantity("crew");
        String out = press(g, "asihn_station_build::siphon:asihn_empyrean");
        assertTrue(out, out.contains("已按下：建造虹吸站"));
        MarketAPI m = station(g, "siphon");
        SectorEntityToken st = m.getPrimaryEntity();
        assertTrue(st.hasTag("asihn_siphon"));
        assertEquals("asihn_siphon_station_small", st.getCustomEntityType());
        // A siphon station at a gas giant orbits that planet.
        assertSame(g.sector().getEntityById("asihn_empyrean"), st.getOrbitFocus());
        assertEquals("gas", m.getMemoryWithoutUpdate().getString("$asihn_siphon_variant"));
        assertEquals(3, m.getSize());
        for (String c : new String[]{"volatiles_trace", "asihn_station_environment", "asihn_cramped_quarters"}) assertTrue(c, m.hasCondition(c));
        assertNotNull(m.getSubmarket("storage"));
        // 1,000,000 minus 50000 credits, and 9000 minus 300 metals.
        assertEquals(950000f, cargo.getCredits().get(), 0.5f);
        assertEquals(8700f, cargo.getCommodityQuantity("metals"), 0f);
        assertEquals(crew - 500f, cargo.getCommodityQuantity("crew"), 0f);

        // 31 days finish the queued gas industry, which then supplies 3 volatiles.
        g.run("advance 31");
        assertNotNull(m.getIndustry("spaceport"));
        assertFalse(m.getIndustry("asihn_siphon_gas_industry").isBuilding());
        assertEquals(3, m.getIndustry("asihn_siphon_gas_industry").getSupply("volatiles").getQuantity().getModifiedInt());
    }

    @Test
    public void siphonStationInTheNebulaStandsWhereTheFleetIs() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_stygia");
        assertTrue(intel(g).contains("Elysium  星云（在舰队位置建造）\n    挥发物：丰富挥发物"));
        press(g, "asihn_station_build::siphon:@asihn_fleet_position");
        MarketAPI m = station(g, "siphon");
        assertEquals("nebula", m.getMemoryWithoutUpdate().getString("$asihn_siphon_variant"));
        assertTrue(m.hasCondition("volatiles_abundant"));
        // A nebula siphon has no orbit focus and stands at the fleet's location.
        assertNull(m.getPrimaryEntity().getOrbitFocus());
        assertEquals(g.sector().getPlayerFleet().getLocation(), m.getPrimaryEntity().getLocation());
        g.run("advance 16");
        assertNotNull(m.getIndustry("asihn_siphon_nebula_industry"));
    }

    @Test
    public void miningStationsInAnAsteroidBeltUpToTheSystemCap() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_hidden_station");
        assertTrue(intel(g).contains("本星系矿石等级：丰富（稀有元素同级）"));
        // Three mining stations at the fleet position fill the system's cap of three.
        for (int i = 0; i < 3; i++) press(g, "asihn_mining_build::mining:@asihn_fleet_position");
        MarketAPI m = station(g, "mining");
        assertTrue(m.getPrimaryEntity().hasTag("asihn_mining"));
        assertEquals("Elysium Mining Station", m.getName());
        assertTrue(m.hasCondition("ore_abundant") && m.hasCondition("rare_ore_abundant"));
        assertEquals(3, asihn_MiningStation.countMiningStations(m.getStarSystem()));

        String fourth = intel(g);
        assertTrue(fourth, fourth.contains("Elysium  小行星地形（采矿站）\n    本星系的采矿站已达上限（3）"));
        // A fourth build is refused, and its button is no longer offered.
        assertTrue(press(g, "asihn_mining_build::mining:@asihn_fleet_position").contains("没有这个按钮"));
        // 1,000,000 minus three builds at 50000 each.
        assertEquals(850000f, g.sector().getPlayerFleet().getCargo().getCredits().get(), 0.5f);
    }

    @Test
    public void colonizingTheAbandonedStationHandsItsStorageAndShipsToThePlayer() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_hidden_station");
        int ships = g.sector().getPlayerFleet().getFleetData().getMembersListCopy().size();
        press(g, "asihn_colonize_build::colonize:asihn_hidden_station");
        SectorEntityToken st = g.sector().getEntityById("asihn_hidden_station");
        MarketAPI m = st.getMarket();
        assertSame(m, station(g, "colonize"));
        assertFalse(m.hasCondition("abandoned_station"));
        // Colonizing removes the old abandoned market from the economy and hands the station to
        // the player.
        assertFalse(g.sector().getEconomy().getMarketsCopy().contains(g.sector().getEconomy().getMarket("asihn_hidden_station_market")));
        assertEquals("player", st.getFaction().getId());
        // Nine ships and five pristine nanoforges move from the station's storage to the fleet,
        // leaving the storage empty.
        assertEquals(ships + 9, g.sector().getPlayerFleet().getFleetData().getMembersListCopy().size());
        assertEquals(5f, g.sector().getPlayerFleet().getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData("pristine_nanoforge", null)), 0f);
        assertTrue(m.getSubmarket("storage").getCargo().isEmpty());
        // Colonizing costs 25000 credits.
        assertEquals(975000f, g.sector().getPlayerFleet().getCargo().getCredits().get(), 0.5f);
        assertTrue(intel(g).contains("本星系里没有可殖民的废弃空间站。"));
    }

    @Test
    public void planetStationOrbitsThePlayersOwnPlanet() {
        TestGame g = stock(TestGame.newGame());
        // The planet is colonized first, because planet stations may only be built around the
        // player's own colony.
        g.run("colonize asihn_aurelia");
        at(g, "asihn_aurelia");
        assertTrue(intel(g).contains("Aurelia  行星（你的）\n  (" ));
        press(g, "asihn_planet_build::planet:asihn_aurelia");
        MarketAPI m = station(g, "planet");
        assertEquals("Aurelia 行星站", m.getName());
        assertTrue(m.getPrimaryEntity().hasTag("asihn_planet"));
        assertSame(g.sector().getEntityById("asihn_aurelia"), m.getPrimaryEntity().getOrbitFocus());
        // The station orbits at a radius of 525.
        assertEquals(525f, m.getPrimaryEntity().getCircularOrbitRadius(), 0.01f);
        g.run("advance 16");
        assertNotNull(m.getIndustry("asihn_planet_station_industry"));
    }

    @Test
    public void expandingRaisesTheCapClearsThePenaltyAndIsRefusedBelowTheCap() {
        TestGame g = stock(TestGame.newGame());
        at(g, "asihn_empyrean");
        press(g, "asihn_station_build::siphon:asihn_empyrean");
        MarketAPI m = station(g, "siphon");
        // 70 days on the siphon station build up a cramped-quarters penalty of 2.
        g.run("advance 70");
        assertEquals(2, data.scripts.stations.conditions.asihn_CrampedQuarters.getPenalty(m));
        // Pressing the market id opens that station's view, with its cap, penalty and expansion
        // cost.
        press(g, m.getId());
        String view = intel(g);
        assertTrue(view, view.contains("拥挤居住区上限：3（已扩建 0 次）\n  已累积稳定度惩罚：-2"));
        assertTrue(view.contains("造价：150000 信用点、900 金属、300 稀有金属、1500 船员、600 重型机械"));

        // Expanding raises the cap from 3 to 4 and clears the penalty, leaving stability at 5.
        // Size 3 is now below the cap, so a further expansion is refused.
        press(g, "asihn_station_expand::" + m.getId());
        String after = intel(g);
        assertTrue(after, after.contains("拥挤居住区上限：4（已扩建 1 次）\n  扩建空间站：规模尚未达到拥挤上限（3 / 4）"));
        assertEquals(5f, m.getStability().getModifiedValue(), 0f);
        // 1,000,000 minus 50000 for the siphon and 150000 for the expansion. Metals are 9000 minus
        // 300 minus 900.
        assertEquals(800000f, g.sector().getPlayerFleet().getCargo().getCredits().get(), 0.5f);
        assertEquals(7800f, g.sector().getPlayerFleet().getCargo().getCommodityQuantity("metals"), 0f);
    }

    @Test
    public void theFirstColonyThroughAStationAsksForTheFactionSetupOnce() {
        TestGame g = stock(TestGame.newGame());
        CampaignUI ui = g.sector().getCampaignUI();
        at(g, "asihn_hidden_station");
        // The first colony made through a station shows the faction setup dialog and pauses the
        // sector.
        String out = press(g, "asihn_mining_build::mining:@asihn_fleet_position");
        assertTrue(out, out.contains("[玩家势力设置对话框]"));
        assertTrue(g.sector().isPaused());
        // A second station build plus a day still leaves the dialog shown once, and the sector
        // memory records that it was shown.
        press(g, "asihn_station_build::siphon:@asihn_fleet_position");
        g.run("advance 1");
        assertEquals(1, ui.getFactionConfigShown());
        assertTrue(g.sector().getMemoryWithoutUpdate().getBoolean("$shownFactionConfigDialog"));
    }
}
