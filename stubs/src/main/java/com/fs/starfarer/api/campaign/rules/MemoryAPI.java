/* Stand-in: a memory (key/value flags, some expiring after days). */
package com.fs.starfarer.api.campaign.rules;

import java.util.Collection;

public interface MemoryAPI {
    Object get(String key);
    boolean contains(String key);
    boolean getBoolean(String key);
    float getFloat(String key);
    int getInt(String key);
    long getLong(String key);
    String getString(String key);
    void set(String key, Object value);
    void set(String key, Object value, float expireDays);
    void unset(String key);
    float getExpire(String key);
    Collection<String> getKeys();
    void advance(float days);
}
