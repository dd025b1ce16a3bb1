/*
 * Runs a small cathedral scene for the luddic_church faction as a rule command whose first
 * parameter picks the step. The "open" step shows the entrance. A hostile or vengeful player, or
 * one whose visit is already recorded for the current month, gets only a leave option; everyone
 * else may also enter. The "mass" step assembles a randomised narration, grants story points,
 * records the month in sector memory and then offers leave. The leave step prints a closing line
 * and dismisses the dialog.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.mission.asihn_LuddChurchChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** 大教堂：入内参加弥撒，获得故事点；弥撒文本随机抽取，每月一次 */
public class asihn_CathedralDialog extends BaseCommandPlugin {

    public static final String OPT_IN = "asihn_cathedral_in";
    public static final String OPT_LEAVE = "asihn_cathedral_leave";

    private static final String[] VISIONS = {
        "看见一位女性正在虔诚的向卢德祈祷",
        "看见一位长者牵着孩子的手去看卢德的画像",
        "看着祭司们分发圣餐给饥饿者",
        "看见一位主教在为初生儿祝福",
        "看见卢德的雕塑在光里似乎活了起来",
        "看见一位男性宣誓成为卢德骑士团的一员",
        "看见大主教正在准备弥撒的最终",
        "看见 cotton livewell 隐约的身影",
        "看见你的副官，你的团队在寻找你",
        "看见香膏的烟雾里出现了你最近噩梦的梦魇"
    };
    private static final String[] CROWD = { "推搡着", "鼓舞着", "耳语着", "赞赏着", "保护着" };
    private static final String[] RITES = { "弥撒", "布道", "教导", "晋升" };

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            if (dialog == null) return true;
            TextPanelAPI tp = dialog.getTextPanel();
            OptionPanelAPI op = dialog.getOptionPanel();
            if (tp == null || op == null) return true;
            // With no parameters the command defaults to "open"; an unrecognised sub-command does
            // nothing.
            String sub = (params != null && !params.isEmpty()) ? params.get(0).toString() : "open";

            if ("open".equals(sub)) {
                open(dialog, tp, op);
            } else if ("mass".equals(sub)) {
                mass(dialog, tp, op);
            } else if (OPT_LEAVE.equals(sub)) {
                leave(dialog, tp);
            }
        } catch (Throwable t) {
            // Errors are logged and swallowed, and the command always returns true.
            Global.getLogger(asihn_CathedralDialog.class).warn("大教堂交互失败", t);
        }
        return true;
    }

    private void open(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI op) {
        // Clears the existing options so the entrance choices replace whatever the previous step
        // showed.
        op.clearOptions();
        String fid = "luddic_church";
        boolean hostile = isHostile();
        boolean coop = isCooperative();

        // Hostility is checked before the monthly limit, so a hostile player sees the closed door
        // even when a visit is already recorded.
        if (hostile) {
            tp.addPara("大教堂的门关着。门口站着两名骑士，他们看着你，没有说话，也没有让开的意思。你听见门里有声音，但那声音不属于你。");
            op.addOption("离开。", OPT_LEAVE);
            return;
        }

        tp.addPara("门是开着的。里面已经聚了很多人，香膏的烟从门缝里漫出来，带着一点甜，和一点旧的木头味道。");
        // Once a mass is recorded for the current clock month, only the leave option is offered.
        if (monthlyUsed()) {
            tp.addPara("你已经来过一次了。这个月里，这里不再需要你的注视。");
            op.addOption("离开。", OPT_LEAVE);
            return;
        }

        op.addOption("进入大教堂，并参加弥撒。", OPT_IN);
        op.addOption("离开。", OPT_LEAVE);
        dialog.setOptionColor(OPT_IN, asihn_LuddMeetOption.factionColor());
        dialog.setOptionColor(OPT_LEAVE, asihn_LuddMeetOption.factionColor());
    }

    private void mass(InteractionDialogAPI dialog, TextPanelAPI tp, OptionPanelAPI op) {
        op.clearOptions();
        Random rng = new Random();
        // pick shuffles a copy and takes a prefix, so the two visions are always different;
        // VISIONS must hold at least two entries or get(1) fails.
        List<String> pickVisions = pick(VISIONS, 2, rng);
        // The crowd and rite texts each take the single item of a one-element pick, so CROWD and
        // RITES must not be empty.
        String crowd = pick(CROWD, 1, rng).get(0);
        String rite = pick(RITES, 1, rng).get(0);
        boolean coop = isCooperative();
        // Cooperative standing doubles the reward, giving 2 story points instead of 1.
        int sp = coop ? 2 : 1;

        tp.addPara("进入教堂的瞬间，你发觉你马上就会步入人海之中，在香膏燃烧的烟雾中，你加入了祈祷的教众之中。");
        tp.addPara("推动你行动的是其他的教众。你往下看，透过层层的台阶，你恍惚着——"
                + pickVisions.get(0) + "，" + pickVisions.get(1) + "。");
        tp.addPara("你看不清了。你身不由己地被人" + crowd
                + "，最终你和其他教众坐在一起，开始聆听这次" + rite + "。");
        tp.addPara("你听不清了。不知道是因为声音太响，还是因为教众的沉默让你误以为你听不清。");
        tp.addPara("教堂顶部的穹顶在最后打开。你看清了照亮这个教堂内部的事物——Gilead 的恒星。"
                + "你似乎想起了古地球的恒星，是否和这个也是类似呢？");
        tp.addPara("在你愣神的时候，" + rite + "结束了。");
        tp.addPara("你的团队终于找到了你，发现你呆愣的模样。"
                + "随队医生快速地检查了你的身体，找不到任何解释你异常感受的原因；"
                + "在回到舰队后，再次检查，依然找不到。");
        if (coop) {
            tp.addPara("你自己知道为什么。也许是某种心理作用吧。");
        } else {
            tp.addPara("你自己也不是很理解为什么。");
        }
        // Story points are granted and the month recorded before the notification, so a failing
        // notification cannot skip either.
        asihn_LuddChurchChain.addStoryPoints(sp, tp);
        markMonthlyUsed();
        // The notification is best effort, and any error from it is ignored.
        try { asihn_MegaConstruction.notify("你参加了卢德的大教堂" + rite + "。获得 " + sp + " 点故事点。", false, "asihn_msg_mega"); } catch (Throwable ig) {}
        op.addOption("离开。", OPT_LEAVE);
    }

    private void leave(InteractionDialogAPI dialog, TextPanelAPI tp) {
        try {
            tp.addPara("你走出了那扇门。外面的空气冷得让人清醒。");
            // The dialog closes only after the farewell text is added; errors here are ignored.
            if (dialog != null) dialog.dismiss();
        } catch (Throwable ig) {}
    }

    /**
     * Copies arr into a new list, shuffles it with rng and returns its first min(n, length) items.
     * For example, n = 2 over the ten visions yields two distinct entries, while an n larger than
     * the array returns every entry in shuffled order.
     */
    private static List<String> pick(String[] arr, int n, Random rng) {
        List<String> list = new ArrayList<>();
        for (String s : arr) list.add(s);
        Collections.shuffle(list, rng);
        return list.subList(0, Math.min(n, list.size()));
    }

    /**
     * Reads the player faction's level toward luddic_church; HOSTILE and VENGEFUL count as
     * hostile, and a missing faction or any error counts as not hostile.
     */
    public static boolean isHostile() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return false;
            RepLevel lvl = pf.getRelationshipLevel("luddic_church");
            return lvl == RepLevel.HOSTILE || lvl == RepLevel.VENGEFUL;
        } catch (Throwable t) { return false; }
    }

    /**
     * True only at exactly COOPERATIVE; any other level, or an error, gives false.
     */
    public static boolean isCooperative() {
        try {
            FactionAPI pf = Global.getSector().getPlayerFaction();
            if (pf == null) return false;
            return pf.getRelationshipLevel("luddic_church") == RepLevel.COOPERATIVE;
        } catch (Throwable t) { return false; }
    }

    /**
     * A visit counts only when the flag is set and the stored cycle and month number equal the
     * clock's current cycle and month. For example, a mass recorded in month 4 blocks further
     * visits while the clock's month is 4 in that same cycle.
     */
    public static boolean monthlyUsed() {
        try {
            MemoryAPI sm = Global.getSector().getMemoryWithoutUpdate();
            if (sm == null) return false;
            if (!sm.getBoolean("$asihn_ludd_mass_month")) return false;
            // Memory holds the month as a float, so it is cast back to int before the comparison.
            int m = (int) sm.getFloat("$asihn_ludd_mass_monthno");
            int y = (int) sm.getFloat("$asihn_ludd_mass_cycle");
            return Global.getSector().getClock().getMonth() == m
                    && Global.getSector().getClock().getCycle() == y;
        } catch (Throwable t) { return false; }
    }

    /**
     * Writes the flag, the current cycle, month and day into sector memory; if this fails the
     * error is ignored and the visit is not recorded.
     */
    public static void markMonthlyUsed() {
        try {
            MemoryAPI sm = Global.getSector().getMemoryWithoutUpdate();
            if (sm == null) return;
            sm.set("$asihn_ludd_mass_month", true);
            sm.set("$asihn_ludd_mass_monthno", (float) Global.getSector().getClock().getMonth());
            sm.set("$asihn_ludd_mass_cycle", (float) Global.getSector().getClock().getCycle());
            sm.set("$asihn_ludd_mass_day", (float) Global.getSector().getClock().getDay());
        } catch (Throwable t) {}
    }
}
