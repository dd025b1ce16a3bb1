/*
 * Bar intro for the Luddic Church chain. It appears only at markets owned by luddic_church, and
 * only while asihn_LuddChurchChain reports the intro as unlocked and not yet heard. Entering the
 * event replays a fixed overheard conversation and offers a single leave option. Choosing that
 * option records the intro as heard, adds one closing line and ends the event, so it stops being
 * offered afterwards.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

/**
 * 卢德教会酒馆引子。
 */
public class asihn_BarEvent_LuddChurch extends asihn_BarEventBase {
    public static final String ID = "asihn_ludd_bar_intro";

    @Override
    protected String barEventId() {
        return ID;
    }

    @Override
    protected String factionId() {
        return "luddic_church";
    }

    @Override
    protected String promptText() {
        return "一群卢德信徒聚在角落的两张桌子旁，声音压得很低。他们肯定不是在做祷告——祷告不会往四周看这么多次。";
    }

    @Override
    protected String optionText() {
        return "靠近那些信徒，听他们在说什么。";
    }

    @Override
    public boolean shouldShowAtMarket(MarketAPI market) {
        // 崩溃防护：已听过或未解锁时不显示
        try {
            // The base check (non-null market, superclass filter, owning faction) must pass before
            // chain state is read. An already-heard intro is hidden even when it is unlocked.
            if (!super.shouldShowAtMarket(market)) return false;
            if (asihn_LuddChurchChain.heard()) return false;
            return asihn_LuddChurchChain.introUnlocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    protected void startConversation() {
        // 进入对白区域：替换默认模板分支
        try {
            if (dialog == null) return;
            OptionPanelAPI opts = dialog.getOptionPanel();
            TextPanelAPI text = dialog.getTextPanel();
            if (opts == null) return;

            opts.clearOptions();

            if (text != null) {
                text.addPara("你把杯子端在手里，从他们背后绕过去，在隔一张桌子的位置坐下。");
                text.addPara("“……象征。”一个人说，声音低得几乎听不见，“我们需要一个让人抬头就能看见的东西。”");
                text.addPara("“上头吵了半年了。”另一个人说，“有人说该在 Gilead 建造，有人说该等。等到什么时候？”");
                text.addPara("“教廷怎么说？”");
                text.addPara("沉默了一会儿。第三个人开口：“教廷在犹豫，也许需要一个决定性的帮助才行”");
                text.addPara("他们没有再说下去。其中一个人抬头看了你一眼，看了两秒，然后把脸转开了。");
            }

            // This id differs from the base class's leave id, so optionSelected does not finish at
            // once. The click reaches onOption below, which marks the intro heard before ending.
            final String OPT_LEAVE = "asihn_ludd_bar_leave";
            opts.addOption("（起身离开。这些话已经够用了。）", OPT_LEAVE);
            if (dialog != null) {
                dialog.setOptionOnEscape("（起身离开。）", OPT_LEAVE);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_BarEvent_LuddChurch.class).warn("卢德酒馆引子对话失败", t);
        }
    }

    @Override
    protected void onOption(String optionText, Object optionData) {
        try {
            if ("asihn_ludd_bar_leave".equals(optionData)) {
                // Marked before the closing text and finish, so the heard flag is set as soon as
                // leave is chosen.
                asihn_LuddChurchChain.markHeard();
                if (dialog != null && dialog.getTextPanel() != null) {
                    dialog.getTextPanel().addPara("你把杯子还给酒保，思索着怎么去做");
                }
                finish();
            }
        } catch (Throwable ignored) {
            // Any failure still ends the event, so the dialog is never left without an exit.
            finish();
        }
    }
}
