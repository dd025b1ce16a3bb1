/*
 * Stand-in for the game's industry base: supply and demand by commodity, income and upkeep from
 * the industries.csv row, building over the row's build time, AI core, improvement and special
 * item slots, and the tooltip sections subclasses add to.
 */
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BaseIndustry implements Industry {
    protected String id;
    protected MarketAPI market;
    protected LinkedHashMap<String, MutableCommodityQuantity> supply = new LinkedHashMap<>();
    protected LinkedHashMap<String, MutableCommodityQuantity> demand = new LinkedHashMap<>();
    protected MutableStat supplyBonusFromOther = new MutableStat(0f);
    protected MutableStat upkeep = new MutableStat(0f);
    protected MutableStat income = new MutableStat(0f);
    /** Days the build takes while building; 1 once built. */
    protected float buildTime = 1f;
    protected float buildProgress = 0f;
    protected boolean building = false;
    protected String aiCoreId;
    protected boolean improved;
    protected SpecialItemData special;

    public void init(String id, MarketAPI market) {
        this.id = id;
        this.market = market;
    }

    public String getId() { return id; }
    public MarketAPI getMarket() { return market; }
    public IndustrySpecAPI getSpec() { return Global.getSettings().getIndustrySpec(id); }
    public String getCurrentName() { IndustrySpecAPI s = getSpec(); return s == null ? id : s.getName(); }
    public String getCurrentImage() { IndustrySpecAPI s = getSpec(); return s == null ? null : s.getImageName(); }
    public String getModId() { return "ind_" + id; }
    public String getModId(int index) { return "ind_" + id + "_" + index; }

    public void apply() { apply(true); }

    /**
     * Only income and upkeep are set here. The game's apply also applies AI core, improvement and
     * special item effects.
     */
    public void apply(boolean withIncomeUpdate) {
        if (withIncomeUpdate) applyIncomeAndUpkeep(-1);
    }

    /** Removes this industry's own supply, demand, income and upkeep modifiers. */
    public void unapply() {
        for (MutableCommodityQuantity q : supply.values()) q.getQuantity().getFlatMods().clear();
        for (MutableCommodityQuantity q : demand.values()) q.getQuantity().getFlatMods().clear();
        upkeep.unmodifyFlat("ind_base");
        income.unmodifyFlat("ind_base");
    }

    /** Income and upkeep from the industries.csv row, scaled by the market size (or the given size). */
    protected void applyIncomeAndUpkeep(float sizeOverride) {
        float size = sizeOverride > 0 ? sizeOverride : (market == null ? 0 : market.getSize());
        IndustrySpecAPI s = getSpec();
        upkeep.modifyFlat("ind_base", s == null ? 0f : s.getUpkeep() * size, "基础维护");
        income.modifyFlat("ind_base", s == null ? 0f : s.getIncome() * size, "基础收入");
    }

    public void advance(float amount) {
        if (!building) return;
        buildProgress += Global.getSector().getClock().convertToDays(amount);
        if (buildProgress >= buildTime) finishBuildingOrUpgrading();
    }

    public void startBuilding() {
        IndustrySpecAPI s = getSpec();
        building = true;
        buildProgress = 0f;
        buildTime = s == null ? 30f : Math.max(1f, s.getBuildTime());
    }

    /**
     * This only ends a build. In the game the same method also completes an upgrade into the next
     * industry, which this stub does not model.
     */
    public void finishBuildingOrUpgrading() {
        building = false;
        buildProgress = 0f;
        buildTime = 1f;
        buildingFinished();
        if (market != null) market.reapply();
    }

    protected void buildingFinished() { }

    public boolean isBuilding() { return building; }
    /**
     * This stub checks only whether a build is running. The game's version is also false while the
     * industry is disrupted, and stays true during an upgrade.
     */
    public boolean isFunctional() { return !building; }
    public float getBuildOrUpgradeProgress() { return building ? Math.min(1f, buildProgress / buildTime) : 1f; }
    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) { }

    public boolean isAvailableToBuild() { return true; }
    public boolean showWhenUnavailable() { return true; }
    public String getUnavailableReason() { return "无法建造"; }

    private MutableCommodityQuantity entry(LinkedHashMap<String, MutableCommodityQuantity> map, String commodityId) {
        return map.computeIfAbsent(commodityId, MutableCommodityQuantity::new);
    }

    public List<MutableCommodityQuantity> getAllSupply() { return new ArrayList<>(supply.values()); }
    public List<MutableCommodityQuantity> getAllDemand() { return new ArrayList<>(demand.values()); }
    public MutableCommodityQuantity getSupply(String id) { return entry(supply, id); }
    public MutableCommodityQuantity getDemand(String id) { return entry(demand, id); }
    public MutableStat getSupplyBonusFromOther() { return supplyBonusFromOther; }
    public MutableStat getUpkeep() { return upkeep; }
    public MutableStat getIncome() { return income; }

    protected void supply(String commodityId, int quantity) { supply(0, commodityId, quantity, "基础值"); }
    protected void supply(String commodityId, int quantity, String desc) { supply(0, commodityId, quantity, desc); }
    protected void supply(int index, String commodityId, int quantity, String desc) { supply(getModId(index), commodityId, quantity, desc); }
    protected void supply(String modId, String commodityId, int quantity, String desc) {
        entry(supply, commodityId).getQuantity().modifyFlat(modId, quantity, desc);
    }

    protected void demand(String commodityId, int quantity) { demand(0, commodityId, quantity, "基础值"); }
    protected void demand(String commodityId, int quantity, String desc) { demand(0, commodityId, quantity, desc); }
    protected void demand(int index, String commodityId, int quantity, String desc) { demand(getModId(index), commodityId, quantity, desc); }
    protected void demand(String modId, String commodityId, int quantity, String desc) {
        entry(demand, commodityId).getQuantity().modifyFlat(modId, quantity, desc);
    }

    /** The commodity among these whose demand the market falls furthest short of, and by how much. */
    protected Pair<String, Integer> getMaxDeficit(String... commodityIds) {
        Pair<String, Integer> out = new Pair<>(null, 0);
        for (String c : commodityIds) {
            int want = getDemand(c).getQuantity().getModifiedInt();
            CommodityOnMarketAPI com = market == null ? null : market.getCommodityData(c);
            int have = com == null ? 0 : (int) com.getAvailable();
            int deficit = Math.max(0, want - have);
            if (out.one == null || deficit > out.two) { out.one = c; out.two = deficit; }
        }
        return out;
    }

    protected void applyDeficitToProduction(int index, Pair<String, Integer> deficit, String... commodityIds) {
        if (deficit == null || deficit.two == null || deficit.two <= 0) return;
        for (String c : commodityIds) {
            MutableStat q = getSupply(c).getQuantity();
            float cut = Math.min(deficit.two, q.getModifiedValue());
            q.modifyFlat(getModId(index) + "_deficit", -cut, "短缺：" + deficit.one);
        }
    }

    public String getAICoreId() { return aiCoreId; }
    public void setAICoreId(String id) { aiCoreId = id; }
    public boolean canInstallAICores() { return true; }
    public boolean isImproved() { return improved; }
    public void setImproved(boolean improved) { this.improved = improved; }
    public boolean canImprove() { return canImproveToIncreaseProduction(); }
    protected boolean canImproveToIncreaseProduction() { return false; }
    protected int getImproveProductionBonus() { return 1; }
    public SpecialItemData getSpecialItem() { return special; }
    public void setSpecialItem(SpecialItemData item) { special = item; }
    /**
     * This always refuses here, and getInstallableItems below returns an empty list, so no special
     * item can be installed. The game checks whether the item's spec names this industry, and
     * offers a GenericInstallableItemPlugin.
     */
    public boolean wantsToUseSpecialItem(SpecialItemData data) { return false; }
    public List<InstallableIndustryItemPlugin> getInstallableItems() { return new ArrayList<>(); }

    public void addImproveDesc(TooltipMakerAPI info, ImprovementDescriptionMode mode) { }
    protected void addAlphaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) { }
    protected void addBetaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) { }
    protected void addGammaCoreDescription(TooltipMakerAPI tooltip, AICoreDescriptionMode mode) { }
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip, IndustryTooltipMode mode) { }
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) { }

    /** The industry's tooltip: its own sections, its demand, its AI core and its improvement. */
    public void createTooltip(IndustryTooltipMode mode, TooltipMakerAPI tooltip, boolean expanded) {
        addPostDescriptionSection(tooltip, mode);
        addPostDemandSection(tooltip, !demand.isEmpty(), mode);
        if ("alpha_core".equals(aiCoreId)) addAlphaCoreDescription(tooltip, AICoreDescriptionMode.INDUSTRY_TOOLTIP);
        else if ("beta_core".equals(aiCoreId)) addBetaCoreDescription(tooltip, AICoreDescriptionMode.INDUSTRY_TOOLTIP);
        else if ("gamma_core".equals(aiCoreId)) addGammaCoreDescription(tooltip, AICoreDescriptionMode.INDUSTRY_TOOLTIP);
        if (improved) addImproveDesc(tooltip, ImprovementDescriptionMode.INDUSTRY_TOOLTIP);
    }
}
