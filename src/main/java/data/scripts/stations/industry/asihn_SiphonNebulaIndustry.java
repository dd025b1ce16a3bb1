/*
 * Siphon station of variant "nebula", built like the gas variant: volatiles primary, supplies
 * demand, fuel from market size. applyProduction adds demand and fuel, runs the base, then adjusts
 * volatiles by deposits. Its baseSupply is 1 rather than SUPPLIES_DEMAND.
 */
package data.scripts.stations.industry;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

/**
 * 星云型抽集站：主产易挥发物，需求补给，并按市场规模附带产出燃料。
 */
public class asihn_SiphonNebulaIndustry extends asihn_StationIndustry {

    public static final String VARIANT = "nebula";
    public static final int SUPPLIES_DEMAND = 2;

    /** 燃料产量：市场规模的一半，至少 1。 */
    public static int fuelOutput(int size) {
        // Size 7 gives 3; size 1 gives 0, raised to 1.
        int s = Math.max(1, size);
        return Math.max(1, s / 2);
    }

    @Override protected String requiredKind() { return "siphon"; }
    @Override protected String requiredVariant() { return VARIANT; }
    @Override protected String primaryCommodity() { return "volatiles"; }
    @Override protected int baseSupply() { return 1; }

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
