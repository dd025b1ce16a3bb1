/*
 * Adds a gray-gold "colony crisis meeting" option to a crisis deal dialogue, next to the handling
 * options the dialogue already shows. tryInject runs a fixed chain of gates and adds the option
 * only if all of them pass. The gates are: the option is not already present, the active person
 * maps to a crisis faction key, one of that faction's deal option ids is already on the panel, the
 * player's defeat flag for that faction is set, the faction is not settled, the skill gate passes,
 * and the sector-wide done flag is unset. markDone writes the same flag that alreadyDone reads.
 * Every helper catches Throwable and falls back to the answer that hides the option.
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

import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * 给已有的危机交易对话**追加**"殖民地危机面谈"选项（与原本的处理选项并存）。
 *
 * <p>通过读对话界面上已经添加好的处理选项 id（hasOption）判断当前处在哪个阵营的交易节点。
 *
 * <p>门：原本的处理选项在 → 该阵营的危机已被击退 → 该阵营尚未了结
 * （{@link asihn_CrisisMeetingDone#isSettled}）→ 技能门满足 → 面谈尚未完成。
 */
public class asihn_CrisisMeetingOption extends BaseCommandPlugin {

    /**
     * Used both to add the option and, through hasOption, to detect that it is already on the
     * panel, so repeated firings never add it twice.
     */
    public static final String OPTION_ID = "asihn_crisisMeeting";
    public static final Color GRAY_GOLD = new Color(154, 132, 88, 255);
    /**
     * Kept in sector-wide memory rather than per faction, so once it is set the option is hidden
     * for every faction.
     */
    public static final String MEM_DONE = "$asihn_crisisMeetingDone";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
            Map<String, MemoryAPI> memoryMap) {
        // Returns true whether or not the option was added, so the rule command never reports
        // failure.
        tryInject(dialog);
        return true;
    }

    /**
     * 必要时追加"殖民地危机面谈"选项。每一步都彻底吞掉错误，以防因为异常打断对话树。
     */
    public static void tryInject(InteractionDialogAPI dialog) {
        try {
            if (dialog == null) return;
            OptionPanelAPI opts = dialog.getOptionPanel();
            if (opts == null || opts.hasOption(OPTION_ID)) return;
            SectorEntityToken tgt = dialog.getInteractionTarget();
            if (tgt == null) return;
            PersonAPI p = tgt.getActivePerson();
            if (p == null) return;

            // Each gate returns early, so later and costlier checks never run once an earlier one
            // fails.
            String meetingFaction = meetingFactionOf(p);
            if (meetingFaction == null) return;
            if (!atOriginalDealNode(opts, meetingFaction)) return;
            if (!dangerMet(meetingFaction)) return;
            if (asihn_CrisisMeetingDone.isSettled(meetingFaction)) return;
            if (!skillGate()) return;
            if (alreadyDone()) return;

            String label = optionText(meetingFaction, p);
            opts.addOption(label, OPTION_ID);
            // The color targets the option id, so it must be set after addOption has created that
            // option.
            dialog.setOptionColor(OPTION_ID, GRAY_GOLD);
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors from the skills class; the dialogue is
            // left unchanged and only a warning is logged.
            Global.getLogger(asihn_CrisisMeetingOption.class).warn("追加“殖民地危机面谈”选项失败", t);
        }
    }

    /**
     * Reads option ids the base dialogue has already placed to tell whether this is that faction's
     * deal node; any one listed id is enough, and any faction key without a branch yields false.
     */
    public static boolean atOriginalDealNode(OptionPanelAPI opts, String faction) {
        if (opts == null) return false;
        try {
            if ("hegemony".equals(faction)) {
                return opts.hasOption("heg_talkInspectDaud2")
                    || opts.hasOption("heg_talkInspectDaud1b")
                    || opts.hasOption("heg_talkInspectDaud1");
            }
            if ("sindrian_diktat".equals(faction)) {
                return opts.hasOption("sdDealConfirm")
                    || opts.hasOption("sdDeal_negotiate")
                    || opts.hasOption("sdDeal_confirm");
            }
            if ("tritachyon".equals(faction)) {
                return opts.hasOption("ttDealConfirm");
            }
            if ("luddic_church".equals(faction)) {
                return opts.hasOption("lcDealConfirm")
                    || opts.hasOption("lcMakeDealReview");
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * An exception from the skill check counts as failing the gate.
     */
    public static boolean skillGate() {
        try { return asihn_MegaSkills.absoluteDiplomacyLow(); }
        catch (Throwable t) { return false; }
    }

    /**
     * 返回对话人物对应的危机阵营键；无匹配返 null。
     */
    public static String meetingFactionOf(PersonAPI p) {
        if (p == null) return null;
        try {
            // Checked before the faction, so a person with id "daud" maps to hegemony whatever
            // faction they currently belong to.
            if ("daud".equals(p.getId())) return "hegemony";
            FactionAPI fa = p.getFaction();
            if (fa == null) return null;
            String id = fa.getId();
            // Every other hegemony person yields null, so only that one person can open the
            // hegemony meeting.
            if ("hegemony".equals(id)) return null; // 霸主阵营只认 Daud 本人
            if ("persean".equals(id)) return "persean";
            if ("sindrian_diktat".equals(id)) return "sindrian_diktat";
            if ("luddic_church".equals(id)) return "luddic_church";
            if ("tritachyon".equals(id)) return "tritachyon";
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each faction accepts its flag with or without the leading $; for example persean passes if
     * any one of its four keys is true in player memory.
     */
    public static boolean dangerMet(String faction) {
        try {
            MemoryAPI pm = Global.getSector().getPlayerMemoryWithoutUpdate();
            if (pm == null) return false;
            if ("hegemony".equals(faction)) {
                return pm.getBoolean("$defeatedHegemony")
                        || pm.getBoolean("defeatedHegemony");
            }
            if ("persean".equals(faction)) {
                return pm.getBoolean("$defeatedLeaguePunEx")
                        || pm.getBoolean("defeatedLeaguePunEx")
                        || pm.getBoolean("$defeatedLeagueBlockade")
                        || pm.getBoolean("defeatedLeagueBlockade");
            }
            if ("sindrian_diktat".equals(faction)) {
                return pm.getBoolean("$defeatedDiktatAttack")
                        || pm.getBoolean("defeatedDiktatAttack");
            }
            if ("luddic_church".equals(faction)) {
                return pm.getBoolean("$defeatedLuddicChurchExpedition")
                        || pm.getBoolean("defeatedLuddicChurchExpedition");
            }
            if ("tritachyon".equals(faction)) {
                return pm.getBoolean("$counterRaidedTriTach")
                        || pm.getBoolean("counterRaidedTriTach");
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String optionText(String faction, PersonAPI p) {
        if ("hegemony".equals(faction)) return "我想和至高霸主 Daud 谈谈那些‘视察’舰队的下场";
        if ("persean".equals(faction)) return "关于联盟那些针对我殖民地的行动，我想把话说清楚";
        if ("sindrian_diktat".equals(faction)) return "辛达强权派出袭击舰队的事，我们该谈谈了";
        if ("luddic_church".equals(faction)) return "骑士团在我领地上的所作所为，需要一个说法";
        if ("tritachyon".equals(faction)) return "我最近和速子科技有些‘摩擦’，是时候解决它了";
        // Reached only for a key outside the five handled above.
        return "我想谈谈我们之间的问题";
    }

    public static boolean alreadyDone() {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            // A missing memory or a failed read counts as not done, which lets the option show.
            return m != null && m.getBoolean(MEM_DONE);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void markDone() {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            // Errors are swallowed, so a caller marking completion always continues.
            if (m != null) m.set(MEM_DONE, true);
        } catch (Throwable ignored) {}
    }
}
