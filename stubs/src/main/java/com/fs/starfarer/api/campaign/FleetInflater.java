/* Stand-in: fills a fleet's ships with weapons when it is inflated. */
package com.fs.starfarer.api.campaign;

public interface FleetInflater {
    void inflate(CampaignFleetAPI fleet);
}
