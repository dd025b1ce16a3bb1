/*
 * Checks that the open-shunt and open-stabilizer commands still succeed while another dialog is
 * showing, and that their dialog then opens on the next frame. Each is retried only once: if the
 * blocking dialog is still open on that frame, nothing opens.
 */
package data.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.campaign.dialog.Dialog;
import com.fs.starfarer.campaign.dialog.RuleDialogPlugin;
import data.scripts.TestGame;
import data.scripts.megastructure.dialog.asihn_ShuntDialogPlugin;
import data.scripts.megastructure.dialog.asihn_ShuntDialogPluginTest;
import data.scripts.megastructure.dialog.asihn_StabilizerDialogPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

/** A dialog that cannot replace the rules dialog at once opens on the next frame, and is tried only that once. */
public class asihn_OpenShuntDialogTest {
    /**
     * Runs the command as if from a rules dialog at the given entity, with empty params and memory
     * maps, and returns its result.
     */
    private static boolean open(TestGame g, SectorEntityToken at, boolean shunt) {
        Dialog rules = new Dialog(new RuleDialogPlugin(null), at);
        return (shunt ? new asihn_OpenShuntDialog() : new asihn_OpenStabilizerDialog())
                .execute("test", rules, new ArrayList<>(), new HashMap<>());
    }

    @Test
    public void aRefusedShowIsTriedOnceOnTheNextFrame() {
        TestGame g = TestGame.newGame();
        SectorEntityToken shunt = asihn_ShuntDialogPluginTest.built(g, "shunt");
        SectorEntityToken stab = asihn_ShuntDialogPluginTest.built(g, "stabilizer");

        // An open Empyrean dialog makes the show fail at first, so the command must defer it.
        g.run("interact asihn_empyrean");
        assertTrue(open(g, shunt, true));
        // Leaving the blocking dialog lets the deferred shunt dialog open, and its options appear
        // in the same output.
        assertTrue(g.run("pick defaultLeave").contains("{asihn_shunt_points}"));
        assertTrue(g.sector().getCampaignUI().getCurrentDialog().getPlugin() instanceof asihn_ShuntDialogPlugin);

        g.run("pick asihn_shunt_leave", "interact asihn_empyrean");
        assertTrue(open(g, stab, false));
        assertTrue(g.run("pick defaultLeave").contains("{asihn_stab_make}"));
        assertTrue(g.sector().getCampaignUI().getCurrentDialog().getPlugin() instanceof asihn_StabilizerDialogPlugin);

        g.run("pick asihn_stab_leave", "interact asihn_empyrean");
        assertTrue(open(g, shunt, true));
        // The 0.1 advance uses up the one retry while the Empyrean dialog is still open, so
        // leaving opens nothing.
        g.run("advance 0.1", "pick defaultLeave");
        assertNull(g.sector().getCampaignUI().getCurrentDialog());
    }
}
