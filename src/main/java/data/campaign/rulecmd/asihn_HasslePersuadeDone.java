/*
 * Closing step of talking an inspection fleet away. The fleet must have a hassle type from
 * asihn_HasslePersuadeOption.hassleTypeOf. It is then marked $asihn_hasslePersuaded and its
 * ignore-comm flags are cleared. If pointsFor gives a positive amount, a one-time factor of minus
 * that many points is added to the hostile activity event, labelled per type. A failure while
 * adding the factor is logged on its own and the fleet mark stays.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.events.BaseEventIntel;
import com.fs.starfarer.api.impl.campaign.intel.events.BaseOneTimeFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;

import java.util.List;
import java.util.Map;

/**
 * 命令集：【劝走检查舰队】对话树收尾触发。
 *
 * <p>两件事：
 * <ol>
 *   <li>给目标船 memory 打 {@code $asihn_hasslePersuaded = true}，并清掉忽略玩家通讯的标记。</li>
 *   <li>给殖民地危机加一笔一次性的负 factor，点数由 {@link #pointsFor(String)} 决定。</li>
 * </ol>
 */
public class asihn_HasslePersuadeDone extends BaseCommandPlugin {

    /**
     * 各类检查舰队劝走后扣减的危机进度点数。
     * @return 扣减点数；0 表示不扣
     */
    public static int pointsFor(String hassleType) {
        if ("hegemonyInvestigator".equals(hassleType))
            return asihn_Settings.hasslePersuadePoints("heg", 40, 0, 200);
        if ("leagueEnforcer".equals(hassleType))
            return asihn_Settings.hasslePersuadePoints("league", 30, 0, 200);
        if ("sacredProtectors".equals(hassleType))
            return asihn_Settings.hasslePersuadePoints("church", 30, 0, 200);
        // Any type other than the three above returns 0, which execute treats as no deduction.
        return 0;
    }

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
            Map<String, MemoryAPI> memoryMap) {
        try {
            SectorEntityToken tgt = dialog == null ? null : dialog.getInteractionTarget();
            if (!(tgt instanceof CampaignFleetAPI)) return true;
            CampaignFleetAPI fleet = (CampaignFleetAPI) tgt;

            String hassleType = asihn_HasslePersuadeOption.hassleTypeOf(fleet);
            if (hassleType == null) return true;

            // ① memory 标记
            MemoryAPI mem = fleet.getMemoryWithoutUpdate();
            // Written before the factor, so the mark survives even if adding the factor fails.
            mem.set("$asihn_hasslePersuaded", true);
            try {
                mem.unset("ignorePlayerCommRequests");
                mem.unset("$ignorePlayerCommRequests");
            } catch (Throwable ignored) {}

            // ② 殖民地危机负 factor
            int pts = pointsFor(hassleType);
            // Only positive amounts add a factor, so a zero from settings skips the event change
            // entirely.
            if (pts > 0) applyNegativeFactor(hassleType, pts);
        } catch (Throwable t) {
            Global.getLogger(asihn_HasslePersuadeDone.class).warn("【劝走检查舰队】收尾失败", t);
        }
        return true;
    }

    private static void applyNegativeFactor(String hassleType, int points) {
        try {
            HostileActivityEventIntel ha = HostileActivityEventIntel.get();
            if (ha == null) return;
            String label = labelOf(hassleType);
            // The factor is built with the negated amount; for example, 40 points becomes a -40
            // change to event progress, shown with the captured label.
            ha.addFactor(new BaseOneTimeFactor(-points) {
                @Override protected String getBulletPointText(BaseEventIntel intel) { return label; }
            });
        } catch (Throwable t) {
            Global.getLogger(asihn_HasslePersuadeDone.class).warn("给殖民地危机加负 factor 失败（不影响劝走本身）", t);
        }
    }

    private static String labelOf(String hassleType) {
        if ("hegemonyInvestigator".equals(hassleType)) return "通过外交干涉劝退了霸主调查员";
        if ("leagueEnforcer".equals(hassleType)) return "通过外交干涉劝退了英仙座联盟执法者";
        if ("sacredProtectors".equals(hassleType)) return "通过外交干涉劝走了卢德骑士团的什一税征收";
        // Fallback label for any type without its own text.
        return "通过外交干涉劝走了检查舰队";
    }
}
