/* Stand-in for the game's Misc helpers, written from the mod's calls and run on the stand-in game. */
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.FleetInflater;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.fleets.DefaultFleetInflaterParams;
import com.fs.starfarer.campaign.Sector;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.lwjgl.util.vector.Vector2f;

public class Misc {
    /** A rule command's parameter: the bare text, both as the field and as toString(). */
    public static class Token {
        public String string;

        public Token(String string) { this.string = string; }

        @Override
        public String toString() { return string; }
    }

    public static final int MAX_COLONY_SIZE = 10;
    private static final AtomicLong UID = new AtomicLong(System.nanoTime() % 1_000_000L);

    public static String genUID() { return Long.toString(UID.incrementAndGet(), 36); }

    public static String ucFirst(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String getAndJoined(List<String> parts) {
        if (parts == null || parts.isEmpty()) return "";
        if (parts.size() == 1) return parts.get(0);
        // Joins with Chinese separators; the game's helper words the list in English.
        return String.join("、", parts.subList(0, parts.size() - 1)) + "和" + parts.get(parts.size() - 1);
    }

    public static String getDGSCredits(float credits) { return String.format("%,d¢", Math.round(credits)); }

    /**
     * Fixed colours here; the game reads these from its settings.
     */
    public static Color getTextColor() { return new Color(220, 220, 220); }
    public static Color getGrayColor() { return new Color(140, 140, 140); }
    public static Color getHighlightColor() { return new Color(255, 200, 0); }
    public static Color getPositiveHighlightColor() { return new Color(60, 220, 60); }
    public static Color getNegativeHighlightColor() { return new Color(240, 60, 60); }
    public static Color getBasePlayerColor() { return new Color(90, 170, 255); }
    public static Color getBrightPlayerColor() { return new Color(150, 210, 255); }
    public static Color getDarkPlayerColor() { return new Color(30, 60, 100); }

    public static float getDistance(SectorEntityToken a, SectorEntityToken b) {
        return Vector2f.sub(a.getLocation(), b.getLocation(), null).length();
    }

    /** Light-years between two entities, through their systems' places in hyperspace. */
    public static float getDistanceLY(SectorEntityToken a, SectorEntityToken b) {
        Vector2f la = a.getStarSystem() != null ? a.getStarSystem().getLocation() : a.getLocation();
        Vector2f lb = b.getStarSystem() != null ? b.getStarSystem().getLocation() : b.getLocation();
        return Vector2f.sub(la, lb, null).length() / 2000f;
    }

    public static CampaignTerrainAPI getHyperspaceTerrain() { return ((Sector) Global.getSector()).getHyperspace().getHyperspaceTerrain(); }

    public static List<MarketAPI> getPlayerMarkets(boolean includeNonPlayerFaction) {
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (m.isPlayerOwned() || (includeNonPlayerFaction && "player".equals(m.getFactionId()))) out.add(m);
        }
        return out;
    }

    public static boolean isPlayerFactionSetUp() {
        return Global.getSector().getMemoryWithoutUpdate().getBoolean("$shownFactionConfigDialog");
    }

    public static String getCommissionFactionId() {
        return Global.getSector().getPlayerMemoryWithoutUpdate().getString("$commissionFactionId");
    }

    public static SubmarketPlugin getLocalResources(MarketAPI market) {
        SubmarketAPI s = market == null ? null : market.getSubmarket("local_resources");
        return s == null ? null : s.getPlugin();
    }

    public static boolean isAutomated(FleetMemberAPI member) {
        return member != null && member.getHullSpec() != null && member.getHullSpec().hasTag("automated");
    }

    public static void makeImportant(SectorEntityToken entity, String reason) {
        entity.getMemoryWithoutUpdate().set("$important", true);
        entity.getMemoryWithoutUpdate().set("$important_" + reason, true);
    }

    /** The fleet leaves the sector (there is no fade to show). */
    public static void fadeAndExpire(CampaignFleetAPI fleet, float seconds) { fleet.despawn(); }

    public static FleetInflater getInflater(CampaignFleetAPI fleet, DefaultFleetInflaterParams params) {
        // The inflater leaves the fleet unchanged; the game's inflater fits weapons and hullmods.
        return f -> { };
    }

    /** Nothing is drawn on these machines. */
    public static void renderQuad(float x, float y, float w, float h, Color color, float alphaMult) { }

    /** The AI core officer plugin the registered campaign plugins pick for this core, else the host's own. */
    public static AICoreOfficerPlugin getAICoreOfficerPlugin(String commodityId) {
        PluginPick<AICoreOfficerPlugin> pick = ((Sector) Global.getSector()).pickAICoreOfficerPlugin(commodityId);
        return pick == null ? null : pick.plugin;
    }

    /** An abandoned station's market: its storage, on no faction, holding the station. */
    public static void setAbandonedStationMarket(String marketId, SectorEntityToken station) {
        MarketAPI market = Global.getFactory().createMarket(marketId, station.getName(), 0);
        market.setFactionId("neutral");
        market.addCondition("abandoned_station");
        market.addSubmarket("storage");
        market.setPrimaryEntity(station);
        station.setMarket(market);
        Global.getSector().getEconomy().addMarket(market, false);
    }
}
