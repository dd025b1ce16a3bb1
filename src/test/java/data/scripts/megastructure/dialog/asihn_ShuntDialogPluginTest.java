/*
 * Plays the shunt megastructure's conversation through console picks and checks the fights, the
 * loot, the yearly sub-core and the item hand-ins that unlock the threat and dweller modes. Every
 * test builds a finished shunt with built() and parks the fleet there, so each "interact" opens
 * its dialog. One check compares the preview with the spawned fleet in asihn_OmegaFleets, the
 * source of each fight.
 */
package data.scripts.megastructure.dialog;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.Global;
import data.scripts.TestGame;
import data.scripts.megastructure.asihn_Megastructure;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The shunt's conversation from the console: fights, loot, the sub-core and the items that unlock the other modes. */
public class asihn_ShuntDialogPluginTest {
    /** A finished megastructure of this kind at Elysium, placed the way construction finishes it. */
    public static SectorEntityToken built(TestGame g, String kind) {
        // The site orbits Elysium's star at radius 3000 and carries the kind in "$asihn_mega_kind"
        // before completeSite turns it into the finished structure. The stabilizer and officer
        // tests reuse this helper.
        StarSystemAPI sys = g.sector().getStarSystem("Elysium");
        SectorEntityToken site = sys.addCustomEntity(null, null, "asihn_mega_site", "player");
        site.setCircularOrbit(sys.getStar(), 0f, 3000f, 100f);
        site.getMemoryWithoutUpdate().set("$asihn_mega_kind", kind);
        SectorEntityToken tok = asihn_Megastructure.completeSite(asihn_Megastructure.spec(kind), sys, site);
        // The fleet is moved onto the finished token so later "interact" commands reach it.
        g.run("goto " + tok.getId());
        return tok;
    }

    /**
     * The full pick sequence for one fight: open the points page, set the value, confirm it, then
     * start.
     */
    private static String fight(TestGame g, String shunt, int points) {
        return g.run("interact " + shunt, "pick asihn_shunt_points", "pick asihn_shunt_selector " + points,
                "pick asihn_shunt_confirm", "pick asihn_shunt_start");
    }

    private static float cargo(TestGame g, String id) {
        return g.sector().getPlayerFleet().getCargo().getCommodityQuantity(id);
    }

    /**
     * Counts Elysium fleets flagged "$asihn_shunt_practice". The tests expect zero after every
     * fight, so the enemy fleet does not linger.
     */
    private static int practiceFleets(TestGame g) {
        int n = 0;
        for (CampaignFleetAPI f : g.sector().getStarSystem("Elysium").getFleets())
            if (f.getMemoryWithoutUpdate().getBoolean("$asihn_shunt_practice")) n++;
        return n;
    }

    @Test
    public void aWonFightShowsTheFleetsWeaponsAsLootAndTheFleetLeaves() {
        TestGame g = TestGame.newGame();
        String shunt = built(g, "shunt").getId();
        CampaignFleetAPI pf = g.sector().getPlayerFleet();
        // Fifty capital hulls make sure the player wins the 2000-point fight.
        for (int i = 0; i < 50; i++) pf.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "capital_a_Hull"));

        String page = g.run("interact " + shunt, "pick asihn_shunt_points", "pick asihn_shunt_selector 2000");
        // The preview rounds below the selected value: 33 ships at 60 points plus one at 16 make
        // 1980 + 16 = 1996 points from 34 ships.
        assertTrue(page, page.contains("敌方编成：34 艘 / 约 1996 点") && page.contains("超立方级（60 点） ×33 棱面级（16 点） ×1"));
        String out = g.run("pick asihn_shunt_confirm", "pick asihn_shunt_start");
        assertTrue(out, out.contains("敌方 1996 点：胜利"));
        // A won fight leaves loot on the open dialog, and the practice fleet is gone at once.
        assertNotNull(g.sector().getCampaignUI().getCurrentDialog().getLoot());
        assertEquals(0, practiceFleets(g));

        List<String> weapons = new ArrayList<>();
        for (CargoStackAPI s : g.sector().getCampaignUI().getCurrentDialog().getLoot().getStacksCopy()) weapons.add((String) s.getData());
        assertFalse(weapons.isEmpty());
        // Each loot stack's data is a weapon id, and every one must be one of the two Omega
        // weapons.
        assertTrue(weapons.toString(), List.of("omega_beam", "omega_lance").containsAll(weapons));
        // Picking "loot" clears the dialog's loot and puts weapon stacks into the player's cargo.
        g.run("pick loot");
        assertNull(g.sector().getCampaignUI().getCurrentDialog().getLoot());
        int got = 0;
        for (CargoStackAPI s : pf.getCargo().getStacksCopy()) if (s.getType() == CargoAPI.CargoItemType.WEAPONS) got += (int) s.getSize();
        assertTrue(got > 0);
    }

    @Test
    public void lootComesTwiceAMonthAndNeverInTheDwellerMode() {
        TestGame g = TestGame.newGame();
        String shunt = built(g, "shunt").getId();
        // A 10-point fight gives loot the first two times. The third win gives none until 30 days
        // pass, and then loot comes again.
        assertTrue(fight(g, shunt, 10).contains("[战利品]"));
        g.run("pick loot", "pick asihn_shunt_leave");
        assertTrue(fight(g, shunt, 10).contains("[战利品]"));
        g.run("pick loot", "pick asihn_shunt_leave");
        String third = fight(g, shunt, 10);
        assertTrue(third, third.contains("胜利") && !third.contains("[战利品]"));
        assertEquals(0, practiceFleets(g));
        g.run("pick asihn_shunt_leave", "advance 30");
        assertTrue(fight(g, shunt, 10).contains("[战利品]"));
        g.run("pick loot", "pick asihn_shunt_leave", "advance 30");

        // The dweller option only appears once this sector flag is set. Here 10 points on the
        // selector show as a 35-point enemy, and that win drops no loot even with the monthly
        // allowance renewed.
        g.sector().getMemoryWithoutUpdate().set("$asihn_dweller_unlocked", true);
        String out = g.run("interact " + shunt, "pick asihn_shunt_points", "pick asihn_shunt_mode_dweller",
                "pick asihn_shunt_selector 10", "pick asihn_shunt_confirm", "pick asihn_shunt_start");
        assertTrue(out, out.contains("敌方 35 点：胜利") && !out.contains("[战利品]"));
    }

    @Test
    public void theFightNeedsAConfirmedPointsValueAndNoOmegaOfficerOfTheirOwn() {
        TestGame g = TestGame.newGame();
        String shunt = built(g, "shunt").getId();
        // Starting before confirming a value does not run a battle.
        String out = g.run("interact " + shunt, "pick asihn_shunt_points", "pick asihn_shunt_start");
        assertFalse(out.contains("[战斗结束]"));
        // Changing the selector after confirming brings back the confirm option, so the value must
        // be confirmed again, and start is still refused.
        out = g.run("pick asihn_shunt_confirm", "pick asihn_shunt_selector 30");
        assertTrue(out, out.contains("确认点数  {asihn_shunt_confirm}"));
        assertFalse(g.run("pick asihn_shunt_start").contains("[战斗结束]"));

        FleetMemberAPI flag = g.sector().getPlayerFleet().getFleetData().getMembersListCopy().get(0);
        // A hijack skill on the player's own flagship captain blocks even a confirmed start and
        // spawns no practice fleet. Once it is cleared, start works without a new confirm.
        flag.getCaptain().getStats().setSkillLevel("asihn_omega_hijack", 1f);
        assertFalse(g.run("pick asihn_shunt_confirm", "pick asihn_shunt_start").contains("[战斗结束]"));
        assertEquals(0, practiceFleets(g));
        flag.getCaptain().getStats().setSkillLevel("asihn_omega_hijack", 0f);
        assertTrue(g.run("pick asihn_shunt_start").contains("[战斗结束]"));
    }

    @Test
    public void theSameFightComesFromOneSourceInEachMode() {
        TestGame g = TestGame.newGame();
        SectorEntityToken shunt = built(g, "shunt");
        // For each mode 0 to 2, the hull list from previewMembers matches the hull list of the
        // fleet build() spawns, in order. The faction is omega, threat and dweller in that order,
        // and the preview's first line gives the same ship count.
        for (int mode = 0; mode < 3; mode++) {
            List<String> preview = new ArrayList<>(), fleet = new ArrayList<>();
            for (FleetMemberAPI m : asihn_OmegaFleets.previewMembers(400, mode)) preview.add(m.getHullSpec().getHullId());
            CampaignFleetAPI f = asihn_OmegaFleets.build(shunt, 400, mode);
            for (FleetMemberAPI m : f.getFleetData().getMembersListCopy()) fleet.add(m.getHullSpec().getHullId());
            assertEquals(preview, fleet);
            assertEquals(new String[]{"omega", "threat", "dweller"}[mode], f.getFaction().getId());
            assertTrue(asihn_OmegaFleets.preview(400, mode).get(0).startsWith("敌方编成：" + preview.size() + " 艘"));
        }
        // At 400 points in mode 0 the fleet has six tesseracts, two facets and one shard, 6 × 60 +
        // 2 × 16 = 392 points before the shard. Mode 1 at 5 points gives a single skirmisher.
        assertEquals(List.of("omega_tesseract", "omega_tesseract", "omega_tesseract", "omega_tesseract", "omega_tesseract",
                "omega_tesseract", "omega_facet", "omega_facet", "omega_shard"), hulls(asihn_OmegaFleets.previewMembers(400, 0)));
        assertEquals(List.of("threat_skirm"), hulls(asihn_OmegaFleets.previewMembers(5, 1)));
    }

    private static List<String> hulls(List<FleetMemberAPI> ms) {
        List<String> out = new ArrayList<>();
        for (FleetMemberAPI m : ms) out.add(m.getHullSpec().getHullId());
        return out;
    }

    @Test
    public void aSubCoreOnceAYear() {
        TestGame g = TestGame.newGame();
        String shunt = built(g, "shunt").getId();
        // Picking the sub-core twice in one visit yields only one core.
        g.run("interact " + shunt, "pick asihn_shunt_subcore", "pick asihn_shunt_subcore");
        assertEquals(1f, cargo(g, "asihn_omega_core"), 0f);
        // After 300 days a second pick still gives nothing; 70 more days (370 in all) allow the
        // next core.
        g.run("pick asihn_shunt_leave", "advance 300", "interact " + shunt, "pick asihn_shunt_subcore");
        assertEquals(1f, cargo(g, "asihn_omega_core"), 0f);
        g.run("pick asihn_shunt_leave", "advance 70", "interact " + shunt, "pick asihn_shunt_subcore");
        assertEquals(2f, cargo(g, "asihn_omega_core"), 0f);
    }

    @Test
    public void handedItemsUnlockTheOtherModesAndNothingWithout() {
        TestGame g = TestGame.newGame();
        String shunt = built(g, "shunt").getId();
        String out = g.run("interact " + shunt, "pick asihn_shunt_items", "pick asihn_shunt_points");
        // With no items handed over, the points page offers neither extra mode.
        assertFalse(out.contains("asihn_shunt_mode_threat") || out.contains("asihn_shunt_mode_dweller"));

        // One fragment fabricator and two threat processing units unlock the threat mode only.
        // Handing them over empties both special items from cargo.
        g.run("pick asihn_shunt_leave", "give fragment_fabricator 1", "give threat_processing_unit 2");
        out = g.run("interact " + shunt, "pick asihn_shunt_items", "pick asihn_shunt_points");
        assertTrue(out.contains("{asihn_shunt_mode_threat}") && !out.contains("asihn_shunt_mode_dweller"));
        CargoAPI c = g.sector().getPlayerFleet().getCargo();
        assertEquals(0f, c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("threat_processing_unit", null)), 0f);
        assertEquals(0f, c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("fragment_fabricator", null)), 0f);
        out = g.run("pick asihn_shunt_mode_threat");
        // The threat mode's preview at the default point value shows 14 ships of about 396 points.
        assertTrue(out, out.contains("敌方编成：14 艘 / 约 396 点"));

        g.run("pick asihn_shunt_leave", "give shrouded_mantle 1");
        out = g.run("interact " + shunt, "pick asihn_shunt_items", "pick asihn_shunt_points");
        // A shrouded mantle then adds the dweller mode, and the threat mode stays unlocked.
        assertTrue(out.contains("{asihn_shunt_mode_threat}") && out.contains("{asihn_shunt_mode_dweller}"));
    }
}
