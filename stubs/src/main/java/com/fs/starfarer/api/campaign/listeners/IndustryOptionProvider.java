/* Stand-in: adds options to an industry's menu (the console's `options`). */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.awt.Color;
import java.util.List;

public interface IndustryOptionProvider {
    class IndustryOptionData {
        public String text;
        public Object id;
        public Industry ind;
        public IndustryOptionProvider provider;
        public Color color;

        public IndustryOptionData(String text, Object id, Industry ind, IndustryOptionProvider provider) {
            this.text = text;
            this.id = id;
            this.ind = ind;
            this.provider = provider;
        }
    }

    List<IndustryOptionData> getIndustryOptions(Industry ind);
    void createTooltip(IndustryOptionData opt, TooltipMakerAPI tooltip, float width);
    void optionSelected(IndustryOptionData opt, DialogCreatorUI ui);
}
