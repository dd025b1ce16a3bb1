/* Stand-in: empty defaults for the production picker. */
package com.fs.starfarer.api.campaign;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives empty hull set, cost multiplier 1, zero maximum value.
 */
public class BaseCustomProductionPickerDelegateImpl implements CustomProductionPickerDelegate {
    public Set<String> getAvailableShipHulls() { return new HashSet<>(); }
    public float getCostMult() { return 1f; }
    public float getMaximumValue() { return 0f; }
    public void notifyProductionSelected(FactionProductionAPI production) { }
}
