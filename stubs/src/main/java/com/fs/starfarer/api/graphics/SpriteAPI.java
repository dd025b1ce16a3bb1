/* Stand-in: a sprite; it remembers its settings, nothing is drawn. */
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public interface SpriteAPI {
    void setSize(float width, float height);
    void setColor(Color color);
    void setAlphaMult(float alphaMult);
    void setAngle(float angle);
    void setAdditiveBlend();
    void setNormalBlend();
    void setTexX(float x);
    void setTexY(float y);
    void setTexWidth(float w);
    void setTexHeight(float h);
    void render(float x, float y);
    void renderAtCenter(float x, float y);
}
