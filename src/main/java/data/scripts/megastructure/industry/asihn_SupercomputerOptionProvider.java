/*
 * Adds one clickable option to the industry panel of supercomputer industries on player-owned
 * markets. Selecting it calls cycleMode on that industry, and its tooltip shows the current and
 * next mode from the MODES table. register adds a single provider to the sector's listener
 * manager. CUSTOM_PLUGIN marks the options this provider created.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.listeners.BaseIndustryOptionProvider;
import com.fs.starfarer.api.campaign.listeners.DialogCreatorUI;
import com.fs.starfarer.api.campaign.listeners.IndustryOptionProvider;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 为玩家市场上的超算设施提供"切换超算职能"面板选项, 点击后循环切换职能模式.
 */
public class asihn_SupercomputerOptionProvider extends BaseIndustryOptionProvider {
    /**
     * Compared by reference in createTooltip and optionSelected, so options built by other
     * providers are ignored.
     */
    public static final Object CUSTOM_PLUGIN = new Object();

    public static void register() {
        try {
            ListenerManagerAPI lm =
                    Global.getSector().getListenerManager();
            // Stops duplicate providers when register runs more than once; the listener is added
            // with the transient flag set to true.
            if (!lm.hasListenerOfClass(asihn_SupercomputerOptionProvider.class)) {
                lm.addListener(new asihn_SupercomputerOptionProvider(), true);
            }
        } catch (Throwable ignore) {}
    }

    private boolean isSuitable(Industry ind) {
        return ind instanceof asihn_SupercomputerIndustry
                && ind.getMarket() != null && ind.getMarket().isPlayerOwned();
    }

    @Override
    public boolean isUnsuitable(Industry ind, boolean allowUnderConstruction) {
        // Unsuitable if the base rules reject it or if it is not a supercomputer on a player-owned
        // market.
        return super.isUnsuitable(ind, allowUnderConstruction) || !isSuitable(ind);
    }

    @Override
    public List<IndustryOptionData> getIndustryOptions(Industry ind) {
        // Returning null offers no option for that industry.
        if (isUnsuitable(ind, false)) return null;
        List<IndustryOptionData> result = new ArrayList<>();
        IndustryOptionData data = new IndustryOptionData("切换超算职能", CUSTOM_PLUGIN, ind, this);
        data.color = new Color(150, 100, 255, 255);
        result.add(data);
        return result;
    }

    @Override
    public void createTooltip(IndustryOptionProvider.IndustryOptionData opt, TooltipMakerAPI tooltip, float width) {
        if (opt.id != CUSTOM_PLUGIN) return;
        int cur = ((asihn_SupercomputerIndustry) opt.ind).mode();
        // Wraps like cycleMode does, so mode 4 shows 0 as the next mode.
        int nxt = (cur + 1) % asihn_SupercomputerIndustry.modeCount();
        tooltip.addPara("当前职能：%s（%s）", 6f, Misc.getHighlightColor(),
                asihn_SupercomputerIndustry.MODES[cur][1], asihn_SupercomputerIndustry.MODES[cur][3]);
        tooltip.addPara("点击后切到下一职能：%s（%s）。", 4f, Misc.getHighlightColor(),
                asihn_SupercomputerIndustry.MODES[nxt][1], asihn_SupercomputerIndustry.MODES[nxt][3]);
        tooltip.addPara("五种职能循环切换。", 4f);
    }

    @Override
    public void optionSelected(IndustryOptionProvider.IndustryOptionData opt, DialogCreatorUI ui) {
        if (opt.id != CUSTOM_PLUGIN) return;
        // cycleMode stores the next mode and reapplies the modifier right away, without waiting
        // for the next advance.
        try { ((asihn_SupercomputerIndustry) opt.ind).cycleMode(); }
        catch (Throwable ignore) {}
    }
}
