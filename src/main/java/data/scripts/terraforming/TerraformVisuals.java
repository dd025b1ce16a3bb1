/*
 * Holds a lazily built table that maps building ids to a Visual, which describes how a
 * terraforming building changes its planet's look. A Visual either sets individual spec fields or
 * names a whole target planet type. get reads the fixed table first. For ids with the dynamic
 * prefix it builds a type-change Visual on the fly. targetTypeOf exposes only the target type. The
 * table is created on the first get call and then reused.
 */
package data.scripts.terraforming;

import com.fs.starfarer.api.Global;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class TerraformVisuals {

    /**
     * A null field means "leave unchanged". A non-null finalTypeId makes TerraformVisualApplicator
     * change the whole planet type and ignore the other fields. Boxed Float keeps "unset" apart
     * from zero.
     */
    public static class Visual {
        public String descriptionId;

        public String finalTypeId;

        public String texture;
        public String cloudTexture;
        public Color cloudColor;
        public Float cloudRotation;

        public String glowTexture;
        public Color glowColor;
        /**
         * When true, the applicator removes the glow texture and ignores glowTexture.
         */
        public boolean clearGlow = false;

        public Color atmosphereColor;
        public Float atmosphereThickness;

        public Color iconColor;
    }

    /**
     * Stays null until the first get call, which builds it once.
     */
    private static Map<String, Visual> MAP = null;

    /**
     * Resolves a file name in the "terraforming" sprite category. It is called while the table is
     * built, so settings must be available at the first get.
     */
    private static String sprite(String filename) {
        return Global.getSettings().getSpriteName("terraforming", filename);
    }

    private static Map<String, Visual> build() {
        Map<String, Visual> m = new HashMap<String, Visual>();

        Visual barren = new Visual();
        barren.descriptionId     = "asihn_magnetize";
        m.put("asihn_magnetize", barren);
        Visual volcanic = new Visual();
        volcanic.descriptionId   = "asihn_derad";
        volcanic.clearGlow = true;
        m.put("asihn_derad", volcanic);
        Visual irradiated = new Visual();
        irradiated.descriptionId = "asihn_atmo";
        irradiated.cloudTexture = sprite("cloud_atmo");
        irradiated.cloudColor = new Color(180, 200, 220, 80);
        irradiated.cloudRotation = -2f;
        irradiated.atmosphereColor = new Color(120, 150, 180, 120);
        irradiated.atmosphereThickness = 0.15f;
        m.put("asihn_atmo", irradiated);
        Visual toxic = new Visual();
        toxic.descriptionId      = "asihn_temp_extreme";
        toxic.atmosphereColor = new Color(120, 150, 180, 140);
        m.put("asihn_temp_extreme", toxic);
        Visual aquatic = new Visual();
        aquatic.descriptionId    = "asihn_water";
        aquatic.texture = sprite("surface_water");
        aquatic.cloudTexture = sprite("cloud_water");
        aquatic.cloudColor = new Color(220, 230, 240, 180);
        aquatic.cloudRotation = -4f;
        aquatic.atmosphereColor = new Color(100, 150, 200, 150);
        aquatic.atmosphereThickness = 0.2f;
        m.put("asihn_water", aquatic);

        // These entries set only finalTypeId, so the applicator changes the planet type instead of
        // editing spec fields.
        Visual habitable = new Visual();
        habitable.finalTypeId = "asihn_semi_terran";
        m.put("asihn_habitable", habitable);

        Visual ptTerran = new Visual();
        ptTerran.finalTypeId = "terran";
        m.put("asihn_type_terran", ptTerran);
        Visual ptJungle = new Visual();
        ptJungle.finalTypeId = "jungle";
        m.put("asihn_type_jungle", ptJungle);
        Visual ptTundra = new Visual();
        ptTundra.finalTypeId = "tundra";
        m.put("asihn_type_tundra", ptTundra);
        Visual ptDesert = new Visual();
        ptDesert.finalTypeId = "desert";
        m.put("asihn_type_desert", ptDesert);
        Visual ptArid = new Visual();
        ptArid.finalTypeId = "arid";
        m.put("asihn_type_arid", ptArid);
        Visual ptWater = new Visual();
        ptWater.finalTypeId = "water";
        m.put("asihn_type_water", ptWater);

        return m;
    }

    public static Visual get(String buildingId) {
        if (MAP == null) {
            MAP = build();
        }
        // Fixed entries take precedence over the dynamic prefix.
        Visual v = MAP.get(buildingId);
        if (v != null) {
            return v;
        }
        // Dynamic ids carry the target planet type after the prefix.
        if (buildingId != null && buildingId.startsWith("asihn_type_dyn_")) {
            // Example: "asihn_type_dyn_ice" gives target type "ice". A bare prefix yields an empty
            // string and falls through to null. Dynamic Visuals are not cached, so each call
            // returns a new object.
            String targetType = buildingId.substring("asihn_type_dyn_".length());
            if (!targetType.isEmpty()) {
                Visual dyn = new Visual();
                dyn.finalTypeId = targetType;
                return dyn;
            }
        }
        return null;
    }

    /**
     * Returns null both for unknown ids and for entries that only edit spec fields.
     */
    public static String targetTypeOf(String buildingId) {
        Visual v = get(buildingId);
        return (v == null) ? null : v.finalTypeId;
    }
}
