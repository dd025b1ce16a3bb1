/* Stand-in: an option provider that offers nothing; unsuitable for industries still being built. */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.List;

public class BaseIndustryOptionProvider implements IndustryOptionProvider {
    public boolean isUnsuitable(Industry ind, boolean allowUnderConstruction) {
        return ind == null || ind.getMarket() == null || (!allowUnderConstruction && ind.isBuilding());
    }

    public List<IndustryOptionData> getIndustryOptions(Industry ind) { return null; }
    public void createTooltip(IndustryOptionData opt, TooltipMakerAPI tooltip, float width) { }
    public void optionSelected(IndustryOptionData opt, DialogCreatorUI ui) { }
}
