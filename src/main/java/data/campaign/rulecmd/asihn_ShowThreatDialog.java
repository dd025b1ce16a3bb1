/*
 * Writes the reply text for a threat against a fleet into the interaction dialog. execute takes
 * the target fleet, gets any person-bounty credits from bountyOf and the commander's personality
 * id from personalityOf, then writes a bounty speech quoting the amount, or an opener plus the
 * line that factionLine picks for the fleet's faction. reactionLine then adds one closing line for
 * the personality. Any exception is logged and the command still returns true.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.PersonBountyIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

/**
 * 【威胁】选项的回应命令：向 TextPanel 输出回应文本。
 * 有悬赏的舰队念出悬赏金额，否则按阵营给回应，最后按舰长性格给一条动作描写。
 */
public class asihn_ShowThreatDialog extends BaseCommandPlugin {

    /**
     * Returns false only when dialog is null. Every other path returns true, including a caught
     * failure, so a missing text panel or a non-fleet target simply prints nothing.
     */
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        try {
            if (dialog == null) return false;
            TextPanelAPI text = dialog.getTextPanel();
            if (text == null) return true;

            Object targetObj = dialog.getInteractionTarget();
            if (!(targetObj instanceof CampaignFleetAPI)) return true;
            CampaignFleetAPI fleet = (CampaignFleetAPI) targetObj;

            FactionAPI fac = fleet.getFaction();
            // A missing faction becomes an empty id, which matches no branch in factionLine and so
            // gets its generic line.
            String factionId = fac == null ? "" : fac.getId();

            float bounty = bountyOf(fleet);
            String pid = personalityOf(fleet);

            // The bounty branch needs a strictly positive amount. For example, 50000 credits
            // prints the bounty speech with that figure, while the 0 returned for a non-bounty
            // fleet falls through to the faction branch.
            boolean hasBounty = bounty > 0.0F;
            if (hasBounty) {
                text.addPara("你没有调低音量，也没有把话说得很快。你只是把那份悬赏的编号和金额念了一遍，然后停在那里，让对面自己去思考。");
                text.addPara("你真的想攻击我？也许你可以击毁我舰队里的这几艘船，但是如果是一千艘、一万艘呢？我不是在开玩笑。毕竟，你可是身上挂着 "
                        + Misc.getDGSCredits(bounty) + " 的猎物啊。");
                text.addPara("然后你最后告诉他们，这场仗他们无法承受。他们会接受这个结论的。");
            } else {
                text.addPara("通讯接通的时候，你没有先开口。你只是让频道保持接通，等对面把该说的话说完。");
                text.addPara(factionLine(factionId));
                text.addPara("然后你最后告诉他们，这场仗他们无法承受。他们会接受这个结论的。");
            }
            text.addPara(reactionLine(pid));
        } catch (Throwable e) {
            // The catch takes Throwable, so a failure partway through leaves any paragraphs
            // already added and never propagates out of execute.
            Global.getLogger(asihn_ShowThreatDialog.class).warn("输出【威胁】对话失败", e);
        }
        return true;
    }

    /** 该舰队对应的个人悬赏（PersonBountyIntel）赏金；非悬赏目标返回 0。 */
    private float bountyOf(CampaignFleetAPI fleet) {
        try {
            // Scans every PersonBountyIntel in the sector's intel manager and returns the credits
            // of the first one whose fleet id equals the target fleet's id.
            java.util.Collection<?> bounties = Global.getSector().getIntelManager().getIntel(PersonBountyIntel.class);
            for (Object o : bounties) {
                if (!(o instanceof PersonBountyIntel)) continue;
                PersonBountyIntel b = (PersonBountyIntel) o;
                // This inner catch skips one faulty entry and keeps scanning. The outer catch
                // turns a failure of the lookup itself into 0.
                try {
                    if (b.getFleet() != null && b.getFleet().getId().equals(fleet.getId())) {
                        return b.getBountyCredits();
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return 0.0F;
    }

    /**
     * An empty string stands for a missing commander, a missing personality or a failed call, and
     * reactionLine answers it with its fallback line.
     */
    private String personalityOf(CampaignFleetAPI fleet) {
        try {
            if (fleet.getCommander() == null || fleet.getCommander().getPersonalityAPI() == null) return "";
            return fleet.getCommander().getPersonalityAPI().getId();
        } catch (Throwable ignored) { return ""; }
    }

    /** 按阵营给一段风格化回应。 */
    private String factionLine(String fid) {
        // Each id is compared exactly, with the literal on the left, so unknown, empty or null ids
        // all reach the generic line at the end.
        if ("hegemony".equals(fid))
            return "霸主的军官做事不只是讲程序，也讲代价。你把话说到一半，剩下的让他们自己想吧。";
        if ("tritachyon".equals(fid))
            return "速子的军官们清楚地知道，一场没有把握的仗会让季度报表很难看。";
        if ("sindrian_diktat".equals(fid))
            return "辛达军官的前程在命令上。你反复地提醒他，这一次押上的可能不止是前程，还有……";
        if ("persean".equals(fid))
            return "联盟的舰长听惯了成员国的争吵，也许进攻只是下下策吧，毕竟联盟不能再浪费舰船了。";
        if ("luddic_church".equals(fid))
            return "教会的骑士老爷们不怕死，但是如果就这样简单地死了，何尝不是对卢德的亵渎，毕竟连自己的生命都不在乎，如何引导迷途的羊群？";
        if ("luddic_path".equals(fid))
            return "左径的喜欢殉道。你却告知，这样的殉道不值得。";
        if ("pirates".equals(fid))
            return "你把这档子事掰扯清楚了然后告诉他，这可不是像他这样的海盗大王追求的自由之路，毕竟活是生物最大的自由。";
        if ("independent".equals(fid))
            return "独立世界的舰长们知道，能活着做生意比什么都强，谁会厌弃在床上数钱的日子呢，死了就啥都没了。";
        if ("remnant".equals(fid))
            return "余辉没有回应。你似乎感受到一种莫名的烦躁感，然后听见那个机械的合成音：非速子科技授权人员，交火必要性：不必要。";
        return "你把话讲得很慢，留够时间让对方自己想清楚。";
    }

    /** 按舰长性格给一条动作描写。 */
    private String reactionLine(String pid) {
        // Only these five exact personality ids get their own line. Anything else, including the
        // empty string, gets the fallback.
        if ("timid".equals(pid)) return "通讯频道里传来一声几乎听不见的吸气。片刻之后，对面解除了锁定。";
        if ("cautious".equals(pid)) return "对面沉默了一会儿，最后只留下一句“这不划算，唉”。";
        if ("steady".equals(pid)) return "对面没有立刻回答。你能听见旗舰上有人在核对什么，最后通讯被干脆地切断，舰载武器停止了充能。";
        if ("aggressive".equals(pid)) return "你感觉到对面马上要受不了了，但是几秒后，舰队开始拉开距离，给你的舰队让出了路。";
        if ("reckless".equals(pid)) return "对面笑了一声，笑得不太自然。“操，你会后悔的。”说完，对面的舰队慢慢地转过去，启动驱动场，准备让路。";
        return "对面没有回应，只是慢慢后退，拉开了距离。";
    }
}
