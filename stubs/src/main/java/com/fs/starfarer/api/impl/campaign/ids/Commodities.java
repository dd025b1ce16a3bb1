/* Stand-in: commodity ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Commodities {
    public static final String ALPHA_CORE = "alpha_core";
    public static final String BETA_CORE = "beta_core";
    public static final String GAMMA_CORE = "gamma_core";
    public static final String FOOD = "food";
    public static final String FUEL = "fuel";
    public static final String HAND_WEAPONS = "hand_weapons";
    public static final String HEAVY_MACHINERY = "heavy_machinery";
    public static final String METALS = "metals";
    public static final String RARE_METALS = "rare_metals";
    public static final String SHIPS = "ships";
    public static final String SUPPLIES = "supplies";
}
