/* Stand-in: what the custom production picker asks of its caller. */
package com.fs.starfarer.api.campaign;

import java.util.Set;

public interface CustomProductionPickerDelegate {
    Set<String> getAvailableShipHulls();
    float getCostMult();
    float getMaximumValue();
    void notifyProductionSelected(FactionProductionAPI production);
}
