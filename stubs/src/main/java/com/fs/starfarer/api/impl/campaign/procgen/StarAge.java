/* Stand-in: a star system's age. */
package com.fs.starfarer.api.impl.campaign.procgen;

public enum StarAge { YOUNG, AVERAGE, OLD, ANY }
