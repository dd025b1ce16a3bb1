/*
 * Builds a fresh test game, runs the Elysium generator once on its sector, then checks the result
 * only through the sector's own lookups. Planets, the hidden station, objectives and the gate are
 * found by id, and the terrain is found through the system's terrain copy. The checks therefore
 * depend on the exact ids, counts and condition names the generator produces. The last two
 * assertions probe the shared hyperspace terrain around the system's location to find how far its
 * clearing reaches.
 */
package data.scripts.world.systems;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseRingTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import data.scripts.TestGame;
import org.junit.Test;

public class ElysiumTest {
    @Test
    public void generatesTheBinarySystemWithItsMarketsStationAndObjectives() {
        TestGame g = TestGame.newGame();
        // Every lookup below reads g.sector(), so the generator must run on this same sector
        // before any assertion.
        new Elysium().generate(g.sector());
        StarSystemAPI sys = g.sector().getStarSystem("Elysium");
        assertNotNull(sys);
        assertEquals("star_yellow", sys.getStar().getTypeId());
        assertEquals("asihn_vela", sys.getSecondary().getId());

        // Each of these five planets must carry a conditions-only market whose primary entity is
        // the planet itself. A missing id gives a null p, and p.getMarket() then throws a
        // NullPointerException instead of failing an assertion.
        for (String id : new String[]{"asihn_pyre", "asihn_aurelia", "asihn_empyrean_i", "asihn_stygia", "asihn_fimbul"}) {
            PlanetAPI p = (PlanetAPI) g.sector().getEntityById(id);
            MarketAPI m = p.getMarket();
            assertSame(p, m.getPrimaryEntity());
            assertTrue(m.isPlanetConditionMarketOnly());
        }
        assertTrue(((PlanetAPI) g.sector().getEntityById("asihn_pyre")).getMarket().hasCondition("very_hot"));
        // The unnumbered id must exist but have no market. If that entity were missing, getMarket
        // would throw rather than the assertion failing.
        assertNull(((PlanetAPI) g.sector().getEntityById("asihn_empyrean")).getMarket());

        // Belts and rings are counted by their type string and must match exactly, so adding or
        // removing one in the generator breaks the test.
        int belts = 0, rings = 0;
        boolean aether = false, nebula = false;
        for (CampaignTerrainAPI t : sys.getTerrainCopy()) {
            if ("asteroid_belt".equals(t.getType())) belts++;
            if ("ring".equals(t.getType())) rings++;
            // The pattern match filters and casts in one step, so ring params are read only from
            // ring-based plugins; the Aether name check does not depend on the type string.
            if (t.getPlugin() instanceof BaseRingTerrain r && "Aether Ring".equals(r.getRingParams().name)) aether = true;
            if ("nebula".equals(t.getType())) nebula = true;
        }
        assertEquals(4, belts);
        assertEquals(3, rings);
        assertTrue(aether);
        assertTrue(nebula);

        SectorEntityToken station = g.sector().getEntityById("asihn_hidden_station");
        MarketAPI sm = station.getMarket();
        assertTrue(sm.hasCondition("abandoned_station"));
        // The delta of 0 means the storage must hold exactly 5 pristine nanoforges.
        assertEquals(5f, sm.getSubmarket("storage").getCargo().getQuantity(
                com.fs.starfarer.api.campaign.CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("pristine_nanoforge", null)), 0f);
        // Exact stack and mothballed-ship counts, 14 and 9, tie the test to the station's full
        // loot list.
        assertEquals(14, sm.getSubmarket("storage").getCargo().getStacksCopy().size());
        assertEquals(9, sm.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy().size());

        // The id is passed as the failure message, so a failure names the missing entity.
        for (String id : new String[]{"asihn_relay", "asihn_aurelia_nav", "asihn_vela_sensor", "asihn_gate"}) assertNotNull(id, g.sector().getEntityById(id));
        assertEquals("inactive_gate", g.sector().getEntityById("asihn_gate").getCustomEntityType());
        assertTrue(g.sector().getEntityById("asihn_relay").getMemoryWithoutUpdate().getBoolean("$patrolAllowTOff"));
        assertFalse(sys.getJumpPoints().isEmpty());

        // The hyperspace terrain is shared and is not part of sys, so this reads whatever clearing
        // generate applied around the system's location.
        HyperspaceTerrainPlugin hyper = (HyperspaceTerrainPlugin) Misc.getHyperspaceTerrain().getPlugin();
        // A point at the max hyperspace radius along +x must be cleared, and one 1000 units
        // further out must not be.
        assertTrue(hyper.isCleared(sys.getLocation().x + sys.getMaxRadiusInHyperspace(), sys.getLocation().y));
        assertFalse(hyper.isCleared(sys.getLocation().x + sys.getMaxRadiusInHyperspace() + 1000f, sys.getLocation().y));
    }
}
