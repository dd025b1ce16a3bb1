/*
 * Siphon station of variant "gas": volatiles are its primary commodity, it demands supplies, and
 * it also supplies fuel sized from the market. applyProduction registers the supplies demand and
 * fuel supply, then calls the base, then adjusts volatiles by the market's deposit conditions.
 */
package data.scripts.stations.industry;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

/**
 * 气体型抽集站：主产易挥发物，需求补给，并按市场规模附带产出燃料。
 */
public class asihn_SiphonGasIndustry extends asihn_StationIndustry {

    public static final String VARIANT = "gas";
    public static final int SUPPLIES_DEMAND = 2;

    /** 燃料产量：市场规模的一半，至少 1。 */
    public static int fuelOutput(int size) {
        // Size 5 gives 2; size 1 gives 0, raised to 1; sizes 0 or below are clamped to 1 first.
        int s = Math.max(1, size);
        return Math.max(1, s / 2);
    }

    @Override protected String requiredKind() { return "siphon"; }
    @Override protected String requiredVariant() { return VARIANT; }
    @Override protected String primaryCommodity() { return "volatiles"; }
    /**
     * Returns the same 2 as the supplies demand.
     */
    @Override protected int baseSupply() { return SUPPLIES_DEMAND; }

    @Override
    protected void applyProduction() {
        demandWithCore("supplies", SUPPLIES_DEMAND);
        MarketAPI market = getMarket();
        // Fuel is skipped when there is no market.
        if (market != null) supply("fuel", fuelOutput(market.getSize()),
                "站内自带设施");
        super.applyProduction();
        // 按市场条件的易挥发物储量调整产出。
        applyConditionDepositsFor("volatiles");
    }
}
