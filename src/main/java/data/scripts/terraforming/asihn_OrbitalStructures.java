/*
 * Keeps a ring of three orbital mirrors or three shades around a market's primary entity, created
 * as custom entities in the market's star system. ensure checks whether exactly three of these
 * entities of the wanted type already orbit the primary; otherwise it clears them and spawns a
 * fresh set. An entity counts as one of these when it carries the tag or its id starts with the
 * prefix, and its orbit focus is the primary entity. Placement depends on whether the primary
 * orbits a star and on vanilla reflectors sharing the orbit.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.ArrayList;
import java.util.List;

public class asihn_OrbitalStructures {

	/**
	 * Custom entity types passed to addCustomEntity and compared in allSameType.
	 */
	public static final String TYPE_MIRROR = "asihn_orbital_mirror";
	public static final String TYPE_SHADE = "asihn_orbital_shade";

	private static final String ID_PREFIX = "asihn_orbital_";
	private static final String TAG = "asihn_orbital";
	/**
	 * Matches the lengths of the names and angles arrays built in spawn.
	 */
	private static final int COUNT = 3;

	/**
	 * Added to the primary's radius to get the orbit radius, both for spawning and for the
	 * foreign-reflector check.
	 */
	public static final float ORBIT_OFFSET = 80f;

	private static final String VANILLA_MIRROR = "stellar_mirror";
	private static final String VANILLA_SHADE = "stellar_shade";

	private asihn_OrbitalStructures() {
	}

	/**
	 * Returns null for a null market, a missing primary entity, or when reading the primary entity
	 * throws; otherwise delegates to TerraformAvailabilityChecker.systemOf.
	 */
	private static StarSystemAPI systemOf(MarketAPI market) {
		if (market == null) {
			return null;
		}
		try {
			if (market.getPrimaryEntity() == null) {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
		return TerraformAvailabilityChecker.systemOf(market);
	}

	public static int count(MarketAPI market) {
		StarSystemAPI system = systemOf(market);
		if (system == null) {
			return 0;
		}
		int n = 0;
		for (SectorEntityToken entity : system.getAllEntities()) {
			if (isOurs(entity, market)) {
				n++;
			}
		}
		return n;
	}

	public static void clear(MarketAPI market) {
		StarSystemAPI system = systemOf(market);
		if (system == null) {
			return;
		}
		// Matches are collected first and removed afterwards, so the system's entity list is not
		// changed while it is being iterated.
		List<SectorEntityToken> toRemove = new ArrayList<SectorEntityToken>();
		for (SectorEntityToken entity : system.getAllEntities()) {
			if (isOurs(entity, market)) {
				toRemove.add(entity);
			}
		}
		for (SectorEntityToken entity : toRemove) {
			system.removeEntity(entity);
		}
		if (!toRemove.isEmpty()) {
			Global.getLogger(asihn_OrbitalStructures.class)
					.info("轨道设施：清除 " + toRemove.size() + " 个 @ " + market.getName());
		}
	}

	public static void ensure(MarketAPI market, boolean mirror) {
		StarSystemAPI system = systemOf(market);
		if (system == null) {
			return;
		}
		String wantType = mirror ? TYPE_MIRROR : TYPE_SHADE;
		// Example: two mirrors and one shade when mirrors are wanted gives count 3, but
		// allSameType is false, so the set is cleared and respawned; four entities also fail the
		// count test.
		if (count(market) == COUNT && allSameType(market, wantType)) {
			return;
		}
		clear(market);
		spawn(market, system, mirror);
	}

	private static void spawn(MarketAPI market, StarSystemAPI system, boolean mirror) {
		SectorEntityToken primary = market.getPrimaryEntity();
		if (primary == null) {
			return;
		}
		String type = mirror ? TYPE_MIRROR : TYPE_SHADE;
		String[] names = mirror
				? new String[]{"轨道镜 Alpha", "轨道镜 Beta", "轨道镜 Gamma"}
				: new String[]{"遮阳板 Alpha", "遮阳板 Beta", "遮阳板 Gamma"};
		// When the primary does not orbit a star, the three entities are spaced evenly at 0, 120
		// and 240 degrees.
		boolean aroundStar = primary.getOrbitFocus() != null && primary.getOrbitFocus().isStar();
		float starAngle = primary.getCircularOrbitAngle();
		float[] angles;
		if (!aroundStar) {
			angles = new float[]{0f, 120f, 240f};
		} else if (mirror) {
			// Mirrors cluster on the side facing away from the star.
			angles = new float[]{starAngle - 30f, starAngle, starAngle + 30f};
		} else {
			// Shades cluster on the side facing the star.
			angles = new float[]{starAngle + 154f, starAngle + 180f, starAngle + 206f};
		}
		// Shift away from vanilla reflectors already occupying this orbit.
		if (hasForeignReflectors(primary)) {
			// Every angle moves by the same 60 degrees, keeping the spacing: 60, 90 and 120 become
			// 120, 150 and 180.
			for (int i = 0; i < angles.length; i++) {
				angles[i] += 60f;
			}
		}
		float radius = primary.getRadius() + ORBIT_OFFSET;
		// Around a star the ring uses the same period as the primary's own orbit; otherwise it
		// uses a fixed 40.
		float period = aroundStar ? primary.getCircularOrbitPeriod() : 40f;
		for (int i = 0; i < COUNT; i++) {
			// Ids are the prefix plus "mirror_" or "shade_" plus the index, for example
			// asihn_orbital_mirror_0. A null result is skipped, leaving fewer than three, which
			// the next ensure call detects through count.
			SectorEntityToken entity = system.addCustomEntity(ID_PREFIX + (mirror ? "mirror_" : "shade_") + i,
					names[i], type, market.getFactionId());
			if (entity != null) {
				entity.addTag(TAG);
				entity.setCircularOrbitPointingDown(primary, angles[i], radius, period);
			}
		}
		Global.getLogger(asihn_OrbitalStructures.class)
				.info("轨道设施：生成 3 个 " + type + " @ " + market.getName()
				+ "（绕 " + primary.getName() + "，周期 " + period + " 天）");
	}

	private static boolean hasForeignReflectors(SectorEntityToken primary) {
		try {
			StarSystemAPI system = primary.getStarSystem();
			if (system == null) {
				return false;
			}
			float radius = primary.getRadius() + ORBIT_OFFSET;
			for (SectorEntityToken entity : system.getAllEntities()) {
				// Entities of this class are excluded, so only other reflectors can trigger the
				// shift.
				if (entity == null || entity == primary || isOurs(entity, primary)) {
					continue;
				}
				String entityType = entity.getCustomEntityType();
				if (!VANILLA_MIRROR.equals(entityType) && !VANILLA_SHADE.equals(entityType)) {
					continue;
				}
				SectorEntityToken focus = entity.getOrbitFocus();
				// A reflector counts when it orbits the same primary within 40 of the planned
				// radius. Example: primary radius 150 gives 230; one at 260 differs by 30 and
				// counts, one at 280 differs by 50 and does not.
				if (focus != null && focus.equals(primary)
						&& !(Math.abs(entity.getCircularOrbitRadius() - radius) > 40f)) {
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Both overloads apply the same tag-or-prefix test; this one compares the focus to a given
	 * entity, the other to the market's primary entity.
	 */
	private static boolean isOurs(SectorEntityToken entity, SectorEntityToken primary) {
		if (entity == null) {
			return false;
		}
		if (!entity.hasTag(TAG) && (entity.getId() == null || !entity.getId().startsWith(ID_PREFIX))) {
			return false;
		}
		SectorEntityToken focus = entity.getOrbitFocus();
		return focus != null && focus.equals(primary);
	}

	private static boolean isOurs(SectorEntityToken entity, MarketAPI market) {
		if (entity == null) {
			return false;
		}
		if (!entity.hasTag(TAG) && (entity.getId() == null || !entity.getId().startsWith(ID_PREFIX))) {
			return false;
		}
		SectorEntityToken focus = entity.getOrbitFocus();
		return focus != null && focus.equals(market.getPrimaryEntity());
	}

	/**
	 * True when none of these entities exist, so ensure pairs it with the count check. An entity
	 * with a null custom type makes it false.
	 */
	private static boolean allSameType(MarketAPI market, String type) {
		StarSystemAPI system = systemOf(market);
		if (system == null) {
			return false;
		}
		for (SectorEntityToken entity : system.getAllEntities()) {
			if (!isOurs(entity, market)) {
				continue;
			}
			if (!type.equals(entity.getCustomEntityType())) {
				return false;
			}
		}
		return true;
	}

}
