/*
 * Adds a gray-gold option to an interaction dialog with a non-player fleet whose faction is
 * friendly, offering to use that relationship to avoid the scan. The rule command's execute only
 * delegates to the static tryInject, which other code can also call. The option appears only if
 * all of these hold: the faction's relation to the player is above 0.75, the fleet's memory marks
 * a transponder-off or cargo-scan conversation, the option is not already present, and the fleet
 * has not been flagged as having used it.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * 在舰队扫描对话框里追加【关系规避扫描】选项。
 */
public class asihn_AddScanAvoidOption extends BaseCommandPlugin {

    /** 【关系规避扫描】选项的 id */
    public static final String OPTION_ID = "asihn_avoidScan";

    // 选项文字颜色
    public static final Color GRAY_GOLD = new Color(154, 132, 88, 255);

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // Always reports success, whether or not the option was added.
        tryInject(dialog);
        return true;
    }

    /** 直接把【关系规避扫描】option 追加到当前 dialog 的 OptionPanelAPI 上。可从多处调。 */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI opts = dialog.getOptionPanel();
            if (opts == null) return;
            // 已有 option 就别再加
            if (opts.hasOption(OPTION_ID)) return;
            // 仅对非玩家派系的 fleet 生效
            if (!(dialog.getInteractionTarget() instanceof CampaignFleetAPI fleet)) return;
            FactionAPI f = fleet.getFaction();
            if (f == null || f.isPlayerFaction()) return;
            // The comparison is strict: a relation of exactly 0.75 returns here, while 0.76 goes
            // on.
            if (f.getRelToPlayer().getRel() <= 0.75f) return; // 关系须高于 0.75
            // 仅在应答器关闭对话或货物扫描对话中显示此选项
            boolean hit1 = fleet.getMemoryWithoutUpdate().getBoolean("$transponderOffConv")
                         || fleet.getMemoryWithoutUpdate().getBoolean("transponderOffConv");
            // Each flag is read both with and without the leading $, and either spelling counts.
            boolean hit2 = fleet.getMemoryWithoutUpdate().getBoolean("$cargoScanConv")
                         || fleet.getMemoryWithoutUpdate().getBoolean("cargoScanConv");
            if (!hit1 && !hit2) return;
            // 该 fleet 已经用过本选项就别再显示
            if (fleet.getMemoryWithoutUpdate().getBoolean("$asihn_avoidScanUsed")) return;
            String label = "使用你和" + f.getDisplayName() + "的关系规避扫描";
            opts.addOption(label, OPTION_ID);
            dialog.setOptionColor(OPTION_ID, GRAY_GOLD);
        } catch (Throwable t) {
            // Any failure is logged as a warning and swallowed, so the dialog carries on without
            // the option.
            Global.getLogger(asihn_AddScanAvoidOption.class).warn("追加【关系规避扫描】选项失败", t);
        }
    }
}
