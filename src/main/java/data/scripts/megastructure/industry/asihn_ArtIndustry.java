/*
 * Runs an art industry that demands supplies and food at market size and supplies luxury and
 * domestic goods. Only for the instance registered on its market, it also raises the market income
 * multiplier, which unapply() removes under the same getModId() key. It accepts a holosuite
 * special item, and it is never buildable or shown in the build list.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;

import java.util.List;

public class asihn_ArtIndustry extends BaseIndustry {

    public static final float INCOME_MULT = 1.25f;

    @Override
    protected boolean canImproveToIncreaseProduction() {
        return true;
    }

    @Override
    public void apply() {
        super.apply(true);

        int size = market.getSize();
        // Demand and supply are set before the installed check, so even unregistered copies report
        // them.
        demand("supplies", size);
        demand("food", size);

        // 规模 +2，改良后再 +1。
        supply("luxury_goods", size + 2 + (isImproved() ? 1 : 0));
        // 固定供应 1 单位家用品。
        supply("domestic_goods", 1);

        if (!installedInstance()) return;
        // 收入倍率仅对已安装的实例生效。
        market.getIncomeMult().modifyMult(getModId(), INCOME_MULT, "巨型艺术产业");
    }

    private boolean installedInstance() {
        MarketAPI market = getMarket();
        return market != null && market.getIndustry(getId()) == this;
    }

    @Override
    public void unapply() {
        super.unapply();
        if (market != null) market.getIncomeMult().unmodifyMult(getModId());
    }

    @Override
    public List<InstallableIndustryItemPlugin> getInstallableItems() {
        List<InstallableIndustryItemPlugin> items = super.getInstallableItems();
        // The holosuite plugin is added to the base list, so the industry's usual installable
        // items stay available.
        items.add(new asihn_HolosuiteItemPlugin(this));
        return items;
    }

    @Override
    public boolean wantsToUseSpecialItem(SpecialItemData data) {
        if (asihn_HolosuiteItemPlugin.isHolosuite(data)) return true;
        return super.wantsToUseSpecialItem(data);
    }

    @Override
    public boolean isAvailableToBuild() {
        return false;
    }

    @Override
    public boolean showWhenUnavailable() {
        return false;
    }

    @Override
    public String getUnavailableReason() {
        return "只能在巨型艺术设施上运作";
    }
}
