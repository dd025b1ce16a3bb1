/*
 * Adds one extra dialog option for persuading an inspection fleet to leave, and only adds it when
 * several checks pass. `execute` simply forwards to `tryInject`, which can also be called directly
 * from other code. `tryInject` requires the interaction target to be a fleet that `hassleTypeOf`
 * recognises as an inspection fleet. It also requires `eligible` to pass and the fleet memory not
 * to hold `MEM_DONE`. `hassleTypeOf` prefers the `$hassleType` memory value and falls back to
 * conversation flags through `conv`. Every step swallows errors, so a failure only means the
 * option is absent.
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

import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.util.List;
import java.util.Map;

/**
 * 「劝走检查舰队」选项。
 *
 * <p>与检查舰队（霸权调查员 / 联盟执法者 / 圣殿护教军）对话时，若满足绝命外交门槛，
 * 追加一个选项，标签按对方阵营动态写：「动用外交干涉，劝走〈阵营〉的检查舰队」。
 *
 * <p>任何异常都吞咽并记日志，绝不让对话中断；失败时只是少一个选项。
 */
public class asihn_HasslePersuadeOption extends BaseCommandPlugin {

    /**
     * This id serves both as the duplicate check in `tryInject` and as the option's data, so rules
     * that react to the choice must use this same string.
     */
    public static final String OPTION_ID = "asihn_hasslePersuade";

    /* —— 判定票种用的对话标记键 —— */
    public static final String CONV_HEG = "investigatorConv";
    public static final String CONV_LEAGUE = "enforcerScanConv";
    public static final String CONV_CHURCH = "protectorScanConv";

    /** 幂等闸：舰队 memory 中已置位则不再追加选项。 */
    public static final String MEM_DONE = "$asihn_hasslePersuaded";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog,
                           List<Misc.Token> params, Map<String, com.fs.starfarer.api.campaign.rules.MemoryAPI> map) {
        tryInject(dialog);
        // The command returns true whether or not the option was added.
        return true;
    }

    /**
     * 静态注入：根据本次对话的目标舰队票种，往对话选项面板追加「动用外交干涉，劝走〈阵营〉的检查舰队」。
     * 任何异常都在此处吞咽并记日志。
     */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI panel = dialog.getOptionPanel();
            if (panel == null) return;
            // Stops the option being added a second time if the command fires again in the same
            // dialog.
            if (panel.hasOption(OPTION_ID)) return;
            Object t = dialog.getInteractionTarget();
            if (!(t instanceof CampaignFleetAPI)) return;
            CampaignFleetAPI fleet = (CampaignFleetAPI) t;
            String hassleType = hassleTypeOf(fleet);
            // The fleet type is resolved before `eligible()`, so the skill gate is only consulted
            // for fleets already recognised as inspection fleets.
            if (hassleType == null) return;
            if (!eligible()) return;
            // This class only reads the flag; once it is set on the fleet, the option stops
            // appearing for that fleet.
            if (fleet.getMemoryWithoutUpdate().getBoolean(MEM_DONE)) return;
            FactionAPI f = fleet.getFaction();
            // A missing faction still yields a usable label, using the generic wording instead of
            // a faction name.
            String fname = (f != null ? f.getDisplayName() : "对方");
            panel.addOption("动用外交干涉，劝走" + fname + "的检查舰队", OPTION_ID);
        } catch (Throwable th) {
            // 纯追加选项的防御：任何异常静默降级，绝不让对话中断。
            Global.getLogger(asihn_HasslePersuadeOption.class)
                  .warn("追加【劝走检查舰队】选项失败", th);
        }
    }

    /**
     * 判定检查舰队票种：①$hassleType 为三票种之一 → 直接用；②否则按三个对话标记判票种。
     * 返回票种 label，或 null（无票）。
     */
    public static String hassleTypeOf(CampaignFleetAPI fleet) {
        if (fleet == null) return null;
        MemoryAPI m = fleet.getMemoryWithoutUpdate();
        if (m == null) return null;

        try {
            String ht = m.getString("$hassleType");
            // Only the three known values are returned directly; any other non-empty value, or a
            // failed read, falls through to the flag checks below.
            if (ht != null && !ht.isEmpty()) {
                if ("hegemonyInvestigator".equals(ht)) return ht;
                if ("leagueEnforcer".equals(ht)) return ht;
                if ("sacredProtectors".equals(ht)) return ht;
            }
        } catch (Throwable ignored) {
        }

        // The order decides ties: if several flags are set, the Hegemony type wins over the league
        // type, which wins over the church type.
        if (conv(m, CONV_HEG)) return "hegemonyInvestigator";
        if (conv(m, CONV_LEAGUE)) return "leagueEnforcer";
        if (conv(m, CONV_CHURCH)) return "sacredProtectors";
        return null;
    }

    /** 标记键带或不带 "$" 前缀任一为 true 即算命中。 */
    private static boolean conv(MemoryAPI m, String key) {
        try {
            // The prefixed key is tried first, then the bare key; for `investigatorConv`, either
            // `$investigatorConv` or `investigatorConv` being true counts as a match.
            if (m.getBoolean("$" + key)) return true;
            return m.getBoolean(key);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 总闸：由 absoluteDiplomacyLow() 决定，异常视为不满足。 */
    public static boolean eligible() {
        try {
            // Any exception from the skill check counts as not eligible, which hides the option
            // rather than breaking the dialog.
            return asihn_MegaSkills.absoluteDiplomacyLow();
        } catch (Throwable t) {
            return false;
        }
    }
}
