/*
 * Tests the two-stage megastructure construction driven from the megastructure intel: first a base
 * (star, free-floating or on a stable point) paid from cargo and local storage and built by a
 * builder fleet, then the chosen body, which becomes a player-owned market. Helpers start a colony
 * game, find the intel's list number, press buttons (including anchors addressed by entity id),
 * and read construction records as split string fields. The tests follow one record through its
 * stages, checking costs taken at each step, entities swapped as stages finish, the builder
 * fleet's loss and paid rebuild, and that construction carries on after a reload.
 */
package data.scripts.megastructure;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.campaign.Fleet;
import data.scripts.TestGame;
import java.util.List;
import org.junit.Test;

/** Megastructure construction from the intel: bases, the choice, the body, the market, the builder fleet. */
public class MegaConstructionTest {

    /** A new game with the megastructure unlock, a colony on Aurelia and the fleet beside it. */
    static TestGame colony(String... mods) {
        TestGame g = TestGame.newGame(mods);
        g.run("skill asihn_mega_start 2", "colonize asihn_aurelia", "goto asihn_aurelia", "advance 1");
        return g;
    }

    /**
     * Intel numbers in the console are 1-based, so the list index is shifted by one; with no
     * megastructure intel the test fails at once.
     */
    static int megaIntel(TestGame g) {
        List<IntelInfoPlugin> all = g.sector().getIntelManager().getIntel();
        for (int i = 0; i < all.size(); i++) if (all.get(i) instanceof asihn_MegaIntel) return i + 1;
        throw new AssertionError("no megastructure intel");
    }

    /** Presses a button by its id; an all-digit id (an anchor) is pressed by its number, as the console reads digits so. */
    static String press(TestGame g, String button) {
        // Anchor buttons are named by entity id, and an id made only of digits would be read by
        // the console as a button number. So the intel view is searched for the line "(n) [label]
        // id" and that n is pressed instead. If nothing matches, the id is pressed unchanged.
        if (button.matches("\\d+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d+)\\) \\[[^\\]]*\\] " + button + "\n").matcher(view(g));
            if (m.find()) button = m.group(1);
        }
        return g.run("press " + megaIntel(g) + " " + button);
    }

    static String view(TestGame g) { return g.run("intel " + megaIntel(g)); }

    static float qty(TestGame g, String id) {
        CargoAPI c = g.sector().getPlayerFleet().getCargo();
        // "credits" is handled apart because credits are not a commodity in the cargo.
        return id.equals("credits") ? c.getCredits().get() : c.getCommodityQuantity(id);
    }

    /**
     * Records are stored as strings; the tests read field 2 as the anchor entity id, 4 as a day
     * count, 6 as the builder fleet id, 7 as the builder status and 8 as the base kind label.
     */
    static String[] record(int i) { return asihn_MegaConstruction.split(asihn_MegaConstruction.recordsCopy().get(i)); }

    static StarSystemAPI elysium(TestGame g) { return g.sector().getStarSystem("Elysium"); }

    static int count(TestGame g, String entityType) {
        int n = 0;
        // Counts only entities whose custom type matches, so ordinary planets and stations are
        // ignored.
        for (SectorEntityToken e : elysium(g).getAllEntities()) if (entityType.equals(e.getCustomEntityType())) n++;
        return n;
    }

    @Test
    public void starBaseBecomesAMegastructureWithItsMarketAndTheFleetGoesHome() {
        TestGame g = colony();
        // Stocks enough of every resource for both stages of a star base, including the alpha core
        // the forge body consumes.
        g.run("give credits 10000000", "give metals 10000", "give rare_metals 10000", "give heavy_machinery 2000",
                "give volatiles 1000", "give alpha_core 1");
        assertTrue(press(g, "asihn_mega::base::star::").contains("已按下"));
        // The star base takes 500000 credits, 2500 metals and 2000 rare metals: 10,000,000 becomes
        // 9,500,000, 10000 metals becomes 7500, 10000 rare metals becomes 8000.
        assertEquals(9_500_000f, qty(g, "credits"), 1f);
        assertEquals(7500f, qty(g, "metals"), 0f);
        assertEquals(8000f, qty(g, "rare_metals"), 0f);
        String[] rec = record(0);
        assertEquals("恒星基底", rec[8]);
        // While the base is going up, field 2 points at a placeholder site entity, and field 6 at
        // a builder fleet of 1000 fleet points.
        assertEquals("asihn_mega_site", g.sector().getEntityById(rec[2]).getCustomEntityType());
        CampaignFleetAPI builder = (CampaignFleetAPI) g.sector().getEntityById(rec[6]);
        assertEquals(1000, builder.getFleetPoints());

        // 基底未建成时不能选巨构
        assertEquals("基底还没建成", asihn_MegaConstruction.chooseMegastructure(
                asihn_MegaConstruction.recordsCopy().get(0), asihn_Megastructure.spec("ai_forge")));
        // 31 days passes the base stage, after which the site is replaced by a base entity and
        // field 2 is rewritten to the new id.
        assertTrue(g.run("advance 31").contains("巨构基底已建成（Elysium）"));
        String anchor = record(0)[2];
        assertEquals("asihn_mega_base", g.sector().getEntityById(anchor).getCustomEntityType());
        assertNull(g.sector().getEntityById(rec[2]));

        press(g, anchor);
        String v = view(g);
        assertTrue(v, v.contains("基底已建成，等待选择巨构"));
        // The anchor view lists what is still owed for the body, which the next press takes in
        // full.
        assertTrue(v, v.contains("余款：2000000 信用点、3500 金属、2000 稀有金属、1200 重型机械、600 挥发物"));
        // 恒星基底只承接环绕恒星的巨构
        for (String id : new String[]{"shunt", "ai_forge", "coronal_link"}) assertTrue(v.contains("asihn_mega::choose::" + anchor + "::" + id));
        assertFalse(v.contains("::art"));

        // Choosing the forge takes the listed balance: credits 9,500,000 to 7,500,000, metals 7500
        // to 4000, heavy machinery 2000 to 800, and the single alpha core.
        assertTrue(press(g, "asihn_mega::choose::" + anchor + "::ai_forge").contains("已选定巨构：AI 训练阵列；主体施工 90 天。"));
        assertEquals(7_500_000f, qty(g, "credits"), 1f);
        assertEquals(4000f, qty(g, "metals"), 0f);
        assertEquals(800f, qty(g, "heavy_machinery"), 0f);
        assertEquals(0f, qty(g, "alpha_core"), 0f);
        assertEquals("这块基底已经定了要建的巨构",
                asihn_MegaConstruction.chooseMegastructure(asihn_MegaConstruction.recordsCopy().get(0), asihn_Megastructure.spec("shunt")));

        // The body takes 90 days, so after 89 the record still exists; two more days finish it and
        // remove the record.
        g.run("advance 89");
        assertEquals(1, asihn_MegaConstruction.recordsCopy().size());
        assertTrue(g.run("advance 2").contains("巨构完工：AI 训练阵列（Elysium）"));
        assertTrue(asihn_MegaConstruction.recordsCopy().isEmpty());
        assertEquals(1, count(g, "asihn_ai_forge"));
        // The base entity is replaced by the finished structure rather than left beside it.
        assertEquals(0, count(g, "asihn_mega_base"));
        SectorEntityToken forge = null;
        for (SectorEntityToken e : elysium(g).getAllEntities()) if ("asihn_ai_forge".equals(e.getCustomEntityType())) forge = e;
        assertEquals("ai_forge", forge.getMemoryWithoutUpdate().get("$asihn_mega_kind"));
        MarketAPI m = forge.getMarket();
        assertTrue(m.isPlayerOwned());
        assertEquals("ai_forge", m.getMemoryWithoutUpdate().get("$asihn_mega_kind"));
        assertTrue(m.hasCondition("asihn_mega_construction"));
        assertFalse(m.hasCondition("asihn_lack_of_stable_point"));
        for (String ind : new String[]{"population", "spaceport", "asihn_ai_training", "asihn_ai_training_right"}) assertTrue(ind, m.hasIndustry(ind));
        // The new market comes with paid-for storage and a local resources submarket.
        assertTrue(((StoragePlugin) m.getSubmarket("storage").getPlugin()).isPlayerPaidToUnlock());
        assertNotNull(m.getSubmarket("local_resources"));
        assertEquals(1, asihn_Megastructure.builtCount());
        assertTrue(view(g).contains("asihn_mega::done::" + m.getId()));

        // After completion the builder fleet heads home and is gone within 20 days.
        g.run("advance 20");
        assertNull(g.sector().getEntityById(builder.getId()));
    }

    @Test
    public void freeBaseRefusesAShortfallWithTheReasonThenFloatsItsMarket() {
        TestGame g = colony();
        // 2000 metals falls 500 short of the free base's 2500, so its button is absent and the
        // view gives the shortfall reason.
        g.run("give credits 2000000", "give metals 2000", "give rare_metals 3000");
        String v = view(g);
        assertTrue(v, v.contains("自由基底：基底金属不足（需要 2500；背包与本星系殖民地仓库合并计算）"));
        assertTrue(press(g, "asihn_mega::base::stable::current").contains("没有这个按钮"));
        // 本地殖民地仓库也计入
        g.sector().getEconomy().getMarket("aurelia_market").getSubmarket("storage").getCargo().addCommodity("metals", 500);
        press(g, "asihn_mega::base::stable::current");
        // Both pools are drawn down to zero, showing the cost is taken from cargo and storage
        // together.
        assertEquals(0f, g.sector().getEconomy().getMarket("aurelia_market").getSubmarket("storage").getCargo().getCommodityQuantity("metals")
                + qty(g, "metals"), 0f);
        String[] rec = record(0);
        assertEquals("自由基底", rec[8]);
        SectorEntityToken site = g.sector().getEntityById(rec[2]);
        assertEquals(Boolean.TRUE, site.getMemoryWithoutUpdate().get("$asihn_mega_free_floating"));
        // A free base is placed at the player fleet's position, within 0.1 on x.
        assertEquals(g.sector().getPlayerFleet().getLocation().x, site.getLocation().x, 0.1f);

        g.run("advance 31");
        String anchor = record(0)[2];
        press(g, anchor);
        v = view(g);
        // A free base offers the art hall but not the shunt.
        assertFalse(v.contains("::shunt"));
        assertTrue(v.contains("::art"));
        String r = press(g, "asihn_mega::choose::" + anchor + "::art");
        assertTrue(r, r.contains("无法选定巨构：主体金属不足：需要 2500，现有 0"));
        // A refused choice charges nothing: credits stay at 1,500,000, what was left after the
        // 500000 base, and the record keeps no chosen spec.
        assertEquals(1_500_000f, qty(g, "credits"), 1f);
        assertNull(asihn_MegaConstruction.specOf(asihn_MegaConstruction.recordsCopy().get(0)));

        g.run("give metals 2500", "give heavy_machinery 800");
        press(g, "asihn_mega::choose::" + anchor + "::art");
        // With metals and heavy machinery supplied, the art hall takes the remaining 1,500,000
        // credits, leaving 0.
        assertEquals(0f, qty(g, "credits"), 1f);
        g.run("advance 61");
        MarketAPI m = null;
        for (SectorEntityToken e : elysium(g).getAllEntities()) if ("asihn_art_hall".equals(e.getCustomEntityType())) m = e.getMarket();
        // Structures on a free base carry the lack-of-stable-point condition, unlike those on a
        // star base.
        assertTrue(m.hasCondition("asihn_lack_of_stable_point"));
        assertTrue(m.hasIndustry("asihn_art_industry"));
        assertEquals("art", m.getPrimaryEntity().getMemoryWithoutUpdate().get("$asihn_mega_kind"));
    }

    @Test
    public void stabilizerMakesAStablePointThatAStableBaseStandsOn() {
        TestGame g = colony();
        StarSystemAPI sys = elysium(g);
        // All fuel is cleared so that the fuel check can be reached from a known zero.
        g.sector().getPlayerFleet().getCargo().removeCommodity("fuel", qty(g, "fuel"));
        // The stabilizer route checks the alpha core first, then fuel: 900 of the 1000 needed is
        // refused with both figures.
        assertTrue(asihn_Megastructure.prepareStablePointWithStabilizer(sys).startsWith("货舱里的 alpha 核心不足（需要 1 个，现有 0 个"));
        g.run("give alpha_core 1", "give fuel 900");
        assertEquals("燃料不足（需要 1000，现有 900）", asihn_Megastructure.prepareStablePointWithStabilizer(sys));
        g.run("give fuel 100");
        // Success returns null and takes all 1000 fuel, while the alpha core stays in the cargo.
        assertNull(asihn_Megastructure.prepareStablePointWithStabilizer(sys));
        assertEquals(0f, qty(g, "fuel"), 0f);
        assertEquals(1f, qty(g, "alpha_core"), 0f);
        SectorEntityToken point = asihn_Megastructure.finishStablePoint(sys);
        assertTrue(point.hasTag("stable_location"));
        assertSame(sys.getStar(), point.getOrbitFocus());
        assertEquals(1, asihn_Megastructure.stablePointsMade(sys));
        // Each point made raises the next price: after one point the next needs 2 cores and 1500
        // fuel, so a single core is refused.
        assertEquals(2, asihn_Megastructure.stablePointAlphaNeeded(1));
        assertEquals(1500, asihn_Megastructure.stablePointFuelCost(1));
        g.run("give fuel 1500");
        assertTrue(asihn_Megastructure.prepareStablePointWithStabilizer(sys).contains("需要 2 个，现有 1 个"));

        g.run("give credits 10000000", "give metals 10000", "give rare_metals 10000", "give heavy_machinery 2000", "give volatiles 1000");
        String v = view(g);
        assertTrue(v, v.contains("稳定点基底建设（剩余 1 个空余稳定点）"));
        float radius = point.getCircularOrbitRadius();
        // Building a stable base consumes the point, so the system has no free points left and the
        // base takes the point's orbit radius.
        press(g, "asihn_mega::base::stable::" + point.getId());
        assertNull(g.sector().getEntityById(point.getId()));
        assertTrue(asihn_Megastructure.freeStablePoints(sys).isEmpty());
        String[] rec = record(0);
        assertEquals("稳定点基底", rec[8]);
        assertEquals(radius, g.sector().getEntityById(rec[2]).getCircularOrbitRadius(), 0.1f);

        g.run("advance 31");
        String anchor = record(0)[2];
        press(g, anchor);
        press(g, "asihn_mega::choose::" + anchor + "::stabilizer");
        g.run("advance 61");
        // 三座一组：基底选定的巨构 id 随实体完工，补位只补两座
        assertEquals(3, count(g, "asihn_stabilizer"));
        for (SectorEntityToken e : sys.getAllEntities())
            if ("asihn_stabilizer".equals(e.getCustomEntityType())) assertEquals("stabilizer", e.getMemoryWithoutUpdate().get("$asihn_mega_kind"));
        assertEquals(1, asihn_Megastructure.builtCount());
    }

    @Test
    public void aLostBuilderFleetMarksTheRecordAndTheRebuildPaysForANewOne() {
        TestGame g = colony();
        g.run("give credits 1000000", "give metals 2500", "give rare_metals 2000");
        press(g, "asihn_mega::base::star::");
        String anchor = record(0)[2];
        Fleet old = (Fleet) g.sector().getEntityById(record(0)[6]);
        // Rebuild is refused while the builder is intact.
        assertEquals("这处施工不需要重建", asihn_MegaConstruction.payRebuild(asihn_MegaConstruction.recordsCopy().get(0)));
        // Removing 400 fleet points, then letting a day pass, makes the record's status field read
        // "lost".
        old.loseShips(400f);
        g.run("advance 1");
        assertEquals("lost", record(0)[7]);
        press(g, anchor);
        String v = view(g);
        assertTrue(v, v.contains("施工队已被击毁或损失过半，需要重建才能继续。"));
        // 1,000,000 less the 500000 base and this 300000 leaves 200000, short of the 300000
        // rebuild; adding 300000 back and paying leaves 200000 again.
        g.sector().getPlayerFleet().getCargo().getCredits().subtract(300000f);
        assertTrue(press(g, "asihn_mega::rebuild::" + anchor).contains("无法重建施工队：信用点不足（需要 300000）"));
        g.run("give credits 300000");
        assertTrue(press(g, "asihn_mega::rebuild::" + anchor).contains("施工队已重建（花费 300000 信用点）。"));
        assertEquals(200000f, qty(g, "credits"), 1f);
        String[] rec = record(0);
        // The rebuild puts a different fleet id in field 6, and the new fleet has the full 1000
        // points.
        assertNotEquals(old.getId(), rec[6]);
        g.run("advance 1");
        assertFalse(asihn_MegaConstruction.needsRebuild(asihn_MegaConstruction.recordsCopy().get(0)));
        assertEquals(1000, ((CampaignFleetAPI) g.sector().getEntityById(rec[6])).getFleetPoints());

        // 施工队整支消失同样记为损失
        ((Fleet) g.sector().getEntityById(rec[6])).despawn();
        g.run("advance 1");
        assertEquals("lost", record(0)[7]);

        // 读档后施工脚本重挂，仍按一天一天推进（已过 3 天）
        g.run("load", "advance 26");
        assertEquals("0", record(0)[4]);
        assertTrue(g.run("advance 2").contains("巨构基底已建成"));
    }
}
