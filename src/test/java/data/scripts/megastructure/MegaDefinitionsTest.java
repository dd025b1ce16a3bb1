/*
 * Tests how megastructure definitions are put together and set up: the JSON loader and code
 * registry merged in one order, faction-only structures kept out of player building, LunaLib
 * settings overriding costs and build days (including a zero-day structure built at once), and the
 * construction notices and the detail intels they leave for a set number of days. Shares the
 * helpers of MegaConstructionTest through a static import.
 */
package data.scripts.megastructure;

import static data.scripts.megastructure.MegaConstructionTest.*;
import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.misc.HypershuntIntel;
import data.scripts.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The megastructure definitions (JSON and registry), their setting overrides, and the messages. */
public class MegaDefinitionsTest {

    @Test
    public void theJsonAndTheRegistryMergeAndFactionStructuresStayTheirs() {
        TestGame g = colony();
        List<String> ids = new ArrayList<>();
        for (asihn_MegastructureSpec s : asihn_MegastructureLoader.ordered()) ids.add(s.id);
        // The merged list keeps the JSON entries first and the registry's faction structures last,
        // in this order.
        assertEquals(Arrays.asList("shunt", "stabilizer", "art", "ai_forge", "port_yard", "coronal_link",
                "supercomputer", "station_farm", "asihn_cathedral", "asihn_hegemony_port"), ids);
        assertEquals("luddic_church", asihn_MegastructureRegistry.get("asihn_cathedral").factionOnly);
        // A spec looked up through asihn_Megastructure is the same object as the registry's, not a
        // copy.
        assertSame(asihn_MegastructureRegistry.get("asihn_hegemony_port"), asihn_Megastructure.spec("asihn_hegemony_port"));
        // Station costs come back as five integers, read here for the mining station.
        assertArrayEquals(new int[]{50000, 500, 50, 300, 400}, asihn_MegastructureLoader.stationCost("mining"));
        assertEquals(8000, asihn_Megastructure.costFor("shunt").metals);

        assertTrue(asihn_Megastructure.getBlockingReason("asihn_hegemony_port", null).startsWith("该巨构只能由 "));
        // A faction-only structure is refused for the player with a "can only be built by" reason,
        // and an unknown id names itself in its reason.
        assertFalse(asihn_Megastructure.build("asihn_cathedral", null));
        assertEquals("未知的巨构：nope", asihn_Megastructure.getBlockingReason("nope", null));
        for (asihn_MegastructureSpec s : asihn_Megastructure.playerBuildableOn(true)) assertFalse(s.id, s.isFactionOnly());
        // Moving to Aztlan, where the player has no colony, brings up the colony requirement in
        // the view.
        assertTrue(g.run("goto chicomoztoc").contains("Aztlan"));
        assertTrue(view(g).contains("本星系需要一座玩家殖民地（非巨构）才能开工"));
    }

    @Test
    public void settingsOverrideCostsAndDaysAndADaysZeroStructureIsBuiltAtOnce() throws Exception {
        Path root = TestGame.tempRoot();
        // Overrides: the station farm is built in 0 days and costs 4000 metals, the base stage
        // takes 2 days, the port yard and shunt take 5 days each, and -1 keeps messages without
        // expiry.
        Files.writeString(root.resolve("lunasettings.properties"), "asihn.asihn_mega_station_farm_days=0\n"
                + "asihn.asihn_mega_station_farm_metals=4000\nasihn.asihn_baseStageDays=2\nasihn.asihn_mega_port_yard_days=5\nasihn.asihn_mega_shunt_days=5\n"
                + "asihn.asihn_message_retain_days=-1\n");
        TestGame g = new TestGame(root, "lunalib");
        g.run("new", "skill asihn_mega_start 2", "colonize asihn_aurelia", "goto asihn_aurelia", "advance 1",
                "give credits 10000000", "give metals 3000", "give rare_metals 10000", "give heavy_machinery 5000");
        String v = view(g);
        assertTrue(v, v.contains("先建基底（2 天）"));
        assertTrue(v, v.contains("造价：1500000 信用点、4000 金属、2200 稀有金属、800 重型机械"));
        // With 3000 metals the overridden 4000 is not met, so the farm's build button is absent.
        assertTrue(v, v.contains("金属不足（需要 4000；背包与本星系殖民地仓库合并计算）"));
        assertFalse(v.contains("asihn_mega_build::station_farm::current"));

        g.run("give metals 4000");
        press(g, "asihn_mega_build::station_farm::current");
        // 7000 metals less 4000 leaves 3000; a zero-day structure skips both stages, so no record
        // is kept and the farm exists at once.
        assertEquals(3000f, qty(g, "metals"), 0f);
        assertEquals(1, count(g, "asihn_farm_ring"));
        assertTrue(asihn_MegaConstruction.recordsCopy().isEmpty());
        assertEquals(1, asihn_Megastructure.builtCount());
        MarketAPI farm = null;
        for (SectorEntityToken e : elysium(g).getAllEntities()) if ("asihn_farm_ring".equals(e.getCustomEntityType())) farm = e.getMarket();
        assertTrue(farm.hasIndustry("asihn_station_farm"));
        assertTrue(farm.hasCondition("asihn_lack_of_stable_point"));

        g.run("give metals 20000", "give rare_metals 10000", "give volatiles 1000", "give alpha_core 1");
        press(g, "asihn_mega::base::stable::current");
        press(g, "asihn_mega::base::star::");
        // The 2-day base stage means both bases are done after 3 days.
        assertTrue(g.run("advance 3").contains("巨构基底已建成"));
        // The bases are pressed in order, so record 0 is the free base and record 1 the star base.
        String free = record(0)[2], star = record(1)[2];
        press(g, free);
        String r = press(g, "asihn_mega::choose::" + free + "::port_yard");
        assertTrue(r + view(g), r.contains("主体施工 90 天"));
        // The record's day count comes from the 5-day override.
        assertEquals(5, asihn_MegaConstruction.daysLeft(asihn_MegaConstruction.recordsCopy().get(0)));
        press(g, star);
        press(g, "asihn_mega::choose::" + star + "::shunt");
        assertTrue(g.run("advance 6").contains("巨构完工：巨型船坞"));
        // Both 5-day bodies finish within 6 days, bringing the count to three with the farm.
        assertEquals(3, asihn_Megastructure.builtCount());
        for (SectorEntityToken e : elysium(g).getAllEntities()) {
            if ("asihn_port_yard".equals(e.getCustomEntityType()))
                assertEquals(-1f, e.getMarket().getStats().getDynamic().getMod("max_industries").computeEffective(0f), 0f);
            if ("asihn_shunt".equals(e.getCustomEntityType())) {
                assertSame(e, asihn_Megastructure.shuntInSystem(elysium(g)));
                assertTrue(e.getMemoryWithoutUpdate().getBoolean("$usable"));
                assertNotNull(HypershuntIntel.getHypershuntIntel(e));
            }
        }
        // Only one shunt is allowed per system, so a second is blocked.
        assertEquals("本星系已有一座星冕分流器(低效)", asihn_Megastructure.getBlockingReason("shunt", null));
        g.run("advance 30");
        // With retention at -1, message details are still there after 30 days.
        assertTrue(g.run("intel").contains("asihn_MessageDetailIntel"));
    }

    @Test
    public void everyNoticeShowsAMessageAndADetailThatLeavesAfterTheRetainDays() {
        TestGame g = colony();
        asihn_MegaConstruction.notify("施工点遭袭", true);
        asihn_MegaConstruction.notifyTitled("稳定点设施", "短讯", "完整正文", "asihn_msg_facility");
        // Notices show up as console messages even with zero days advanced.
        assertTrue(g.run("advance 0").contains("[消息] 施工点遭袭"));
        List<asihn_MessageDetailIntel> details = new ArrayList<>();
        for (Object i : g.sector().getIntelManager().getIntel()) if (i instanceof asihn_MessageDetailIntel d) details.add(d);
        assertEquals(2, details.size());
        // The first notice's detail takes a fixed title; the titled one holds its full body, shown
        // when its intel is opened.
        assertEquals("巨构受阻", details.get(0).getName());
        int n = g.sector().getIntelManager().getIntel().indexOf(details.get(1)) + 1;
        String shown = g.run("intel " + n);
        assertTrue(shown, shown.contains("完整正文"));
        g.run("advance 9");
        // Details are still there after 9 days and gone by day 11.
        assertEquals(2, g.sector().getIntelManager().getIntel(asihn_MessageDetailIntel.class).size());
        g.run("advance 2");
        assertTrue(g.sector().getIntelManager().getIntel(asihn_MessageDetailIntel.class).isEmpty());
    }
}
