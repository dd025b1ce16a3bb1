/* Stand-in: what decides which special items an industry takes. */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoStackAPI;

public interface InstallableIndustryItemPlugin {
    boolean isInstallableItem(CargoStackAPI stack);
}
