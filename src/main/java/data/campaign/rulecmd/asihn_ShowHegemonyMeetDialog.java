/*
 * Writes a fixed meeting scene into the dialog's text panel when a rule invokes this command. Two
 * flags shape the text: whether sector memory marks the gate mission complete, and whether
 * asihn_HegemonyChain reports an alliance. execute reads both flags, hands them to lines to build
 * the ordered paragraph list, then adds each non-empty string in that order. It always returns
 * true, and any failure is logged instead of thrown.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_HegemonyChain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class asihn_ShowHegemonyMeetDialog extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            // A missing dialog or text panel ends the command quietly, but it still returns true,
            // so the rule counts it as having run.
            if (dialog == null) return true;
            TextPanelAPI text = dialog.getTextPanel();
            if (text == null) return true;

            boolean gaOnATGFinished = gateFinished();
            boolean alliance = asihn_HegemonyChain.hasAlliance();

            for (String p : lines(gaOnATGFinished, alliance)) {
                if (p != null && !p.isEmpty()) text.addPara(p);
            }
        } catch (Throwable t) {
            // Catching Throwable means a failure anywhere shows no text or only part of it, but
            // the dialog itself keeps going.
            Global.getLogger(asihn_ShowHegemonyMeetDialog.class).warn("霸主线上会面对话失败", t);
        }
        return true;
    }

    private static boolean gateFinished() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            // Both key spellings are checked, with and without the leading "$", and either one
            // being true is enough; null memory or any exception gives false.
            return mem != null && (mem.getBoolean("$gaATG_missionCompleted") || mem.getBoolean("gaATG_missionCompleted"));
        } catch (Throwable t) { return false; }
    }

    /**
     * The list order is the paragraph order; gaDone inserts one extra line after the office line,
     * and world is spliced into the location line.
     */
    private List<String> lines(boolean gaDone, boolean allianceHint) {
        String world = "Yama";

        List<String> out = new ArrayList<>();
        out.add("通讯频道上，霸主的雄鹰图像在旋转。");
        out.add("尽管你知道至高霸主没有那么轻易的联系到，但是这样的等待比直接转接到某个霸主学员上好。");
        out.add("正当你不耐烦的数到第 478 圈的时候，至高霸主接通了。");
        out.add("画面里他也许坐在他的办公室里。");
        if (gaDone) out.add("真奇怪，今天他居然有时间在办公室坐着吗？");
        out.add("他看了你一眼：“舰长。”然后把手里的报告合上。");

    // The alliance flag picks which of two versions of the request line is shown; exactly one is
    // always added.
    if (allianceHint) out.add("“作为和我们结盟的实际话事人，你拥有的技能，我打算运用它。你愿意吗。”");
    else out.add("“作为签署了雇佣协议的你拥有的技能，我打算运用它，你愿意吗。”");
        out.add("他继续说，他知道你会答应的。");
    out.add("“霸主在两次战争中损失了太多，所以我们需要某些补充。”");
        out.add("“位置在 " + world + "。霸主需要改变，所有的物资都准备好了。”");
        out.add("“你只需要做一件事：让它抵达。至于为什么是你，因为你对于霸主来说，相对的独立和自由。”");
        out.add("你问路上会有什么。");
        out.add("“我不知道，但是霸主面对的敌人很多。”");
        out.add("“如果你失败了，也许就没有下一次这样的机会了，霸主和你的关系会恶化，虽然不至于公开敌对。”");
        out.add("他的语气没有变化。但是他的嘴角好像往上提了一点。");
        out.add("“当然，我对你的看法不会有什么变化。现在去吧——不让你直接见我的原因是，建筑队会在你断开后启航。”");
        out.add("“那么就这样。”");
        out.add("他主动断开了通讯频道。是时候出发了。");
        out.add("画面黑了。");

        return out;
    }
}
