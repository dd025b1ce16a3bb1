/*
 * Prints a fixed script of dialog lines into the interaction's text panel for talks with a crisis
 * fleet. execute gathers context from the dialog target and passes it to linesPublic, which picks
 * a script by faction id. That context is the crisis faction id from
 * asihn_CrisisTalkOption.crisisFactionOf, the faction display name, the commander's post and
 * gender, and the player's gender. For each known faction, a Math.random coin flip chooses between
 * two scripts, and flags read from asihn_CrisisTalkState swap individual lines. Any failure is
 * logged and swallowed, so the rule always reports success.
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
 * Rule command: prints the crisis fleet talk dialog, chosen by the fleet's crisis faction.
 */
public class asihn_ShowCrisisTalkDialog extends BaseCommandPlugin {

	/**
	 * Returns true on every path, including early exits and caught exceptions, so the rule engine
	 * never treats this command as failed.
	 */
	@Override
	public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {

		// The outer catch of Throwable covers every step below, so a failed lookup only loses the
		// dialog text and is logged as a warning.
		try {
			// With no dialog or text panel there is nowhere to print, so the command exits quietly
			// but still reports success.
			if (dialog == null) return true;
			TextPanelAPI tp = dialog.getTextPanel();
			if (tp == null) return true;

			SectorEntityToken target = dialog.getInteractionTarget();
			// Any non-fleet target leaves fleet null, and every later lookup that depends on it
			// falls back to a default instead of dereferencing it.
			CampaignFleetAPI fleet = (target instanceof CampaignFleetAPI) ? (CampaignFleetAPI) target : null;

			String fid = asihn_CrisisTalkOption.crisisFactionOf(fleet);

			FactionAPI f = (fleet == null) ? null : fleet.getFaction();
			// This literal name is used when there is no fleet or the fleet has no faction.
			String fname = (f == null) ? "对方" : f.getDisplayName();
			String post = "";
			PersonAPI cmdr = (fleet == null) ? null : fleet.getCommander();
			// post stays empty when there is no commander; linesPublic maps both null and empty
			// posts to a default rank.
			if (cmdr != null) post = cmdr.getPost();

			// Pronouns for the fleet commander
			String he = "\u4ed6";
			String him = "\u4ed6";
			// Both pronoun strings switch together only when a commander exists and is female;
			// otherwise the default pronoun stands.
			if (cmdr != null && cmdr.isFemale()) {
				he = "\u5979";
				him = "\u5979";
			}

			// Form of address for the player, by the player's gender
			boolean isFemale = false;
			// The gender lookup is isolated so a missing sector or player person leaves isFemale
			// false and the default title is used, without aborting the dialog.
			try {
				isFemale = Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE;
			} catch (Throwable t) {
			}
			String title = isFemale ? "\u5973\u58eb" : "\u5148\u751f";

			String[] lines = lines(fid, fname, title, post, he, him);
			for (String ln : lines) {
				// Null or empty entries are skipped so a script never emits a blank paragraph.
				if (ln == null || ln.isEmpty()) continue;
				tp.addPara(ln);
			}

		} catch (Throwable t) {
			Global.getLogger(asihn_ShowCrisisTalkDialog.class).warn("\u8f93\u51fa\u201c\u4e3b\u5371\u673a\u8230\u961f\u4ea4\u6d89\u201d\u5bf9\u8bdd\u5931\u8d25", t);
		}
		return true;
	}

	private String[] lines(String fid, String fname, String title, String post, String he, String him) {
		// Plain pass-through: linesPublic takes no dialog, so the same scripts can be produced
		// without one.
		return linesPublic(fid, fname, title, post, he, him);
	}

	/**
	 * Returns one script per call; ids that match no branch, including null, fall through to a
	 * generic three-line script that prints fid as-is.
	 */
	public String[] linesPublic(String fid, String fname, String title, String post, String he, String him) {
		// A null or empty post becomes a fixed rank label, so rank is never empty in the text.
		String rank = (post == null || post.isEmpty()) ? "\u519b\u5b98" : post;

		// Read once up front for every faction, though only the league and the corporate branches
		// use it.
		boolean done = asihn_CrisisTalkState.gateDone();

		// Each known faction has two variants, picked at random
		if ("hegemony".equals(fid)) {
			String fLabel = "\u9738\u4e3b";
			boolean mega = asihn_CrisisTalkState.megaCoop("hegemony");
			double r = Math.random();
			// Coin flip: an r below 0.5 returns the first script. For example, r = 0.3 gives the
			// short version, and the cooperation flag read above goes unused on that path.
			if (r < 0.5) {
				return new String[] {
					"频道接通后，你决定开门见山，因为这样的行为需要一个解释，一个结构。",
					"“你们接到的命令是‘威胁清除和‘那个’的回收’。”你说，“具体到哪一步、你想好了吗。”",
					"对霸主的军官来说，这句话不是威胁，是提醒——报告上的每一个字，将来都要经得起军事法庭的审查。",
					"“……”非常漫长的沉默。然后是一声紧促的呼气。",
					"“我接受到的命令已经完成。”" + he + "说，“公民，考虑到您对霸主伟业的支持，是我们逾矩了。这次交流的录音会被汇报到上级”" + he + "的语调似乎放松了一点“具体是什么样的上级，我就不知道了”",
					"频道随后切断。"
				};
			}
			String line;
			// mega changes only this one line of the second script.
			if (mega) {
				line = he + "像是被什么东西噎住了一样——你和霸主合作的事在霸主内部受到的赞赏，不是" + rank + "这个级别能无视的东西。";
			} else {
				line = he + "像是被什么东西噎住了一样——你表现出的高合作度让霸主的统治难度减少了不少，尤其是对基层来说，而这次行动的指挥，作为一位等级不高的军官，显然受到了你的影响带来的好处。";
			}
			return new String[] {
				"通讯官把通讯接进旗舰的指挥频道。",
				"“既然是公事，作为霸主的公民，我有权知道本次行动的授权编号”",
				fLabel + rank + "没有立刻接话。正当你以为没有方法的时候，" + he + "开口了：“本次行动是战区级一般性指令，不适用单一编号。而且公民，你涉嫌使用危险的ai核心，还试图辩解这样的行为，这简直是..”",
				"你打断了" + him + "：“所以呢，这就是霸主对待做出卓越贡献的公民的方法？”",
				line,
				he + "的眉头皱了皱，在思考了一会之后" + he + "说：",
				"“经复核，本次行动的授权存在待完善环节。舰队会转入返航程序，后续指令司令部未发出，我们会离开。”",
				"在通讯官关闭了频道后，你的私人pda立刻收到了由对面代发的高度机密信息——来自至高霸主本人的会谈邀请。"
			};
		}

		if ("persean".equals(fid)) {
			String fLabel = "英仙座联盟";
			double r = Math.random();
			if (r < 0.5) {
				return new String[] {
					"通讯官接通了" + fLabel + "的问责频道。只有成员国议员才有这条线路的具体密钥。",
					"“联盟章程对成员国之间的冲突是有条文的。”你说，“你们的行动现在对应的是哪一条？”",
					fLabel + rank + "的答复慢了半拍。你听见" + he + "背后有人在低声翻条文，不是很熟练。",
					"“前线指挥官有权在受威胁时先行处置。”",
					"“那正好，处置完就收队。”你说，“具体的处置我猜测你已经想好了，对吧”",
					"“……”对面传来一声短促的笑。“看来您比我们议会里的人还要熟章程啊，" + title + "。好吧，我们的交涉录音会被议员们知晓，具体会发生什么就不再我的考虑范围内了”",
					"随后通讯挂断，" + fLabel + "的舰队开始分开并转入撤退。"
				};
			}
			String line;
			// Priority order: the gate flag wins, then the per-faction cooperation flag, which is
			// queried only when done is false, and otherwise the default line.
			if (done) {
				line = "毕竟我们整个联盟和你的合作从星门那里就开始了";
			} else if (asihn_CrisisTalkState.megaCoop("persean")) {
				line = "毕竟你对联盟的贡献有目共睹";
			} else {
				line = "毕竟联盟无法承受任务失败的后果";
			}
			return new String[] {
				"通讯官接通了" + fLabel + "的问责频道。只有成员国议员才有这条线路的具体密钥。",
				"“这不是战争，是做给联盟内部看的戏。”你说，“具体哪个氏族看，我不关心。但是我们的交流录音会被知晓，不是吗。"+ fLabel + "需要我们的交易来补给。这样的直接插一脚进来可是会损害我们的关系哦，你清楚章程赋予我们的权利，也明白我们之间贸易的分量，所以..”",
				he + "叹了口气，“舰队转入返航。”然后转到私人频道，“我靠，" + title + "你别瞎搞，我们会得出一个好结果的，" + line + "”",
				"你笑了，然后在寒暄后挂断了通讯频道。"
			};
		}

		// This branch reads no state flags; only the random draw chooses its script.
		if ("luddic_church".equals(fid)) {
			String fLabel = "卢德教会";
			double r = Math.random();
			if (r < 0.5) {
				return new String[] {
					"通讯官接通了频道，对面在等待。",
					"“我不想辩经。”你说，“我只提一件事：我的星球上的教徒里，哪些是异端，是什么样的异端让卢德亲手派来他的天使来惩罚？”",
					"频道里安静了很久。你听见对面隐约的诵经声，画面里" + rank + "的手划了一个宗教记号，说：",
					"“……名字，我们报不出来。额……”" + he + "说。你知道" + he + "这句话出口，剩下的容易了。",
					"“那就当牧人看错了羊群”你说。“教友，还有其他迷途的羔羊需要你去领导，绝非此处”",
					he + "又画了个符号，在把消息传递给上级后，在等待中，" + he + "的舰队散开，撤退开始了。"
				};
			}
			return new String[] {
				"通讯官接通了频道，对面在等待。",
				"你放慢语速到对方听得清的节奏：“牧羊者不会观察羊群前往了何处。卢德在梦里告诉我，羊群还在他的福祉之下，我觉得这是对的”",
				rank + "没有立刻应答。诵经的低频声慢慢的透上来。",
				"“……”然后" + he + "在胸前划了一个记号，动作很慢。",
				"“卢德的启示吗。这样的辨经也是合理的，这样吧，我亲爱的教友，这迷途的羊群就交给你了，希望你能在卢德的光辉下赋予他们富足的生活”",
				"“舰队将退回星区之外。”停了一拍，“愿你的航程在他的目光之下。”"
			};
		}

		if ("sindrian_diktat".equals(fid)) {
			String fLabel = "辛达强权";
			boolean metMacario = asihn_CrisisTalkState.metMacario();
			boolean mega = asihn_CrisisTalkState.megaCoop("sindrian_diktat");
			double r = Math.random();
			if (r < 0.5) {
				String line;
				// Unlike in the other branches, the cooperation flag here shapes the first script,
				// while metMacario only changes the opening question of the second.
				if (mega) {
					line = "画面里" + rank + "盯着你看了几秒，眼底里似乎有一种恐惧——你的名号似乎在辛达的军官里是个秘密，毕竟你在传言里参加了……";
				} else {
					line = "画面里" + rank + "盯着你看了几秒，似乎意识到雄狮似乎不会这样做，不，怎么能以自己的身份去揣摩雄狮的思想呢？！";
				}
				return new String[] {
					"通讯官接通了频道，对面在等待。",
					"“是谁指使的你，是谁指使的你的上司？”你说，“我相信雄狮不会做出这样的决定”",
					line,
					"“额...那是错的？”" + he + "说。" + he + "害怕了。",
					"“舰队散开，回航。”" + he + "说，随后" + he + "的舰队内通讯传来，“本次行动目的已达成，请在30个标准日内回归 Askonia”",
					"好吧，看来辛达的控制没有减弱。"
				};
			}
			String line = metMacario
				? "“问一下。”你说，“这个行动是谁指使的，嗯？是 Dolos Macario 签的字吗？”"
				: "“问一下。”你说，“这个行动是谁指使的，嗯？”";
			return new String[] {
				"通讯官接通了频道，你没有等对方说完例行通告。",
				line,
				rank + "挺直了背，咳嗽了一下，眼神坚定了些，“……”沉默的时间很长。",
				"终于" + he + "开口：“本次行动是一次威慑性部署，现在目的已经达成，荣耀归于辛达瑞亚之狮”",
				"然后" + he + "的舰队散开了，并有序的撤退。"
			};
		}

		if ("tritachyon".equals(fid)) {
			String fLabel = "速子科技";
			boolean mega = asihn_CrisisTalkState.megaCoop("tritachyon");
			double r = Math.random();
			if (r < 0.5) {
				return new String[] {
					"通讯官接通了频道，对面在等待。",
					"“我就告诉你吧。”你说，“这场行动的投入产出比是负的。而且你们的行为已经让我产生了某种对速子科技的厌恶，我现在开始思考和霸主或者卢德教会的合作了”",
					rank + "的表情抽了抽，回头说了什么，" + he + "的副官脸色变了，然后转过头来。",
					"“您的报价基于本星区数据是合理的。额……我们的评估……口径不同。希望我们能多多合作，感谢您一直支持我们公司”",
					"似乎" + he + "觉得还不够，继续：“这次行动是……一次调研，对，调研！是来观察我们合作目标的潜力和能力的，绝对不是什么商业侵占”",
					"随着通讯频道的断开，舰队散开了，其他舰队也离去。"
				};
			}
			// Both flags tune only two lines of the second script; the first script is fixed apart
			// from rank and pronouns.
			String line = mega
				? "我记得公司不会花这样的价格来调查一个合作伙伴吧，尤其是像我这样，不仅是优质客户也是优秀合作对象。"
				: "我记得公司不会花这样的价格来调查一个合作伙伴吧。";
			String gateLine = done
				? "果然是这样，Rayan Arroyo 说的是对的，用武力还是太蠢了，回去我就要去投诉那个主导的部门。"
				: "果然是这样。";
			return new String[] {
				"通讯官接通了频道，对面在等待。",
				"你把你的团队对他们的行动的评估发送给对面：补给、燃料、抚恤、以及你的殖民地今后对速子的额外审查和关税。",
				"“上面这些是成本。”你说，“" + line + "”",
				fLabel + "从不浪费时间反驳一个正确的估价。",
				"“……”然后" + he + "笑了一下，说：“" + gateLine + "那么希望" + title + "您继续和我们合作，”",
				"“舰队转入待命，后续行动方案留待下次董事会评估。Artemisia Sun 也会理解的。”",
				"随着通讯频道断开，舰队撤退完毕，你看着他们离去的蓝色尾焰。下意识的摸了摸自己的速子pda。"
			};
		}

		// any other faction
		return new String[] {
			"你把来意说得没有余地：这场行动今天到此为止，不然你会通过某些手段，让对面知道什么叫有力气使不出来。",
			fid + "的" + rank + "思考了一会，决定离开。",
			"通讯频道断开。对面舰队解除了武器的充能，并决定离开。"
		};
	}
}
