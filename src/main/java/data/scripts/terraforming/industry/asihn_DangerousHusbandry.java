/*
 * Industry that demands marines, hand weapons and heavy machinery, and supplies food scaled by
 * market size, plus organs on a decivilized market. Only the instance actually registered on its
 * market raises ground defences, and unapply removes that multiplier under the same mod id. When
 * building finishes it attaches a marker condition and marks it surveyed; removing the industry
 * takes the condition away. Completion for the interface is read from buildTime being exactly 1.
 */
package data.scripts.terraforming.industry;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_ConditionUtil;

// 危险畜牧业：需求陆战队、轻武器与重型机械，产出食品；市场有【decivilized】时另产器官。
// 已安装时地面防御 ×1.2。完工时给市场挂【危险畜牧场】条件（并标记已勘探），移除工业时移除该条件。
public class asihn_DangerousHusbandry extends BaseIndustry implements asihn_FinishedIndustry {

    private static final String CONDITION = "asihn_dangerous_husbandry";
    private static final float GROUND_DEFENSE_MULT = 1.2f;
    private static final String COND_DECIVILIZED = "decivilized";

    private static final int DEMAND_MARINES = 2;
    private static final int DEMAND_HEAVY_WEAPONS = 2;
    private static final int DEMAND_HEAVY_MACHINERY = 2;
    private static final int SUPPLY_ORGANS = 2;

    @Override
    public void apply() {
        // Base setup runs first; the demand and supply below are declared after it.
        super.apply(true);
        demand("marines", DEMAND_MARINES);
        demand("hand_weapons", DEMAND_HEAVY_WEAPONS);

        demand("heavy_machinery", DEMAND_HEAVY_MACHINERY);
        // 食品产出为市场规模 - 1，至少 1。
        supply("food", Math.max(1, market.getSize() - 1));
        // 【decivilized】时额外产出器官。
        if (market.hasCondition(COND_DECIVILIZED)) supply("organs", SUPPLY_ORGANS);

        // An instance that is not the object the market returns for this id stops here, with its
        // demand and supply set but no defence multiplier.
        if (!installedInstance()) return;

        // 仅已安装在市场上的实例加地面防御。
        market.getStats().getDynamic().getMod("ground_defenses_mod").modifyMult(getModId(), GROUND_DEFENSE_MULT, "危险畜牧业");
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
    }

    @Override
    public void unapply() {
        super.unapply();
        // Uses the same getModId() key as apply, so it clears only this industry's multiplier.
        market.getStats().getDynamic().getMod("ground_defenses_mod").unmodifyMult(getModId());
    }

    @Override
    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
        // The marker condition is removed before base removal runs, whatever the mode or the
        // upgrade flag.
        removeCondition();
        super.notifyBeingRemoved(mode, forUpgrade);
    }

    @Override
    protected void buildingFinished() {
        super.buildingFinished();
        MarketAPI m = getMarket();
        if (m == null) return;
        // The check keeps a rebuild from adding a second copy of the condition.
        if (!m.hasCondition(CONDITION)) m.addCondition(CONDITION);
		asihn_ConditionUtil.markSurveyed(m, CONDITION);
    }

    @Override
    public boolean isBuildFinished() {
        // Exact comparison with 1f: finished only when functional, not under construction, and
        // buildTime is exactly 1.
        return isFunctional() && !isBuilding() && buildTime == 1f;
    }

    @Override
    public boolean isBuiltEver() {
        // Same buildTime test as isBuildFinished, without the functional and building checks.
        return buildTime == 1f;
    }

    private boolean installedInstance() {
        MarketAPI m = getMarket();
        // Identity comparison: true only when the market's industry for this id is this very
        // object.
        return m != null && m.getIndustry(getId()) == this;
    }

    private void removeCondition() {
        MarketAPI m = getMarket();
        if (m == null) return;
        if (m.hasCondition(CONDITION)) m.removeCondition(CONDITION);
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        // Nothing is added while the industry is not functional.
        if (!isFunctional()) return;
        float pad = 10f;
        // The percentage comes from the multiplier: (1.2 - 1) * 100 = 20, rounded and shown as
        // "20%".
        tooltip.addPara(
                "抵消荒蛮之地与敌意生物圈的影响；地面防御 +%s。",
                pad, Misc.getHighlightColor(),
                new String[]{Math.round((GROUND_DEFENSE_MULT - 1f) * 100) + "%"}
        );
    }

    @Override
    public String getCurrentImage() {
        // Falls back to the base image when no sprite is mapped for this id.
        String img = asihn_IndustrySprites.forIndustry(getId());
        return img != null ? img : super.getCurrentImage();
    }
}
