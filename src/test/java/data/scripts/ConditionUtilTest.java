/*
 * Checks the survey-marking helpers on a market made outside the sector: how many conditions each
 * marks as new, that the survey level rises only when one is marked, and that markAllOursSurveyed
 * skips conditions outside the set it covers.
 */
package data.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import org.junit.Test;

public class ConditionUtilTest {
    @Test
    public void marksConditionsSurveyedAndCountsTheNewOnes() {
        TestGame.newGame();
        MarketAPI m = Global.getFactory().createMarket("t", "T", 3);
        m.addCondition("habitable");
        m.addCondition("ore_rich");
        m.addCondition("cold");
        m.getCondition("cold").setSurveyed(true);
        // cold was surveyed already, so only habitable and ore_rich count, giving 2.
        assertEquals(2, asihn_ConditionUtil.markAllSurveyed(m));
        assertEquals(MarketAPI.SurveyLevel.PRELIMINARY, m.getSurveyLevel());
        // A second pass finds nothing new and returns 0.
        assertEquals(0, asihn_ConditionUtil.markAllSurveyed(m));
    }

    @Test
    public void onlyOurOwnAndDepositConditionsAreMarkedByMarkAllOurs() {
        TestGame.newGame();
        MarketAPI m = Global.getFactory().createMarket("t", "T", 3);
        m.addCondition("habitable");
        m.addCondition("ore_rich");
        m.addCondition("cold");
        // habitable and ore_rich are marked; cold is not marked.
        assertEquals(2, asihn_ConditionUtil.markAllOursSurveyed(m));
        assertFalse(m.getCondition("cold").isSurveyed());
        MarketAPI none = Global.getFactory().createMarket("u", "U", 3);
        none.addCondition("cold");
        assertEquals(0, asihn_ConditionUtil.markAllOursSurveyed(none));
        // With nothing marked, the level stays NONE.
        assertEquals(MarketAPI.SurveyLevel.NONE, none.getSurveyLevel());
    }
}
