/*
 * Prints a short scene to the dialog's text panel when the player talks an inspecting fleet out of
 * its check. execute reads context from the interaction target: the fleet's hassle type (from
 * asihn_HasslePersuadeOption.hassleTypeOf), its faction's display name, its commander's post and
 * gender, and the player's gender. It then hands these to lines(), which picks a script, and each
 * non-empty entry becomes its own paragraph. The method always returns true, and any failure is
 * logged as a warning rather than thrown.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

/**
 * 劝走【检查舰队】的对话——按 hassle fleet 的类型输出不同口吻的台词：
 *  - hegemonyInvestigator（霸主调查官）
 *  - leagueEnforcer（联盟执法官）
 *  - sacredProtectors（圣卢德护教骑士）
 *  - 其余类型走通用兜底台词。
 *
 * 前三种各有两套台词，各以一半概率随机挑选。
 */
public class asihn_ShowHasslePersuadeDialog extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memory) {
        // Everything sits inside one catch-all, so a failure anywhere only logs a warning and
        // never propagates to the caller. The result stays true on every path, including a missing
        // dialog or text panel.
        try {
            if (dialog == null) return true;
            TextPanelAPI tp = dialog.getTextPanel();
            if (tp == null) return true;

            SectorEntityToken target = dialog.getInteractionTarget();
            // If the target is not a fleet, fleet is null and every value derived from it falls
            // back: the faction name gets the generic placeholder, post becomes empty, the pronoun
            // keeps its default and leaderRef gets the knight word.
            CampaignFleetAPI fleet = (target instanceof CampaignFleetAPI) ? (CampaignFleetAPI) target : null;

            String type = asihn_HasslePersuadeOption.hassleTypeOf(fleet);

            FactionAPI f = (fleet == null) ? null : fleet.getFaction();
            String factionName = (f == null) ? "对方" : f.getDisplayName();
            PersonAPI cdr = (fleet == null) ? null : fleet.getCommander();
            // getPost may still yield null here; every later use checks for both null and empty
            // before using it.
            String post = (cdr == null) ? "" : cdr.getPost();
            // 代词：依对方指挥官性别决定「他/她」
            String pronoun = "他";
            // This always holds the same value as pronoun. lines() takes the two separately and
            // uses them in different sentences.
            String pronounShort = "他";
            if (cdr != null && cdr.isFemale()) {
                pronoun = "她";
                pronounShort = "她";
            }
            // Only the sacredProtectors scripts use this. For example, a commander with an empty
            // post is addressed by the fallback word.
            String leaderRef = (post != null && !post.isEmpty()) ? post : "骑士";
            boolean playerFemale = false;
            // The player-gender lookup has its own catch, so any throwable there only leaves the
            // male honorific in place instead of dropping the whole scene.
            try {
                playerFemale = (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE);
            } catch (Throwable ignored) {}
            String p = playerFemale ? "女士" : "先生";

            String[] lines = lines(type, factionName, p, post, pronoun, pronounShort, leaderRef);
            for (String line : lines) {
                // Null or empty entries are skipped, so an array slot never turns into a blank
                // paragraph.
                if (line != null && !line.isEmpty()) tp.addPara(line);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_ShowHasslePersuadeDialog.class).warn("输出【劝走检查舰队】对话失败", t);
        }
        return true;
    }

    /**
     * The type is matched by exact, case-sensitive equality. Any other value, including null, gets
     * the three-line generic script, which is the only one that uses factionName. Each of the
     * three known types has two scripts. Math.random() < 0.5 picks between them; a draw of 0.3
     * picks the first and 0.7 picks the second.
     */
    private String[] lines(String type, String factionName, String p, String post,
                           String pronoun, String pronounShort, String leaderRef) {
        if ("hegemonyInvestigator".equals(type)) {
            // 霸主调查官——追问授权与程序，官员无从作答。
            String teamLeader = (post != null && !post.isEmpty()) ? ("霸主 " + post) : "军官";
            if (Math.random() < 0.5) {
                return new String[]{
                    "你把通讯切到公开频段，让整段对话留在航行记录里。",
                    "\"科技标准部的调查授权，编号是多少？抄送记录在哪里？\"你问得很慢，\"你援引的是戒严期的规定——那就请把规定走完整。\"",
                    teamLeader + "没有马上回答。" + pronounShort + "把下巴抬高了几度，随即又放了下来——像是在核对某份其实并不存在的文书。",
                    "\"……本次调查的执行程序存在瑕疵。\"" + pronoun + "说道，\"我们将返回补办手续。在此之前，您无需接受审查。公民，为了 霸主，为了全人类。\"",
                    "通讯切断前，你听见画面外有人在低声争执，用的是海军部内部才有的那套缩写。",
                };
            }
            return new String[]{
                "\"你们要审查的，是违禁 AI 科技。\"你把这句话原样念了一遍，然后问：\"审查记录归档到哪里？我要向哪一个部门申诉程序问题？\"",
                "这回轮到对面安静了。霸主军官受训的第一课就是程序必须完整，而这次派出的调查组，连一份像样的公文都没带。",
                "\"……我收到了新的指示。\"" + pronoun + "说道，声音硬得像甲板，\"本星域的调查优先级已被调整。您舰队的配合意向已被记录，" + p + "。\"",
                pronounShort + "轻轻点了一下头，像是提前感谢你配合了一场没有发生的调查。",
            };
        }
        if ("leagueEnforcer".equals(type)) {
            // 联盟执法官——商业条款口吻，玩家追问授权条款，执法官找台阶下。
            String teamLeader = (post != null && !post.isEmpty()) ? ("英仙座联盟 " + post) : "军官";
            if (Math.random() < 0.5) {
                return new String[]{
                    "\"'英仙座星域商业标准协定'——好。\"你说，\"那请念一下你的授权条款。我在听的。\"",
                    teamLeader + "把下巴又上扬了几度——这是" + pronoun + "念套话时的习惯——然后" + pronoun + "发现你真的在等条款编号，下巴又慢慢落了回去。",
                    "\"……本特遣队的授权，经由势力间规约的解释空间予以调整。\"" + pronoun + "终于开口，字斟句酌，\"考虑到你方航行记录良好，本次检查改为抽检。抽检结果：合格。" + p + "。\"",
                    "讲完套话之后，" + pronoun + "没再讥讽什么。频道里只剩文档被合上的声音。",
                };
            }
            return new String[]{
                "你把几份合约的编号念给对面听——那不是你的，是你替几个成员世界运过的东西。",
                "\"我这条航线挂的是其中两份的许可。\"你说，\"你们的授权，是哪一份？\"",
                "通讯那头传来纸张摩擦的声音。联盟军官最怕的不是敌人，是回去以后要向某个氏族解释自己。",
                "\"……条款存在解释空间。\"对方的声音低了下去，\"联盟欢迎守法的生意人。这次就算了，" + p + "。\"",
                "\"另外——\"" + pronoun + "犹豫了一下，\"刚才那份清单，您是从哪里拿到的？\"你没有回答，只是关掉了频道。",
            };
        }
        if ("sacredProtectors".equals(type)) {
            // 圣卢德护教骑士——宗教口吻。
            if (Math.random() < 0.5) {
                return new String[]{
                    "\"你们查验的是货舱，还是人心？\"你问得很慢，\"收割之前，总得先看清麦子吧。\"",
                    "通讯里安静了很久，久到只剩下静电。骑士在权衡：你究竟算迷途的羔羊，还是行在卢德之道上的人。",
                    "\"……愿卢德宽恕我们的僭越。\"" + leaderRef + "双手合十，声音软了下来，\"什一税是良知的事，不可强求。您舰队的平安，比补给更值得我们守护。\"",
                    "骑士团的舰队调整了航向，转向星区另一头——那里有更急、也更穷的羊群。",
                };
            }
            return new String[]{
                "\"神圣劳动。\"你把这两个字念了一遍，\"那我的航道、我的货舱，算谁的神圣劳动？\"",
                "对面沉默了片刻。这不是" + pronoun + "背过的经文里有的问题。",
                "\"……我们在此星域的守护，或许越出了牧场的边界。\"" + leaderRef + "终于说道，声音里有一丝不易察觉的颤抖，\"愿您带着卢德的祝福航行。什一税的事，我们不会再提了，" + p + "。\"",
                "通讯切断得很轻，像是不愿惊扰什么。",
            };
        }
        // 兜底：通用台词
        return new String[]{
            "你把能拿出来的东西都摆上了通讯台：往来的记录、几份不算干净的名单、几个不该同时出现的名字。",
            "\"你们的检查清单上，应该没有‘在" + factionName + "做过什么’这一项。\"你说，\"我建议就保持这样。\"",
            "对面沉默了一小会儿，再开口时语气已经换成了另一种更熟悉的腔调：\"……是我们识别错了目标。祝您航程顺利，" + p + "。\"",
        };
    }
}
