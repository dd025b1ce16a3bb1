/* Stand-in: industry ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Industries {
    public static final String AQUACULTURE = "aquaculture";
    public static final String FARMING = "farming";
    public static final String MINING = "mining";
}
