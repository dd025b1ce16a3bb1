/* Stand-in: hyperspace's nebula, in tiles, with the circles cleared of it. */
package com.fs.starfarer.api.impl.campaign.terrain;

import java.util.ArrayList;
import java.util.List;

public class HyperspaceTerrainPlugin extends BaseTerrain {
    private final List<float[]> cleared = new ArrayList<>();

    public float getTileSize() { return 200f; }

    public void clearCircle(float x, float y, float radius) { cleared.add(new float[]{x, y, radius}); }

    public boolean isCleared(float x, float y) {
        for (float[] c : cleared) if (Math.hypot(x - c[0], y - c[1]) <= c[2]) return true;
        return false;
    }
}
