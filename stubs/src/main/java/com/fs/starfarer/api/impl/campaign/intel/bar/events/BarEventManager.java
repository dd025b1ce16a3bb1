/*
 * Stand-in: the host's registry of bar events. A mod adds its creators on every game load (the
 * registry is not saved); the bar asks each creator for an event and offers the ones that want to
 * show at its market.
 */
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.campaign.Sector;
import java.util.ArrayList;
import java.util.List;

public class BarEventManager {
    private final List<BarEventCreator> creators = new ArrayList<>();

    public static BarEventManager getInstance() { return Sector.get().getBarEvents(); }

    public void addEventCreator(BarEventCreator creator) { creators.add(creator); }
    public List<BarEventCreator> getCreators() { return new ArrayList<>(creators); }
}
