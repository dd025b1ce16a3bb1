/* Stand-in: a commodity's name and base price. */
package com.fs.starfarer.api.campaign.econ;

public interface CommoditySpecAPI {
    String getId();
    String getName();
    float getBasePrice();
    boolean hasTag(String tag);
}
