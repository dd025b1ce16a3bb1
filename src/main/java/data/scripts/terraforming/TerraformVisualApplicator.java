/*
 * Applies the terraforming look registered for a building id to a market's planet, either by
 * switching the planet to a whole new type or by editing fields of its current spec. A Visual with
 * finalTypeId takes the type-change path. That path calls changeType and compares textures before
 * and after. If the texture did not change, it copies visuals from the target type's spec, then
 * calls applySpecChanges and ensureHabitable. A Visual without finalTypeId has only its non-null
 * fields written onto the existing spec. ensureHabitable adds the habitable condition when the
 * planet's type is one impliesHabitable accepts.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.asihn_ConditionUtil;

import java.util.Random;

public class TerraformVisualApplicator {

    /**
     * Does nothing when the building id has no Visual, the market is null or the market has no
     * planet entity. Errors from changeType and from the spec edits are logged instead of
     * propagated.
     */
    public static void apply(MarketAPI market, String buildingId) {
        TerraformVisuals.Visual v = TerraformVisuals.get(buildingId);
        if (v == null || market == null) {
            return;
        }
        PlanetAPI planet = market.getPlanetEntity();
        if (planet == null) {
            return;
        }

        // This branch always returns, so texture, cloud or colour fields on a Visual that also
        // sets finalTypeId are not applied.
        if (v.finalTypeId != null) {
            String beforeId = planet.getTypeId();
            PlanetSpecAPI historyAfterSpec = planet.getSpec();
            // The texture is captured before the type change so it can be compared afterwards, to
            // detect a change that left the old look on the planet.
            String beforeTexture = (historyAfterSpec == null) ? null : historyAfterSpec.getTexture();
            try {
                planet.changeType(v.finalTypeId, new Random());
            } catch (Throwable t) {
                Global.getLogger(TerraformVisualApplicator.class)
                        .error("changeType 抛异常: 目标=" + v.finalTypeId + " 前=" + beforeId, t);
                // Returning here also skips ensureHabitable, so a failed type change never adds
                // the habitable condition.
                return;
            }
            String afterId = planet.getTypeId();
            String afterTexture = null;
            try {
                PlanetSpecAPI historyBeforeSpec = planet.getSpec();
                afterTexture = (historyBeforeSpec == null) ? null : historyBeforeSpec.getTexture();
                // The copy runs only when the new texture is null or equal to the old one.
                // Example: old "a" and new "a" copies; old "a" and new "b" skips it.
                if (historyBeforeSpec != null && (afterTexture == null || afterTexture.equals(beforeTexture))) {
                    PlanetSpecAPI targetSpec = null;
                    try {
                        // A lookup failure is logged at info level and leaves targetSpec null, so
                        // the copy is skipped and the texture check below may then log an error.
                        targetSpec = (PlanetSpecAPI) Global.getSettings().getSpec(
                                PlanetSpecAPI.class, v.finalTypeId, false);
                    } catch (Throwable notLoaded) {
                        Global.getLogger(TerraformVisualApplicator.class).info(
                                "取不到目标类型的视觉规格（原版类型会抛，跳过显式抄写）: " + v.finalTypeId);
                    }
                    if (targetSpec != null) {
                        copyVisuals(targetSpec, historyBeforeSpec);
                        // The texture is re-read after copying so the final comparison and the
                        // summary log reflect the copied value.
                        afterTexture = historyBeforeSpec.getTexture();
                    }
                }
                // Runs whether or not a copy happened, pushing the current spec onto the planet.
                planet.applySpecChanges();
                if (afterTexture == null) {
                    afterTexture = (historyBeforeSpec == null) ? null : historyBeforeSpec.getTexture();
                }
                // This only logs; the method still goes on to ensureHabitable.
                if (afterTexture != null && afterTexture.equals(beforeTexture)) {
                    Global.getLogger(TerraformVisualApplicator.class).error(
                            "换类型后贴图仍与旧图相同: 目标=" + v.finalTypeId
                            + " 贴图=" + afterTexture
                            + "（copyVisuals 没生效或引擎把 spec 换回去了）");
                }
            } catch (Throwable t) {
                // A failure anywhere in the refresh is logged as a warning and does not stop the
                // summary log or ensureHabitable.
                Global.getLogger(TerraformVisualApplicator.class).warn(
                        "刷新贴图失败: 目标=" + v.finalTypeId + " 前=" + beforeTexture, t);
            }
            Global.getLogger(TerraformVisualApplicator.class).info(
                    "changeType: 目标=" + v.finalTypeId + " 前=" + beforeId + " 后=" + afterId
                    + " 变化=" + v.finalTypeId.equals(afterId)
                    + " 贴图前=" + beforeTexture + " 贴图后=" + afterTexture);
            // After a type change the planet may now be a habitable type, so the condition is
            // added here if it is missing.
            ensureHabitable(market);
            return;
        }

        // Each field is written only when it is non-null, so a Visual overrides just what it sets
        // and leaves the rest of the spec unchanged.
        PlanetSpecAPI spec = planet.getSpec();
        if (spec == null) return;
        try {
            if (v.descriptionId != null) spec.setDescriptionId(v.descriptionId);

            if (v.texture != null) spec.setTexture(v.texture);
            if (v.cloudTexture != null) spec.setCloudTexture(v.cloudTexture);
            if (v.cloudColor != null) spec.setCloudColor(v.cloudColor);
            if (v.cloudRotation != null) spec.setCloudRotation(v.cloudRotation);

            // clearGlow wins over glowTexture: when it is true the glow texture is set to null
            // even if glowTexture is also set.
            if (v.clearGlow) {
                spec.setGlowTexture(null);
            } else if (v.glowTexture != null) {
                spec.setGlowTexture(v.glowTexture);
            }
            if (v.glowColor != null) spec.setGlowColor(v.glowColor);
            if (v.atmosphereColor != null) spec.setAtmosphereColor(v.atmosphereColor);
            if (v.atmosphereThickness != null) spec.setAtmosphereThickness(v.atmosphereThickness);

            if (v.iconColor != null) spec.setIconColor(v.iconColor);

            // Setter changes reach the planet only through this call; an exception from any setter
            // skips it and the success log.
            planet.applySpecChanges();

            Global.getLogger(TerraformVisualApplicator.class).info("视觉应用成功: " + buildingId);
        } catch (Throwable t) {
            Global.getLogger(TerraformVisualApplicator.class).error("视觉应用失败: " + buildingId, t);
        }
    }

    /**
     * Null gives false. The fixed list answers first (for example "terran" is true without the
     * loader); any other id is decided by TerraformProjectLoader.isHabitableType, and an exception
     * there counts as false.
     */
    public static boolean impliesHabitable(String typeId) {
        if (typeId == null) {
            return false;
        }
        if (typeId.equals("asihn_semi_terran")
                || typeId.equals("terran")
                || typeId.equals("jungle")
                || typeId.equals("water")
                || typeId.equals("tundra")
                || typeId.equals("desert")
                || typeId.equals("arid")) {
            return true;
        }
        try {
            return TerraformProjectLoader.isHabitableType(typeId);
        } catch (Throwable t) {
            return false;
        }
    }

    // Copies the visual fields of t onto s.
    private static void copyVisuals(PlanetSpecAPI t, PlanetSpecAPI s) {
        // Each field is copied inside its own try, so a failing getter or setter skips only that
        // field. The description id is not among the copied fields.
        if (t == null || s == null) return;
        try { s.setTexture(t.getTexture()); } catch (Throwable ignored) {}
        try { s.setCloudTexture(t.getCloudTexture()); } catch (Throwable ignored) {}
        try { s.setCloudColor(t.getCloudColor()); } catch (Throwable ignored) {}
        try { s.setCloudRotation(t.getCloudRotation()); } catch (Throwable ignored) {}
        try { s.setGlowTexture(t.getGlowTexture()); } catch (Throwable ignored) {}
        try { s.setGlowColor(t.getGlowColor()); } catch (Throwable ignored) {}
        try { s.setAtmosphereColor(t.getAtmosphereColor()); } catch (Throwable ignored) {}
        try { s.setAtmosphereThickness(t.getAtmosphereThickness()); } catch (Throwable ignored) {}
        try { s.setIconColor(t.getIconColor()); } catch (Throwable ignored) {}
    }

    /**
     * Returns early when the market already has the habitable condition, so repeated calls never
     * add it twice.
     */
    public static void ensureHabitable(MarketAPI market) {
        if (market == null) {
            return;
        }
        PlanetAPI planet = market.getPlanetEntity();
        if (planet == null) {
            return;
        }
        String typeId = planet.getTypeId();
        if (!impliesHabitable(typeId)) {
            return;
        }
        if (market.hasCondition("habitable")) {
            return;
        }
        try {
            market.addCondition("habitable");
            // The condition is added before markSurveyed runs; if markSurveyed throws, the
            // condition stays and the error is logged.
            asihn_ConditionUtil.markSurveyed(market, "habitable");
            Global.getLogger(TerraformVisualApplicator.class)
                    .info("补上缺失的 habitable：类型=" + typeId + " 市场=" + market.getName());
        } catch (Throwable t) {
            Global.getLogger(TerraformVisualApplicator.class)
                    .error("补 habitable 失败：类型=" + typeId + " 市场=" + market.getName(), t);
        }
    }
}
