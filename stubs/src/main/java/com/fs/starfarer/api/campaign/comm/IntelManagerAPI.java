/* Stand-in: the intel the player has. */
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import java.util.List;

public interface IntelManagerAPI {
    void addIntel(IntelInfoPlugin intel);
    void addIntel(IntelInfoPlugin intel, boolean forceNoMessage);
    void addIntel(IntelInfoPlugin intel, boolean forceNoMessage, TextPanelAPI textPanel);
    void queueIntel(IntelInfoPlugin intel);
    void removeIntel(IntelInfoPlugin intel);
    List<IntelInfoPlugin> getIntel();
    List<IntelInfoPlugin> getIntel(Class<?> c);
    IntelInfoPlugin getFirstIntel(Class<?> c);
    boolean hasIntelOfClass(Class<?> c);
}
