/* Stand-in: what a side wants in a battle. */
package com.fs.starfarer.api.fleet;

public enum FleetGoal { ATTACK, ESCAPE }
