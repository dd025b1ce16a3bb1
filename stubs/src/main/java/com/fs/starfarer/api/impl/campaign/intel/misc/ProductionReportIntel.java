/* Stand-in: a report of delivered production. */
package com.fs.starfarer.api.impl.campaign.intel.misc;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductionReportIntel extends BaseIntelPlugin {
    public static class ProductionData {
        public final Map<String, CargoAPI> data = new LinkedHashMap<>();

        public CargoAPI getCargo(String name) {
            return data.computeIfAbsent(name, n -> Global.getFactory().createCargo(true));
        }
    }

    private final MarketAPI gatheringPoint;
    private final ProductionData data;
    private final int totalCost;
    private final int accrued;

    public ProductionReportIntel(MarketAPI gatheringPoint, ProductionData data, int totalCost, int accrued, boolean noProductionThisMonth) {
        this.gatheringPoint = gatheringPoint;
        this.data = data;
        this.totalCost = totalCost;
        this.accrued = accrued;
    }

    @Override
    protected String getName() { return "生产报告"; }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara("费用：" + totalCost + "，交付地：" + (gatheringPoint == null ? "-" : gatheringPoint.getName()), 0f);
        for (Map.Entry<String, CargoAPI> e : data.data.entrySet()) {
            info.addPara(e.getKey() + "：" + e.getValue().getStacksCopy().size() + " 种物品，"
                    + e.getValue().getMothballedShips().getMembersListCopy().size() + " 艘船", 3f);
        }
    }
}
