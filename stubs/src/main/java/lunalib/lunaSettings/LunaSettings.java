/*
 * Stand-in for LunaLib's settings (another mod, not served by any registry). A mod's values are
 * the defaults in its data/config/LunaSettings.csv, overridden by the user file that README names
 * (lunasettings.properties in the working folder, lines "modId.key=value"). A key that neither
 * holds gives null, as the real library does.
 */
package lunalib.lunaSettings;

import com.fs.starfarer.launcher.LunaStore;

public class LunaSettings {
    public static Integer getInt(String modId, String key) {
        String v = LunaStore.get(modId, key);
        if (v == null) return null;
        try { return Integer.valueOf(v.trim()); } catch (NumberFormatException e) { return (int) Double.parseDouble(v.trim()); }
    }

    public static Float getFloat(String modId, String key) {
        String v = LunaStore.get(modId, key);
        return v == null ? null : Float.valueOf(v.trim());
    }

    public static Double getDouble(String modId, String key) {
        String v = LunaStore.get(modId, key);
        return v == null ? null : Double.valueOf(v.trim());
    }

    public static Boolean getBoolean(String modId, String key) {
        String v = LunaStore.get(modId, key);
        return v == null ? null : Boolean.valueOf(v.trim());
    }
}
