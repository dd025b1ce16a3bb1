/* Stand-in: nothing is played on these machines. */
package com.fs.starfarer.api;

public interface SoundPlayerAPI {
    void playUISound(String id, float pitch, float volume);
}
