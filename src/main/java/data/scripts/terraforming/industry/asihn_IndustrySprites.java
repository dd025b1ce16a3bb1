/*
 * Building images for the terraforming industries: the sprite names listed under the
 * "asihn_industry" category of the mod's settings.json, by key. A key with no sprite gives null,
 * so the caller falls back to the industry's own image.
 */
package data.scripts.terraforming.industry;

import com.fs.starfarer.api.Global;

/** 改造建筑贴图 */
public class asihn_IndustrySprites {

    public static final String CATEGORY = "asihn_industry";

    private asihn_IndustrySprites() {}

    public static String get(String key) {
        if (key == null) return null;
        try {
            return Global.getSettings().getSpriteName(CATEGORY, key);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 按建筑 id 取贴图。 */
    public static String forIndustry(String industryId) {
        return get(industryId);
    }
}
