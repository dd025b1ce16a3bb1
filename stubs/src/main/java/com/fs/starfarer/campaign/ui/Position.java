/* Stand-in game: a component's place, kept as numbers (nothing is laid out on screen). */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.PositionAPI;

public class Position implements PositionAPI {
    private float x, y, w, h;

    public Position(float w, float h) {
        this.w = w;
        this.h = h;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return w; }
    public float getHeight() { return h; }
    public PositionAPI setSize(float width, float height) { w = width; h = height; return this; }
    public PositionAPI inTL(float x, float y) { this.x = x; this.y = y; return this; }
    public PositionAPI inBR(float x, float y) { this.x = x; this.y = y; return this; }
}
