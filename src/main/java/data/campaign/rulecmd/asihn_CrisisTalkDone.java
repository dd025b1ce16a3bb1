/*
 * Closing step of the crisis fleet talk dialogue. When the target is a fleet recognised by
 * asihn_CrisisTalkOption.crisisFactionOf, it marks the fleet with that class's MEM_DONE, so the
 * talk option is not offered to this fleet again. It then clears the fleet's ignore-comm flags so
 * the player can hail it again, and finally resets the hostile activity event.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

/**
 * 命令集：主危机舰队交涉对话树的收尾节点触发。
 *
 * <p>两件事：①在目标船 memory 上打 {@code $asihn_crisisTalked}，并清掉忽略玩家通讯的标记；
 * ②调一次 {@link HostileActivityEventIntel#resetHA_EVENT} 重置危机事件。
 *
 * <p>重置失败只记日志，①已打的标记保留。
 */
public class asihn_CrisisTalkDone extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
            Map<String, MemoryAPI> memoryMap) {
        try {
            SectorEntityToken tgt = dialog == null ? null : dialog.getInteractionTarget();
            // A null dialog or a non-fleet target ends quietly.
            if (!(tgt instanceof CampaignFleetAPI)) return true;
            CampaignFleetAPI fleet = (CampaignFleetAPI) tgt;
            // Uses the same flag table as the option, so only fleets that could have shown the
            // option get marked.
            if (asihn_CrisisTalkOption.crisisFactionOf(fleet) == null) return true;
            // ①标记
            fleet.getMemoryWithoutUpdate().set(asihn_CrisisTalkOption.MEM_DONE, true);
            try {
                MemoryAPI m = fleet.getMemoryWithoutUpdate();
                // Both key forms are cleared, since the flag may have been stored with or without
                // the $.
                m.unset("ignorePlayerCommRequests");
                m.unset("$ignorePlayerCommRequests");
            } catch (Throwable ignored) {}
            // ②重置
            try {
                HostileActivityEventIntel ha = HostileActivityEventIntel.get();
                // The nested try keeps a reset failure apart from the outer failure: the mark
                // already written stays and a distinct warning is logged.
                if (ha != null) ha.resetHA_EVENT();
            } catch (Throwable t) {
                Global.getLogger(asihn_CrisisTalkDone.class)
                        .warn("重置殖民地危机失败（交涉本身已生效）", t);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_CrisisTalkDone.class).warn("主危机舰队交涉收尾失败", t);
        }
        // Every path returns true.
        return true;
    }
}
