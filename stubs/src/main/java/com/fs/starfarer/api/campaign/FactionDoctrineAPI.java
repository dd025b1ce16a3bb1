/* Stand-in: a faction's fleet doctrine. */
package com.fs.starfarer.api.campaign;

public interface FactionDoctrineAPI {
    float getShipQualityContribution();
}
