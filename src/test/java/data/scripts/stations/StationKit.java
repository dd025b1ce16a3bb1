package data.scripts.stations;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import data.scripts.TestGame;
import java.util.List;

/** Test helper: a player fleet stocked for building stations, and the station intel's buttons. */
public final class StationKit {
    private StationKit() {}

    /** Cargo for several stations, and a million credits in all. */
    public static TestGame stock(TestGame g) {
        g.run("give metals 9000", "give rare_metals 2000", "give crew 6000", "give heavy_machinery 4000", "give credits 500000");
        return g;
    }

    /** Moves the fleet and lets a moment pass, so the terrain it sits in works on it. */
    public static String at(TestGame g, String entityId) {
        return g.run("goto " + entityId, "advance 0.1");
    }

    /** The station intel's number in the intel list. */
    public static int intelNo(TestGame g) {
        List<IntelInfoPlugin> all = g.sector().getIntelManager().getIntel();
        for (int i = 0; i < all.size(); i++) if (all.get(i) instanceof asihn_StationIntel) return i + 1;
        throw new AssertionError("no station intel");
    }

    public static String intel(TestGame g) { return g.run("intel " + intelNo(g)); }

    public static String press(TestGame g, String button) { return g.run("press " + intelNo(g) + " " + button); }

    /** The newest player market built as this station kind, or null. */
    public static MarketAPI station(TestGame g, String kind) {
        MarketAPI found = null;
        for (MarketAPI m : g.sector().getEconomy().getMarketsCopy()) {
            if (m.isPlayerOwned() && kind.equals(m.getMemoryWithoutUpdate().getString("$asihn_station_kind"))) found = m;
        }
        return found;
    }
}
