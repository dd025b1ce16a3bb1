/* Stand-in: where a component sits; kept only as numbers. */
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    float getX();
    float getY();
    float getWidth();
    float getHeight();
    PositionAPI setSize(float width, float height);
    PositionAPI inTL(float x, float y);
    PositionAPI inBR(float x, float y);
}
