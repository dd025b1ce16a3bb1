/*
 * Runs as a rule command inside an interaction dialog and prints a faction-specific conversation
 * in which the player talks a fleet out of a scan. When the target is a fleet, it first records in
 * the fleet's memory that this was used and may apply a small reputation gain. It then reads the
 * player's gender and a sector-wide mission flag, which fill in parts of the chosen lines. Nearly
 * every step is wrapped so that a failure is logged or ignored rather than propagated.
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
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class asihn_ShowScanAvoidDialog extends BaseCommandPlugin {

    /**
     * Returns false only when there is no dialog; every other path returns true, including a
     * missing text panel or a caught exception.
     */
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            if (dialog == null) {
                return false;
            }

            TextPanelAPI text = dialog.getTextPanel();
            if (text == null) {
                // Returning here skips the memory flag and the reputation change too, because both
                // come after this check, so nothing at all happens without a text panel.
                return true;
            }
            SectorEntityToken target = dialog.getInteractionTarget();
            // Faction stays null for any target that is not a fleet, so later steps get an empty
            // id and the fallback display name, and the default branch is used.
            FactionAPI faction = (target instanceof CampaignFleetAPI) ? ((CampaignFleetAPI) target).getFaction() : null;

            if (target instanceof CampaignFleetAPI) {
                CampaignFleetAPI cft = (CampaignFleetAPI) target;
                // The third argument is the expiration, which the memory API counts in days, so
                // the flag lapses after 10 days.
                cft.getMemoryWithoutUpdate().set("$asihn_avoidScanUsed", true, 10f);

                // Either spelling of the key counts, and a missing key reads as false, so a fleet
                // without this flag never triggers the reputation change.
                boolean transOff = cft.getMemoryWithoutUpdate().getBoolean("$transponderOffConv")
                        || cft.getMemoryWithoutUpdate().getBoolean("transponderOffConv");
                // The reputation change needs all three: the transponder-off flag, a known
                // faction, and a faction that is not the player's own.
                if (transOff && faction != null && !faction.isPlayerFaction()) {
                    try {
                        // +0.02 声望
                        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
                        // Reputation runs from -1 to 1 and is shown to the player times 100, so
                        // 0.02 shows as +2.
                        impact.delta = 0.02f;
                        CoreReputationPlugin.RepActionEnvelope envelope =
                                new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact, null, dialog.getTextPanel(), true);
                        // Any failure here is swallowed so that the dialogue lines are still
                        // printed.
                        Global.getSector().adjustPlayerReputation(envelope, faction.getId());
                    } catch (Throwable ignored) {
                    }
                }
            }

            // An empty id matches none of the faction ids checked below, which sends it to the
            // default branch.
            String factionId = faction == null ? "" : faction.getId();
            String factionName = faction == null ? "对方" : faction.getDisplayName();
            boolean female = false;
            try {
                // If the lookup fails, female stays false and the male form of address is used.
                female = Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE;
            } catch (Throwable ignored) {
            }
            String callTitle = female ? "女士" : "先生";

            boolean starHeavensSolved = false;
            try {
                // Either key spelling counts. When true, several branches add an extra line about
                // the gate, and the Tri-Tachyon line gets an extra clause.
                starHeavensSolved = Global.getSector().getMemoryWithoutUpdate().getBoolean("$gaATG_missionCompleted")
                        || Global.getSector().getMemoryWithoutUpdate().getBoolean("gaATG_missionCompleted");
            } catch (Throwable ignored) {
            }

            // ══════════════════════════════════════════════════════════
            //  按势力分别的「关系规避扫描」剧情回执。
            // ══════════════════════════════════════════════════════════
            String[] lines;
            // The faction id is compared against fixed ids in order, and only the first match is
            // used. Optional lines are written as null when the mission is unsolved, and the
            // default branch fills in the faction's display name.
            if ("tritachyon".equals(factionId)) {
                // 速子科技
                lines = new String[]{
                        "通讯官把频道切到公司常用的那条加密线，然后把整理好的往来记录推了过去——几份采购单、几次不该存在的会面、几个在公开财报里从未出现过的名字。",
                        "“我不记得，公司对我这样的优质客户是这个态度。" + (starHeavensSolved ? "而且，我想你们也不希望我在这里谈星门的事。" : "") + "”",
                        "对面沉默了一小会儿，再开口时，语气换成了另一种更熟悉的温度：“" + callTitle
                                + "，是我们识别错了目标。护航就到这里，祝您多多获利。”",
                        "通讯切断。你的通讯官把剩下的材料收回归档，什么也没问。"
                };
            } else if ("hegemony".equals(factionId)) {
                // 霸主
                lines = new String[]{
                        "你没有关掉公开频段，反而把音量调高了一点，让整支巡逻队都能听见。“按照人之领海军法典，登临检查须经舰队指挥官书面授权，并记录在案。授权编号是多少？”",
                        "对面沉默了一瞬。霸主军官受训时背的第一课就是：程序必须完整——而他们此刻拿不出编号。",
                        starHeavensSolved ? "“至于星门的事，海军部应该已经很清楚我知道多少。”" : null,
                        "“……本次检查缺乏完备授权。是我的疏忽。”对方的声音依旧生硬，但已经退了半步，“您可以通行，公民。请保持应答器开启。”"
                };
            } else if ("sindrian_diktat".equals(factionId)) {
                // 辛达
                lines = new String[]{
                        "“执行者，这份检查清单是谁签发的？”你没有报名字，只是反问，“阿斯卡尼亚的新秩序，是靠检查清单撑起来的吗？”",
                        "对面本能地挺直了背。按辛达的规矩，巡逻队指挥官的前程甚至身家，都系在确保你的日子顺风顺水这件事上。",
                        "“……您说得对。是我们程序上的疏漏。”对方生硬地敬了个礼，“您可以离开了，公民。”"
                };
            } else if ("persean".equals(factionId)) {
                // 联盟
                lines = new String[]{
                        "“联盟的检查权来自成员世界的授权。”你把几份合约的编号念给对面听，“这条航线挂的是成员世界的贸易许可。你们的授权，是哪一份？”",
                        "通讯那头传来纸张摩擦的声音。联盟的军官最怕的不是敌人，是回去以后要向某个氏族解释自己。",
                        "“……是我们越权了。”对方的声音低了下去，“联盟欢迎守法的生意人，舰长。”"
                };
            } else if ("luddic_church".equals(factionId)) {
                // 卢德教会
                lines = new String[]{
                        "“孩子，”你说得很慢，尽量让自己的声音听起来像在布道，“你们查验的是货舱，还是人心？收割之前，总得先看清麦子吧。”",
                        "对面沉默了很久，久到通讯里只剩下静电。祭司在权衡：你究竟算迷途的羔羊，还是行在卢德之道上的人。",
                        starHeavensSolved ? "“星门那件事，你们的主想必也不希望由我这样的人来讲。”" : null,
                        "“……愿卢德宽恕我们。”对方的声音已经软了，“你走吧，别让更多人看见你。”"
                };
            } else if ("luddic_path".equals(factionId)) {
                // 卢德左径
                lines = new String[]{
                        "“你们烧掉的那些船里，有几艘是我替你们运的。”你说，“现在要查我？”",
                        "狂热的目光第一次出现了迟疑。左径讲的是正义与邪恶，可账本上的名字没法用经文抹掉；何况你也在那条道上走过一段。",
                        starHeavensSolved ? "“你们烧掉的那些星门研究站里，有一处是我替你们指的路。”" : null,
                        "“……你不该拿这个说事。”对方的声音低了下去，通讯随即被切断。"
                };
            } else if ("pirates".equals(factionId)) {
                // 海盗
                lines = new String[]{
                        "“兄弟，”你笑着说，“上个月那批货是谁帮你们销的？现在要翻我的舱？”",
                        "对面骂了一句，然后自己也笑了。海盗讲自由，也讲同行的面子；你的名字在这一带已经算得上传说了。",
                        "“行吧行吧，算你狠。”对面切断了通讯，“别让我下次再看见你关应答器。”"
                };
            } else if ("independent".equals(factionId)) {
                // 独立世界
                lines = new String[]{
                        "“大家都是讨生活。”你说，“我认识你们港务长，也认识给你们供零件的人。查我，对谁都没好处。”",
                        "对面叹了口气。独立世界把你当宝贵的财富和亲密的朋友，谁也不愿意为一份检查清单把这份交情用掉。",
                        "“……走吧。”对方说，“别在星区里关应答器，下次碰到别人就没这么客气了。”"
                };
            } else if ("remnant".equals(factionId)) {
                // 残余
                lines = new String[]{
                        "你没有说话。通讯官把一段加密的协议片段发了过去——那是上一次交易留下的凭证。",
                        "对面的合成音停顿了一秒，然后重复了三次同一个音节，像是在校准什么。",
                        starHeavensSolved ? "“协议记录：星门相关数据包仍在您的手中。”" : null,
                        "“识别结果：非敌对。检查取消。”"
                };
            } else {
                // 其他势力
                lines = new String[]{
                        "通讯官没有等你示意。他把几份往返记录推了过去——没走明账的调拨、几个不该同时出现的名字、几次对方希望从未发生过的会面。",
                        "“你们的检查清单上，应该没有‘在" + factionName + "做过什么’这一项。”你说，“我建议就保持这样。”",
                        starHeavensSolved ? "你顺带提了半句星门的事——足够让对面明白你知道多少。" : null,
                        "对面沉默的时间比礼貌允许的稍长。再开口时，语气已经换成了另一种更熟悉的腔调：“……明白了。是我们识别错了目标。祝您航程顺利，" + callTitle + "。”",
                        "通讯切断。你的通讯官什么也没问。"
                };
            }
            // Null entries are skipped, so the unsolved-mission lines drop out without gaps. Each
            // remaining line becomes its own paragraph, in array order.
            for (String line : lines) {
                if (line != null && !line.isEmpty()) {
                    text.addPara(line);
                }
            }
        } catch (Throwable t) {
            // The warning is logged with the stack trace. Any paragraphs already added stay in the
            // panel, and the method still returns true below.
            Global.getLogger(asihn_ShowScanAvoidDialog.class).warn("输出“关系规避扫描”对话失败", t);
        }
        return true;
    }
}
