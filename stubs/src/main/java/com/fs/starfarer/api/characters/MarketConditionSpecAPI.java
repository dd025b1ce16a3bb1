/* Stand-in: a market condition's row in market_conditions.csv. */
package com.fs.starfarer.api.characters;

public interface MarketConditionSpecAPI {
    String getId();
    String getName();
    String getIcon();
    java.util.Set<String> getTags();
}
