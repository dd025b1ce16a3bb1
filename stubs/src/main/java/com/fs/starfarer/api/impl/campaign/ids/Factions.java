/* Stand-in: faction ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Factions {
    public static final String HEGEMONY = "hegemony";
}
