/* Stand-in game: a planet type and its look (kept as fields only). */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import java.awt.Color;

public class PlanetSpec implements PlanetSpecAPI, Cloneable {
    public String planetType;
    public String name;
    public String texture, cloudTexture, glowTexture;
    public Color cloudColor, glowColor, atmosphereColor, iconColor, planetColor;
    public Float cloudRotation, atmosphereThickness;
    public boolean useReverseLightForGlow;
    public String descriptionId;

    public PlanetSpec(String planetType, String name) {
        this.planetType = planetType;
        this.name = name;
        this.texture = "graphics/planets/" + planetType + ".jpg";
    }

    public PlanetSpec copy() {
        try { return (PlanetSpec) clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    public String getName() { return name; }
    public String getTexture() { return texture; }
    public void setTexture(String s) { texture = s; }
    public String getCloudTexture() { return cloudTexture; }
    public void setCloudTexture(String s) { cloudTexture = s; }
    public Color getCloudColor() { return cloudColor; }
    public void setCloudColor(Color c) { cloudColor = c; }
    public Float getCloudRotation() { return cloudRotation; }
    public void setCloudRotation(Float f) { cloudRotation = f; }
    public String getGlowTexture() { return glowTexture; }
    public void setGlowTexture(String s) { glowTexture = s; }
    public Color getGlowColor() { return glowColor; }
    public void setGlowColor(Color c) { glowColor = c; }
    public void setUseReverseLightForGlow(boolean b) { useReverseLightForGlow = b; }
    public Color getAtmosphereColor() { return atmosphereColor; }
    public void setAtmosphereColor(Color c) { atmosphereColor = c; }
    public Float getAtmosphereThickness() { return atmosphereThickness; }
    public void setAtmosphereThickness(Float f) { atmosphereThickness = f; }
    public Color getIconColor() { return iconColor; }
    public void setIconColor(Color c) { iconColor = c; }
    public Color getPlanetColor() { return planetColor; }
    public void setPlanetColor(Color c) { planetColor = c; }
    public void setDescriptionId(String id) { descriptionId = id; }
}
