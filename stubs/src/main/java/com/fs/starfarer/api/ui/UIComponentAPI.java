/* Stand-in: something placed on a panel. */
package com.fs.starfarer.api.ui;

public interface UIComponentAPI {
    PositionAPI getPosition();
    void setOpacity(float opacity);
}
