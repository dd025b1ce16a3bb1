/* Stand-in: the listeners registered with the sector. */
package com.fs.starfarer.api.campaign.listeners;

import java.util.List;

public interface ListenerManagerAPI {
    void addListener(Object listener, boolean isTransient);
    void removeListenerOfClass(Class<?> c);
    boolean hasListenerOfClass(Class<?> c);
    <T> List<T> getListeners(Class<T> c);
}
