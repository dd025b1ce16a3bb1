/* Stand-in: a nebula; a fleet inside it is harder to see. */
package com.fs.starfarer.api.impl.campaign.terrain;

public class NebulaTerrainPlugin extends BaseTerrain {
}
