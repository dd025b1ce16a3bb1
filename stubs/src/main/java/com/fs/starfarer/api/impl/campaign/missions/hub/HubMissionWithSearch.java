/* Stand-in: a mission that searches for its targets. */
package com.fs.starfarer.api.impl.campaign.missions.hub;

public class HubMissionWithSearch extends HubMissionWithTriggers {
}
