/* Stand-in: lets an industry take the special items it wants. */
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;

public class GenericInstallableItemPlugin implements InstallableIndustryItemPlugin {
    protected Industry industry;

    public GenericInstallableItemPlugin(Industry industry) { this.industry = industry; }

    public boolean isInstallableItem(CargoStackAPI stack) {
        return stack != null && stack.isSpecialStack() && industry.wantsToUseSpecialItem(stack.getSpecialDataIfSpecial());
    }

}
