/*
 * A colony industry that turns heavy machinery and fuel into food, with every quantity scaled to
 * market size. An input shortage lowers the food output, and when the industry is not functional
 * all of its supply is cleared. It also always offers an extra farm item slot and accepts
 * soil_nanites into an empty special-item slot.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;

/**
 * 空间站农场：消耗重型机械与燃料，按殖民地规模产出粮食。
 */
public class asihn_StationFarm extends BaseIndustry {

    /** 改良后粮食产出提升 */
    public static final int IMPROVE_FOOD_BONUS = 1;

    @Override
    public void apply() {
        super.apply(true);
        int size = market.getSize();

        // 核心机制：机器+燃料 → 粮食
        demand(0, Commodities.HEAVY_MACHINERY, Math.max(1, size - 4), "殖民地规模");
        demand(1, Commodities.FUEL,           Math.max(1, size - 2), "殖民地规模");

        supply(0, Commodities.FOOD,
                Math.max(1, size - 3) + (isImproved() ? IMPROVE_FOOD_BONUS : 0), "殖民地规模");

        // Food output is reduced by whichever of the two inputs has the larger shortage.
        applyDeficitToProduction(0, getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.FUEL), Commodities.FOOD);

        if (!isFunctional()) {
            // Supply is cleared after the deficit is applied, so a non-functional farm provides no
            // food at all while its demand remains.
            supply.clear();
        }
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        return true;
    }

    @Override
    public void addImproveDesc(com.fs.starfarer.api.ui.TooltipMakerAPI info, ImprovementDescriptionMode mode) {
        info.addPara(mode == ImprovementDescriptionMode.INDUSTRY_TOOLTIP ? "粮食产出 +%s。" : "使本设施的粮食产出 +%s。",
                0f, com.fs.starfarer.api.util.Misc.getHighlightColor(), "" + IMPROVE_FOOD_BONUS);
        super.addImproveDesc(info, mode);
    }

    @Override
    public boolean isAvailableToBuild() {
        return true;
    }

    @Override
    public boolean showWhenUnavailable() {
        return false;
    }

    /** 额外提供农场专用的特殊物品槽 */
    @Override
    public java.util.List<com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin> getInstallableItems() {
        java.util.List<com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin> items = super.getInstallableItems();
        // Appended unconditionally, on top of any slots the base class already provides.
        items.add(new asihn_FarmItemPlugin(this));
        return items;
    }

    @Override
    public boolean wantsToUseSpecialItem(com.fs.starfarer.api.campaign.SpecialItemData data) {
        if (data != null && "soil_nanites".equals(data.getId())) {
            return getSpecialItem() == null;
        }
        return super.wantsToUseSpecialItem(data);
    }
}
