/*
 * Tracks a garrison fleet lent to the player at one market, showing in the intel list and on the
 * map where it is stationed and how many days of its term remain. The fleet and the market are
 * held only by id and looked up fresh on every call, so a despawned fleet or a vanished market
 * reads as null instead of a stale reference. The countdown lives in daysLeft, and only
 * tickAndCleanup lowers it. advance is empty, so the shown days stay fixed unless tickAndCleanup
 * is called repeatedly.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_HegemonyChain2;

import java.awt.Color;

/**
 * 霸主驻防舰队情报条目：显示驻防的殖民地与剩余驻防天数，
 * 舰队消失或驻防期满后清理。
 */
public class asihn_DefenseFleetIntel extends BaseIntelPlugin {

    private final String fleetId;
    private final String marketId;
    private final float totalDays;
    /**
     * Starts equal to totalDays and changes only in tickAndCleanup; it is never clamped, so it can
     * go below zero.
     */
    private float daysLeft;

    public asihn_DefenseFleetIntel(String fleetId, String marketId, float totalDays) {
        this.fleetId = fleetId;
        this.marketId = marketId;
        this.totalDays = totalDays;
        this.daysLeft = totalDays;
        try { setImportant(true); } catch (Throwable ignored) {}
    }

    @Override
    public String getIcon() {
        try {
            return Global.getSettings().getSpriteName("asihn_msg", "asihn_msg_mega");
        } catch (Throwable t) {
            return null;
        }
    }

    public String getName() {
        return "霸主防御舰队";
    }

    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        try {
            Color h = Misc.getHighlightColor();
            Color c = Misc.getTextColor();
            float pad = 3f;
            float opad = 10f;

            MarketAPI m = market();
            // If the market id no longer resolves, a generic placeholder name is shown instead of
            // failing the whole entry.
            String mName = m != null ? m.getName() : "目标殖民地";

            info.addPara(getName(), c, 0f);
            info.addPara("驻防于 " + mName, pad, h, mName);
            // Days are truncated rather than rounded, so 12.7 left shows as 12. The remaining-days
            // line is dropped once the count reaches zero.
            if (daysLeft > 0f) {
                info.addPara("剩余 " + (int) daysLeft + " 天（共 " + (int) totalDays + " 天）",
                        opad, h, (int) daysLeft + " 天");
            }
        } catch (Throwable ignored) {
        }
    }

    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        try {
            Color h = Misc.getHighlightColor();
            float pad = 10f;
            MarketAPI m = market();
            String mName = m != null ? m.getName() : "目标殖民地";
            MarketAPI capital = asihn_HegemonyChain2.capital();
            String cName = capital != null ? capital.getName() : "霸主首都";
            info.addPara("这支舰队由霸主海军部调拨，归你指挥，驻守在 " + mName + "。", pad);
            info.addPara("它在两个月（" + (int) totalDays + " 天）后返航，届时会回到在 " + cName + "。",
                    pad, h, (int) totalDays + " 天");
            // Any positive remainder still counts as time left, so 0.3 days prints as 0 days
            // remaining until the count passes zero and the returning text takes over.
            if (daysLeft > 0f) {
                info.addPara("剩余驻防时间：" + (int) daysLeft + " 天。",
                        pad, h, (int) daysLeft + " 天");
            } else {
                info.addPara("驻防期满，舰队正在返航。", pad);
            }
        } catch (Throwable ignored) {
        }
    }

    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        try {
            CampaignFleetAPI f = fleet();
            // The live fleet is preferred as the map pin; the market's primary entity is used only
            // when the fleet can't be found.
            if (f != null) return f;
            MarketAPI m = market();
            return m != null ? m.getPrimaryEntity() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private CampaignFleetAPI fleet() {
        try {
            SectorEntityToken tok = Global.getSector().getEntityById(fleetId);
            // An entity with this id that is not a fleet is treated the same as a missing fleet.
            return tok instanceof CampaignFleetAPI ? (CampaignFleetAPI) tok : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private MarketAPI market() {
        try {
            return Global.getSector().getEconomy().getMarket(marketId);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 扣减驻防天数：舰队消失或驻防天数耗尽时返回 true，否则继续挂着。
     */
    public boolean tickAndCleanup(float days) {
        try {
            // The subtraction happens before the checks, so the count drops even on a call that
            // then reports removal. For example, 1.5 days left with a tick of 2 gives -0.5, and
            // the call returns true.
            daysLeft -= days;
            CampaignFleetAPI f = fleet();
            if (f == null) return true;
            if (daysLeft <= 0f) return true;  // 期满返航
            return false;
        } catch (Throwable t) {
            // A failure also reports removal, so a broken entry is not kept alive.
            return true;
        }
    }

    public boolean shouldRemoveIntel() {
        try {
            // Removal here depends only on whether the fleet still exists, not on daysLeft; an
            // exception keeps the entry.
            return fleet() == null;
        } catch (Throwable t) {
            return false;
        }
    }

    public void advance(float amount) {
    }

    public String getFleetId() { return fleetId; }
}
