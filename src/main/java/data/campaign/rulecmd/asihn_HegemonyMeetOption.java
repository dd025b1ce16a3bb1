/*
 * Adds a coloured meeting-request option when the dialog's active person has id "daud" and the
 * chain in `asihn_HegemonyChain2` is unlocked but not yet accepted. `tryInject` does the checks
 * and adds the option, while `factionColor` supplies its colour. Errors are swallowed, so a
 * failure only means the option is missing.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_HegemonyChain2;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * 「请求与至高霸主的线上会面」选项。
 *
 * <p>与 daud 对话时，若霸主任务链已解锁且尚未接取，追加该选项并以霸主阵营色显示。
 * 任何异常都吞咽并记日志，绝不让对话中断。
 */
public class asihn_HegemonyMeetOption extends BaseCommandPlugin {

    /**
     * Used for the duplicate check, as the option data and as the key for setting the option's
     * colour, so all three must stay in step.
     */
    public static final String OPTION_ID = "asihn_heg_meet";

    /** 选项颜色：霸主阵营 UI 色，取不到时退回暗红。 */
    public static Color factionColor() {
        try {
            FactionAPI faction = Global.getSector().getFaction("hegemony");
            if (faction != null && faction.getBaseUIColor() != null) return faction.getBaseUIColor();
        } catch (Throwable ignored) {
        }
        // Fallback colour used when the faction is missing, has no UI colour, or the lookup
        // throws.
        return new Color(150, 40, 40);
    }

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog,
                           List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        tryInject(dialog);
        return true;
    }

    /**
     * 静态注入：对话对象为 daud、任务链已解锁且未接取时追加选项；纯追加不动别的。
     */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI panel = dialog.getOptionPanel();
            if (panel == null) return;
            if (panel.hasOption(OPTION_ID)) return;

            SectorEntityToken target = dialog.getInteractionTarget();
            if (target == null) return;
            PersonAPI person = target.getActivePerson();
            if (person == null) return;

            // Only the exact person id "daud" qualifies; anyone else in this dialog gets no
            // option.
            boolean isHeg = "daud".equals(person.getId());
            if (!isHeg) return;
            // Once the chain is accepted the option disappears even though it stays unlocked,
            // which stops a second acceptance from this dialog.
            if (asihn_HegemonyChain2.accepted()) return;
            if (!asihn_HegemonyChain2.unlocked()) return;

            String label = "请求与至高霸主的线上会面";
            panel.addOption(label, OPTION_ID);
            // The colour is set after `addOption` because it refers to the option by its id.
            dialog.setOptionColor(OPTION_ID, factionColor());
        } catch (Throwable t) {
            Global.getLogger(asihn_HegemonyMeetOption.class).warn("追加霸主线上会议选项失败", t);
        }
    }
}
