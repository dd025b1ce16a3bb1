/* Stand-in: a custom entity (stations, sites, buoys). */
package com.fs.starfarer.api.campaign;

public interface CustomCampaignEntityAPI extends SectorEntityToken {
}
