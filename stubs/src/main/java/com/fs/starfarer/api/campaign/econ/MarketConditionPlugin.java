/* Stand-in: the behaviour of a market condition, named in market_conditions.csv. */
package com.fs.starfarer.api.campaign.econ;

public interface MarketConditionPlugin {
    void init(MarketAPI market, MarketConditionAPI condition);
    void apply(String id);
    void unapply(String id);
    void advance(float amount);
    boolean showIcon();
}
