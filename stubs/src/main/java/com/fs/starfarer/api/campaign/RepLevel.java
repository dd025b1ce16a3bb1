/* Stand-in: reputation levels, from worst to best, with their lower bounds. */
package com.fs.starfarer.api.campaign;

public enum RepLevel {
    VENGEFUL(-1f), HOSTILE(-0.5f), INHOSPITABLE(-0.25f), SUSPICIOUS(-0.1f), NEUTRAL(-0.0999f),
    FAVORABLE(0.1f), WELCOMING(0.25f), FRIENDLY(0.5f), COOPERATIVE(0.75f);

    private final float min;
    RepLevel(float min) { this.min = min; }

    public float getMin() { return min; }
    public boolean isAtWorst(RepLevel other) { return ordinal() >= other.ordinal(); }

    public static RepLevel getLevelFor(float rel) {
        RepLevel out = VENGEFUL;
        for (RepLevel l : values()) if (rel >= l.min) out = l;
        if (rel > -0.1f && rel < 0.1f) out = NEUTRAL;
        return out;
    }
}
