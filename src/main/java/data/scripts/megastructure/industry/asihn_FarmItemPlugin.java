/*
 * Limits an industry's installable items to special-item stacks whose id is soil_nanites; it
 * refuses ordinary cargo stacks and special stacks with no data.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.GenericInstallableItemPlugin;

/** 仅允许安装土壤纳米机（soil_nanites）。 */
public class asihn_FarmItemPlugin extends GenericInstallableItemPlugin {
    public asihn_FarmItemPlugin(Industry industry) { super(industry); }

    @Override
    public boolean isInstallableItem(CargoStackAPI stack) {
        if (!stack.isSpecialStack()) return false;
        SpecialItemData data = stack.getSpecialDataIfSpecial();
        return data != null && "soil_nanites".equals(data.getId());
    }
}
