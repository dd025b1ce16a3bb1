/* Stand-in game: a memory of keyed values, some expiring after a number of days. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Memory implements MemoryAPI {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Float> expire = new HashMap<>();

    public Memory() { Sector.registerMemory(this); }

    public Object get(String key) { return values.get(key); }
    public boolean contains(String key) { return values.containsKey(key); }
    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return Boolean.parseBoolean(s);
        if (v instanceof Number n) return n.floatValue() != 0f;
        return false;
    }
    public float getFloat(String key) {
        Object v = values.get(key);
        if (v instanceof Number n) return n.floatValue();
        if (v instanceof String s) try { return Float.parseFloat(s); } catch (NumberFormatException e) { return 0f; }
        return 0f;
    }
    public int getInt(String key) { return (int) getLong(key); }
    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) try { return (long) Double.parseDouble(s); } catch (NumberFormatException e) { return 0L; }
        return 0L;
    }
    public String getString(String key) { Object v = values.get(key); return v == null ? null : v.toString(); }
    public void set(String key, Object value) { values.put(key, value); expire.remove(key); }
    public void set(String key, Object value, float expireDays) { values.put(key, value); expire.put(key, expireDays); }
    public void unset(String key) { values.remove(key); expire.remove(key); }
    public float getExpire(String key) { Float f = expire.get(key); return f == null ? -1f : f; }
    public Collection<String> getKeys() { return new ArrayList<>(values.keySet()); }

    /** Counts down the expiring keys; a key whose days run out is removed. */
    public void advance(float days) {
        for (String k : new ArrayList<>(expire.keySet())) {
            float left = expire.get(k) - days;
            if (left <= 0f) unset(k);
            else expire.put(k, left);
        }
    }
}
