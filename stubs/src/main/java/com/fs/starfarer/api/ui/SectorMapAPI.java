/* Stand-in: the map (nothing is drawn). */
package com.fs.starfarer.api.ui;

public interface SectorMapAPI {
}
