/*
 * Builds megastructures on a MegaGame colony and checks the numbers their industries show: supply,
 * demand, upkeep and income multipliers, slots and fleet-size bonuses, special-item fitting, and
 * how input supply and installed cores change them.
 */
package data.scripts.megastructure.industry;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.combat.StatBonus;
import data.scripts.TestGame;
import data.scripts.megastructure.MegaGame;
import org.junit.Test;

public class MegaIndustriesTest {
    /**
     * Both helpers read the modified quantity as an int, the figure the market uses after all
     * modifiers.
     */
    private static int supply(Industry i, String c) { return i.getSupply(c).getQuantity().getModifiedInt(); }
    private static int demand(Industry i, String c) { return i.getDemand(c).getQuantity().getModifiedInt(); }

    @Test
    public void portYardArtCoronalLinkAndFarmRunOnTheirMarketsAndTakeTheirItems() {
        TestGame g = MegaGame.start();
        MarketAPI yardM = MegaGame.build(g, "port_yard"), artM = MegaGame.build(g, "art");
        MarketAPI linkM = MegaGame.build(g, "coronal_link"), farmM = MegaGame.build(g, "station_farm");

        Industry yard = yardM.getIndustry("asihn_mega_port_yard");
        // The yard supplies 12 of each of three goods and 22 ships, and it demands 10 metals and 8
        // rare metals.
        for (String c : new String[]{"heavy_machinery", "supplies", "hand_weapons"}) assertEquals(12, supply(yard, c));
        assertEquals(22, supply(yard, "ships"));
        assertEquals(10, demand(yard, "metals"));
        assertEquals(8, demand(yard, "rare_metals"));
        // The market's production-quality modifier computed from a base of 0 comes to 0.75.
        assertEquals(0.75f, yardM.getStats().getDynamic().getMod("production_quality_mod").computeEffective(0f), 1e-4f);

        Industry art = artM.getIndustry("asihn_art_industry");
        assertEquals(12, supply(art, "luxury_goods"));
        assertEquals(1, supply(art, "domestic_goods"));
        assertEquals(10, demand(art, "food"));
        // The art industry's income multiplier is stored on its market under the id getModId()
        // returns.
        assertEquals(1.25f, artM.getIncomeMult().getMultMods().get(((asihn_ArtIndustry) art).getModId()).value, 1e-4f);

        Industry link = linkM.getIndustry("asihn_coronal_link");
        assertEquals(8, demand(link, "rare_metals"));
        // The link's upkeep has a 1.3 multiplier under "asihn_probe_slot_up".
        assertEquals(1.3f, link.getUpkeep().getMultMods().get("asihn_probe_slot_up").value, 1e-4f);

        Industry farm = farmM.getIndustry("asihn_station_farm");
        assertEquals(6, demand(farm, "heavy_machinery"));
        assertEquals(8, demand(farm, "fuel"));

        g.run("give pristine_nanoforge 1", "give dealmaker_holosuite 1", "give soil_nanites 1");
        // Items that don't fit a building are refused with a message and stay in cargo. The
        // fitting ones are installed one per building.
        assertTrue(g.run("install " + yardM.getId() + " asihn_mega_port_yard dealmaker_holosuite").contains("没有能装"));
        assertTrue(g.run("install " + artM.getId() + " asihn_art_industry soil_nanites").contains("没有能装"));
        g.run("install " + yardM.getId() + " asihn_mega_port_yard pristine_nanoforge",
                "install " + artM.getId() + " asihn_art_industry dealmaker_holosuite",
                "install " + farmM.getId() + " asihn_station_farm soil_nanites");
        assertEquals("pristine_nanoforge", yard.getSpecialItem().getId());
        assertEquals("dealmaker_holosuite", art.getSpecialItem().getId());
        assertEquals("soil_nanites", farm.getSpecialItem().getId());
    }

    @Test
    public void coronalSlotAndFarmFoodFollowTheSupplyOfTheirInputs() {
        TestGame g = MegaGame.start();
        MegaGame.build(g, "port_yard");
        MarketAPI linkM = MegaGame.build(g, "coronal_link"), farmM = MegaGame.build(g, "station_farm");
        StatBonus slots = linkM.getStats().getDynamic().getMod("max_industries");
        Industry farm = farmM.getIndustry("asihn_station_farm");
        // At the start the link has no extra industry slot and the farm makes no food, because no
        // fuel supply is on hand.
        assertNull(slots.getFlatBonuses().get("asihn_probe_slot"));
        assertEquals(0, supply(farm, "food"));

        // Fuel made on the farm's own market, listed after the farm, counts the same.
        farmM.addIndustry("fuelprod");
        // Fuel production on the farm's own market counts after one day, giving 7 food.
        g.run("advance 1");
        assertEquals(7, supply(farm, "food"));
        // Removing it drops the food to 0 at once, with no day passing.
        farmM.removeIndustry("fuelprod", null, false);
        assertEquals(0, supply(farm, "food"));

        MarketAPI gilead = g.sector().getEconomy().getMarket("gilead");
        // A size-12 Gilead making fuel, once both markets are reapplied, gives the link its one
        // extra slot and the farm its 7 food again.
        gilead.setSize(12);
        gilead.removeIndustry("spaceport", null, false);
        gilead.addIndustry("fuelprod");
        linkM.reapply();
        farmM.reapply();
        assertEquals(1f, slots.getFlatBonuses().get("asihn_probe_slot").value, 0f);
        assertEquals(7, supply(farm, "food"));
    }

    @Test
    public void aiTrainingCoresCutDemandAndUpkeep() {
        TestGame g = MegaGame.start();
        MarketAPI forge = MegaGame.build(g, "ai_forge");
        Industry main = forge.getIndustry("asihn_ai_training"), right = forge.getIndustry("asihn_ai_training_right");
        // A beta core in the main training building cuts its supplies demand to 7 and fuel demand
        // to 10, while the right-hand building still demands 8 supplies.
        g.run("give beta_core 1", "install " + forge.getId() + " asihn_ai_training beta_core");
        assertEquals(7, demand(main, "supplies"));
        assertEquals(10, demand(main, "fuel"));
        assertEquals(8, demand(right, "supplies"));
        assertEquals(0.7f, main.getUpkeep().getMultMods().get("asihn_mega_ai_core").value, 0f);
        // The core's 0.7 upkeep multiplier applies only to the building that holds it, and the 0.1
        // "asihn_mega" multiplier is a separate entry.
        assertNull(right.getUpkeep().getMultMods().get("asihn_mega_ai_core"));
        assertEquals(0.1f, main.getUpkeep().getMultMods().get("asihn_mega").value, 0f);
    }

    @Test
    public void supercomputerBurnsCoresOnItsScheduleAndTheOptionSwitchesItsMode() {
        TestGame g = MegaGame.start();
        MarketAPI sc = MegaGame.build(g, "supercomputer");
        MarketAPI aurelia = g.sector().getEconomy().getMarket("aurelia_market");
        String mod = "asihn_supercomputer_" + sc.getId();
        // The alpha core goes into storage and is then installed. After a day storage has none
        // left, and both the supercomputer's market and Aurelia carry a ×2 income mod under one id
        // built from the market id.
        g.run("store " + sc.getId() + " alpha_core 1", "install " + sc.getId() + " asihn_supercomputer alpha_core", "advance 1");
        assertEquals(0f, sc.getSubmarket("storage").getCargo().getCommodityQuantity("alpha_core"), 0f);
        assertEquals(2f, sc.getIncomeMult().getMultMods().get(mod).value, 1e-4f);
        assertEquals(2f, aurelia.getIncomeMult().getMultMods().get(mod).value, 1e-4f);

        g.run("advance 16");
        // After 16 more days the same mod reads 1.2.
        assertEquals(1.2f, sc.getIncomeMult().getMultMods().get(mod).value, 1e-4f);

        assertTrue(g.run("options " + sc.getId() + " asihn_supercomputer").contains("切换超算职能"));
        // Option 1 switches the mode: both income mods are removed and the supercomputer's market
        // gets a 1.12 combat fleet-size bonus.
        g.run("options " + sc.getId() + " asihn_supercomputer 1");
        assertNull(sc.getIncomeMult().getMultMods().get(mod));
        assertNull(aurelia.getIncomeMult().getMultMods().get(mod));
        assertEquals(1.12f, sc.getStats().getDynamic().getMod("combat_fleet_size_mult").getMultBonuses().get(mod).value, 1e-4f);
        // Removing the core removes the fleet-size bonus on Aurelia.
        g.run("install " + sc.getId() + " asihn_supercomputer none");
        assertNull("the alpha's reach goes with it", aurelia.getStats().getDynamic().getMod("combat_fleet_size_mult").getMultBonuses().get(mod));
    }
}
