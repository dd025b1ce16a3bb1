/*
 * Rule command run when the player accepts the church chain: it records acceptance, starts the
 * cathedral at Gilead (its builders then wait at the site for the materials of mission one), then
 * posts a notice through the megastructure message helper.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.mission.asihn_LuddChurchChain;

import java.util.List;
import java.util.Map;

/**
 * 接受卢德教会任务链：标记已接取、大教堂开工并发出提示消息。
 */
public class asihn_LuddMeetAccept extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            asihn_LuddChurchChain.markAccepted();
            // 施工队先到工地等建材（交付选项认的就是这个工地）
            if (!asihn_LuddChurchChain.cathedralStarted()) asihn_LuddChurchChain.startCathedralAtGilead();
            // The notice has its own try, so a failed message leaves the already recorded
            // acceptance in place; the outer catch only covers markAccepted.
            try {
                asihn_MegaConstruction.notify("卢德教会记下了你的承诺。", false, "asihn_msg_mega");
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            Global.getLogger(asihn_LuddMeetAccept.class).warn("卢德任务链接取失败", e);
        }
        return true;
    }
}
