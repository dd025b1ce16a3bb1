/*
 * Maps planet type ids and markets to display colors, and shifts colors toward white or black.
 * forMarket resolves a type id, preferring a type stored in market memory over the planet entity's
 * current type. It hands that id to forType's prefix table, and when nothing matches it picks
 * UNKNOWN_HABITABLE or GRAY by the market's habitable condition. lighten and dark are standalone
 * helpers that clamp their fraction to 0..1 and build a new Color.
 */
package data.scripts.terraforming.ui;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.awt.Color;
import java.util.Locale;

public class asihn_PlanetColors {

    public static final Color GOLD_LIGHT   = new Color(255, 226, 150);
    public static final Color GOLD_DEEP    = new Color(190, 145,  60);
    public static final Color SILVER_LIGHT = new Color(235, 240, 245);
    public static final Color SILVER_DEEP  = new Color(150, 158, 168);

    public static final Color TERRAN   = new Color(160, 214, 245);
    public static final Color JUNGLE   = new Color( 90, 170, 100);
    public static final Color TUNDRA   = new Color(205, 235, 250);
    public static final Color OCEAN    = new Color( 50, 120, 205);
    public static final Color ARID     = new Color(195, 210, 130);
    public static final Color DESERT   = new Color(222, 196, 130);
    public static final Color FROZEN   = new Color(170, 225, 255);
    public static final Color CRYO     = new Color(150, 235, 245);
    public static final Color BARREN   = new Color(150, 150, 150);
    public static final Color VOLCANIC = new Color(205,  75,  65);

    /**
     * forMarket returns these when no type maps: the first for markets with the habitable
     * condition, the second for all other markets and for a null market.
     */
    public static final Color UNKNOWN_HABITABLE = new Color(150, 175, 145);
    public static final Color GRAY              = new Color(135, 135, 135);

    // Market memory key holding a planet type that forMarket prefers over the planet entity's
    // current type.
    public static final String ORIGINAL_TYPE_KEY = "$asihn_original_type";

    private asihn_PlanetColors() {}

    /**
     * Matches lowercase prefixes and the first hit wins, so suffixed variants share a color; for
     * example "Terran_Eccentric" becomes "terran_eccentric" and maps to TERRAN. A null or
     * unmatched id gives null.
     */
    public static Color forType(String typeId) {
        if (typeId == null) return null;
        String t = typeId.toLowerCase(Locale.ROOT);
        // Pack-owned types intentionally return null so callers fall through to GRAY /
        // UNKNOWN_HABITABLE.
        if (t.startsWith("asihn_")) return null;
        if (t.startsWith("terran")) return TERRAN;
        if (t.startsWith("jungle")) return JUNGLE;
        if (t.startsWith("tundra")) return TUNDRA;
        if (t.startsWith("water") || t.startsWith("ocean")) return OCEAN;
        if (t.startsWith("arid")) return ARID;
        if (t.startsWith("desert")) return DESERT;
        // Runs before the frozen group, so any id starting with "cryo" gets CRYO and never FROZEN.
        if (t.startsWith("cryovolcanic") || t.startsWith("cryo")) return CRYO;
        if (t.startsWith("frozen") || t.startsWith("arctic") || t.startsWith("ice")) return FROZEN;
        if (t.startsWith("volcanic") || t.startsWith("lava") || t.startsWith("toxic")) return VOLCANIC;
        if (t.startsWith("barren") || t.startsWith("rocky") || t.startsWith("dust")) return BARREN;
        return null;
    }

    /**
     * Never returns null, since every path ends in a mapped color, UNKNOWN_HABITABLE or GRAY.
     * Memory and condition lookups swallow any throwable, so a failing lookup just falls through
     * to the next source.
     */
    public static Color forMarket(MarketAPI market) {
        if (market == null) return GRAY;
        String type = null;
        try {
            if (market.getMemoryWithoutUpdate() != null) {
                Object v = market.getMemoryWithoutUpdate().get(ORIGINAL_TYPE_KEY);
                // Only a String value counts; any other value under the key is ignored and the
                // planet entity's type is used instead.
                if (v instanceof String) type = (String) v;
            }
        } catch (Throwable ignored) {}
        if (type == null && market.getPlanetEntity() != null) {
            type = market.getPlanetEntity().getTypeId();
        }
        Color mapped = forType(type);
        if (mapped != null) return mapped;
        boolean habitable = false;
        try {
            habitable = market.hasCondition("habitable");
        } catch (Throwable ignored) {}
        return habitable ? UNKNOWN_HABITABLE : GRAY;
    }

    /**
     * Moves each channel toward 255 by frac and truncates. For example, red 100 at frac 0.5 gives
     * 100 + 155 * 0.5 = 177.5, stored as 177; frac 1 gives white and frac 0 the original.
     */
    public static Color lighten(Color base, float frac) {
        if (base == null) return null;
        float t = Math.max(0f, Math.min(1f, frac));
        int r = (int) (base.getRed()   + (255 - base.getRed())   * t);
        int g = (int) (base.getGreen() + (255 - base.getGreen()) * t);
        int b = (int) (base.getBlue()  + (255 - base.getBlue())  * t);
        return new Color(r, g, b);
    }

    // Scales each channel by frac: frac=1 returns the original, frac=0 returns black.
    public static Color dark(Color base, float frac) {
        if (base == null) return null;
        float k = Math.max(0f, Math.min(1f, frac));
        int r = Math.max(0, Math.min(255, Math.round(base.getRed()   * k)));
        int g = Math.max(0, Math.min(255, Math.round(base.getGreen() * k)));
        int b = Math.max(0, Math.min(255, Math.round(base.getBlue()  * k)));
        return new Color(r, g, b);
    }
}
