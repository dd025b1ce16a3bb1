/* Stand-in: an industry or structure on a market. */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.List;

public interface Industry {
    enum AICoreDescriptionMode { INDUSTRY_TOOLTIP, MANAGE_CORE_DIALOG_LIST, MANAGE_CORE_TOOLTIP }
    enum ImprovementDescriptionMode { INDUSTRY_TOOLTIP, MENU_BUTTON, STORY_POINT_USE_DIALOG }
    enum IndustryTooltipMode { NORMAL, ADD_INDUSTRY, UPGRADE, DOWNGRADE, QUEUED }

    void init(String id, MarketAPI market);
    String getId();
    MarketAPI getMarket();
    IndustrySpecAPI getSpec();
    String getCurrentName();
    String getCurrentImage();

    void apply();
    void unapply();
    void advance(float amount);

    List<MutableCommodityQuantity> getAllSupply();
    List<MutableCommodityQuantity> getAllDemand();
    MutableCommodityQuantity getSupply(String id);
    MutableCommodityQuantity getDemand(String id);
    MutableStat getSupplyBonusFromOther();
    MutableStat getUpkeep();
    MutableStat getIncome();

    boolean isAvailableToBuild();
    boolean showWhenUnavailable();
    String getUnavailableReason();
    void startBuilding();
    boolean isBuilding();
    boolean isFunctional();
    float getBuildOrUpgradeProgress();
    void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade);

    String getAICoreId();
    void setAICoreId(String id);
    boolean canInstallAICores();
    boolean isImproved();
    void setImproved(boolean improved);
    boolean canImprove();
    SpecialItemData getSpecialItem();
    void setSpecialItem(SpecialItemData item);
    boolean wantsToUseSpecialItem(SpecialItemData data);
    List<InstallableIndustryItemPlugin> getInstallableItems();

    void createTooltip(IndustryTooltipMode mode, TooltipMakerAPI tooltip, boolean expanded);
}
