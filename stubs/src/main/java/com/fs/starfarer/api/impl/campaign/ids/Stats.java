/* Stand-in: stat ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Stats {
    public static final String PRODUCTION_QUALITY_MOD = "production_quality_mod";
}
