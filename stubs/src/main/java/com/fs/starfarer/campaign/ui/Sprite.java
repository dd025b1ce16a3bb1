/* Stand-in game: a sprite is its category and name; its settings are kept, nothing is drawn. */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.graphics.SpriteAPI;
import java.awt.Color;

public class Sprite implements SpriteAPI {
    private final String name;
    private float w, h, alpha = 1f, angle;
    private Color color = Color.WHITE;

    public Sprite(String name) { this.name = name; }

    public String getName() { return name; }
    public void setSize(float width, float height) { w = width; h = height; }
    public void setColor(Color color) { this.color = color; }
    public void setAlphaMult(float alphaMult) { alpha = alphaMult; }
    public void setAngle(float angle) { this.angle = angle; }
    public void setAdditiveBlend() { }
    public void setNormalBlend() { }
    /**
     * Texture coordinates are dropped here, while the game's sprites draw only that region of
     * their texture.
     */
    public void setTexX(float x) { }
    public void setTexY(float y) { }
    public void setTexWidth(float w) { }
    public void setTexHeight(float h) { }
    public void render(float x, float y) { }
    public void renderAtCenter(float x, float y) { }
}
