/*
 * Tests the domain threat system that responds to megastructures: the threat tier, month-end raid
 * fleets aimed at megastructure markets, and the exposure score shown in the exposure intel, with
 * its buttons, cooldowns and the automatic monthly reduction. Checks read the static
 * asihn_DomainState directly and go through its ledger rows for the messages the month-end
 * settlement records.
 */
package data.scripts.megastructure;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.campaign.Fleet;
import data.scripts.TestGame;
import org.junit.Test;

public class DomainTest {
    /**
     * Prints each ledger row as its label (column 2) then its amount (column 1), one per line, so
     * tests can look for a label and amount together.
     */
    private static String ledger() {
        StringBuilder sb = new StringBuilder();
        for (String[] r : asihn_DomainState.shortRows()) sb.append(r[2]).append(' ').append(r[1]).append('\n');
        return sb.toString();
    }

    @Test
    public void monthEndTierMessageAndRaidsOnMegastructureMarkets() {
        // The mid-tier raid spawn chance is set to 100 so that a raid is certain once the tier is
        // high enough.
        TestGame g = MegaGame.start("asihn.asihn_domain_spawn_mid=100");
        String out = "";
        for (String k : new String[]{"art", "ai_forge", "port_yard", "coronal_link", "station_farm"}) {
            out += g.run("press " + MegaGame.intel(g, asihn_MegaIntel.class) + " asihn_mega_build::" + k + "::current");
        }
        // Five megastructures built at the current location push the threat tier to 3.
        assertEquals(3, asihn_DomainState.tier());
        out += g.run("advance 30");
        assertTrue(out.contains("威胁档位：高威胁"));
        assertTrue(out.contains("袭击舰队出现"));
        CampaignFleetAPI raid = null;
        for (CampaignFleetAPI f : g.sector().getStarSystem("elysium").getFleets()) {
            if (f.getMemoryWithoutUpdate().getBoolean("$asihn_domain_raid")) raid = f;
        }
        assertNotNull(raid);
        Fleet.Assignment a = ((Fleet) raid).getCurrentAssignment();
        assertEquals(FleetAssignment.RAID_SYSTEM, a.type);
        assertNotNull(a.target.getMarket().getMemoryWithoutUpdate().get("$asihn_mega_kind"));
        // After the first month exposure stands at exactly 1.
        assertEquals(1f, asihn_DomainState.exposure(), 0f);

        g.run("advance 30");
        // At the next month end the raid fleet seen by hostile fleets adds a ledger entry of 2,
        // and exposure reaches 4.
        assertTrue(ledger(), ledger().contains("月底结算（被敌对舰队看见） 2"));
        assertEquals(4f, asihn_DomainState.exposure(), 0f);
    }

    @Test
    public void exposureButtonsLowerAndRaiseWithCooldownsAndTheAutomaticSwitch() {
        TestGame g = MegaGame.start();
        int n = MegaGame.intel(g, asihn_ExposureIntel.class);
        // Exposure is set to 100 through global memory so that each button's step can be measured;
        // spreading raises it by 18.
        g.run("mem global asihn_domain_exposure 100.0", "press " + n + " asihn_domain_spread");
        assertEquals(118f, asihn_DomainState.exposure(), 0f);
        // The lowering button takes away the same 18, then goes on cooldown, so a second press is
        // refused and leaves exposure at 100.
        g.run("press " + n + " asihn_domain_qing");
        assertEquals(100f, asihn_DomainState.exposure(), 0f);
        assertTrue(g.run("press " + n + " asihn_domain_qing").contains("冷却中"));
        assertEquals(100f, asihn_DomainState.exposure(), 0f);
        // The automatic switch is hidden until the silence skill is taken at level 2.
        assertTrue(g.run("press " + n + " asihn_domain_auto").contains("没有这个按钮"));

        g.run("skill asihn_mega_silence 2", "press " + n + " asihn_domain_auto");
        // 29 days is not yet a month end, so no automatic entry may appear; the next 30 days cross
        // it and the ledger shows the automatic -27 and the elite skill's extra -10.
        g.run("advance 29");
        assertFalse(ledger().contains("【自动】"));
        g.run("advance 30");
        assertTrue(ledger(), ledger().contains("【自动】网络舆情控制 -27"));
        assertTrue(ledger().contains("沉默（精英）：每月自动降低 -10"));
    }
}
