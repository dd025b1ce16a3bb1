/*
 * Resolves every tunable number and switch for the mod from LunaLib settings under the mod id. It
 * falls back to a default whenever LunaLib is absent, the key is missing or the read throws. Each
 * public getter builds a key and passes it to readInt, readBoolean or readFloat. The result then
 * goes through clampInt or clampFloat, so callers always get a value inside a fixed range. Whether
 * LunaLib is enabled is checked once and cached, so later reads skip the library entirely when it
 * is not loaded.
 */
package data.scripts;

import com.fs.starfarer.api.Global;

import data.scripts.terraforming.TerraformProjectDef;

import lunalib.lunaSettings.LunaSettings;

public class asihn_Settings {

	public static final String MOD_ID = "asihn";

	public static final float DEFAULT_COST_MULT = 1.0f;

	public static final boolean DEFAULT_CRAMPED_QUARTERS = true;

	public static final boolean DEFAULT_RESOURCE_CAP_ENABLED = true;
	public static final int DEFAULT_RESOURCE_CAP_EXTRA = 2;
	public static final int DEFAULT_MINING_MAX_PER_SYSTEM = 3;
	public static final int DEFAULT_PLANET_STATION_MAX = 3;

	public static final boolean DEFAULT_MEGA_UPKEEP_ENABLED = false;
	public static final int DEFAULT_MEGA_UPKEEP_CREDITS = 2_000_000;

	private asihn_Settings() {}
	/**
	 * A missing or unreadable key yields false; the other boolean getters follow the same
	 * null-to-default pattern, each with its own fallback.
	 */
	public static boolean megaUpkeepEnabled() {
		Boolean b = readBoolean("asihn_megaUpkeepEnabled");
		return b == null ? false : b.booleanValue();
	}
	public static int megaUpkeepCredits() {
		return clampInt(readInt("asihn_megaUpkeepCredits"), DEFAULT_MEGA_UPKEEP_CREDITS, 0, 100_000_000);
	}

	/**
	 * Reads the key "asihn_mega_<megaId>_<kind>" and holds the result to 0..maxOre, so with defOre
	 * 50, maxOre 40 and no setting the caller gets 40.
	 */
	public static int megaCost(String megaId, String kind, int defOre, int maxOre) {

		String suffix = "_" + megaId + "_" + kind;
		return clampInt(readInt("asihn_mega" + suffix), defOre, 0, maxOre);
	}

	public static int megaDays(String megaId, int defDays) {
		return clampInt(readInt("asihn_mega_" + megaId + "_days"), defDays, 0, 10000);
	}

	public static int megaBaseDays(int defDays) {
		return clampInt(readInt("asihn_baseStageDays"), defDays, 0, 1000);
	}
	/**
	 * Ids starting with "asihn_type_dyn_" always use def.days and ignore settings. Other ids use
	 * an "asihn_days_<id>" override only when it is positive, so an override of 0 falls back to
	 * def.days. A negative def.days becomes 0, and a null def gives 0.
	 */
	public static float projectDays(data.scripts.terraforming.TerraformProjectDef def) {
		if (def == null) return 0f;

		if (def.id != null && def.id.startsWith("asihn_type_dyn_")) {
			return Math.max(0f, def.days);
		}
		Integer days = readInt("asihn_days_" + def.id);
		if (days != null && days.intValue() > 0) return days.intValue();
		return Math.max(0f, def.days);
	}
	/**
	 * Same keying and clamping as megaCost, under the "asihn_station" prefix.
	 */
	public static int stationCost(String stationId, String kind, int defOre, int maxOre) {
		String suffix = "_" + stationId + "_" + kind;
		return clampInt(readInt("asihn_station" + suffix), defOre, 0, maxOre);
	}

	public static int expansionStep() {
		return clampInt(readInt("asihn_expansionStep"), 3, 1, 100);
	}

	public static boolean crampedQuartersEnabled() {
		Boolean b = readBoolean("asihn_crampedQuarters");
		return b == null ? true : b.booleanValue();
	}

	public static boolean stationIgnoreMinRadius() {
		Boolean b = readBoolean("asihn_station_ignore_min_radius");
		return b == null ? false : b.booleanValue();
	}

	/**
	 * With no setting this gives 400; a stored 2000 is cut to 1200 and a stored 50 is raised to
	 * 100.
	 */
	public static int particleBoidMax() {
		return clampInt(readInt("asihn_particle_boids_max"), 400, 100, 1200);
	}
	public static int particleRadiusMin() {
		return clampInt(readInt("asihn_particle_radius_min"), 20, 5, 300);
	}
	public static int particleRadiusMax() {
		return clampInt(readInt("asihn_particle_radius_max"), 120, 30, 400);
	}

	/**
	 * The lower bound here is -1 rather than 0 or 1, so -1 passes through unchanged.
	 */
	public static int messageRetainDays() {
		return clampInt(readInt("asihn_message_retain_days"), 10, -1, 10000);
	}

	public static boolean skillCoversPlayerMega() {
		Boolean b = readBoolean("asihn_skill_patron_player_mega");
		return b == null ? false : b.booleanValue();
	}

	/**
	 * Returns the clamped integer widened to float, so a fractional setting has already been
	 * rounded by readInt.
	 */
	public static float megaStabilityBonus() { return clampInt(readInt("asihn_mega_stability"), 3, -20, 20); }

	public static float megaIndustrySlots() { return clampInt(readInt("asihn_mega_industry_slots"), -2, -20, 20); }

	public static float objectiveDays() { return clampInt(readInt("asihn_obj_days"), 10, 1, 999); }

	public static boolean resourceCapEnabled() {
		Boolean b = readBoolean("asihn_resourceCapEnabled");
		return b == null ? true : b.booleanValue();
	}

	public static int resourceCapExtra() {
		return clampInt(readInt("asihn_resourceCapExtra"), 2, 0, 4);
	}
	public static int miningMaxPerSystem() {
		return clampInt(readInt("asihn_miningMaxPerSystem"), 3, 1, 20);
	}

	public static int planetStationMaxPerPlanet() {
		return clampInt(readInt("asihn_planetStationMaxPerPlanet"), 3, 1, 20);
	}

	public static boolean parallelBuildEnabled() {
		Boolean b = readBoolean("asihn_parallelBuild");
		return b == null ? true : b.booleanValue();
	}

	public static boolean parallelBuildAllMarkets() {
		Boolean b = readBoolean("asihn_parallelBuildAll");
		return b == null ? false : b.booleanValue();
	}

	public static boolean keepConditionWhenHalted() {
		Boolean b = readBoolean("asihn_keepConditionWhenHalted");
		return b == null ? true : b.booleanValue();
	}

	public static boolean instantCompleteEnabled() {
		Boolean b = readBoolean("asihn_instantComplete");
		return b == null ? true : b.booleanValue();
	}

	public static int instantCompleteStoryPoints() {
		return clampInt(readInt("asihn_instantStoryPoints"), 1, 0, 5);
	}

	/**
	 * Null until the first lookup, then holds that answer for the life of the class, since nothing
	 * in this class resets it.
	 */
	private static Boolean lunaAvailableCache = null;
	private static boolean lunaAvailable() {
		if (lunaAvailableCache == null) {
			boolean enabled = false;
			int _k=0;
			try {

				// The chain stops at the first null settings object or mod manager. Any throwable
				// counts as LunaLib absent, and that false is cached as well.
				enabled = Global.getSettings() != null
						&& Global.getSettings().getModManager() != null
						&& Global.getSettings().getModManager().isModEnabled("lunalib");
			} catch (Throwable t) {

				enabled = false;
			}
			lunaAvailableCache = enabled;
		}
		return lunaAvailableCache;
	}

	/**
	 * Tries LunaLib's double getter first and narrows the result, then falls back to its float
	 * getter. Any throwable becomes null, so the caller uses its default.
	 */
	private static Float readFloat(String key) {
		if (!lunaAvailable()) return null;
		try {
			Double d = LunaSettings.getDouble(MOD_ID, key);
			if (d != null) return d.floatValue();
			return LunaSettings.getFloat(MOD_ID, key);
		} catch (Throwable t) {
			return null;
		}
	}

	private static Boolean readBoolean(String key) {
		if (!lunaAvailable()) return null;
		try {
			return LunaSettings.getBoolean(MOD_ID, key);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Reads an integer first; if that is null, a float stored under the key is rounded, so 2.6
	 * becomes 3 and 2.4 becomes 2.
	 */
	private static Integer readInt(String key) {
		if (!lunaAvailable()) return null;
		try {
			Integer v = LunaSettings.getInt(MOD_ID, key);
			if (v != null) return v;
			Float f = LunaSettings.getFloat(MOD_ID, key);
			return f == null ? null : Integer.valueOf(Math.round(f.floatValue()));
		} catch (Throwable t) {
			return null;
		}
	}

	/** 目标费用（读取 asihn_obj_ 设置，限制在 0..maxOre）。 */
	public static int objectiveCost(String objId, int defOre, int maxOre) {
		return clampInt(readInt("asihn_obj_" + objId), defOre, 0, maxOre);
	}

	/** 领域整数设置（读取 asihn_domain_ 设置，限制在 min..max）。 */
	public static int domainInt(String key, int defStd, int min, int max) {
		return clampInt(readInt("asihn_domain_" + key), defStd, min, max);
	}
	/** 领域小数设置（读取 asihn_domain_ 设置，限制在 min..max）。 */
	public static float domainFloat(String key, float def, float min, float max) {
		return clampFloat(readFloat("asihn_domain_" + key), def, min, max);
	}

	/** 说服点数（读取 asihn_hassle_<id>_points 设置，限制在 min..max）。 */
	public static int hasslePersuadePoints(String npcId, int defVal, int min, int max) {
		return clampInt(readInt("asihn_hassle_" + npcId + "_points"), defVal, min, max);
	}

	private static float clampFloat(Float v, float def, float min, float max) {
		float x = (v == null) ? def : v.floatValue();
		if (x < min) x = min;
		if (x > max) x = max;
		return x;
	}

	/**
	 * Null means use def, and the default is clamped too. Min is tested before max, so if a caller
	 * passes max below min the result is max. For example, null with def 3 and range -20..20 gives
	 * 3, while 25 gives 20.
	 */
	private static int clampInt(Integer v, int def, int min, int max) {
		int x = (v == null) ? def : v.intValue();
		if (x < min) x = min;
		if (x > max) x = max;
		return x;
	}
}
