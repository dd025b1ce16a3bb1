/* Stand-in: a planet's type and look. Only its fields are kept; nothing is drawn. */
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface PlanetSpecAPI {
    String getName();
    String getTexture();
    void setTexture(String s);
    String getCloudTexture();
    void setCloudTexture(String s);
    Color getCloudColor();
    void setCloudColor(Color c);
    Float getCloudRotation();
    void setCloudRotation(Float f);
    String getGlowTexture();
    void setGlowTexture(String s);
    Color getGlowColor();
    void setGlowColor(Color c);
    void setUseReverseLightForGlow(boolean b);
    Color getAtmosphereColor();
    void setAtmosphereColor(Color c);
    Float getAtmosphereThickness();
    void setAtmosphereThickness(Float f);
    Color getIconColor();
    void setIconColor(Color c);
    Color getPlanetColor();
    void setPlanetColor(Color c);
    void setDescriptionId(String id);
}
