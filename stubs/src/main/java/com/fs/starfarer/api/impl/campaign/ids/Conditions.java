/* Stand-in: market condition ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Conditions {
    public static final String COLD = "cold";
    public static final String FARMLAND_RICH = "farmland_rich";
    public static final String HABITABLE = "habitable";
    public static final String LOW_GRAVITY = "low_gravity";
    public static final String MILD_CLIMATE = "mild_climate";
    public static final String NO_ATMOSPHERE = "no_atmosphere";
    public static final String ORE_ABUNDANT = "ore_abundant";
    public static final String ORE_MODERATE = "ore_moderate";
    public static final String ORE_RICH = "ore_rich";
    public static final String ORGANICS_COMMON = "organics_common";
    public static final String ORGANICS_TRACE = "organics_trace";
    public static final String RARE_ORE_ABUNDANT = "rare_ore_abundant";
    public static final String RARE_ORE_RICH = "rare_ore_rich";
    public static final String RUINS_VAST = "ruins_vast";
    public static final String TECTONIC_ACTIVITY = "tectonic_activity";
    public static final String VERY_HOT = "very_hot";
    public static final String VOLATILES_ABUNDANT = "volatiles_abundant";
}
