/* Stand-in: how a slider shows its value. */
package com.fs.starfarer.api.ui;

public enum ValueDisplayMode { VALUE, PERCENT, NONE }
