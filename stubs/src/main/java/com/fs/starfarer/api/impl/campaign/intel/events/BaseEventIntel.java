/* Stand-in: an event whose progress its factors move (one-time factors at once, the others monthly). */
package com.fs.starfarer.api.impl.campaign.intel.events;

import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.ArrayList;
import java.util.List;

public class BaseEventIntel extends BaseIntelPlugin {
    protected int progress;
    protected List<EventFactor> factors = new ArrayList<>();

    public int getProgress() { return progress; }
    /**
     * Clamps only at zero; the game's event intel also caps progress at its maximum.
     */
    public void setProgress(int progress) { this.progress = Math.max(0, progress); }
    public List<EventFactor> getFactors() { return factors; }

    public void addFactor(EventFactor factor) {
        factors.add(factor);
        if (factor.isOneTime()) setProgress(progress + factor.getProgress(this));
    }

    public void removeFactor(EventFactor factor) { factors.remove(factor); }

    /** A month's worth of the lasting factors. */
    public void applyMonthlyProgress() {
        int sum = 0;
        for (EventFactor f : factors) if (!f.isOneTime()) sum += f.getProgress(this);
        setProgress(progress + sum);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara("进度：" + progress, 0f);
        for (EventFactor f : factors) {
            String d = f.getDesc(this);
            info.addPara((d == null ? f.getId() : d) + "：" + (f.getProgress(this) >= 0 ? "+" : "") + f.getProgress(this), 3f);
        }
    }
}
