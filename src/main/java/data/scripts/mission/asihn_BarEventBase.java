/*
 * Scaffolding for bar events tied to one faction. Subclasses supply an event id, a faction id, the
 * prompt text and the option text, and this base class decides where the event appears and drives
 * its dialog. The framework calls shouldShowAtMarket to filter markets, then addPromptAndOption to
 * add the prompt paragraph and a faction-coloured option to the bar list. When that option is
 * chosen, init shows a random person from the faction and hands off to startConversation. Later
 * clicks go through optionSelected, which ends the event on the default leave id and otherwise
 * passes the click to onOption. finish sets done and noContinue and dismisses the dialog.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEvent;

import java.awt.Color;
import java.util.Map;

/**
 * 酒馆事件脚手架。
 * <p>
 * 描述：用于为各个势力快速生成酒馆引子。
 * 约定：方法以 protected 标管，便于后续扩展。
 */
public abstract class asihn_BarEventBase extends BaseBarEvent {
    /**
     * 获取事件 ID 的抽象方法。
     * @return 事件 ID
     */
    protected abstract String barEventId();

    /**
     * 获取目标势力 ID 的抽象方法。
     * @return 势力 ID
     */
    protected abstract String factionId();

    /**
     * 获取提示文本的抽象方法。
     * @return 提示文本
     */
    protected abstract String promptText();

    /**
     * 获取选项文本的抽象方法。
     * @return 选项文本
     */
    protected abstract String optionText();

    /**
     * 获取选项颜色「使用该势力 baseUIColor」。
     * <p>
     * 描述：用于在酒馆列表里突出显示任务入口。
     *
     * @return 颜色；取不到返回 null
     */
    protected Color optionColor() {
        try {
            // Looks the faction up by factionId() on every call. An unknown id gives null here, so
            // addPromptAndOption falls back to the uncoloured option.
            FactionAPI f = Global.getSector().getFaction(factionId());
            if (f == null) return null;
            return f.getBaseUIColor();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 获取事件 ID。
     * @return 事件 ID
     */
    public String getBarEventId() {
        return barEventId();
    }

    @Override
    public boolean shouldShowAtMarket(MarketAPI market) {
        // 崩溃防护：单个事件出错不应影响整个酒馆
        try {
            if (market == null) return false;
            // The superclass filter runs first so its own rules still apply. Only then is the
            // market owner compared with factionId() by exact, case-sensitive id equality.
            if (!super.shouldShowAtMarket(market)) return false;
            if (market.getFaction() == null) return false;
            return factionId().equals(market.getFaction().getId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        // The superclass call sits outside the guarded block, so an exception it throws is not
        // caught or logged here.
        super.addPromptAndOption(dialog, memoryMap);
        // 崩溃防护：UI 未生成时跳过
        try {
            if (dialog == null) return;
            TextPanelAPI text = dialog.getTextPanel();
            OptionPanelAPI opts = dialog.getOptionPanel();
            if (text == null || opts == null) return;

            text.addPara(promptText());
            Color c = optionColor();
            if (c != null) {
                // The event object itself is the option data, which is how the chosen entry maps
                // back to this bar event.
                opts.addOption(optionText(), this, c, null);
            } else {
                opts.addOption(optionText(), this);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_BarEventBase.class).warn("酒馆事件加提示失败：" + barEventId(), t);
        }
    }

    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);

        // 进入事件界面即展示人物并直接开始对话
        try {
            PersonAPI person = pickBarPerson();
            if (person != null && dialog != null && dialog.getVisualPanel() != null) {
                dialog.getVisualPanel().showPersonInfo(person, true, true);
            }
        } catch (Throwable ignored) {
        }
        // Called outside the try, so a failure while picking or showing the person never stops the
        // conversation from starting.
        startConversation();
    }

    /**
     * 选取酒馆人物。
     * <p>
     * 描述：用于酒馆界面展示人物；默认从目标势力抽取随机人物。
     *
     * @return 酒馆人物
     */
    protected PersonAPI pickBarPerson() {
        try {
            // A null faction lookup yields a null person, and init then skips the person panel
            // entirely.
            if (Global.getSector().getFaction(factionId()) == null) return null;
            return Global.getSector().getFaction(factionId()).createRandomPerson();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 进入事件后就开始对话/弹窗的入口。
     * <p>
     * 描述：默认实现会清空选项并只给一个“离开”。
     * 子类可重写实现真实对白，并在对白结束后调用 {@link #finish()}。
     */
    protected void startConversation() {
        try {
            if (dialog == null) return;
            OptionPanelAPI opts = dialog.getOptionPanel();
            TextPanelAPI text = dialog.getTextPanel();
            if (opts == null) return;

            opts.clearOptions();
            if (text != null) {
                text.addPara("（这个酒馆事件的对话还没有写。）");
            }

            // This id must match the literal checked in optionSelected. Otherwise choosing leave
            // would fall through to onOption instead of going straight to finish.
            final String OPT_LEAVE = "asihn_bar_leave";
            opts.addOption("离开。", OPT_LEAVE);
            if (dialog != null) {
                dialog.setOptionOnEscape("离开。", OPT_LEAVE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 结束酒馆事件对话。
     * <p>
     * 描述：提供可重写的结束流程（对齐 BaseBarEvent 的 done/noContinue 机制）。
     */
    protected void finish() {
        try {
            // - done=true：告诉框架这一轮事件结束
            // - noContinue=true：不再继续本事件
            done = true;
            noContinue = true;
            if (dialog != null) dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // 崩溃防护：选项分发任何异常都不应让游戏闪退
        try {
            if ("asihn_bar_leave".equals(optionData)) {
                finish();
                return;
            }
            onOption(optionText, optionData);
        } catch (Throwable t) {
            Global.getLogger(asihn_BarEventBase.class).warn("酒馆事件选项处理失败：" + barEventId(), t);
        }
    }

    /**
     * 自定义选项分支处理（子类实现）。
     * @param optionText 选项文本
     * @param optionData 选项数据
     */
    protected void onOption(String optionText, Object optionData) {
        // By default, any option other than the base leave id simply ends the event.
        finish();
    }
}
