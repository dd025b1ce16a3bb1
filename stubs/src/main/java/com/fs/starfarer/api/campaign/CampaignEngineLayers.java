/* Stand-in: render layers (nothing is rendered here). */
package com.fs.starfarer.api.campaign;

public enum CampaignEngineLayers {
    STATIONS
}
