/* Stand-in: clears hyperspace nebula in a ring around a point. */
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

public class NebulaEditor {
    private final HyperspaceTerrainPlugin plugin;

    public NebulaEditor(HyperspaceTerrainPlugin plugin) { this.plugin = plugin; }

    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle) {
        clearArc(x, y, innerRadius, outerRadius, startAngle, endAngle, 0f);
    }

    /**
     * Clears the full outer circle; the game clears just the arc.
     */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle, float noise) {
        plugin.clearCircle(x, y, outerRadius);
    }
}
