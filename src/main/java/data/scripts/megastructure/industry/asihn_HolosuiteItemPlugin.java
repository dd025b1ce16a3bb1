/*
 * Limits an industry's installable items to the dealmaker holosuite; it refuses ordinary cargo
 * stacks and special stacks with no data.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.GenericInstallableItemPlugin;

/** 仅允许安装交易全息套件（dealmaker_holosuite）。 */
public class asihn_HolosuiteItemPlugin extends GenericInstallableItemPlugin {
    public asihn_HolosuiteItemPlugin(Industry industry) { super(industry); }

    public static boolean isHolosuite(SpecialItemData data) {
        return data != null && "dealmaker_holosuite".equals(data.getId());
    }

    @Override
    public boolean isInstallableItem(CargoStackAPI stack) {
        if (!stack.isSpecialStack()) return false;
        return isHolosuite(stack.getSpecialDataIfSpecial());
    }
}
