/*
 * Offers "demand the fleet stop this operation" in a fleet dialogue. The fleet must carry a crisis
 * flag whose faction key equals the faction of the hostile activity event's current roll factor,
 * the diplomacy skill gate must pass, and the fleet must not yet be marked MEM_DONE.
 * crisisFactionOf maps fleet memory flags to faction keys through FLAGS. isCurrentCrisisFaction
 * maps the factor id prefix to the same keys through factionOfFactor and compares the two.
 * asihn_CrisisTalkDone reuses crisisFactionOf and MEM_DONE.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.util.List;
import java.util.Map;

/**
 * 给危机舰队的交涉对话追加一个选项「要求对方舰队停止这次行动」。
 *
 * <p>危机舰队靠舰队 memory 上的标记识别；只有当前这轮危机事件对应的阵营才出选项。
 */
public class asihn_CrisisTalkOption extends BaseCommandPlugin {

    /**
     * Checked with hasOption before adding, so re-running the command never duplicates it.
     */
    public static final String OPTION_ID = "asihn_crisisTalk";

    /** 舰队 memory 上打的交涉完成标记。 */
    public static final String MEM_DONE = "$asihn_crisisTalked";

    /**
     * 危机舰队识别标记 → 危机阵营键；按顺序取第一个命中的。
     */
    private static final String[][] FLAGS = {
        {"$hegemonyInvestigator",   "hegemony"},
        {"$leagueEnforcer",    "persean"},
        {"$sacredProtectors",        "luddic_church"},
        {"$diktatRaider",      "sindrian_diktat"},
        {"$triTachCommerceRaider",  "tritachyon"}
    };

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
            Map<String, MemoryAPI> memoryMap) {
        tryInject(dialog);
        return true;
    }

    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI opts = dialog.getOptionPanel();
            if (opts == null || opts.hasOption(OPTION_ID)) return;

            SectorEntityToken tgt = dialog.getInteractionTarget();
            if (!(tgt instanceof CampaignFleetAPI)) return;     // ① 只对舰队
            CampaignFleetAPI fleet = (CampaignFleetAPI) tgt;

            String crisisFaction = crisisFactionOf(fleet);
            if (crisisFaction == null) return;

            // ② 只对当前这轮危机的阵营
            if (!isCurrentCrisisFaction(crisisFaction)) return;

            // ③ 技能门
            if (!asihn_MegaSkills.absoluteDiplomacyLow()) return;

            // ④ 已交涉过的舰队不再出选项
            if (fleet.getMemoryWithoutUpdate().getBoolean(MEM_DONE)) return;

            FactionAPI fa = fleet.getFaction();
            // Uses the faction's display name; a null faction falls back to a generic word.
            String label = "要求" + (fa == null ? "对方" : fa.getDisplayName()) + "的舰队停止这次行动";
            opts.addOption(label, OPTION_ID);
        } catch (Throwable t) {
            Global.getLogger(asihn_CrisisTalkOption.class).warn("追加【主危机舰队交涉】选项失败", t);
        }
    }

    /** 返回舰队所属的危机阵营键；非危机舰返 null。 */
    public static String crisisFactionOf(CampaignFleetAPI f) {
        if (f == null) return null;
        MemoryAPI m = f.getMemoryWithoutUpdate();
        if (m == null) return null;
        // FLAGS order decides the result when a fleet carries several flags; for example, a fleet
        // with both $leagueEnforcer and $diktatRaider yields "persean". A failed read of one flag
        // just moves on to the next.
        for (String[] e : FLAGS) {
            try { if (m.getBoolean(e[0])) return e[1]; } catch (Throwable ignored) {}
        }
        return null;
    }

    /** 当前轮危机 factor 的派系是否等于舰队所属派系。任一环缺数据 = 视为不匹配，静默。 */
    public static boolean isCurrentCrisisFaction(String crisisFaction) {
        try {
            HostileActivityEventIntel ha = HostileActivityEventIntel.get();
            // With no event, no roll data or no factor, this returns false, so the option stays
            // hidden when no crisis is rolled.
            if (ha == null) return false;
            HostileActivityEventIntel.HAERandomEventData d = ha.getRollDataForEvent();
            if (d == null || d.factor == null) return false;
            // For example, a factor id starting "TriTachyonHostileActivityFactor" maps to
            // "tritachyon" and matches only a fleet flagged $triTachCommerceRaider; luddic_path,
            // pirates and remnants have no fleet flag, so they never match.
            return crisisFaction.equals(factionOfFactor(d.factor.getId()));
        } catch (Throwable t) {
            return false;
        }
    }

    /** HA 因子 id 前缀 → 阵营键。无匹配返 null。 */
    public static String factionOfFactor(String fid) {
        if (fid == null) return null;
        // Prefix matching lets ids carrying a suffix after the class-like stem still map.
        if (fid.startsWith("HegemonyHostileActivityFactor")) return "hegemony";
        if (fid.startsWith("PerseanLeagueHostileActivityFactor")) return "persean";
        if (fid.startsWith("LuddicChurchHostileActivityFactor")) return "luddic_church";
        if (fid.startsWith("LuddicPathHostileActivityFactor")) return "luddic_path";
        if (fid.startsWith("SindrianDiktatHostileActivityFactor")) return "sindrian_diktat";
        if (fid.startsWith("TriTachyonHostileActivityFactor")) return "tritachyon";
        if (fid.startsWith("PirateHostileActivityFactor")) return "pirates";
        if (fid.startsWith("RemnantHostileActivityFactor")) return "remnants";
        return null;
    }
}
