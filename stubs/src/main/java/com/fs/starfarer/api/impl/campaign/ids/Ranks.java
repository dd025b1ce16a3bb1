/* Stand-in: rank and post ids the mod names. */
package com.fs.starfarer.api.impl.campaign.ids;

public class Ranks {
    public static final String POST_ADMINISTRATOR = "administrator";
    public static final String POST_FLEET_COMMANDER = "fleetCommander";
    public static final String SPACE_CAPTAIN = "spaceCaptain";
    public static final String SPACE_COMMANDER = "spaceCommander";
}
