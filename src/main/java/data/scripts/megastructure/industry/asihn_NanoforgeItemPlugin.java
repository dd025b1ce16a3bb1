/*
 * Limits an industry's installable items to nanoforges (corrupted or pristine); it refuses
 * ordinary cargo stacks and special stacks with no data.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.GenericInstallableItemPlugin;

/** 仅允许安装纳米锻炉。 */
public class asihn_NanoforgeItemPlugin extends GenericInstallableItemPlugin {
    public asihn_NanoforgeItemPlugin(Industry industry) { super(industry); }

    public static boolean isNanoforge(SpecialItemData data) {
        return data != null && ("corrupted_nanoforge".equals(data.getId()) || "pristine_nanoforge".equals(data.getId()));
    }

    @Override
    public boolean isInstallableItem(CargoStackAPI stack) {
        if (!stack.isSpecialStack()) return false;
        return isNanoforge(stack.getSpecialDataIfSpecial());
    }
}
