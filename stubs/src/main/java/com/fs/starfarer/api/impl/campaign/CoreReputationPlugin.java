/* Stand-in: reputation changes the host applies for the mod. */
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.TextPanelAPI;

public class CoreReputationPlugin {
    /**
     * The game's RepActions lists many reputation actions; this stub has only CUSTOM.
     */
    public enum RepActions { CUSTOM }

    public static class CustomRepImpact {
        public float delta;
    }

    public static class RepActionEnvelope {
        public RepActions action;
        public Object param;
        public Object extra;
        public TextPanelAPI textPanel;
        public boolean addMessageOnNoChange;

        public RepActionEnvelope(RepActions action, Object param, Object extra, TextPanelAPI textPanel, boolean addMessageOnNoChange) {
            this.action = action;
            this.param = param;
            this.extra = extra;
            this.textPanel = textPanel;
            this.addMessageOnNoChange = addMessageOnNoChange;
        }
    }
}
