/*
 * Collects the cargo holds that can pay a build cost in one star system and reads or drains them
 * as a single pool. localAndFleet builds an ordered list: the player colony's storage submarket,
 * then its local-resources submarket, then the player fleet's cargo. qty and credits add up a
 * resource or credits across that list. deduct and deductCredits take from the sources in the same
 * order, so the colony's holds empty before the fleet's.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 修造成本的「付款源」：本地殖民地仓库 + 舰队货舱。
 * 查找殖民地与读取子市场时吞掉异常；扣除时不吞，由调用方处理。
 */
public class asihn_MegaCostSources {

    public static final String SUB_STORAGE = "storage";
    public static final String SUB_LOCAL = "local_resources";

    /** 本地殖民地 + 舰队货舱（舰队为附加源）。本地找不到殖民地时仅返回舰队 */
    public static List<CargoAPI> localAndFleet(StarSystemAPI system) {
        List<CargoAPI> out = new ArrayList<CargoAPI>();
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        // With no player fleet the list stays empty, even if the system has a colony.
        if (fleet == null) return out;
        MarketAPI m = localColony(system);
        if (m != null) {
            addSub(out, m, SUB_STORAGE);
            addSub(out, m, SUB_LOCAL);
        }
        // The contains check keeps any cargo from appearing twice, which would double-count it in
        // qty and credits.
        if (fleet.getCargo() != null && !out.contains(fleet.getCargo())) {
            out.add(fleet.getCargo());
        }
        return out;
    }

    /** 星系内的玩家殖民地：优先非巨构市场，否则取第一个巨构市场 */
    public static MarketAPI localColony(StarSystemAPI system) {
        if (system == null) return null;
        MarketAPI best = null;
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null) continue;
                if (!m.isPlayerOwned()) continue;
                StarSystemAPI ss = m.getStarSystem();
                if (ss == null) continue;
                // Systems are matched by id string, so a system with a null id never matches and
                // the method returns null.
                if (system.getId() == null || !system.getId().equals(ss.getId())) continue;
                boolean isMega = m.getMemoryWithoutUpdate() != null
                        && m.getMemoryWithoutUpdate().get("$asihn_mega_kind") != null;
                // The first player market without the "$asihn_mega_kind" memory key wins at once.
                // For example, if a megastructure market is listed before an ordinary colony, the
                // colony is returned; if only megastructure markets exist, the first one is.
                if (!isMega) return m; // 优先普通殖民地
                if (best == null) best = m; // 兜底：星域内的玩家市场
            }
            return best;
        } catch (Throwable ignore) {
            return best;
        }
    }

    private static void addSub(List<CargoAPI> out, MarketAPI m, String subId) {
        try {
            SubmarketAPI sub = m.getSubmarket(subId);
            if (sub != null && sub.getCargo() != null && !out.contains(sub.getCargo())) {
                out.add(sub.getCargo());
            }
        } catch (Throwable ignore) {
        }
    }

    /** 各源某资源之和 */
    public static int qty(List<CargoAPI> srcs, String resId) {
        if (srcs == null || resId == null) return 0;
        int s = 0;
        for (CargoAPI c : srcs) {
            if (c == null) continue;
            // Each source is truncated to int before it is added, so 2.7 and 3.6 sum to 5, not 6.
            s += (int) c.getQuantity(CargoAPI.CargoItemType.RESOURCES, resId);
        }
        return s;
    }

    /** 各源信用之和 */
    public static int credits(List<CargoAPI> srcs) {
        if (srcs == null) return 0;
        int s = 0;
        for (CargoAPI c : srcs) {
            if (c == null || c.getCredits() == null) continue;
            s += (int) c.getCredits().get();
        }
        return s;
    }

    /** 从各源依次扣某资源，落满为止 */
    public static void deduct(List<CargoAPI> srcs, String resId, int amount) {
        if (srcs == null || resId == null || amount <= 0) return;
        int remaining = amount;
        for (CargoAPI c : srcs) {
            // Sources are drained in list order. For example, with 50 needed, storage holding 30
            // and the fleet 40, it takes 30 from storage and 20 from the fleet.
            if (remaining <= 0) break;
            if (c == null) continue;
            int have = (int) c.getQuantity(CargoAPI.CargoItemType.RESOURCES, resId);
            if (have <= 0) continue;
            int take = Math.min(have, remaining);
            c.removeItems(CargoAPI.CargoItemType.RESOURCES, resId, take);
            // If the sources hold less than the amount, the loop ends with remaining above zero
            // and nothing reports the shortfall.
            remaining -= take;
        }
    }

    /** 从各源依次扣信用，落满为止 */
    public static void deductCredits(List<CargoAPI> srcs, int amount) {
        if (srcs == null || amount <= 0) return;
        int remaining = amount;
        for (CargoAPI c : srcs) {
            if (remaining <= 0) break;
            if (c == null || c.getCredits() == null) continue;
            // Credits are truncated to int, as in credits(), so a fractional remainder is never
            // taken.
            int have = (int) c.getCredits().get();
            if (have <= 0) continue;
            int take = Math.min(have, remaining);
            c.getCredits().subtract(take);
            remaining -= take;
        }
    }
}
