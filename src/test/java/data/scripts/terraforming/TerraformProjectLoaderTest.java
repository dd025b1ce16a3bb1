/*
 * Builds a game root whose planet generation data has an extra habitable type row, and checks that
 * the loader makes a type-change project just for it. The project is marked as from a mod, shown
 * under the type source only after the source is toggled, and when run it changes the planet to
 * that type and adds the habitable condition.
 */
package data.scripts.terraforming;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import data.scripts.terraforming.ui.TerraformIntelTest;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.Test;

public class TerraformProjectLoaderTest {
    /** A root like the project's, whose planet_gen_data also carries another habitable type from a mod folder. */
    static Path rootWithModType() throws IOException {
        Path t = Files.createTempDirectory("asihn");
        // Links resolve against the working directory, so the test has to run from the project
        // root.
        for (String n : new String[]{"stubs", "mod_info.json"}) Files.createSymbolicLink(t.resolve(n), Path.of(n).toAbsolutePath());
        for (String dir : new String[]{"data", "data/campaign"}) {
            Files.createDirectories(t.resolve(dir));
            try (Stream<Path> s = Files.list(Path.of(dir))) {
                for (Path p : s.toList()) {
                    String name = p.getFileName().toString();
                    // The campaign and procgen folders are skipped so that the procgen folder can
                    // be created for real, holding its own planet_gen_data.
                    if (!name.equals("campaign") && !name.equals("procgen")) Files.createSymbolicLink(t.resolve(dir).resolve(name), p.toAbsolutePath());
                }
            }
        }
        Files.createDirectories(t.resolve("data/campaign/procgen"));
        // The copied planet_gen_data is the project's file with one row, lush_moon,cat_hab2,
        // appended.
        Files.writeString(t.resolve("data/campaign/procgen/planet_gen_data.csv"),
                Files.readString(Path.of("data/campaign/procgen/planet_gen_data.csv")) + "lush_moon,cat_hab2\n");
        return t;
    }

    @Test
    public void aModHabitableTypeGetsItsOwnTypeProjectShownUnderTheModSource() throws IOException {
        TestGame g = new TestGame(rootWithModType());
        g.run("new", "colonize asihn_aurelia");
        // No dynamic project is made for semi-terran or terran, which have fixed projects. One is
        // made for the appended lush_moon.
        assertNull(TerraformProjectLoader.get("asihn_type_dyn_asihn_semi_terran"));
        assertNull(TerraformProjectLoader.get("asihn_type_dyn_terran"));
        TerraformProjectDef def = TerraformProjectLoader.get("asihn_type_dyn_lush_moon");
        assertEquals("改造为Lush Moon（asihn）", def.name);
        assertTrue(def.fromMod);

        // The first press of the type source leaves lush_moon out of the panel and the second
        // shows it. That listing also leaves out the fixed jungle project.
        TerraformIntelTest.press(g, "asihn_src::type");
        assertFalse(TerraformIntelTest.show(g).contains("asihn_type_dyn_lush_moon"));
        TerraformIntelTest.press(g, "asihn_src::type");
        String s = TerraformIntelTest.show(g);
        assertTrue(s.contains("[改造为Lush Moon（asihn）] asihn_proj::asihn_type_dyn_lush_moon"));
        assertFalse(s.contains("asihn_type_jungle"));

        TerraformIntelTest.press(g, "asihn_proj::asihn_type_dyn_lush_moon");
        // The project completes within 61 days.
        g.run("advance 61");
        MarketAPI m = g.sector().getEconomy().getMarket("aurelia_market");
        assertEquals("lush_moon", m.getPlanetEntity().getTypeId());
        assertTrue(m.hasCondition("habitable"));
        assertEquals("该星球已经是这个类型", TerraformAvailabilityChecker.getBlockingReason(m, "asihn_type_dyn_lush_moon"));
    }
}
