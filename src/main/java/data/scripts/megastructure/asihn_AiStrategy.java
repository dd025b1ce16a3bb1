/*
 * Keeps a per-market strategy choice for each of the three training industries in market memory.
 * It turns those choices into averaged multipliers and bonus deltas. Set stores the choice
 * together with a date stamp from today, which stoppedThisMonth later compares against the current
 * stamp.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

public class asihn_AiStrategy {

	public static final String AGG = "agg";
	public static final String CON = "con";
	public static final float MULT_AGG = 0.5f;
	public static final float MULT_CON = 2.0f;

	public static final String[] IDS = {
			"asihn_ai_training",
			"asihn_ai_training_right",
			"asihn_ai_training_universal" };

	private static final String MEM = "$asihn_ai_strategy_";

	private static final String MEM_SKIP = "$asihn_ai_strategy_skip_";

	private asihn_AiStrategy() {}

	/**
	 * Builds a stamp from cycle, month and day rather than an exact day count; it only needs to
	 * differ between dates, so equal stamps mean the same date. Returns -1 if the clock cannot be
	 * read.
	 */
	public static int today() {
		try {
			return Global.getSector().getClock().getCycle() * 13 * 31
					+ Global.getSector().getClock().getMonth() * 31
					+ Global.getSector().getClock().getDay();
		} catch (Throwable t) { return -1; }
	}

	public static String get(MarketAPI market, String industryId) {
		try {
			Object v = market.getMemoryWithoutUpdate().get(MEM + industryId);
			return v == null ? null : String.valueOf(v);
		} catch (Throwable t) { return null; }
	}

	public static void set(MarketAPI market, String industryId, String strategy) {
		try {
			market.getMemoryWithoutUpdate().set(MEM + industryId, strategy);

			market.getMemoryWithoutUpdate().set(MEM_SKIP + industryId, String.valueOf(today()));
		} catch (Throwable t) {}
	}

	/**
	 * True only when the stamp written by the last set equals today's stamp, that is, when set ran
	 * on the current date.
	 */
	public static boolean stoppedThisMonth(MarketAPI market, String industryId) {
		try {
			Object v = market.getMemoryWithoutUpdate().get(MEM_SKIP + industryId);
			return v != null && String.valueOf(today()).equals(String.valueOf(v));
		} catch (Throwable t) { return false; }
	}

	public static boolean anyStoppedThisMonth(MarketAPI market) {
		for (String id : IDS) {
			if (market.getIndustry(id) != null && stoppedThisMonth(market, id)) return true;
		}
		return false;
	}

	/**
	 * Averages only over training industries present on the market. For example, one AGG (0.5) and
	 * one unset (1) give 0.75, and with none present the result is 1.
	 */
	public static float multiplier(MarketAPI market) {
		float sum = 0f; int n = 0;
		for (String id : IDS) {
			if (market.getIndustry(id) == null) continue;
			String s = get(market, id);
			sum += AGG.equals(s) ? MULT_AGG : (CON.equals(s) ? MULT_CON : 1f);
			n++;
		}
		return n == 0 ? 1f : sum / n;
	}

	public static float periodMult(MarketAPI market) { return multiplier(market); }

	/**
	 * Unlike multiplier, this does not check that the industry exists on the market.
	 */
	public static float multiplierFor(MarketAPI market, String industryId) {
		String s = get(market, industryId);
		if (AGG.equals(s)) return MULT_AGG;
		if (CON.equals(s)) return MULT_CON;
		return 1f;
	}

	/**
	 * AGG counts -10 and CON counts +10; one AGG and two unset give -10/3, which rounds to -3.
	 */
	public static int bonusDelta(MarketAPI market) {
		float sum = 0f; int n = 0;
		for (String id : IDS) {
			if (market.getIndustry(id) == null) continue;
			String s = get(market, id);
			sum += AGG.equals(s) ? -10f : (CON.equals(s) ? 10f : 0f);
			n++;
		}
		return n == 0 ? 0 : Math.round(sum / n);
	}

	/**
	 * Any value other than AGG or CON, including null, gets the third label.
	 */
	public static String label(String s) {
		if (AGG.equals(s)) return "激进"; if (CON.equals(s)) return "保守"; return "均衡";
	}
}
