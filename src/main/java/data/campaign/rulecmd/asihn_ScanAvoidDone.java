/*
 * Rule command run at the end of a scan-avoidance exchange; it writes timed flags into the memory
 * of the fleet being talked to. Each flag is written both with and without the leading $, so rules
 * reading either key form see it. The player's transponder changes only when two things hold: the
 * target fleet's memory marks this as a transponder-off conversation, and the first parameter is
 * on.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

/**
 * 规避扫描收尾：在对方舰队记忆里记下已规避过一次，并按参数处理收发器：
 * <ul>
 *   <li>参数首项为 {@code on}：让对方记住看到过玩家收发器开着（7~14 天）；
 *       若这是关收发器的对话，还把玩家收发器打开。</li>
 *   <li>否则：10 天内允许收发器关着、不再盘查，并忽略玩家的通讯请求。</li>
 * </ul>
 */
public class asihn_ScanAvoidDone extends BaseCommandPlugin {

    private static final float TRANSPONDER_OFF_REP = -0.02f;

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        try {
            SectorEntityToken src = dialog == null ? null : dialog.getInteractionTarget();
            // silent stays false when the target is not a fleet, so the transponder is never
            // touched then.
            boolean silent = false;
            if (src instanceof CampaignFleetAPI) {
                CampaignFleetAPI sd = (CampaignFleetAPI) src;
                // 是否为「关收发器」的对话
                silent = sd.getMemoryWithoutUpdate().getBoolean("$transponderOffConv")
                        || sd.getMemoryWithoutUpdate().getBoolean("transponderOffConv");
                // Missing or empty params count as not on, which takes the ten-day branch.
                boolean letScan = params != null && !params.isEmpty()
                        && "on".equalsIgnoreCase(params.get(0).string);
                MemoryAPI m0 = sd.getMemoryWithoutUpdate();
                // Set on both branches and kept for 10 days.
                m0.set("$asihn_avoidScanUsed", true, 10f);
                if (letScan) {
                    // Expiry falls between 7 and 14 days; for example, Math.random() returning 0.5
                    // gives 10.5 days.
                    m0.set("$sawPlayerTransponderOn", true, 7f + (float) Math.random() * 7f);
                } else {
                    m0.set("patrolAllowTOff",    true, 10f);
                    m0.set("$patrolAllowTOff",   true, 10f);
                    m0.set("tOff_didAlready",    true, 10f);
                    m0.set("$tOff_didAlready",   true, 10f);
                    m0.set("ignorePlayerCommRequests",  true, 10f);
                    m0.set("$ignorePlayerCommRequests", true, 10f);
                }
            }
            if (silent && params != null && !params.isEmpty() && "on".equalsIgnoreCase(params.get(0).string)) {
                try { if (Global.getSector().getPlayerFleet() != null) Global.getSector().getPlayerFleet().setTransponderOn(true); } catch (Throwable ignore) {}
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_ScanAvoidDone.class).warn("【关系规避扫描】收尾失败", t);
        }
        // Always returns true, even when writing memory failed and was only logged.
        return true;
    }
}
