/* Stand-in: the camera (nothing is rendered). */
package com.fs.starfarer.api.combat;

public interface ViewportAPI {
}
