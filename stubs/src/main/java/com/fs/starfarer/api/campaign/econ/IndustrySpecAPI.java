/* Stand-in: an industry's row in industries.csv. */
package com.fs.starfarer.api.campaign.econ;

public interface IndustrySpecAPI {
    String getId();
    String getName();
    float getBuildTime();
    float getCost();
    String getImageName();
    float getUpkeep();
    float getIncome();
}
