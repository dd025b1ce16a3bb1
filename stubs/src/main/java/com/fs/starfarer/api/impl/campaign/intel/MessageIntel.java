/* Stand-in: a short message shown once on the campaign screen. */
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.awt.Color;

public class MessageIntel extends BaseIntelPlugin {
    private final String text;
    private final Color color;
    private String icon;

    public MessageIntel(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    public void setIcon(String icon) { this.icon = icon; }
    @Override public String getIcon() { return icon; }
    @Override protected String getName() { return text; }
    @Override public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) { info.addPara(text, color, 0f); }
}
