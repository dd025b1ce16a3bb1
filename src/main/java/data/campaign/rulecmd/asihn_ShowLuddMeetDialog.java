/*
 * Writes a fixed meeting scene into the dialog's text panel, fitting the pronouns to the gender of
 * the interaction target's active person. The person and the player are looked up first, each
 * inside its own try, so a failed lookup falls back to a default instead of stopping the scene.
 * The pronoun strings are then built into an ordered array of paragraphs that is written out. The
 * command always returns true and logs any failure.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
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

public class asihn_ShowLuddMeetDialog extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            // A missing dialog or text panel ends the command quietly but still reports success.
            if (dialog == null) return true;
            TextPanelAPI text = dialog.getTextPanel();
            if (text == null) return true;

            SectorEntityToken tgt = dialog.getInteractionTarget();
            PersonAPI p = tgt == null ? null : tgt.getActivePerson();

            String eP = "她";
            String eP2 = "她";
            // The feminine pronoun is the default, used when there is no target, no active person,
            // or a female person; only a non-null, non-female person switches both eP and eP2 to
            // the masculine form.
            try { if (p != null && !p.isFemale()) { eP = "他"; eP2 = "他"; } } catch (Throwable ignore) {}

            String title = "先生";
            // Any player gender other than FEMALE, or an exception from the lookup, keeps the
            // default title.
            try {
                FullName.Gender g = Global.getSector().getPlayerPerson().getGender();
                if (g == FullName.Gender.FEMALE) title = "女士";
            } catch (Throwable ignore) {}

            String post = "";
            // A null person or a null post both give an empty string, which keeps six empty; a
            // post such as "X" would make six "X，".
            try { post = (p == null || p.getPost() == null) ? "" : p.getPost(); } catch (Throwable ignore) {}
            String six = post.isEmpty() ? "" : (post + "，");

            // The pronouns are concatenated when the array is built, so one value holds for the
            // whole scene, and array order is display order.
            String[] blocks = new String[] {
                    "由于你已经提前预约好了，所以并没有等待太久。也幸亏你稍微提了提你的能力，否则这样的会面基本不可能。",
                    "会面的地方不在办公室，在一间摆着长桌的小厅。" + eP2 + "已经坐在那里了，面前的茶具摆得很正，上面似乎是某种古老的复杂花纹，你决定不去细看。空气中似乎有一种成熟的味道，Gilead 上的作物成熟了吗？",
                    "“坐。”" + eP + "说。眼睛没有看你，" + eP + "脸上似乎有种慈爱，你分不清。",
                    "你坐下了。旁边的侍从为你倒茶，你喝了一点，卢德的原生茶叶。",
                    eP2 + "没说话，" + eP + "在等你说。",
                    "“听说教会需要一个象征。”",
                    "“教会需要的很多。”" + eP + "把茶壶放回去，落点分毫不差，“但象征，是我们这个集体在卢德之路上的证明，尽管传统告诉我们这样的使用科技势必会导致..但是如果只是象征的话..也不会有人说闲话”",
                    "“为什么是我。”",
                    "“你有那个能力不是吗”" + eP + "说得很平，“我身为牧首，看见了你的能力”",
                    eP2 + "在你面前轻轻的吹茶，似乎放松一点。",
                    "“两件事。”" + eP + "伸出两根手指，“第一，金属，还有稀有金属，运到地方去。那里已经有人在等了。”",
                    "“第二，当那样的伟业开始建造，会有人来受不了的。”" + eP + "的声音没有变，“你知道的，教会分出的极端——左径”",
                    "“我要你保护那些工人。”" + eP + "继续说，“如果为了象征反而损失了教友，那才是不幸”",
                    "“我答应了”",
                    "“这样就好”" + eP + "把手放在桌上，掌心朝下，似乎在划着某种宗教符号，“我希望你在完成之后来看看”",
                    "“来做什么。”你看着" + eP,
                    "“来听我们怎么说。”" + eP + "说，“也许你不会相信，但你会懂的”",
                    eP + "终于端起自己那杯，喝了一口。随后示意你离开。"
            };

            for (String s : blocks) {
                // Null or empty entries are skipped, so no blank paragraph is ever added.
                if (s != null && !s.isEmpty()) text.addPara(s);
            }
        } catch (Throwable t) {
            // The exception is logged as a warning; paragraphs added before it stay on screen.
            Global.getLogger(asihn_ShowLuddMeetDialog.class).warn("卢德首领面谈对话失败", t);
        }
        return true;
    }
}
