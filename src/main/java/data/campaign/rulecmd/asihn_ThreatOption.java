/*
 * Adds a threat option to the option panel of a fleet encounter. The target must be a non-player,
 * hostile fleet, the domain threat value must be strictly above 150 (so exactly 150 stays hidden),
 * and the high absolute-negotiation check must pass. Each failed check returns quietly and leaves
 * the menu unchanged.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;

import data.scripts.megastructure.asihn_DomainState;
import data.scripts.megastructure.skills.asihn_MegaSkills;

/**
 * 在敌舰队交互菜单中注入【威胁】选项。
 *
 * <p>仅当同时满足以下条件才显示：
 * <p>1. 敌对势力舰队
 * <p>2. 威胁值 > 150
 * <p>3. 绝对谈判达到高等级
 */
public class asihn_ThreatOption {

    /**
     * Serves as both the added option's data and the duplicate check, so repeated calls add the
     * option at most once.
     */
    public static final String OPTION_ID = "asihn_threaten";

    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI options = dialog.getOptionPanel();
            if (options == null || options.hasOption(OPTION_ID)) return;

            Object targetObj = dialog.getInteractionTarget();
            if (!(targetObj instanceof CampaignFleetAPI)) return;
            CampaignFleetAPI fleet = (CampaignFleetAPI) targetObj;

            FactionAPI fac = fleet.getFaction();
            if (fac == null || fac.isPlayerFaction()) return;

            // Faction hostility toward the player faction is checked first. Only when that is
            // false or throws does the fleet AI's hostility toward the player fleet decide.
            boolean hostile = false;
            try { hostile = fac.isHostileTo(Global.getSector().getPlayerFaction()); } catch (Throwable ignored) {}
            if (!hostile) {
                try {
                    hostile = fleet.getAI() != null && fleet.getAI().isHostileTo(Global.getSector().getPlayerFleet());
                } catch (Throwable ignored) {}
            }
            if (!hostile) return;

            // 威胁值需超过 150 才开启
            if (asihn_DomainState.threat() <= 150.0F) return;

            // 仅在绝对谈判达到高等级时才显示
            if (!asihn_MegaSkills.absoluteNegotiationHigh()) return;

            options.addOption("威胁", OPTION_ID);
        } catch (Throwable ignored) {
            // 注入失败不影响原对话
        }
    }
}
