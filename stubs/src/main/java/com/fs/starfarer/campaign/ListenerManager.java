/* Stand-in game: registered listeners; transient ones are dropped on load. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListenerManager implements ListenerManagerAPI {
    private final Map<Object, Boolean> listeners = new LinkedHashMap<>();

    public void addListener(Object listener, boolean isTransient) { listeners.put(listener, isTransient); }
    public void removeListenerOfClass(Class<?> c) { listeners.keySet().removeIf(c::isInstance); }
    public boolean hasListenerOfClass(Class<?> c) { return listeners.keySet().stream().anyMatch(c::isInstance); }

    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object o : listeners.keySet()) if (c.isInstance(o)) out.add(c.cast(o));
        return out;
    }

    public void dropTransient() { listeners.values().removeIf(Boolean::booleanValue); }
}
