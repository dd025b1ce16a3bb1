/* Stand-in: the two sides of a battle (the ordinal is the owner). */
package com.fs.starfarer.api.mission;

public enum FleetSide { PLAYER, ENEMY }
