/*
 * Rule command that asks the megastructure code to prepare a stable point in the interaction
 * target's star system. A null return from the prepare call is read as success, and any string is
 * read as the refusal text. That result decides the text colour, whether the effect plays and
 * whether the dialog closes. The return value tells the rules engine whether the command ran:
 * false when there is no star system or an exception occurs, true otherwise, including a refused
 * preparation.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_Megastructure;

import java.util.List;
import java.util.Map;

/**
 * 稳定器引导（RuleCmd）：在交互目标所在星系里准备一个新的稳定点。
 *
 * <p>准备成功时显示当前稳定点数与下一次所需的 alpha 核心和燃料，播放稳定器特效并关闭对话；
 * 失败时显示 {@link asihn_Megastructure#prepareStablePointWithStabilizer} 返回的原因。
 * 全程 try/catch 防崩。
 */
public class asihn_MakeStablePoint extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            SectorEntityToken interactionTarget = dialog == null ? null : dialog.getInteractionTarget();
            StarSystemAPI system = interactionTarget != null && interactionTarget.getContainingLocation() instanceof StarSystemAPI
                    ? (StarSystemAPI) interactionTarget.getContainingLocation() : null;
            // A target outside a star system, or a missing target or dialog, leaves system null,
            // so the command fails without showing any text.
            if (system == null) return false;

            String text = asihn_Megastructure.prepareStablePointWithStabilizer(system);
            boolean generated = text == null;
            // The count is read after the prepare call, and the same count feeds both cost lookups
            // for the next point.
            int made = asihn_Megastructure.stablePointsMade(system);
            if (generated) {
                text = "引导已开始：本星系已有 " + made + " 个稳定点；稳定场标定完成后会增加一个。下一次需要 "
                        + asihn_Megastructure.stablePointAlphaNeeded(made) + " 个 alpha 核心（只作门槛，不消耗）与 "
                        + asihn_Megastructure.stablePointFuelCost(made) + " 燃料。";
            }
            final String msg = text;
            // dialog cannot be null here: a null dialog leaves the target and system null and
            // returns above.
            if (dialog.getTextPanel() != null) {
                dialog.getTextPanel().addPara(msg, generated
                        ? Misc.getHighlightColor() : Misc.getNegativeHighlightColor());
            }

            if (generated) {
                asihn_Megastructure.playStabilizerEffect(interactionTarget);
                // Closing only on success leaves a refusal on screen so the player can read it and
                // pick another option.
                if (dialog != null) dialog.dismiss();
            }
            // Both success and refusal texts end up in the log.
            Global.getLogger(asihn_MakeStablePoint.class).info("稳定器引导：" + msg);
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_MakeStablePoint.class).warn("稳定器引导出错（不影响游戏）", t);
            return false;
        }
    }
}
