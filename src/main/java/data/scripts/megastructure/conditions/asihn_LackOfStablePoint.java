/*
 * A market condition that multiplies upkeep by 1.2 and adds a flat −4 to stability, both keyed by
 * getModId(). unapply removes both, and the tooltip prints the two values.
 */
package data.scripts.megastructure.conditions;

import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

// 缺乏稳定点：提高维护费并降低稳定度。
public class asihn_LackOfStablePoint extends BaseMarketConditionPlugin {

    public static final String CONDITION_ID = "asihn_lack_of_stable_point";

    public static final float UPKEEP_MULT = 1.2f;
    public static final float STABILITY_PENALTY = -4f;

    @Override
    public void apply(String id) {
        super.apply(id);
        if (market == null) return;
        try {
            market.getUpkeepMult().modifyMult(getModId(), UPKEEP_MULT, "缺乏稳定点");
        } catch (Throwable ignored) {}
        // Each stat change has its own try, so a failure in upkeep still lets the stability
        // penalty apply, and the same holds on removal.
        try {
            market.getStability().modifyFlat(getModId(), STABILITY_PENALTY, "缺乏稳定点");
        } catch (Throwable ignored) {}
    }

    @Override
    public void unapply(String id) {
        super.unapply(id);
        if (market == null) return;
        try {
            market.getUpkeepMult().unmodifyMult(getModId());
        } catch (Throwable ignored) {}
        try {
            market.getStability().unmodifyFlat(getModId());
        } catch (Throwable ignored) {}
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        super.createTooltipAfterDescription(tooltip, expanded);
        if (tooltip == null) return;
        // The cast to int prints the penalty as "-4" instead of "-4.0", and the upkeep value shows
        // as "×1.2".
        tooltip.addPara("维护费 %s，稳定度 %s。", 10f, Misc.getHighlightColor(),
                "×" + UPKEEP_MULT, String.valueOf((int) STABILITY_PENALTY));
    }
}
