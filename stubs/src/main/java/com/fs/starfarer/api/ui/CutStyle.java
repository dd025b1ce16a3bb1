/* Stand-in: button corner style. */
package com.fs.starfarer.api.ui;

public enum CutStyle { NONE, ALL, TL_BR, TOP, BOTTOM }
