/*
 * Tests the monthly effects of megastructure markets: AI training rolls delivered to the
 * production gathering point and reported in the training intel, the same rolls from the universal
 * training industry on an ordinary colony, strategy buttons that change when each training slot
 * rolls, and optional credit upkeep charged per built megastructure. Rolls are traced through
 * memory keys that each training slot writes on the market.
 */
package data.scripts.megastructure;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import data.scripts.TestGame;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class MegaEffectsScriptTest {
    private static float credits(TestGame g) { return g.sector().getPlayerFleet().getCargo().getCredits().get(); }

    private static int cores(CargoAPI c) {
        // Adds up all three AI core types and rounds to an int, so one count covers any mix of
        // cores.
        return Math.round(c.getCommodityQuantity("alpha_core") + c.getCommodityQuantity("beta_core") + c.getCommodityQuantity("gamma_core"));
    }

    @Test
    public void trainingRollsAtTheTurnOfTheMonthIntoTheGatheringPointAndTheTrainingIntel() {
        TestGame g = MegaGame.start();
        MarketAPI forge = MegaGame.build(g, "ai_forge");
        MarketAPI aurelia = g.sector().getEconomy().getMarket("aurelia_market");
        // The gathering point is set to Aurelia so that cores must be delivered there rather than
        // kept on the forge.
        g.sector().getPlayerFaction().getProduction().setGatheringPoint(aurelia);
        float credits = credits(g);
        // No training intel is there until the month turns; two more days cross it.
        g.run("advance 28");
        assertNull(asihn_TrainingIntel.getInstance());

        assertTrue(g.run("advance 2").contains("本次 AI 训练完成"));
        String shown = g.run("intel " + MegaGame.intel(g, asihn_TrainingIntel.class));
        assertTrue(shown, shown.contains("Elysium 星系的 AI 训练阵列"));
        int reported = 0;
        // Sums every "×n" quantity in the intel so it can be matched to the cores that arrived.
        for (Matcher m = Pattern.compile("×(\\d+)").matcher(shown); m.find(); ) reported += Integer.parseInt(m.group(1));
        assertEquals(reported, cores(aurelia.getSubmarket("storage").getCargo()));
        // A roll gives at most 2 cores, delivered only to Aurelia and without charging credits.
        assertTrue(reported <= 2);
        assertEquals(0, cores(forge.getSubmarket("storage").getCargo()));
        assertEquals(credits, credits(g), 0f);
    }

    @Test
    public void universalTrainingRollsOnAnyColonyOnceBuilt() {
        TestGame g = TestGame.newGame();
        // Building the universal industry and waiting 61 days makes it functional, yet the first
        // roll waits for the next month turn.
        g.run("give credits 1000000", "colonize asihn_aurelia", "build aurelia_market asihn_ai_training_universal", "advance 61");
        MarketAPI aurelia = g.sector().getEconomy().getMarket("aurelia_market");
        assertTrue(aurelia.getIndustry("asihn_ai_training_universal").isFunctional());
        assertNull(asihn_TrainingIntel.getInstance());
        g.run("advance 30");
        assertTrue(g.run("intel " + MegaGame.intel(g, asihn_TrainingIntel.class)).contains("Elysium 星系的 Aurelia"));
        assertEquals("2060499", aurelia.getMemoryWithoutUpdate().getString("$asihn_ai_rolled_slot_asihn_ai_training_universal"));
    }

    @Test
    public void strategyButtonsMoveTheTrainingDays() {
        TestGame g = MegaGame.start();
        MarketAPI forge = MegaGame.build(g, "ai_forge");
        String press = "press " + MegaGame.intel(g, asihn_MegaIntel.class) + " asihn_mega::";
        g.run(press + "done::" + forge.getId(),
                press + "strategy::" + forge.getId() + "::asihn_ai_training::con",
                press + "strategy::" + forge.getId() + "::asihn_ai_training_right::agg");
        assertEquals("con", asihn_AiStrategy.get(forge, "asihn_ai_training"));
        assertEquals("agg", asihn_AiStrategy.get(forge, "asihn_ai_training_right"));
        MemoryAPI mem = forge.getMemoryWithoutUpdate();
        String main = "$asihn_ai_rolled_slot_asihn_ai_training", right = "$asihn_ai_rolled_slot_asihn_ai_training_right";

        // Each roll writes a value to the slot's memory key, so a missing or changed value shows
        // when that slot rolled.
        g.run("advance 14");
        assertNull(mem.get(main));
        // After 14 days only the aggressive slot has rolled.
        assertEquals("2060115", mem.getString(right));
        g.run("advance 16");
        assertEquals("2060299", mem.getString(main));
        // At the month turn both slots roll and hold the same value.
        assertEquals("2060299", mem.getString(right));
        g.run("advance 30");
        assertEquals("2060299", mem.getString(main));
        // A month later only the aggressive slot has rolled again, so it rolls more often.
        assertEquals("2060399", mem.getString(right));
    }

    @Test
    public void upkeepTakesTheMonthlyCreditsPerBuiltMegastructureDownToZero() {
        TestGame g = MegaGame.start("asihn.asihn_megaUpkeepEnabled=true", "asihn.asihn_megaUpkeepCredits=100000");
        MegaGame.build(g, "ai_forge");
        MegaGame.build(g, "port_yard");
        float before = credits(g);
        g.run("advance 30");
        // Two built megastructures at 100000 each take 200000 a month.
        assertEquals(before - 200000f, credits(g), 0f);

        g.sector().getPlayerFleet().getCargo().getCredits().set(50000f);
        g.run("advance 30");
        // With only 50000 left, upkeep takes the balance down to 0 and no lower.
        assertEquals(0f, credits(g), 0f);
    }
}
