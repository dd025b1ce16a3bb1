/*
 * Runs a multi-round meeting with a faction representative as a rule command. `execute` reads an
 * action token (open, hub, topic, close or done), resolves the faction from the interaction
 * target's active person, builds a `Ctx` and sends it to per-faction text tables whose lines go to
 * the text panel. State that spans rounds lives in global sector memory under the `$asihn_meet_`
 * keys. `open` clears it, `topic` marks a topic as asked and raises the answer count, and `hub`
 * rebuilds the option list from it, so `open` is expected before any `hub` or `topic` round. Every
 * path swallows failures and reports the rule as handled.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.contacts.ContactIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 各派系的多轮会面对白。流程：open → hub ⇄ topic → close / done。
 */
public class asihn_CrisisMeetingDialog2 extends BaseCommandPlugin {

    /** 会话记忆键前缀：记录已问过的主题与回答次数 */
    private static final String MEMORY_PREFIX = "$asihn_meet_";

    /**
     * Always returns true: on a null dialog or text panel, on a person with no meeting faction, on
     * an unknown action and after a caught exception. The rule chain therefore treats the command
     * as handled whatever happens; an unrecognised action simply prints nothing.
     */
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        try {
            if (dialog == null) return true;
            TextPanelAPI text = dialog.getTextPanel();
            if (text == null) return true;

            // With no params the action falls back to "open", so a bare call starts a fresh
            // meeting and resets the stored topic flags.
            String action = (params != null && !params.isEmpty())
                    ? params.get(0).toString() : "open";

            SectorEntityToken target = dialog.getInteractionTarget();
            PersonAPI person = (target == null) ? null : target.getActivePerson();
            // A null faction ends the call silently, so nothing is printed and no memory is
            // touched for people `meetingFactionOf` does not map.
            String faction = asihn_CrisisMeetingOption.meetingFactionOf(person);
            if (faction == null) return true;

            // Pronoun, address, coop and gate values are resolved once here and then shared by
            // every branch below.
            Ctx c = new Ctx(dialog, text, person, faction);

            if ("open".equals(action)) {
                reset(c);
                for (String line : openLines(c)) text.addPara(line);
            } else if ("hub".equals(action)) {
                fillHub(c, dialog.getOptionPanel());
            } else if ("topic".equals(action)) {
                // params cannot be null in this branch, because a null list would have made the
                // action "open". A missing topic id becomes "", which gets the faction's fallback
                // reply and is still recorded by `bump`.
                String t = (params.size() > 1) ? params.get(1).toString() : "";
                for (String line : topicLines(c, t)) text.addPara(line);
                // Runs after the reply is printed. The asked flag only takes effect at the next
                // "hub" round, where `fillHub` hides that topic.
                bump(c, t);  // 记下已问主题并累计回答次数
            } else if ("close".equals(action)) {
                for (String line : closeLines(c)) text.addPara(line);
            } else if ("done".equals(action)) {
                for (String line : lastLines(c)) text.addPara(line);
            }
        } catch (Throwable t) {
            // Catches Throwable, so even errors from text or memory calls are only logged and the
            // dialog carries on.
            Global.getLogger(asihn_CrisisMeetingDialog2.class)
                    .warn("殖民地危机面见（多轮）失败", t);
        }
        return true;
    }

    /** 上下文对象——由所有分支共用，减少传参 */
    private static class Ctx {
        final InteractionDialogAPI dialog;
        final TextPanelAPI tp;
        final PersonAPI person;
        /**
         * hs and Hs are always assigned the same pronoun. The text code uses Hs to open a sentence
         * and hs mid-sentence.
         */
        final String faction, post, sir, hs, Hs;
        final boolean coop, gate;

        Ctx(InteractionDialogAPI d, TextPanelAPI t, PersonAPI p, String f) {
            dialog = d; tp = t; person = p; faction = f;
            String po = ""; boolean fem = false;
            // Any failure reading the person leaves post empty and fem false, so the male pronoun
            // is used.
            try { po = (p != null && p.getPost() != null) ? p.getPost() : ""; fem = (p != null && p.isFemale()); } catch (Throwable ig) {}
            post = po; hs = fem ? "她" : "他"; Hs = hs;
            String s = "先生";
            // The player's gender chooses the honorific. Anything other than a readable female
            // gender, including an exception, keeps 先生.
            try { if (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE) s = "女士"; } catch (Throwable ig) {}
            sir = s;
            // Both flags are read once here. Only `lastLines` uses them, to add optional closing
            // paragraphs.
            coop = asihn_CrisisTalkState.megaCoop(faction);
            gate = asihn_CrisisTalkState.gateDone();
        }

        /**
         * Uses the global sector memory, not the memoryMap passed to `execute`, so the flags
         * outlive the dialog until the next "open". Returns null on failure, and every cache
         * helper treats null as a no-op.
         */
        MemoryAPI mem() {
            try { return Global.getSector().getMemoryWithoutUpdate(); } catch (Throwable t) { return null; }
        }

        /**
         * Builds the prefix used before an opening line. A post X yields "X，", while an empty or
         * null post yields "", so the greeting starts directly with 请坐.
         */
        String addr() { return (post == null || post.isEmpty()) ? "" : post + "，"; }
    }

    /** 朝圣之路是否已走完 */
    public static boolean pilgrimageDone() {
        // True when either the `$lpp_completed` or the `lpp_completed` key is set, so both
        // spellings count. Any exception reads as not completed.
        try {
            return Global.getSector().getMemoryWithoutUpdate().getBoolean("$lpp_completed")
                    || Global.getSector().getMemoryWithoutUpdate().getBoolean("lpp_completed");
        } catch (Throwable t) { return false; }
    }

    /**
     * 把会谈对象加为潜在联系人；单独 try-catch，失败不影响会谈本身。
     */
    private static void tryAddContact(Ctx c) {
        // Only the Tritachyon ending calls this. A null person skips it, and a missing target or
        // market passes a null market along.
        try {
            if (c.person == null) return;
            MarketAPI mkt = null;
            try { SectorEntityToken t = c.dialog.getInteractionTarget(); mkt = (t == null) ? null : t.getMarket(); } catch (Throwable ig) {}
            ContactIntel.addPotentialContact(1f, c.person, mkt, c.tp);
        } catch (Throwable t) {
            Global.getLogger(asihn_CrisisMeetingDialog2.class).warn("把会谈对象加成联系人失败（不影响会谈本身）", t);
        }
    }

    // ===================== 会话缓存工具 =====================

    private static void reset(Ctx c) {
        // Clears only the a–d flags, which covers every topic id that `topics` returns. The count
        // is set to 0 rather than unset, so `answered` reads a real Integer afterwards.
        MemoryAPI m = c.mem(); if (m == null) return;
        try {
            for (String t : new String[]{"a", "b", "c", "d"}) m.unset(MEMORY_PREFIX + "asked_" + t);
            m.set(MEMORY_PREFIX + "answered", 0);
        } catch (Throwable ignore) {}
    }

    private static void bump(Ctx c, String topic) {
        MemoryAPI m = c.mem(); if (m == null) return;
        try {
            // The key suffix is the raw topic id, so an empty id writes `$asihn_meet_asked_` and
            // is not cleared by `reset`.
            m.set(MEMORY_PREFIX + "asked_" + topic, true);
            // Read-then-write increment: after "open" the count is 0, and two topic rounds leave
            // it at 2. A stored value that is not an Integer restarts the count at 1.
            m.set(MEMORY_PREFIX + "answered", answered(c) + 1);
        } catch (Throwable ignore) {}
    }

    private static int answered(Ctx c) {
        MemoryAPI m = c.mem(); if (m == null) return 0;
        // The instanceof check guards against a missing key or a foreign type; `set(..., int)`
        // autoboxes to Integer, so values written by this class pass.
        try { Object o = m.get(MEMORY_PREFIX + "answered"); return (o instanceof Integer) ? (int) o : 0; }
        catch (Throwable t) { return 0; }
    }

    private static boolean asked(Ctx c, String topic) {
        MemoryAPI m = c.mem(); if (m == null) return false;
        // Any exception reads as not asked, which makes `fillHub` show the topic again rather than
        // lose it.
        try { return m.getBoolean(MEMORY_PREFIX + "asked_" + topic); }
        catch (Throwable t) { return false; }
    }

    // ===================== 主题列表 =====================

    /** [topicId, 菜单文本] */
    private static String[][] topics(String f) {
        // Each row pairs a topic id with its menu label. The ids double as memory-key and
        // option-id suffixes, and `heg`, `per`, `dik`, `chu` and `tri` match the same ids. Unknown
        // factions get only topics a and b.
        if ("hegemony".equals(f)) return new String[][]{
                {"a", "那些‘视察’舰队，是谁批准的"},
                {"b", "我知道你为什么批准我的会面邀请"},
                {"c", "我要一句话，Daud，你知道我在说什么"},
                {"d", "我希望 霸主 的政策有所改变"},
        };
        if ("persean".equals(f)) return new String[][]{
                {"a", "哪个氏族或者说那些氏族希望看见这场行动"},
                {"b", "你们知道我是谁，不是吗"},
                {"c", "我需要一个结论"},
                {"d", "我不记得 英仙座联邦 的章程里有这种条目"},
        };
        if ("sindrian_diktat".equals(f)) return new String[][]{
                {"a", "这次行动是谁的策划的，你知道吗"},
                {"b", "你打算在报告里怎么写"},
                {"c", "我可以让这件事需要你向首府解释"},
                {"d", "追责不会到首府，只会在你这里停止"},
        };
        if ("luddic_church".equals(f)) return new String[][]{
                {"a", "你们要剥夺的那些，你们见过多少"},
                {"b", "报告和目视所得，你们内心相信哪个"},
                {"c", "羊群从没走散，羊群仍在卢德的牧场中"},
                {"d", "记住，卢德的代行者不应该剥夺羊群的自由"},
        };
        if ("tritachyon".equals(f)) return new String[][]{
                {"a", "把行动带来的明细仔细的再算一遍"},
                {"b", "继续这样一意孤行的下去，公司在这方面的利益会是负的"},
                {"c", "我可以让它更贵，也可以..."},
                {"d", "给我和董事会一个能通过的结论"},
        };
        return new String[][]{
            {"a", "我来谈谈这件事，你知道我在说什么的"},
            {"b", "我要求它停下"},
        };
    }

    // ===================== hub 选项填充 =====================

    private static void fillHub(Ctx c, OptionPanelAPI op) {
        // Rebuilds the menu on every hub visit. Old topic options and the end option are removed
        // first, so repeat visits do not stack duplicates. For example, after asking a and c, only
        // b, d and 就到这里吧 remain. The end option is always added last, so the player can always
        // leave even when every topic has been asked.
        if (op == null) return;
        try {
            // 先清
            for (String[] t : topics(c.faction)) {
                String id = "asihn_meetTopic_" + t[0];
                if (op.hasOption(id)) op.removeOption(id);
            }
            if (op.hasOption("asihn_meetEnd")) op.removeOption("asihn_meetEnd");
            // 再加：问过的主题不再出现
            for (String[] t : topics(c.faction)) {
                if (asked(c, t[0])) continue;
                String id = "asihn_meetTopic_" + t[0];
                op.addOption(t[1], id);
                // Coloring goes through the dialog by option id, so it must follow `addOption` for
                // the same id.
                c.dialog.setOptionColor(id, asihn_CrisisMeetingOption.GRAY_GOLD);
            }
            op.addOption("就到这里吧", "asihn_meetEnd");
            c.dialog.setOptionColor("asihn_meetEnd", asihn_CrisisMeetingOption.GRAY_GOLD);
        } catch (Throwable ignore) {}
    }

    // ===================== open =====================

    private static String[] openLines(Ctx c) {
        // Faction strings must match exactly what `meetingFactionOf` returns. Any other value gets
        // a one-line generic greeting that still carries the post prefix.
        if ("hegemony".equals(c.faction)) return hegOpen(c);
        if ("persean".equals(c.faction)) return perOpen(c);
        if ("sindrian_diktat".equals(c.faction)) return dikOpen(c);
        if ("luddic_church".equals(c.faction)) return chuOpen(c);
        if ("tritachyon".equals(c.faction)) return triOpen(c);
        return new String[]{c.addr() + "请坐。谈谈吧。"};
    }

    // ===================== topic 回复 =====================

    private static String[] topicLines(Ctx c, String t) {
        // Dispatches on the same faction strings as `openLines`. The default reply ignores the
        // topic id altogether.
        if ("hegemony".equals(c.faction)) return heg(c, t);
        if ("persean".equals(c.faction)) return per(c, t);
        if ("sindrian_diktat".equals(c.faction)) return dik(c, t);
        if ("luddic_church".equals(c.faction)) return chu(c, t);
        if ("tritachyon".equals(c.faction)) return tri(c, t);
        return new String[]{"“这件事，可以谈。”"};
    }

    // ===================== close =====================

    private static String[] closeLines(Ctx c) {
        // Printed when the player picks the end option and before the "done" text. Each faction's
        // line only inserts the pronoun.
        if ("hegemony".equals(c.faction))
            return new String[]{"“就到这里？”" + c.Hs + "把文件翻回第一页，扣在桌上。“很好。剩下的事属于文书。”"};
        if ("persean".equals(c.faction))
            return new String[]{"“那么，程序走完了。”" + c.Hs + "扣上平板，站起身，抚平外套。“剩下的文书五分钟就能签完。签完之后——请当作今天，包括从前，什么都没有发生过。”"};
        if ("sindrian_diktat".equals(c.faction))
            return new String[]{"“就到这里。”" + c.Hs + "站起身，取下椅背上的制服外套穿好，一颗一颗扣上扣子。“口号还是要喊的。荣耀归于 辛达强权。”" + c.hs + "朝门口抬了抬下巴。“这一句是喊给走廊里的人听的。你不用跟着喊。或者你也可以一起喊。”"};
        if ("luddic_church".equals(c.faction))
            return new String[]{"“蒙福的一天。”" + c.Hs + "把茶杯放回桌上，落点分毫不差。“文书会有人送来。是手写的，我们一直都是这样，我相信你能理解。”"};
        if ("tritachyon".equals(c.faction))
            return new String[]{"“感谢您的坦诚。”" + c.Hs + "起身，向您伸出右手。“本次会谈至此——”" + c.hs + "看了一眼腕表，“——比日程提前十一分钟。和您的高效谈话真是让人愉悦”"};
        return new String[]{"“那就这样。”"};
    }

    // ===================== 结尾 =====================

    private static String[] lastLines(Ctx c) {
        // Assembles the ending in order: the faction's main paragraph, then optional paragraphs
        // gated by the gate and coop flags, then a closing paragraph. The flag order differs:
        // hegemony puts gate before coop, while the persean and Church endings put coop first.
        List<String> out = new ArrayList<>();
        if ("hegemony".equals(c.faction)) {
            out.add("“视察舰队会撤离。通报的措辞已经做好了：视察结束，又是一次 霸主 的胜利，并且未发现需要进一步关注的事项。”" + c.Hs + "站起身，制服下摆没有一道褶皱。“我建议你用同样的措辞向你的居民通报。这样才是合理的。”");
            if (c.gate) out.add("“星门那份档案会另立一卷，与今天的事分开。”" + c.hs + "说。“你知道为什么的”");
            if (c.coop) out.add("“你为巨构做过的事，档案里记录了。”" + c.hs + "的副官走到门前，替你拉开了门。“档案这种东西，以前读和未来读，往往会得出不一样的结论。但是我们经历的是现在。”");
            out.add("Daud 在你出门前叫住你，然后朝你点了一下头。“有人把一笔坏账从账面上划去的时候，你要有意识。”" + c.hs + "的语气没有任何起伏。“更要忍住别把它重新写回去。霸主已经在改变了，不是吗”");
        } else if ("persean".equals(c.faction)) {
            out.add("“封锁解除的的正式文书已经完成，名义是护航任务按期完成。”" + c.Hs + "在门口停了一下。“议会会喜欢这个说法。毕竟花费和名义都说的过去。”");
            if (c.coop) out.add("“你用巨构对 英仙座联盟 做出的贡献，议会知道”" + c.hs + "说。“一码归一码，我们也希望英仙座的大多数纷争可以这样解决，你明白的。”");
            if (c.gate) out.add("“星门的事，没有写进任何一份简报。”" + c.hs + "压低了声音。“不是因为它不重要。毕竟我们需要保护我们的成员，避免内部的分裂。”");
            out.add("“当然最后——就当我们从未见过面，我不认识你，你也不认识我。”" + c.Hs + "朝你点了点头，笑容礼貌得像制服的第二颗纽扣。“祝你航行无阻。”");
        } else if ("sindrian_diktat".equals(c.faction)) {
            out.add("“扫荡令已经撤销。理由是：目标区域情报价值重估完毕。”" + c.Hs + "替你拉开了门。“理由是我编的，辛达的人都喜欢无懈可击的东西。”");
            if (c.coop) out.add("“你建造巨构的名声传到过辛达瑞亚。”" + c.hs + "说。“雄狮也许不喜欢欠人情。这是我猜测的，毕竟Macario...不说了，也许他在听”");
            if (c.gate) out.add("“星门和那艘船的事，其实已经解决了，毕竟那个地方我们欠你的”" + c.hs + "说。“已解决是辛达文书里最好的状态——说明完美”");
            out.add("“至于今天这场会面。”" + c.Hs + "第一次露出笑容，很短。“辛达没有秘密，我们的交流会被留档，至于 为什么不是Macario亲自和你谈，我不知道。所以回去吧，太空佬，趁走廊里还没人。”");
        } else if ("luddic_church".equals(c.faction)) {
            out.add("“我们已经了解了现状。”" + c.Hs + "送你到门口。“文件上的说法是：骑士们将被召回，采取更加……嗯，面向内部的姿态。”" + c.hs + "轻轻笑了一声。“我想这也许才是对的”");
            if (c.coop) out.add("“关于那件巨构的事，教会内部为此争论过——铁造的东西，也能通向卢德吗？”" + c.Hs + "说。“但事实是，那样的造物让我们看见了你走在卢德之路上的决心”");
            // The pilgrimage check is read straight from memory here rather than through `Ctx`,
            // and only the Church ending uses it.
            if (pilgrimageDone()) out.add("“更别提你走完了朝圣之路，哈哈，教友。在卢德的路上，你的身影越发明亮了。”" + c.Hs + "说这话时，笑意是真的。");
            if (c.gate) out.add("“星门的事，我们没有为它祈祷过任何坏结果。”" + c.hs + "说。“这在我们这里，已经算是很温和的态度了。”");
            out.add("“协议誊写三份，存进三个档案库。”" + c.Hs + "双手合十，向你俯身。“那么就这样”" + c.hs + "直起身。“愿你的双手永远有用处，" + c.sir + "蒙福的一天。”");
        } else if ("tritachyon".equals(c.faction)) {
            out.add("“舰队会在撤出您的星域。官方通告的措辞是：护航任务按计划完成，相关资产重新编入常规巡逻序列。”" + c.Hs + "把一块新的速子数据平板推给你。“这是通告的预览版。您是今天唯一提前看到它的人——这也在客户关怀的列表里。”");
            if (c.coop) out.add("“巨构项目的档案里，您的名字在第一页。”" + c.hs + "说。“董事会一致认为这是绝佳的公司资产。像您这样懂得止损而且总能未公司带来利益的客户，最值得长期投资了。”");
            if (c.gate) out.add("“有关星门”" + c.hs + "说。“合同还剩很多年。这一点和今天的事互不相关——但愿您也这么认为。不过我们需要向您道歉，额，您知道为什么的”");
            out.add("“最后——务必在 Tripad 上添加我。”" + c.Hs + "把您送到门口。“以后您想抱怨什么，直接联系。投诉走正规渠道要四十五天，嗯，我知道您在担心什么，我是 Arroyo 那一派的。”" + c.hs + "替你按下了电梯。“祝您闪耀群星，航程不熄。”");
            // Runs while the lines are still being composed, before `execute` prints them. Its own
            // catch keeps a contact failure from dropping the ending text.
            tryAddContact(c);
        } else {
            out.add("“那么，事情到此为止。”" + c.Hs + "说。“祝你一路平安。”");
        }
        // An empty array sized by toArray; `execute` prints one paragraph per element.
        return out.toArray(new String[0]);
    }

    // ===================== hegemony =====================

    private static String[] hegOpen(Ctx c) {
        // Only the hegemony and fallback openings use `addr()`; the other factions open without
        // the post prefix.
        return new String[]{
                c.addr() + "请坐。" + c.Hs + "没有起身。桌面上只有文件和笔，文件的页脚盖着战略指挥部的骑缝章。",
                "“这次会面的名义是情况通报，所以不同。”" + c.Hs + "开口时没有看你，目光在文件的落款上停了一下。“通报的内容，我听着呢，你说吧。”",
        };
    }

    /**
     * Topic ids a–d map to fixed two-paragraph replies. Any other id, including "" from a topic
     * call without a second param, gets the fallback line.
     */
    private static String[] heg(Ctx c, String t) {
        if ("a".equals(t)) {
            return new String[]{
                    "“批文上写的是视察和没收‘那个’。”" + c.Hs + "把那份文件调了个头，推到你面前。“签发层级在第二页，你可以看。”",
                    "“视察舰队在深空里每多停一天，霸主 就需要付出更多，" + c.sir + "。”" + c.hs + "把文件收了回去。“我需要一个理由，啊看来理由你已经带来了。”",
            };
        }
        if ("b".equals(t)) {
            return new String[]{
                    "“嗯”" + c.Hs + "顿了顿。“我读过关于你的报告。我知道你的野心”",
                    "“我不喜欢让事情越过它的边界。”" + c.hs + "第一次抬眼看你。“你今天坐在这里，说明它已经到边界上了。",
            };
        }
        if ("c".equals(t)) {
            return new String[]{
                    "“记录的措辞由起草的人负责。”" + c.Hs + "拧开笔帽，又合上。“既然你需要——那就这句：经核查，相关事项属于误会，这就够了。”",
                    "“霸主 胜利了，和以往一样。”" + c.hs + "补了一句，像是在替什么人预先盖章。“这句话会出现在通报的第一行。”",
            };
        }
        if ("d".equals(t)) {
            return new String[]{
                    "“我知道。”" + c.Hs + "说。“边境开拓政策允许授予特许”",
                    "“你会有那样的特权。”" + c.hs + "把笔放到文件右侧，示意你签字。“就这样",
            };
        }
        return new String[]{"“下一件事。”"};
    }

    // ===================== persean =====================

    private static String[] perOpen(Ctx c) {
        // Opening scene for the persean faction. Only the address term and pronoun vary.
        return new String[]{
                "会面室里飘着咖啡的味道。" + c.Hs + "正在看一块数据平板，见你进来，把屏幕扣在了桌面上，动作不紧不慢。",
                "“我读过你的履历了，" + c.sir + "。”" + c.Hs + "微笑着示意你坐下。“学者们会喜欢它的。议会给了我两个星期的授权来处理这件事，现在还剩九天——我们来得及体面地解决它。”",
        };
    }

    /**
     * Same id mapping as `heg`, with its own fallback reply for unknown ids.
     */
    private static String[] per(Ctx c, String t) {
        if ("a".equals(t)) {
            return new String[]{
                    "“氏族。”" + c.Hs + "纠正你，语气像在核对账目。“是议会。氏族只负责提供议员。”",
                    "“这场行动做给谁看？做给投票的人看。”" + c.hs + "端起咖啡，没有喝。“投票在之前就结束了，结果显然对你有利。你不需要知道为什么就像他们不需要知道成本。这对我们都好。”",
            };
        }
        if ("b".equals(t)) {
            return new String[]{
                    "“你的行动本身就是一份完整的报告。”" + c.Hs + "重新拿起平板，敲了两个键，像在给你看什么。“你看，这不就是吗我会让负责归档的家伙为此高兴的。”",
                    "“至于报告的抬头写不写你的名字——”" + c.hs + "想了想。“这无所谓”",
            };
        }
        if ("c".equals(t)) {
            return new String[]{
                    "“结案陈词有现成的模板，我来告诉你。”" + c.Hs + "放下平板，身体向后靠。“行动目的已达成，无需进一步措施，相关舰队转入例行护航序列。”",
                    "“这段话明天会出现在公告里。”" + c.hs + "说。“署名不会是我们中间的任何一个。联盟的结构就是这样——是这样的。”",
            };
        }
        if ("d".equals(t)) {
            return new String[]{
                    "“章程。”" + c.Hs + "把平板翻到某一页，转过来给你看。“这里写的是：为保护成员商业利益，理事会可授权采取一切必要措施。必要与否，由执行方认定。”",
                    "“这一条起草的时候，就没打算被引用。”" + c.hs + "把平板收回去。“你现在提问，说明它该退休了。我会提名一个委员会来研究这件事。委员会的成果，你知道的，通常是没有成果。或者说委员会根本不会出现”",
            };
        }
        return new String[]{"“请继续。”"};
    }

    // ===================== diktat =====================

    private static String[] dikOpen(Ctx c) {
        // Opening scene for the Diktat, two paragraphs that use the pronoun only.
        return new String[]{
                "会面的地方没有卫兵，也没有记录员。门合上之后，" + c.Hs + "朝门口的方向又看了一眼，才请你在桌子对面坐下。",
                "“荣耀归于——”" + c.Hs + "开口，说到一半自己停了下来，摆了摆手。“没有外人，这一句就免了。”" + c.hs + "给你倒了一杯水，杯子是最便宜的那种。“说吧。你只有一次机会把它说完，我只有一次机会当作没听过。”",
        };
    }

    /**
     * Topic d returns a single paragraph, unlike the two-paragraph replies for a–c.
     */
    private static String[] dik(Ctx c, String t) {
        if ("a".equals(t)) {
            return new String[]{
                    "“意思？”" + c.Hs + "哼了一声。“最高元首的意思涵盖一切，所以没有任何人需要再有别的意思。这是运动的基本教义，你应当读过。”",
                    "“但命令有上级。”" + c.hs + "用指尖敲了敲桌面。“这次行动的上级是我。现在你知道该同谁谈条件了——你已经坐在他面前了。”",
            };
        }
        if ("b".equals(t)) {
            return new String[]{
                    "“报告会写：经复核，目标区域运营合规，前期情报存在偏差。”" + c.Hs + "说得很慢，每个字都像称过分量。“偏差这个词，救过很多人。包括我。”",
                    "“签名栏会空着。”" + c.hs + "补了一句。“空着，就轮不到任何人把这份报告变成呈堂的证据",
            };
        }
        if ("c".equals(t)) {
            return new String[]{
                    "“向 Askonia 解释。”" + c.Hs + "脸上的笑淡了下去。“Macario 检察长最喜欢听人解释。他的办公室专门收集这类……材料。据说他的手帕从来不是用来擦汗的。”",
                    "“这一句是威胁。”" + c.hs + "直起身，声音恢复了平稳。“这样是好的。我会当作它已经说过了",
            };
        }
        if ("d".equals(t)) {
            return new String[]{
                    "“到我这儿。”" + c.Hs + "沉默了一会儿。舱室里只剩下通风管的声音。“你说到点子上了，" + c.sir + "。舰队的油钱、军械的折旧、每一天的开销，最后都签在我的名字下面。”",
            };
        }
        return new String[]{"“说下去。”"};
    }

    // ===================== luddic_church =====================

    private static String[] chuOpen(Ctx c) {
        // The Church opening uses the player honorific inside the greeting, so a female player
        // reads 教友女士.
        return new String[]{
                "茶在你们落座之前就已经沏好了。" + c.Hs + "把其中一杯转了半圈，让杯柄朝着你，全程没有借助任何目光。",
                "“教友" + c.sir + "。”" + c.Hs + "双手合十。“我为你祈祷过——为今天这场谈话本身。你看，祷告不总是没有用的。”",
        };
    }

    /**
     * As in `dik`, topic d here yields one paragraph while a–c yield two.
     */
    private static String[] chu(Ctx c, String t) {
        if ("a".equals(t)) {
            return new String[]{
                    c.Hs + "提起茶壶倒茶，水线全程没有离开杯口。“骑士团要剥夺的的东西是别人拟的。拟名单的人，同我一样，没有亲眼看过你的引导。”",
                    "“我现在看过了。”" + c.hs + "把茶壶放回加热垫上。“用你的报告看，用今天这壶茶看。有些东西再怎么看都看不清的",
            };
        }
        if ("b".equals(t)) {
            return new String[]{
                    "“圣书上说，卢德得视而开口。”" + c.Hs + "把一杯茶推到你面前。“报告是别人的。羊倌不会雇人替自己数羊，" + c.sir + "——数错了，只会让自己痛苦”",
                    "“这一次，教会决定先用手去看。”" + c.hs + "淡淡一笑。“手摸过的东西，才有形状，才能理解摸不到的东西总归是虚幻的。”",
            };
        }
        if ("c".equals(t)) {
            return new String[]{
                    "“羊群没有走散。”" + c.Hs + "合起双手。“是你的牧场，羊群往草好的地方去，这不叫迷失，" + c.sir + "，这叫活着。”",
                    "“教会照料迷途的羊。可要是羊群根本没有迷途——”" + c.hs + "停了停，像在称量一句话的重量。“那照料它们的地方，就多出一处。对于卢德来说，这是对的，但对于某些人来说..”" + c.hs + "不说了。",
            };
        }
        if ("d".equals(t)) {
            return new String[]{
                    "“是的。”" + c.Hs + "抬起头，失明的双眼正对着你的脸。“用这场谈话，用你带来的这份和平。让教会里的某些人知道，往往不是我们的人，反而会比我们再卢德之路上走的更远”" + c.hs + "说。",
            };
        }
        return new String[]{"“请说。”"};
    }

    // ===================== tritachyon =====================

    private static String[] triOpen(Ctx c) {
        // The Tritachyon opening uses the pronoun only in its second paragraph.
        return new String[]{
                "会面安排在顶层的一间贵宾室。对面的人起身同你握手，腕表在袖口下闪了一下，笑容的角度像用量角器校准过。",
                "“感谢您拨冗前来。”" + c.Hs + "请你落座。“我们把今天这场会谈称为‘客户挽留’。请您不要介意——",
        };
    }

    /**
     * Same a–d mapping with its own fallback; its "done" ending is the one that adds the
     * representative as a potential contact.
     */
    private static String[] tri(Ctx c, String t) {
        if ("a".equals(t)) {
            return new String[]{
                    "“当然。”" + c.Hs + "把一块数据平板转过来，推到你面前。“舰队维持成本、保险费率上浮、您殖民地关税报复的区间估算——都在这一页上。我加了批注。”",
                    "“结论在最下面一行：收益为负。”" + c.hs + "把平板扣了下去。“它是我今天来见您的全部理由。”",
            };
        }
        if ("b".equals(t)) {
            return new String[]{
                    "“您说得更直白，但我得用合规的语言把它讲给董事会听。”" + c.Hs + "清了清嗓子，像在朗读。“持续运营本项目，预期回报为负，建议有序退出。”",
                    "“这是我下午要提交的那句话。”" + c.hs + "说。“您替我省下了一轮内部咨询。按小时计费的话，您已经赚到了第一笔。合作愉快。”",
            };
        }
        if ("c".equals(t)) {
            return new String[]{
                    "“我们欢迎任何形式的竞争。”" + c.Hs + "的微笑纹丝不动。“但请允许我指出：您能做到的‘贵’，上限是我们决定停止的那一天。超过那条线的部分，不存在。”",
                    "“所以——成交。”" + c.hs + "摊开双手，姿态近乎诚恳。“您开出的价格，我们已经付不起了，但它是今天这间屋子里唯一诚实的。”",
            };
        }
        if ("d".equals(t)) {
            return new String[]{
                    "“说法是现成的。”" + c.Hs + "在平板上划了一下。“战略聚焦调整，边缘项目例行终止，资源转向核心业务。每一年都有三十几个项目这样消失，没有人记得它们叫什么名字。”",
                    "“您的殖民地会成为其中之一。”" + c.hs + "说。“没有输家，只有调整。这是我能给的最体面的方法，",
            };
        }
        return new String[]{"“请讲。”"};
    }
}
