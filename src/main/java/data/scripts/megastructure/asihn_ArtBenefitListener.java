/*
 * Campaign listener that keeps mod-managed market state in line with the economy. On every economy
 * tick it sweeps art benefits and checks building conditions on all markets. When the player opens
 * a market, it does the same sweep, checks only that market, and logs that market's condition list
 * for diagnosis. Each step catches its own failures, so an error only produces a log line.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.campaign.econ.MarketCondition;

import data.scripts.stations.industry.asihn_PlanetStationIndustry;
import data.scripts.terraforming.TerraformInitialDetector;

import java.util.List;

public class asihn_ArtBenefitListener extends BaseCampaignEventListener {

	public asihn_ArtBenefitListener() {
		// Passing false leaves registering this listener with the sector to whoever creates it.
		super(false);
	}

	@Override
	public void reportEconomyTick(int iterIndex) {

		reconcile();
		reconcileBuildingConditions(null);
	}

	@Override
	public void reportPlayerOpenedMarket(MarketAPI market) {
		reconcile();

		reconcileBuildingConditions(market);

		try {
			if (market != null) {
				StringBuilder sb = new StringBuilder();
				for (MarketConditionAPI c : (List<MarketConditionAPI>) (List) market.getConditions()) {
					if (c == null) continue;
					sb.append(c.getId());

					try {
						// Casts to the engine's internal condition class to read isPlanetary; if
						// the cast fails, only that tag is skipped and the listing continues.
						MarketCondition mc = (MarketCondition) c;
						sb.append("[planetary=").append(mc.isPlanetary()).append(']');
					} catch (Throwable _ign) {}

					// Adds extra detail for the planet-station access condition, writing "?" when
					// no plugin or spec is present.
					if ("asihn_planet_station_access".equals(c.getId())) {
						sb.append("{surveyed=").append(c.isSurveyed())
						  .append(",showIcon=").append(c.getPlugin() == null ? "?" : (Object) Boolean.valueOf(c.getPlugin().showIcon()))
						  .append(",icon=").append(c.getSpec() == null ? "?" : c.getSpec().getIcon()).append('}');
					}
					sb.append(' ');
				}
				Global.getLogger(asihn_ArtBenefitListener.class).info(
						"探针·面板条件: market=" + market.getName()
						+ " 数量=" + market.getConditions().size()
						+ " 列表=" + sb);
			}
		} catch (Throwable t) {
		}
	}

	private void reconcile() {
		try {
			asihn_MegaEffectsScript.sweepArtBenefit();
		} catch (Throwable t) {

			Global.getLogger(asihn_ArtBenefitListener.class)
					.warn("艺术效益的事件同步失败（不影响游戏）", t);
		}
	}

	/** 条件一致性检查：指定市场时只查该市场，否则遍历全部市场。 */
	private void reconcileBuildingConditions(MarketAPI market) {
		try {
			// Runs on every call, even when only one market is checked.
			asihn_PlanetStationIndustry.reconcileAll();
			if (market != null) {
				TerraformInitialDetector.reconcileBuildingConditions(market);
			} else {
				// One try covers the whole loop, so a throw from any market stops the remaining
				// markets for this pass and is logged once.
				for (MarketAPI m
						: (List<MarketAPI>) (List) Global.getSector().getEconomy().getMarketsCopy()) {
					TerraformInitialDetector.reconcileBuildingConditions(m);
				}
			}
		} catch (Throwable t) {

			Global.getLogger(asihn_ArtBenefitListener.class)
					.warn("条件一致性检查失败（不影响游戏）", t);
		}
	}
}
