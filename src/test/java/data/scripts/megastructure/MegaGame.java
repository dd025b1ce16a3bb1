package data.scripts.megastructure;

import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import data.scripts.TestGame;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** A new game with LunaLib on, megastructures unlocked, a colony at Aurelia (Elysium) and the fleet beside it. */
public final class MegaGame {
    private MegaGame() { }

    /** Lines go to lunasettings.properties as they are ("asihn.key=value"); every megastructure builds at once. */
    public static TestGame start(String... settings) {
        Path root = TestGame.tempRoot();
        StringBuilder sb = new StringBuilder();
        for (String id : new String[]{"art", "ai_forge", "port_yard", "coronal_link", "supercomputer", "station_farm"}) {
            sb.append("asihn.asihn_mega_").append(id).append("_days=0\n");
        }
        for (String s : settings) sb.append(s).append('\n');
        try {
            Files.writeString(root.resolve("lunasettings.properties"), sb.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TestGame g = new TestGame(root, "lunalib");
        g.run("new", "skill asihn_mega_start 2", "give credits 50000000", "give metals 60000", "give rare_metals 60000",
                "give heavy_machinery 20000", "give volatiles 10000", "give alpha_core 6",
                "colonize asihn_aurelia", "goto asihn_aurelia", "advance 1");
        return g;
    }

    /** The console's number of the first intel of this class. */
    public static int intel(TestGame g, Class<?> c) {
        List<IntelInfoPlugin> all = g.sector().getIntelManager().getIntel();
        for (int i = 0; i < all.size(); i++) if (c.isInstance(all.get(i))) return i + 1;
        throw new AssertionError("no intel " + c.getSimpleName());
    }

    /** Presses the megastructure intel's direct-build button for this kind and returns its market. */
    public static MarketAPI build(TestGame g, String kind) {
        g.run("press " + intel(g, asihn_MegaIntel.class) + " asihn_mega_build::" + kind + "::current");
        return market(g, kind);
    }

    public static MarketAPI market(TestGame g, String kind) {
        for (MarketAPI m : g.sector().getEconomy().getMarketsCopy()) {
            if (kind.equals(m.getMemoryWithoutUpdate().get("$asihn_mega_kind"))) return m;
        }
        return null;
    }
}
