/*
 * Stand-in for the game's Global: the one place the mod reaches the running game from. The
 * console launcher (com.fs.starfarer.launcher.Console) sets the sector, settings and factory.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import org.apache.log4j.Logger;

public class Global {
    private static SectorAPI sector;
    private static SettingsAPI settings;
    private static FactoryAPI factory;
    private static SoundPlayerAPI soundPlayer = (id, pitch, volume) -> { };

    public static SectorAPI getSector() { return sector; }
    public static SettingsAPI getSettings() { return settings; }
    public static FactoryAPI getFactory() { return factory; }
    public static SoundPlayerAPI getSoundPlayer() { return soundPlayer; }
    public static Logger getLogger(Class<?> c) { return Logger.getLogger(c); }

    public static void setSector(SectorAPI s) { sector = s; }
    public static void setSettings(SettingsAPI s) { settings = s; }
    public static void setFactory(FactoryAPI f) { factory = f; }
}
