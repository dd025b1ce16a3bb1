/*
 * Stand-in for LunaLib's store of settings values. With LunaLib enabled (--mods lunalib), a key's
 * value is the user's override (lunasettings.properties in the mod's root, "modId.key=value") or
 * else the default in the mod's data/config/LunaSettings.csv (columns fieldID, defaultValue).
 */
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.loading.Csv;
import com.fs.starfarer.loading.Settings;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LunaStore {
    public static final String OVERRIDE_FILE = "lunasettings.properties";
    private static Map<String, String> values;
    private static Path loadedFrom;

    public static synchronized String get(String modId, String key) {
        if (!Global.getSettings().getModManager().isModEnabled("lunalib")) return null;
        Path root = ((Settings) Global.getSettings()).getModRoot();
        if (values == null || !root.equals(loadedFrom)) load(root, modId);
        return values.get(modId + "." + key);
    }

    /** Forget what was read, so the files are read again (a new game). */
    public static synchronized void reset() { values = null; }

    private static void load(Path root, String modId) {
        values = new HashMap<>();
        loadedFrom = root;
        try {
            Path csv = root.resolve("data/config/LunaSettings.csv");
            if (Files.exists(csv)) {
                for (Map<String, String> r : Csv.parse(Files.readString(csv, StandardCharsets.UTF_8))) {
                    String id = r.get("fieldID");
                    String def = r.get("defaultValue");
                    if (id != null && !id.isBlank() && def != null && !def.isBlank()) values.put(modId + "." + id, def.trim());
                }
            }
            Path user = root.resolve(OVERRIDE_FILE);
            if (Files.exists(user)) {
                Properties p = new Properties();
                try (Reader in = Files.newBufferedReader(user, StandardCharsets.UTF_8)) { p.load(in); }
                for (String k : p.stringPropertyNames()) values.put(k, p.getProperty(k).trim());
            }
        } catch (IOException e) {
            Global.getLogger(LunaStore.class).warn("LunaLib settings could not be read", e);
        }
    }
}
