/*
 * With the instant-complete setting off in LunaLib, the terraforming panel offers pausing but no
 * instant finish, and no story-point delegate exists for that button.
 */
package data.scripts.terraforming.ui;

import static org.junit.Assert.*;

import data.scripts.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class TerraformInstantSettingTest {
    @Test
    public void withInstantFinishSwitchedOffNoInstantButtonOrDelegateIsOffered() throws Exception {
        Path root = TestGame.tempRoot();
        // The setting is written before the game is built so that LunaLib reads it at start.
        Files.writeString(root.resolve("lunasettings.properties"), "asihn.asihn_instantComplete=false\n");
        TestGame g = new TestGame(root, "lunalib");
        g.run("new", "colonize asihn_pyre", "give credits 2000000", "build pyre_market asihn_magnetic_core", "advance 46");
        TerraformIntelTest.press(g, "asihn_proj::asihn_magnetize", "asihn_proj::asihn_ore_bury");
        assertTrue(TerraformIntelTest.show(g).contains("暂停工程"));
        assertFalse(TerraformIntelTest.show(g).contains("立刻完成"));
        // A null delegate means no story-point prompt would come up for that button.
        assertNull(TerraformIntel.getInstance().getButtonStoryPointActionDelegate("asihn_instant::asihn_ore_bury"));
    }
}
