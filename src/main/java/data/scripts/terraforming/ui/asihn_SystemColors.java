/*
 * Derives theme colors for a market from its star system. The tint comes from the star's type, or
 * the system center's type, and is blended with a nebula haze picked by system age. It is then
 * combined with the planet's color from asihn_PlanetColors. mix interpolates each channel
 * linearly, and matchLuma rescales the result so its perceived brightness tracks a reference
 * color, keeping tinted results near the brightness of their inputs. Public entry points accept
 * null inputs and swallow API failures, returning null or the fallback instead.
 */
package data.scripts.terraforming.ui;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;

import java.awt.Color;
import java.util.Locale;

public class asihn_SystemColors {

    private asihn_SystemColors() {}

    private static final Color WARM_YELLOW = new Color(255, 224,  92);
    private static final Color WARM_ORANGE = new Color(255, 178,  88);
    private static final Color RED_HOT     = new Color(214,  96,  72);
    private static final Color COLD_BLUE   = new Color(120, 190, 255);
    private static final Color NEUTRAL_WHITE = new Color(236, 240, 250);
    private static final Color DIM_BROWN   = new Color(152, 112,  82);
    private static final Color VOID_PURPLE = new Color(112,  72, 154);
    private static final Color PULSAR_ICE  = new Color(172, 212, 255);

    private static final Color NEBULA_YOUNG   = new Color(142, 194, 224);
    private static final Color NEBULA_AVERAGE = new Color(154, 142, 184);
    private static final Color NEBULA_OLD     = new Color(112, 132, 152);

    /**
     * Only TINT_WEIGHT and NEBULA_WEIGHT leave this class, through the accessors at the end.
     * PLANET_WEIGHT is the share by which themeFor moves the system tint toward the planet color.
     */
    private static final float TINT_WEIGHT = 0.3f;
    private static final float PLANET_WEIGHT = 0.28f;
    private static final float NEBULA_WEIGHT = 0.12f;

    /**
     * A null result means no tint: no star or center type mapped, no systemwide nebula exists, or
     * a lookup failed.
     */
    public static Color tintOfSystem(StarSystemAPI system) {
        // Every API call is guarded so that any failure yields null instead of propagating.
        if (system == null) return null;
        try {
            Color warmth = null;
            PlanetAPI starRef = null;
            try { starRef = system.getStar(); } catch (Throwable ignored) {}
            if (starRef != null) {
                warmth = tintOfStarType(starRef.getTypeId());
            }
            if (warmth == null) {
                // Fall back on the system center's type when the star gives no tint.
                try {
                    PlanetAPI centerPlanet = null;
                    SectorEntityToken c = system.getCenter();
                    if (c instanceof PlanetAPI) centerPlanet = (PlanetAPI) c;
                    if (centerPlanet != null) {
                        warmth = tintOfStarType(centerPlanet.getTypeId());
                    }
                } catch (Throwable ignored) {}
            }

            // With both a star tint and haze, the result moves 35% toward the haze; for example
            // WARM_YELLOW with NEBULA_YOUNG gives (215, 214, 138).
            Color haze = nebulosityOf(system);
            if (warmth == null) return haze;
            if (haze == null) return warmth;
            return mix(warmth, haze, 0.35f);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Color tintOf(MarketAPI market) {
        if (market == null) return null;
        try {
            StarSystemAPI system = market.getStarSystem();
            return tintOfSystem(system);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Exact ids are checked first, then substring fallbacks in a fixed order. So an id containing
     * both "nebula" and "red" maps to NEBULA_AVERAGE, and one containing both "blue" and "white"
     * maps to COLD_BLUE.
     */
    public static Color tintOfStarType(String typeId) {
        if (typeId == null) return null;
        String t = typeId.toLowerCase(Locale.ROOT);
        if (t.equals("star_yellow")) return WARM_YELLOW;
        if (t.equals("star_orange") || t.equals("star_orange_giant")) return WARM_ORANGE;
        if (t.equals("star_red_dwarf") || t.equals("star_red_giant") || t.equals("star_red_supergiant")) return RED_HOT;
        if (t.equals("star_blue_giant") || t.equals("star_blue_supergiant")) return COLD_BLUE;
        if (t.equals("star_white")) return NEUTRAL_WHITE;
        if (t.equals("star_browndwarf")) return DIM_BROWN;
        if (t.equals("black_hole")) return VOID_PURPLE;
        if (t.equals("star_neutron")) return PULSAR_ICE;
        if (t.equals("nebula_center_young")) return NEBULA_YOUNG;
        if (t.equals("nebula_center_average")) return NEBULA_AVERAGE;
        if (t.equals("nebula_center_old")) return NEBULA_OLD;
        if (t.contains("nebula")) return NEBULA_AVERAGE;
        if (t.contains("blue")) return COLD_BLUE;
        if (t.contains("red")) return RED_HOT;
        if (t.contains("neutron") || t.contains("pulsar")) return PULSAR_ICE;
        if (t.contains("black_hole") || t.contains("hole")) return VOID_PURPLE;
        if (t.contains("brown")) return DIM_BROWN;
        if (t.contains("white")) return NEUTRAL_WHITE;
        if (t.contains("yellow")) return WARM_YELLOW;
        if (t.contains("orange")) return WARM_ORANGE;
        return null;
    }

    /**
     * Returns null unless the system reports a systemwide nebula. Otherwise it picks by the age's
     * uppercase text, using AVERAGE for any other age and for a missing or unreadable one.
     */
    private static Color nebulosityOf(StarSystemAPI system) {
        try {
            Boolean on = system.hasSystemwideNebula();
            // The boxed null check keeps a null flag from failing when it is unboxed.
            if (on == null || !on) return null;
        } catch (Throwable ignored) { return null; }

        String age = null;
        try {
            StarAge sa = system.getAge();
            if (sa != null) age = String.valueOf(sa).toUpperCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        if (age != null) {
            if (age.contains("YOUNG"))   return NEBULA_YOUNG;
            if (age.contains("OLD"))     return NEBULA_OLD;
            return NEBULA_AVERAGE;
        }
        return NEBULA_AVERAGE;
    }

    /**
     * Unlike mix, the result is rescaled to base's luma, so tinting changes the hue but keeps
     * base's brightness within the 0.55 to 1.55 scale limit. A null on either side returns the
     * other.
     */
    public static Color blend(Color base, Color tint, float strength) {
        if (base == null)  return tint;
        if (tint == null)  return base;
        float k = Math.max(0f, Math.min(1f, strength));
        return matchLuma(mix(base, tint, k), base);
    }

    // Linear per-channel interpolation from a (t=0) toward b (t=1).
    public static Color mix(Color a, Color b, float t) {
        if (a == null) return b;
        if (b == null) return a;
        float k = Math.max(0f, Math.min(1f, t));
        int r = Math.round(a.getRed()   + (b.getRed()   - a.getRed())   * k);
        int g = Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k);
        int bl = Math.round(a.getBlue() + (b.getBlue()  - a.getBlue())  * k);
        return new Color(clamp(r), clamp(g), clamp(bl));
    }

    // Scales `color` by the ratio of `reference` luma to its own luma, so its brightness moves
    // toward the reference while its hue stays. If either luma is below 1 the color is
    // returned unchanged.
    public static Color matchLuma(Color color, Color reference) {
        if (color == null) return reference;
        if (reference == null) return color;
        float lumColor = luma(color);
        float lumRef   = luma(reference);
        if (lumColor < 1f || lumRef < 1f) {
            return color;
        }
        // For example, a color of luma 50 against a reference of luma 100 gives a ratio of 2,
        // capped to 1.55, so a channel of 40 becomes 62.
        float ratio = lumRef / lumColor;
        // Limit the scale in both directions.
        if (ratio > 1.55f) ratio = 1.55f;
        if (ratio < 0.55f) ratio = 0.55f;
        return new Color(
            clamp(Math.round(color.getRed()   * ratio)),
            clamp(Math.round(color.getGreen() * ratio)),
            clamp(Math.round(color.getBlue()  * ratio)));
    }

    /**
     * Starts from the planet color, or from fallback when that lookup throws, and returns it alone
     * when the system has no tint. Returns the system tint alone when there is neither a planet
     * color nor a fallback.
     */
    public static Color themeFor(MarketAPI market, Color fallback) {
        Color planetHue = null;
        try {
            planetHue = asihn_PlanetColors.forMarket(market);
        } catch (Throwable ignored) {}
        if (planetHue == null) planetHue = fallback;

        Color systemHue = tintOf(market);
        if (systemHue == null) return planetHue;
        if (planetHue == null) return systemHue;

        // The system tint stays dominant: the mix moves only 28% toward the planet color, then
        // takes the luma of whichever input is brighter.
        Color mixed = mix(systemHue, planetHue, PLANET_WEIGHT);
        return matchLuma(mixed, luma(systemHue) >= luma(planetHue) ? systemHue : planetHue);
    }

    /**
     * Returns fallback when the system has no tint. Otherwise it keeps the tint's hue and scales
     * it toward the brighter of tint and fallback, so the accent is never dimmed below the tint
     * itself.
     */
    public static Color accentFor(MarketAPI market, Color fallback) {
        Color hue = tintOf(market);
        if (hue == null) return fallback;
        return matchLuma(hue, fallback == null ? hue : luma(hue) >= luma(fallback) ? hue : fallback);
    }

    /**
     * A null base returns null even when the system has a tint, whereas blend alone would return
     * the tint.
     */
    public static Color backgroundTintFor(MarketAPI market, Color base, float tintWeight) {
        if (base == null) return base;
        Color hue = tintOf(market);
        if (hue == null) return base;
        return blend(base, hue, Math.max(0f, Math.min(1f, tintWeight)));
    }

    /**
     * Read-only access to the tint and nebula weight constants.
     */
    public static float tintWeight()   { return TINT_WEIGHT; }
    public static float nebulaWeight() { return NEBULA_WEIGHT; }

    /**
     * Perceived brightness with the Rec. 601 weights, from 0 to 255; WARM_YELLOW gives about
     * 218.2.
     */
    private static float luma(Color c) {
        return 0.299f * c.getRed() + 0.587f * c.getGreen() + 0.114f * c.getBlue();
    }

    /**
     * Keeps rounded channel values in the 0 to 255 range that Color's int constructor accepts.
     */
    private static int clamp(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }
}
